/*
 * Enemy kinds; size, hit points, behaviour and score each branch over all kinds.
 */
package com.example.comando

enum class EnemyKind {
    RUNNER, RIFLEMAN, GRENADIER, SNIPER, TURRET, CANNON, POD, SENSOR, ROCK,
    ROCK_DROP, BARRIER, FLAME, PRESS, LARVA, NEST
}
