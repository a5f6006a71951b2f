package com.example.comando

/** Enemigo por aparecer en (x, y) del mundo; [arg] según el tipo (arma, techo…). */
class Spawn(val kind: EnemyKind, val x: Float, val y: Float, val arg: Int)
