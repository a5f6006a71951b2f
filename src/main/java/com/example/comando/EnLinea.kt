/*
 * EnLinea keeps one server connection, a Red, for both the room lobby and the match. JSON text
 * messages update the room fields in procesarTexto, and binary match packets are queued in cola,
 * which recibir drains for the Enlace interface. iniciar must run before entrar or salir, because
 * both use cuenta. A drop outside a match is retried with growing delays, while a drop during a
 * match is stored in perdida instead. Observers are told about room changes, notices and match
 * starts through alCambiar, alAviso and alEmpezar.
 */
package com.example.comando

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

/** Cliente del juego en línea. Mantiene la conexión a la sala mientras el jugador navega los
    menús y el transporte de la partida cuando arranca. */
object EnLinea : Enlace {

    // === Cuenta ================================================================================
    lateinit var cuenta: Cuenta
        private set
    val conectado: Boolean get() = red?.conectado == true
    var voz: Voz? = null
        private set

    // === Sala ==================================================================================
    @Volatile var fase: String = ""
        private set
    var sala: String = ""
        private set
    var privada: Boolean = false
        private set
    @Volatile var yo: Int = 0
        private set // 0 = anfitrión, 1 = compañero
    var nivel: Int = 0
        private set
    var nivelMax: Int = 0
        private set
    var espera: Int = 0
        private set
    @Volatile var nombres: List<String> = emptyList()
        private set
    var codigos: List<String> = emptyList()
        private set

    val esAnfitrion: Boolean get() = yo == 0

    // === Partida ===============================================================================
    @Volatile private var enPartida = false
    @Volatile private var nivelPendiente = -1
    @Volatile private var perdida: String = ""

    override val anfitrion get() = yo == 0
    override val companero get() = nombres.getOrElse(if (yo == 0) 1 else 0) { "" }
    override val problema get() = perdida
    override fun tomarInicio(): Int {
        // Reading and resetting to -1 means each start level is handed out once, and later calls
        // get -1 until a new "empieza" arrives.
        val n = nivelPendiente
        nivelPendiente = -1
        return n
    }

    // === Reconexión ============================================================================
    private val cola = ConcurrentLinkedQueue<ByteArray>()
    private var red: Red? = null
    private var entrarSala: String = ""
    private var entrarLicencia = false
    private var reintentos = 0
    private val main = Handler(Looper.getMainLooper())

    // === Invitaciones pendientes ===============================================================
    val invitaciones = ArrayList<Cuenta.Noticia>()

    // === Observadores ==========================================================================
    var alCambiar: (() -> Unit)? = null
    var alAviso: ((Cuenta.Noticia) -> Unit)? = null
    var alEmpezar: (() -> Unit)? = null

    fun iniciar(ctx: Context) {
        // Repeated calls, such as the one FacebookActivity makes in every onCreate, keep the first
        // Cuenta and Voz.
        if (::cuenta.isInitialized) return
        cuenta = Cuenta(
            ctx.applicationContext,
            { n ->
                if (n.accion == "UNIRSE" && invitaciones.none { it.dato == n.dato }) {
                    invitaciones.add(0, n)
                }
                alAviso?.invoke(n)
            },
            { alCambiar?.invoke() }
        )
        // Voice data goes out as {"t":"voz","d":msg} over the current connection, and it is
        // dropped while red is null.
        voz = Voz(ctx.applicationContext) { msg -> red?.enviar(JSONObject().put("t", "voz").put("d", msg)) }
    }

    /** Entra en una sala: "NUEVA" para crear una o el código de una existente. */
    fun entrar(sala: String, licencia: Boolean) {
        // "NUEVA" is stored as empty, so there is no room to rejoin until an "estado" for a
        // private room supplies its code. Red still receives the raw "NUEVA".
        entrarSala = if (sala == "NUEVA") "" else sala
        entrarLicencia = licencia
        reintentos = 0
        perdida = ""
        fase = ""
        enPartida = false
        cola.clear()
        // The Red is created once and reused. Text goes to procesarTexto, bytes go into cola, and
        // drops go to alCaer.
        val r = red ?: Red(this::procesarTexto, { cola.add(it) }, this::alCaer).also { red = it }
        r.conectar(cuenta.token, sala, licencia)
        cuenta.jugando = true
    }

    /** Abandona la sala a propósito: no se reconecta y apaga la voz. */
    fun salir() {
        // Clearing the target first stops any later alCaer from scheduling a reconnection.
        entrarSala = ""
        red?.cerrar()
        voz?.apagar()
        fase = ""
        enPartida = false
        cola.clear()
        nombres = emptyList()
        cuenta.jugando = false
        alCambiar?.invoke()
    }

    private fun alCaer(msg: String) {
        // The delay grows with each attempt: 1500 ms, then 3000 ms, up to 9000 ms on the sixth.
        // After that, and during a match, the code falls through to the teardown below.
        if (!enPartida && entrarSala.isNotEmpty() && reintentos < 6) {
            reintentos++
            alAviso?.invoke(Cuenta.Noticia("Reconectando a la sala ${entrarSala}…"))
            // contar = false keeps the counter, so these retries still count toward the limit of
            // six.
            main.postDelayed({ reconectarSiHaceFalta(contar = false) }, 1500L * reintentos)
            return
        }
        // Una caída durante una partida queda como problema de la partida.
        if (enPartida) perdida = msg.ifEmpty { "Se cerró la conexión con la partida" }
        fase = ""
        nombres = emptyList()
        cuenta.jugando = false
        voz?.apagar()
        if (msg.isNotEmpty()) alAviso?.invoke(Cuenta.Noticia(msg))
        alCambiar?.invoke()
    }

    /** Vuelve a conectar a la sala deseada si se cayó la conexión fuera de una partida. */
    fun reconectarSiHaceFalta(contar: Boolean = true) {
        // No reconnection happens while already connected, when there is no room to rejoin, or
        // during a match. A manual call resets the retry budget.
        if (conectado || entrarSala.isEmpty() || enPartida) return
        if (contar) reintentos = 0
        red?.conectar(cuenta.token, entrarSala, entrarLicencia)
    }

    // === Ordenes de sala =======================================================================
    fun elegirNivel(n: Int) = red?.enviar(JSONObject().put("t", "nivel").put("n", n))
    fun empezar() = red?.enviar(JSONObject().put("t", "empezar"))

    /** Enciende o apaga el micrófono; devuelve si quedó encendido (false si no hay voz). */
    fun alternarMicrofono(): Boolean {
        val v = voz ?: return false
        // When the mic is on, this turns it off and returns false. Otherwise it returns whatever
        // encender reports.
        return if (v.microfono) { v.apagar(); false } else v.encender()
    }

    // === Mensajes del servidor =================================================================
    private fun procesarTexto(j: JSONObject) {
        when (j.optString("t")) {
            "estado" -> {
                fase = j.optString("fase")
                sala = j.optString("sala")
                privada = j.optInt("privada") == 1
                // Storing the private room's code lets alCaer rejoin it after a drop.
                if (privada && sala.isNotEmpty()) entrarSala = sala // retomable si se cae
                // A fresh state means the connection works, so the backoff starts over.
                reintentos = 0
                yo = j.optInt("yo")
                nivel = j.optInt("nivel")
                nivelMax = j.optInt("nivelMax")
                espera = j.optInt("espera")
                nombres = textos(j.optJSONArray("nombres"))
                codigos = textos(j.optJSONArray("codigos"))
                alCambiar?.invoke()
            }
            "voz" -> voz?.recibir(j.optString("c").hashCode(), j.optString("d"))
            "empieza" -> {
                // Packets queued before the match starts are discarded so the game reads only
                // match data.
                cola.clear()
                fase = "juego"
                enPartida = true
                perdida = ""
                nivelPendiente = j.optInt("nivel")
                alEmpezar?.invoke()
            }
            "sale" -> {
                // Only the guest records a loss when the host leaves.
                if (enPartida && j.optInt("anfitrion") == 1 && yo != 0)
                    perdida = "El anfitrión salió de la partida"
            }
            "error" -> {
                if (j.optInt("salir") == 1) entrarSala = ""
                alAviso?.invoke(Cuenta.Noticia(j.optString("m")))
                // The "cuenta" flag makes the error also clear the stored account.
                if (j.optInt("cuenta") == 1) cuenta.olvidar()
            }
            "actualiza" -> alAviso?.invoke(
                Cuenta.Noticia("Hay una versión nueva de Comando Cóndor (${j.optString("nombre")}): " +
                    "actualiza el juego para jugar en línea"))
        }
    }

    private fun textos(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    // === Transporte de la partida ==============================================================
    override fun enviar(datos: ByteArray) { red?.enviarBytes(datos) }
    override fun recibir(): ByteArray? = cola.poll()
    /**
     * Clearing enPartida lets a later drop go back to reconnecting to the room.
     */
    override fun terminar() {
        enPartida = false
        red?.enviar(JSONObject().put("t", "termina"))
    }
    override fun abandonar() {
        enPartida = false
        // salir runs on the main looper, so the teardown and the alCambiar callback happen there
        // and not on the caller's thread.
        Handler(Looper.getMainLooper()).post { salir() }
    }

    /** El compañero está hablando ahora. */
    fun companeroHabla(): Boolean {
        // The partner's index is 1 for the host and 0 for the guest. The result is false until
        // codigos has that entry.
        val otro = codigos.getOrNull(if (yo == 0) 1 else 0) ?: return false
        return voz?.hablaAhora(otro.hashCode()) == true
    }
}
