/*
 * Mutable 2D point whose x and y start at zero; set replaces both.
 */
package com.example.comando

class Pos {
    var x = 0f
    var y = 0f
    fun set(x: Float, y: Float) { this.x = x; this.y = y }
}
