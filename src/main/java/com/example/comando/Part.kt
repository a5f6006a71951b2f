package com.example.comando

/**
 * Parte de un jefe con vida propia y caja de colisión centrada en (x, y).
 */
class Part(
    var x: Float,
    var y: Float,
    val w: Float,
    val h: Float,
    var hp: Int,
    val core: Boolean = false,
) {
    var flash = 0f
    /**
     * This starts equal to the hp passed in.
     */
    var maxHp = hp
    var t = 0f
    var alive = true
    var vulnerable = true
    var harmful = false
    var angle = Math.PI.toFloat()

    /** Colisión con un punto, con margen opcional. */
    fun contains(px: Float, py: Float, margin: Float = 0f): Boolean =
        px > x - w / 2 - margin && px < x + w / 2 + margin &&
        py > y - h / 2 - margin && py < y + h / 2 + margin
}
