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
        when (kind) {
            EnemyKind.RUNNER, EnemyKind.RIFLEMAN, EnemyKind.GRENADIER -> { w = 12f; h = 30f }
            EnemyKind.SNIPER -> { w = 16f; h = 24f }
            EnemyKind.TURRET, EnemyKind.SENSOR -> { w = 22f; h = 22f }
            EnemyKind.CANNON -> { w = 24f; h = 18f }
            EnemyKind.POD -> { w = 20f; h = 12f }
            EnemyKind.ROCK -> { w = 16f; h = 16f }
            EnemyKind.ROCK_DROP -> { w = 16f; h = 16f }
            EnemyKind.BARRIER -> { w = 8f; h = 16f }
            EnemyKind.FLAME -> { w = 14f; h = 8f }
            EnemyKind.PRESS -> { w = 34f; h = 16f }
            EnemyKind.LARVA -> { w = 14f; h = 10f }
            EnemyKind.NEST -> { w = 28f; h = 24f }
        }
    }
}
