/*
 * Lists the sound effect identifiers, from weapon shots to level and game events.
 */
package com.example.comando

enum class Sound {
    SHOT, MACHINE, SPREAD, LASER, FIRE, HIT, ARMOR, ENEMY_DIE,
    EXPLOSION, BIG_EXPLOSION, PLAYER_DIE, POWERUP, ENEMY_SHOT,
    SPLASH, BOSS_ALARM, LEVEL_CLEAR, GAME_OVER, ONE_UP, PAUSE, SELECT,
    BRIDGE, GEMA
}
