/*
 * Holds a projectile's motion, kind and damage, keeping ox/oy as the previous position; friendly
 * bullets start with free set.
 */
package com.example.comando

class Bullet(
    var x: Float, var y: Float, var vx: Float, var vy: Float,
    val kind: BulletKind, val friendly: Boolean, val damage: Int = 1
) {
    var t = 0f
    var alive = true
    var free = friendly // las balas amigas nacen libres
    var ox = x;
    var oy = y // posición previa
    var pierced: MutableSet<Any>? = null
    var owner = 0 // id del lanzador

    /**
     * The collision radius depends only on the bullet's kind; unlisted kinds use 2.5.
     */
    val radius get() = when (kind) {
        BulletKind.DISC -> 7f; BulletKind.SHELL, BulletKind.GRENADE, BulletKind.BOMB -> 4f
        BulletKind.LASER -> 3f; BulletKind.FIRE -> 5f; BulletKind.SPREAD -> 3.5f
        else -> 2.5f
    }

}
