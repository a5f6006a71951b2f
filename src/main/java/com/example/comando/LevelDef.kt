package com.example.comando

/** Una misión: nombre, región de Colombia, texto de la intro, escenario, música y jefe. */
data class LevelDef(
    val name: String,
    val region: String,
    val description: String,
    val theme: Theme,
    val music: Music,
    val boss: BossKind,
    val vertical: Boolean = false,
)
