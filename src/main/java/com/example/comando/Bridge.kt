package com.example.comando

/** Puente entre las columnas x0 y x1 de la fila row; next es la siguiente columna a procesar */
class Bridge(val x0: Int, val x1: Int, val row: Int) {
    /**
     * Starts at the first column of the bridge.
     */
    var next = x0
    var timer = 0f
    var triggered = false
}
