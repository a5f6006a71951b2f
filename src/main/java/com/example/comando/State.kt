package com.example.comando

/** Pantallas del juego. El orden es el del cable de [Coop]: no se reordena. */
enum class State { TITLE, INTRO, PLAYING, PAUSED, GAME_OVER, LEVEL_CLEAR, ENDING }
