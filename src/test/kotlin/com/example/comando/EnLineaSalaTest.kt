/*
 * Tests WebSocket rooms from two sides. Each extra player is an Otro with its own Red that records
 * every JSON and binary message it receives. The app's side runs through EnLineaActivity and the
 * shared EnLinea state. Players connect with a token, a room name ("", "RAPIDA", "NUEVA" or a
 * four-character code) and a licence flag. Tests then wait for the newest message of a given type
 * or for a change in EnLinea's fields. Sockets are closed in finally, and tests that enter a room
 * with the app also call EnLinea.salir(), because EnLinea's state is read statically and persists
 * between tests.
 */
package com.example.comando

import com.example.comando.ServidorPrueba.amigos
import com.example.comando.ServidorPrueba.comoJson
import com.example.comando.ServidorPrueba.cuentaPropia
import com.example.comando.ServidorPrueba.escribir
import com.example.comando.ServidorPrueba.esperar
import com.example.comando.ServidorPrueba.fila
import com.example.comando.ServidorPrueba.muestra
import com.example.comando.ServidorPrueba.otro
import com.example.comando.ServidorPrueba.pulsar
import com.example.comando.ServidorPrueba.toast
import com.example.comando.ServidorPrueba.yo
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Salas por WebSocket (Red, EnLinea, EnLineaActivity) contra el sustituto: partida rápida,
 *  sala privada con invitación, salas abiertas, unirse por código y sala inexistente. */
@RunWith(RobolectricTestRunner::class)
class EnLineaSalaTest {
    /** Un jugador por su propia Red, con lo que le llega. */
    private class Otro(val j: JSONObject) {
        val textos = ArrayList<JSONObject>()
        /**
         * Copy-on-write, so the test thread can read it while Red's callback appends without a
         * lock.
         */
        val binarios = CopyOnWriteArrayList<ByteArray>()
        val red = Red({ textos += it }, { binarios += it }, {})
        /**
         * Newest received message whose "t" matches, or null if none has arrived yet, which lets
         * waits poll it repeatedly.
         */
        fun ultimo(t: String) = textos.lastOrNull { it.optString("t") == t }
        /**
         * lic is passed as Red.conectar's third argument; in the private-room test false stands
         * for the free version.
         */
        fun entrar(sala: String, lic: Boolean) = red.conectar(j.getString("token"), sala, lic)
    }

    private fun abrir() = Robolectric.buildActivity(EnLineaActivity::class.java).setup().get()

    @Test
    fun partidaRapidaEmparejaDosJugadores() {
        // Both players are made friends before they connect.
        val x = Otro(otro("Xavi")); val y = Otro(otro("Yoli"))
        amigos(x.j, y.j)
        try {
            // X connects with an empty room name and waits alone; Y then asks for RAPIDA and is
            // paired into X's room. The expected result is yo 0 for X and 1 for Y, privada 0, the
            // same sala for both, and Y's code at index 1 of X's codigos.
            x.entrar("", true)
            esperar("X espera") { x.ultimo("estado") != null }
            y.entrar("RAPIDA", true)
            esperar("pareja") { x.ultimo("estado")?.getJSONArray("nombres")?.length() == 2 && y.ultimo("estado") != null }
            val ex = x.ultimo("estado")!!; val ey = y.ultimo("estado")!!
            assertEquals(listOf(0, 1, 0), listOf(ex.getInt("yo"), ey.getInt("yo"), ey.getInt("privada")))
            assertEquals(ex.getString("sala"), ey.getString("sala"))
            assertEquals(y.j.getString("codigo"), ex.getJSONArray("codigos").getString(1))
            assertTrue(ey.getInt("espera") > 0)
            // A nivel message from X must show up as nivel 4 in Y's next estado; voice is relayed
            // with the sender's code in "c".
            x.red.enviar(JSONObject().put("t", "nivel").put("n", 4))
            esperar("nivel") { y.ultimo("estado")?.getInt("nivel") == 4 }
            y.red.enviar(JSONObject().put("t", "voz").put("d", "hola"))
            esperar("voz") { x.ultimo("voz")?.getString("d") == "hola" }
            assertEquals(y.j.getString("codigo"), x.ultimo("voz")!!.getString("c"))
            x.red.enviar(JSONObject().put("t", "empezar"))
            esperar("empieza") { x.ultimo("empieza") != null && y.ultimo("empieza") != null }
            assertEquals(4, y.ultimo("empieza")!!.getInt("nivel"))
            // Binary frames must reach the other player byte for byte.
            x.red.enviarBytes(byteArrayOf(1, 2, 3))
            esperar("binario") { y.binarios.isNotEmpty() }
            assertArrayEquals(byteArrayOf(1, 2, 3), y.binarios[0])
            y.red.cerrar()
            esperar("sale") { x.ultimo("sale") != null }
            // When Y leaves, X's sale message names seat 0 as anfitrion.
            assertEquals(0, x.ultimo("sale")!!.getInt("anfitrion"))
        } finally { x.red.cerrar(); y.red.cerrar() }
    }

    @Test
    fun salaPrivadaInvitaYElAmigoEntraConSuCodigo() {
        val cuenta = cuentaPropia(RuntimeEnvironment.getApplication(), "Ana")
        val b = Otro(otro("Beto"))
        amigos(b.j, comoJson(cuenta)); yo(b.j)
        val a = abrir()
        // INVITAR lives in the row marked "🟢 ", so the screen must first know Beto is online.
        esperar("amigo") { cuenta.amigos.any { it.enLinea } }
        a.pulsar("CREAR SALA PRIVADA (invita a tus amigos)")
        esperar("sala") { EnLinea.fase == "sala" }
        // A private room has a four-character code, and its creator is the host.
        assertTrue(EnLinea.privada && EnLinea.sala.length == 4 && EnLinea.esAnfitrion)
        assertTrue(a.muestra("Sala privada  ·  código " + EnLinea.sala))
        a.pulsar("INVITAR", a.fila("🟢 " + b.j.getString("apodo")))
        esperar("invitación") { toast() == "Invitación enviada" }
        // The invitation shows up in Beto's salas with the room code under "mesa" and the host's
        // name under "apodo".
        val inv = yo(b.j).getJSONArray("salas").getJSONObject(0)
        assertEquals(listOf(EnLinea.sala, cuenta.apodo), listOf(inv.getString("mesa"), inv.getString("apodo")))
        try {
            // Entra con la versión gratis: el anfitrión queda limitado al nivel 1.
            b.entrar(inv.getString("mesa"), false)
            esperar("dos en la sala") { EnLinea.nombres.size == 2 }
            // With an unlicensed guest, nivelMax is 0, so elegirNivel(3) yields a new estado that
            // still says nivel 0. Counting textos beforehand lets the wait notice that new
            // message.
            assertEquals(listOf(0, 1), listOf(EnLinea.nivelMax, b.ultimo("estado")!!.getInt("yo")))
            val antes = b.textos.size
            EnLinea.elegirNivel(3)
            esperar("nivel") { b.textos.size > antes }
            assertEquals(0, b.ultimo("estado")!!.getInt("nivel"))
            a.pulsar("▶ EMPEZAR")
            // Starting the game finishes the lobby activity, and tomarInicio() then returns 0.
            esperar("empieza") { b.ultimo("empieza") != null && a.isFinishing }
            assertEquals(0, EnLinea.tomarInicio())
        } finally { b.red.cerrar(); EnLinea.salir() }
    }

    @Test
    fun salasAbiertasYUnirsePorCodigo() {
        val cuenta = cuentaPropia(RuntimeEnvironment.getApplication(), "Ana")
        val b = Otro(otro("Beto"))
        amigos(b.j, comoJson(cuenta))
        try {
            // "NUEVA" opens a room for B alone; the app's list must show it starred as a private
            // room at level 1.
            b.entrar("NUEVA", true)
            esperar("sala de B") { b.ultimo("estado") != null }
            val sala = b.ultimo("estado")!!.getString("sala")
            val a = abrir()
            esperar("lista") { a.muestra("⭐ " + b.j.getString("apodo") + "  ·  Nivel 1  ·  sala privada") }
            // escribir returns the code field; its parent is the row that also holds that field's
            // UNIRSE button.
            a.pulsar("UNIRSE", a.escribir("Código de sala", sala).parent as View)
            esperar("dentro") { EnLinea.fase == "sala" && EnLinea.nombres.size == 2 }
            // The app joins at seat 1, and nombres lists the host first.
            assertEquals(listOf(1, sala), listOf(EnLinea.yo, EnLinea.sala))
            assertEquals(listOf(b.j.getString("apodo"), cuenta.apodo), EnLinea.nombres)
            // Sale el anfitrión: queda el otro como anfitrión de la sala.
            b.red.cerrar()
            // Once the host leaves, the remaining player moves to seat 0 with one name left.
            esperar("anfitrión nuevo") { EnLinea.nombres.size == 1 && EnLinea.yo == 0 }
        } finally { b.red.cerrar(); EnLinea.salir() }
    }

    @Test
    fun salaQueNoExisteDaError() {
        cuentaPropia(RuntimeEnvironment.getApplication(), "Ana")
        val a = abrir()
        // "OOOO" matches no room, so the server's message is shown and fase stays empty.
        a.pulsar("UNIRSE", a.escribir("Código de sala", "OOOO").parent as View)
        esperar("error") { toast() == "La sala OOOO no existe" }
        assertEquals("", EnLinea.fase)
    }
}
