package com.example.comando

/** Un enemigo vivo en el nivel. Su tamaño depende del tipo. */
class Enemy(val kind: EnemyKind, x: Float, y: Float, val arg: Int) : Body(x, y, 16f, 30f) {
    var facing = -1
    var hp = 1
    var t = 0f
    var angle = Math.PI.toFloat()
    var phase = 0f
    var flash = 0f
    var baseY = y
    var vulnerable = true
    var harmful = false
    var alive = true

    init {
        // Tamaño y puntos de vida de cada tipo (ROCK_DROP y BARRIER no se destruyen).
        when (kind) {
            EnemyKind.RUNNER, EnemyKind.RIFLEMAN -> { w = 12f; h = 30f }
            EnemyKind.GRENADIER -> { w = 12f; h = 30f; hp = 2 }
            EnemyKind.SNIPER -> { w = 14f; h = 30f }
            EnemyKind.TURRET -> { w = 22f; h = 22f; hp = 6 }
            EnemyKind.SENSOR -> { w = 26f; h = 22f; hp = 3 }
            EnemyKind.CANNON -> { w = 26f; h = 18f; hp = 5 }
            EnemyKind.POD -> { w = 20f; h = 12f }
            EnemyKind.ROCK -> { w = 16f; h = 16f; hp = 3 }
            EnemyKind.ROCK_DROP -> { w = 16f; h = 16f }
            EnemyKind.BARRIER -> { w = 10f; h = 16f }
            EnemyKind.FLAME -> { w = 14f; h = 8f; hp = 4 }
            EnemyKind.PRESS -> { w = 34f; h = 16f; hp = 8 }
            EnemyKind.LARVA -> { w = 15f; h = 10f }
            EnemyKind.NEST -> { w = 28f; h = 26f; hp = 10 }
        }
    }
}
