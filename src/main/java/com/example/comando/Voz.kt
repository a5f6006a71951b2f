package com.example.comando

import android.content.Context

/** Voz entre compañeros: micrófono en trozos de texto y reproducción de lo que llega. */
class Voz(private val context: Context, private val send: (String) -> Unit) {
    var microfono = false
        private set

    fun encender(): Boolean = false
    fun apagar() { microfono = false }
    fun recibir(speaker: Int, data: String) {}
    fun hablaAhora(speaker: Int): Boolean = false
}
