/*
 * Music tracks that a LevelDef can name for its mission.
 */
package com.example.comando

enum class Music { NONE, TITLE, JUNGLE, BASE, WATERFALL, SNOW, HANGAR, LAB, BOSS, ENDING }
