package com.example.comando

/** Los enemigos del nivel: aparición, conducta, daño y muerte de cada tipo. */
class Enemigos(private val g: Game) {

    /** Vuelve a empezar con el nivel actual. */
    fun reset() {}

    /** Un paso de todos los enemigos. */
    fun update(dt: Float) {}

    /** Bala amiga [b] contra los enemigos; true si pegó. */
    fun golpear(b: Bullet): Boolean = false

    fun box(e: Enemy): FloatArray = floatArrayOf(e.left, e.top, e.right, e.y)
}
