package com.example.comando

/** Gema para recoger. */
class Gema(val x: Float, val y: Float) {
    var t = 0f
}
