package com.example.comando

/** El comando: el personaje que mueve el jugador. */
class Player : Body(0f, 0f, 12f, 30f) {
    /**
     * Starts at 1 on every respawn, the same as aimX in reset.
     */
    var facing = 1
    var aimX = 1                   // con qué diagonal apunta
    var aimY = 0                   // -1 arriba, +1 abajo, 0 al frente
    var prone = false              // boca abajo
    var diving = false             // zambullida
    var jumping = false            // en pleno salto
    var coyote = 0f                // tiempo de perdón: saltar apenas caíste todavía cuenta
    var jumpBuffer = 0f            // tiempo de perdón: un toque demasiado temprano igual salta al aterrizar
    var weapon = Weapon.NORMAL
    var shotTime = 9f              // para animar el fogonazo del fusil
    var fireCooldown = 0f
    var invuln = 0f
    var dead = false
    var deadTime = 0f
    var airTime = 0f               // tiempo en el aire
    var landTime = 9f              // para animar el aterrizaje (cuclillas)
    var walkTime = 0f              // fase de marcha
    var animT = -1f               // tiempo de la interpolación en curso; -1 = libre
    var tumbado = 0f               // > 0 = derrumbado en el piso
    var shield = 0f                // segundos de escudo
    var rapid = false              // disparo automático y rápido
    var proneLock = false          // boca abajo forzado
    var dropTimer = 0f

    /** Reaparecer en el punto de checkpoint. */
    fun reset(x: Float, y: Float) {
        this.x = x; this.y = y
        vx = 0f; vy = 0f
        facing = 1; aimX = 1; aimY = 0
        // Both forgiveness timers are cleared, so a jump pressed before dying does not fire on
        // respawn.
        prone = false; proneLock = false; diving = false; jumping = false; coyote = 0f; jumpBuffer = 0f
        // 9 is far above any landing animation time, so a respawn does not show the landing
        // crouch.
        landTime = 9f
        dead = false; deadTime = 0f
        onGround = false; inWater = false
    }

    /** Caja de colisión según la postura. */
    fun hitbox(out: FloatArray) {
        when {
            // Boxes are left, top, right, bottom, with y at the feet and growing downward. Prone
            // is 24 wide and 10 tall; standing is 10 wide and 33 tall.
            prone -> set(out, x - 12f, y - 10f, x + 12f, y)
            // While jumping, the box rises 4 above the feet and is shorter than standing.
            jumping -> set(out, x - 5f, y - 31f, x + 5f, y - 4f)
            inWater -> set(out, x - 5f, y - 32f, x + 5f, y - 12f)
            else -> set(out, x - 5f, y - 33f, x + 5f, y)
        }
    }

    /**
     * out must hold at least four floats.
     */
    private fun set(out: FloatArray, a: Float, b: Float, c: Float, d: Float) {
        out[0] = a; out[1] = b; out[2] = c; out[3] = d
    }
}
