package com.example.comando

import android.content.Context
import android.widget.FrameLayout

/** Aviso de actualización sobre el juego, visible mientras [visible] se cumple. */
class UpdateBanner(context: Context, private val updater: Updater, private val visible: () -> Boolean) :
    FrameLayout(context)
