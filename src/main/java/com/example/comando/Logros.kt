/*
 * Holds the game's fixed catalogue of achievements as Logro entries and lets callers look one up
 * by its string id.
 */
package com.example.comando

/**
 * Catálogo de los logros del juego.
 */
object Logros {
    /**
     * Eleven entries kept in declaration order, and every id here is distinct, so a lookup by id
     * matches at most one entry.
     */
    val todos = listOf(
        Logro(
            "mision_1", "Bautizo de fuego",
            "Completa la misión 1"
        ),
        Logro(
            "mision_4", "Medio camino",
            "Completa la misión 4"
        ),
        Logro(
            "campana", "Héroe de la patria",
            "Completa las 8 misiones y derrota a la Legión Sombra"
        ),
        Logro(
            "contraataque", "Leyenda de Colombia",
            "Completa las 11 misiones y vence a lo que queda de la Legión"
        ),
        Logro(
            "intocable", "Intocable",
            "Completa una misión sin perder ninguna vida"
        ),
        Logro(
            "puntos_50k", "Tirador experto",
            "Haz 50.000 puntos en una partida"
        ),
        Logro(
            "puntos_200k", "Leyenda del Cóndor",
            "Haz 200.000 puntos en una partida"
        ),
        Logro(
            "bajas_100", "Cien bajas",
            "Derrota a 100 enemigos"
        ),
        Logro(
            "bajas_1000", "Pesadilla de la Legión",
            "Derrota a 1.000 enemigos"
        ),
        Logro(
            "arsenal", "Arsenal completo",
            "Recoge todas las armas y ayudas especiales"
        ),
        Logro(
            "en_equipo", "Hombro a hombro",
            "Completa una misión en línea con un compañero"
        )
    )

    /**
     * Scans the list in order and returns the first entry whose id matches exactly, case included,
     * or null for an unknown or empty id; for example de("bajas_100") gives the "Cien bajas"
     * entry.
     */
    fun de(id: String): Logro? = todos.find { it.id == id }
}
