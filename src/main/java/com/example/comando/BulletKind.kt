/*
 * Bullet kinds: LASER and FIRE pierce enemies; GRENADE and BOMB burst on ground.
 */
package com.example.comando

enum class BulletKind { RIFLE, MACHINE, SPREAD, LASER, FIRE, ENEMY, SHELL, GRENADE, BOMB, DISC }
