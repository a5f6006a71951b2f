package com.example.comando

/** Los seis jefes: entrada, ataques, daño y muerte. */
class Jefes(private val g: Game) {

    fun reset() {}

    /** Un paso del jefe (lo crea cuando la cámara llega al final). */
    fun update(dt: Float) {}

    /** Bala amiga [b] contra el jefe; true si pegó. */
    fun golpear(b: Bullet): Boolean = false
}
