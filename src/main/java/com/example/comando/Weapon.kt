package com.example.comando

/** Armas y ayudas; [letter] es la que se ve en cápsulas, ítems y sensores. */
enum class Weapon(val letter: Char) {
    NORMAL('N'), MACHINE('M'), SPREAD('S'), LASER('L'), FIRE('F'), RAPID('R'), SHIELD('E')
}
