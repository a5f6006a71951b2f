/*
 * Holds a multi-part boss's position, velocity, timers and state flags for simulation and
 * rendering.
 */
package com.example.comando

/** Jefe formado por partes. */
class Boss(val kind: BossKind, val hard: Boolean) {
    val parts = ArrayList<Part>()
    var x = 0f;
    var y = 0f
    var vx = 0f;
    var vy = 0f
    var t = 0f
    var entered = false
    var dying = false
    var dyingTime = 0f
    var attack = 0f
    var attack2 = 0f
    var onGround = false
    var dibX = 0f;
    var dibY = 0f // posición para el render

    val core get() = parts.first { it.core }
    /**
     * Only core parts count, and negative hp is clamped, so core parts at 5 and -3 give 5.
     */
    val hp get() = parts.filter { it.core }.sumOf { it.hp.coerceAtLeast(0) }
    val maxHp get() = parts.filter { it.core }.sumOf { it.maxHp }
}
