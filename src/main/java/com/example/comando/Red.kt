/*
 * Holds at most one live WebSocket to a room, delivering parsed JSON on the main thread, raw
 * binary on the socket's own thread, and a close or failure as a message string. Every connection
 * gets a fresh activa id and each callback checks it, so events from a replaced or closed socket
 * are dropped.
 */
package com.example.comando

import android.os.Handler
import android.os.Looper

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/** Conexión por WebSocket a una sala del servidor. */
class Red(
    private val alRecibir: (JSONObject) -> Unit,
    /** Mensajes binarios crudos, sin JSON. */
    private val alBinario: (ByteArray) -> Unit,
    private val alCerrar: (razon: String) -> Unit,
) {
    private val cliente = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .socketFactory(SinDemora())
        .build()
    private val principal = Handler(Looper.getMainLooper())
    @Volatile private var ws: WebSocket? = null
    @Volatile private var activa = 0        // cada conexión manda y olvida sobre la suya; la vieja no envenena a la nueva

    /**
     * True as soon as newWebSocket returns, before the handshake finishes, and false again only
     * after cerrar or a posted failure or close.
     */
    val conectado get() = ws != null

    fun conectar(token: String, sala: String, licencia: Boolean) {
        cerrar()
        // cerrar bumps activa first, so ids skip: from 0, the first conectar gets 2 and the next
        // gets 4, and a late onClosed from socket 2 then fails id == activa and is ignored.
        val id = ++activa
        val url = ("https://juegos.example/servicio/sala".replace("https://", "wss://") +
                "/ws?v=24&token=${URLEncoder.encode(token, "UTF-8")}" +
                "&sala=${URLEncoder.encode(sala, "UTF-8")}" +
                "&lic=${if (licencia) 1 else 0}")
        ws = cliente.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Los mensajes JSON se parsean fuera del hilo principal.
            override fun onMessage(ws: WebSocket, text: String) {
                val m = try { JSONObject(text) } catch (_: Exception) { return }
                // The id is compared when the posted block runs on the main thread, not when the
                // frame arrives.
                principal.post { if (id == activa) alRecibir(m) }
            }
            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                if (id == activa) alBinario(bytes.toByteArray())
            }
            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                principal.post { if (id == activa) { this@Red.ws = null; alCerrar("Se perdió la conexión con el servidor. Revisa tu internet.") } }
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                principal.post { if (id == activa) { this@Red.ws = null; alCerrar("") } }
            }
        })
    }

    fun enviar(j: JSONObject) { ws?.send(j.toString()) }
    /** Envía datos binarios crudos, sin envoltorio JSON. */
    fun enviarBytes(datos: ByteArray) { ws?.send(datos.toByteString()) }
    fun cerrar() { activa++; ws?.close(1000, "adios"); ws = null }
}
