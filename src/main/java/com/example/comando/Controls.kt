package com.example.comando

import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Disposición de los controles. Todas las posiciones son relativas al alto de pantalla.
 */
class Controls {

    var radius = 60f
        private set
    val pad = Pos()       // centro actual del pad de movimiento
    private val padHome = Pos()
    val knob = Pos()      // centro del canuto (lo que el jugador toca)
    val fireLeft = Pos()  // ametralladora de cinta

    val fire = Pos()      // botones de acción (lado derecho)
    val aim = Pos()
    val jump = Pos()
    val prone = Pos()

    val pause = Pos()     // botón pausa (superior derecha)

    @Volatile
    var padActive = false
        private set

    private var width = 0f

    val fireLeftSize: Float
        get() = radius * 1.1f

    fun layout(width: Int, height: Int) {
        val w = width.toFloat(); val h = height.toFloat()
        this.width = w

        // Everything scales with height. For h = 1080, radius is 108 and padHome is (367.2, 864).
        radius = h * 0.1f
        padHome.set(radius * 3.4f, h - radius * 2f)
        releasePad()

        fireLeft.set(radius * 1.6f, h - radius * 4.7f)

        fire.set(w - radius * 3.9f, h - radius * 3f)
        aim.set(w - radius * 3.3f, h - radius * 5.1f)
        jump.set(w - radius * 1.6f, h - radius * 2.9f)
        prone.set(w - radius * 3.6f, h - radius * 1.1f)

        pause.set(w - radius * 0.75f, radius * 1.6f)
    }

    /** ¿Qué control vive en ese punto de la pantalla? (lado izquierdo = pad / fuego) */
    fun buttonAt(x: Float, y: Float): Button {
        // Pause is tested first, so it wins even where it overlaps another control.
        if (Math.hypot((x - pause.x).toDouble(), (y - pause.y).toDouble()).toFloat() < radius * 0.6f) {
            return Button.PAUSE
        }
        // Before layout, width is 0, so no touch counts as the left half. Once laid out, the left
        // half never returns NONE.
        if (x < width / 2f) {
            if (Math.hypot((x - fireLeft.x).toDouble(), (y - fireLeft.y).toDouble()).toFloat()
                < fireLeftSize * 1.25f
            ) return Button.FIRE
            return Button.PAD
        }
        var best = Button.NONE; var bestDist = 2.2f
        for ((b, pos) in arrayOf(
            Button.FIRE to fire,
            Button.AIM to aim,
            Button.JUMP to jump,
            Button.PRONE to prone
        )) {
            // Distance is divided by the button's size, so larger buttons take a wider area. A
            // touch is accepted within 2.2 sizes, and the nearest by that measure wins.
            val d = Math.hypot((x - pos.x).toDouble(), (y - pos.y).toDouble()).toFloat() / size(b)
            if (d < bestDist) { bestDist = d; best = b }
        }
        return best
    }

    fun size(b: Button): Float = when (b) {
        Button.FIRE -> radius * 0.95f
        Button.AIM -> radius * 0.68f
        Button.JUMP -> radius * 0.8f
        Button.PRONE -> radius * 0.62f
        else -> radius * 0.45f
    }

    /** Engancha el pad en el punto tocado. */
    fun grabPad(x: Float, y: Float) {
        pad.set(x, y); knob.set(x, y); padActive = true
    }

    fun releasePad() {
        pad.set(padHome.x, padHome.y); knob.set(padHome.x, padHome.y); padActive = false
    }

    fun direction(x: Float, y: Float): Pair<Int, Int> {
        var dx = x - pad.x; var dy = y - pad.y
        val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Arrastrar el joystick lejos de la base lo reubica bajo el dedo
        // para mantener el movimiento.
        if (padActive && dist > radius) {
            // Moves the base along the finger's line so that the finger stays exactly radius away.
            pad.set(x - dx / dist * radius, y - dy / dist * radius)
            dx = x - pad.x; dy = y - pad.y
        }
        if (padActive) knob.set(x, y)
        // Dead zone: within 0.28·radius there is no direction.
        if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() < radius * 0.28f) return 0 to 0
        // atan2 / (π/4) gives -4..4. Rounding, then +8 and %8, maps this to 0..7. Straight down is
        // π/2 → 2 → (0, 1).
        val octant = ((atan2(dy, dx) / (Math.PI / 4)).roundToInt() + 8) % 8
        return DIRS[octant]
    }

    companion object {
        // octante → (dx, dy) con y hacia abajo en pantalla
        private val DIRS = arrayOf(
            1 to 0, 1 to 1, 0 to 1, -1 to 1,
            -1 to 0, -1 to -1, 0 to -1, 1 to -1
        )
    }
}
