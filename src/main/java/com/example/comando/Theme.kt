/*
 * Scenery themes; each LevelDef picks one as its mission's setting.
 */
package com.example.comando

enum class Theme { JUNGLE, BASE, WATERFALL, CANYON, SNOW, ENERGY, HANGAR, LAB }
