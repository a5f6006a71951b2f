package com.example.comando

/** Objeto físico con caja delimitadora. (x,y) = centro inferior. */
open class Body(var x: Float, var y: Float, var w: Float, var h: Float) {
    var vx = 0f
    var vy = 0f
    var onGround = false
    var inWater = false
    var hitWall = false

    val left get() = x - w / 2f
    val right get() = x + w / 2f
    /**
     * y grows downward, so the top is y minus the height.
     */
    val top get() = y - h
    val cy get() = y - h / 2f

    // Posición para dibujar
    var dibX = 0f
    var dibY = 0f
    var groundTile = 0 // tile bajo los pies
}
