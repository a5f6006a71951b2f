package com.example.comando

/** Colores de un soldado. [visor] 0 = sin visor. */
class Palette(
    val camo: Int, val camo1: Int, val camo2: Int, val skin: Int, val vest: Int,
    val helmet: Int, val helmetDark: Int, val band: Int, val boots: Int, val flag: Boolean,
    val visor: Int = 0,
)
