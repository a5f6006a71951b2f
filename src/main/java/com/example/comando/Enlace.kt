package com.example.comando

/** Transporte entre los dos jugadores en línea. Implementado por [EnLinea]. */
interface Enlace {
    val anfitrion: Boolean
    val companero: String
    /** Vacío mientras la partida está bien; si no, por qué se frenó. */
    val problema: String
    /**
     * Byte messages between the two players. recibir returns null when nothing is waiting.
     */
    fun enviar(datos: ByteArray)
    fun recibir(): ByteArray?
    /** Nivel de inicio pendiente; lo consume. Devuelve -1 si no hay uno pendiente. */
    fun tomarInicio(): Int
    /** Avisa que la partida terminó sin cerrar la sala ni la cuenta. */
    fun terminar()
    /** Deja la partida y sale de la sala. */
    fun abandonar()
}
