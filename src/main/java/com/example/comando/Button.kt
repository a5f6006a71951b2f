package com.example.comando

/** Botones de la UI */
enum class Button { PAD, JUMP, FIRE, PAUSE, AIM, PRONE, NONE }
