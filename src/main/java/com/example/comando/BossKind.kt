/*
 * Six boss kinds, declared as plain enum constants.
 */
package com.example.comando

enum class BossKind { WALL, CORE, HELICOPTER, TANK, GIANT, COLOSSUS }
