package com.example.comando

import android.content.Context
import android.view.View

/** La pantalla del juego: bucle, dibujo, controles, sonido y avisos a la actividad. */
class GameView(context: Context, requestedLevel: Int, savedLevel: Int) : View(context) {
    val game = Game(requestedLevel, savedLevel)

    var onProgress: (Int) -> Unit = {}
    var onLogros: (List<String>) -> Unit = {}
    var onLogrosRequested: () -> Unit = {}
    var onPurchaseRequested: () -> Unit = {}
    var onLobbyRequested: () -> Unit = {}
    var onMicToggle: () -> Unit = {}

    fun onBack(): Boolean = game.back()
    fun resume() {}
    fun pause() {}
    fun release() {}
}
