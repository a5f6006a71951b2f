package com.example.comando

/** Arma suelta que cae y se recoge. */
class Item(val weapon: Weapon, x: Float, y: Float) : Body(x, y, 14f, 12f) {
    var t = 0f
}
