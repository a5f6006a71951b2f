package com.example.comando

/**
 * Un logro del jugador.
 */
data class Logro(
    val id: String,
    val titulo: String,
    val descripcion: String
)
