package com.example.comando

/**
 * Estadísticas de mejora según el nivel jugado. El grado es nivel - 1,
 * acotado a 0..10.
 */
class Mejora(val nivel: Int) {
    /**
     * Example: nivel 8 gives grado 7, which means dano 2, velocidad 1.175, cadencia 0.86, 3
     * cannons, abanico 4 and extra 3.
     */
    private val grado = (nivel - 1).coerceIn(0, 10)
    val dano = grado / 3                                   // +1 cada 3 grados
    val velocidad = 1f + grado * 0.025f                    // hasta ×1.25
    val cadencia = 1f - grado * 0.02f                      // disparo más rápido
    val canones = when {                                   // 1 → 2 → 3
        grado >= 7 -> 3
        grado >= 3 -> 2
        else -> 1
    }
    val abanico = when {                                   // 2 → 3 → 4
        grado >= 7 -> 4
        grado >= 4 -> 3
        else -> 2
    }
    val extra = grado / 2
}
