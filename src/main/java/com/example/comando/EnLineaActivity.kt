/*
 * Builds and runs the online lobby screen entirely in code. The left column switches between name
 * registration, the lobby home and the current room, and the right column holds the friends panel.
 * armar creates every view once in onCreate and stores the containers in lateinit fields.
 * refrescar then rebuilds the dynamic rows and toggles visibility from the state of EnLinea and
 * its account. onResume installs callbacks on EnLinea that re-run refrescar and starts a
 * four-second poll for open rooms, and onPause stops the poll and clears callbacks.
 */
package com.example.comando

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class EnLineaActivity : Activity() {

    /**
     * Taken from the launching intent's "licencia" extra and false when absent. It adds the
     * free-version notice in the lobby and is passed along on every join.
     */
    private var licencia = false
    private lateinit var titulo: TextView
    private lateinit var registro: LinearLayout
    private lateinit var inicio: LinearLayout
    private lateinit var salaVista: LinearLayout
    private lateinit var amigosPanel: LinearLayout
    private lateinit var campoNombre: EditText
    private lateinit var campoSala: EditText
    private lateinit var campoAmigo: EditText
    private lateinit var campoBuscar: EditText
    private lateinit var miCodigo: TextView
    private lateinit var encontrados: LinearLayout
    private lateinit var solicitudes: LinearLayout
    private lateinit var amigos: LinearLayout
    private lateinit var invitaciones: LinearLayout
    private lateinit var salasAbiertas: LinearLayout
    /**
     * True only between onResume and onPause. buscarSalas checks it, so the polling loop ends once
     * the screen is paused.
     */
    private var visible = false
    /**
     * Main-thread handler used only for the room-polling loop. onPause drops all of its pending
     * posts.
     */
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * While true, the registration block stays visible even for an existing account so the user
     * can rename. A successful save or CANCELAR clears it.
     */
    private var cambiandoNombre = false

    /**
     * A getter, so every access reads EnLinea.cuenta again instead of keeping one account object.
     */
    private val cuenta: Cuenta get() = EnLinea.cuenta

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Runs before the views are built and before any read of cuenta in this class.
        EnLinea.iniciar(this)
        licencia = intent.getBooleanExtra("licencia", false)
        // armar assigns all lateinit view fields, so refrescar's isInitialized guard passes only
        // after this line.
        setContentView(armar())
    }

    override fun onResume() {
        super.onResume()
        // Callbacks are reinstalled on each resume so EnLinea points at this live instance.
        // alEmpezar closes the lobby.
        EnLinea.alCambiar = { refrescar() }
        EnLinea.alAviso = { a -> toast(a.texto); refrescar() }
        EnLinea.alEmpezar = { finish() }
        // empezar and ya run on every resume, but only for an existing account. A new user gets
        // them through guardarNombre.
        if (cuenta.tiene) { cuenta.empezar(); cuenta.ya() }
        // fbActivo starts false and is set by this asynchronous answer, so the first redraws keep
        // the Facebook buttons hidden until it arrives.
        cuenta.facebookActivo { fbActivo = it; refrescar() }
        EnLinea.reconectarSiHaceFalta()
        // Set before buscarSalas, whose first check would otherwise end the loop at once.
        visible = true
        buscarSalas()
        refrescar()
    }

    /**
     * Self-rescheduling poll: each call posts the next one 4000 ms later. The account is asked for
     * rooms only when it exists and EnLinea.fase is empty. The loop keeps ticking in a room, so
     * queries resume after leaving. A null answer leaves the previous list on screen.
     */
    private fun buscarSalas() {
        if (!visible) return
        if (cuenta.tiene && EnLinea.fase.isEmpty()) {
            cuenta.salas { if (it != null) pintarSalas(it) }
        }
        reloj.postDelayed({ buscarSalas() }, 4000)
    }

    /**
     * Replaces the open-room rows, drawing at most eight. An empty list shows a hint instead.
     * Rooms hosted by friends get a star and bold text, and UNIRSE passes that room's code to
     * entrar.
     */
    private fun pintarSalas(lista: List<Cuenta.SalaAbierta>) {
        if (!this::salasAbiertas.isInitialized) return
        salasAbiertas.removeAllViews()
        if (lista.isEmpty()) {
            salasAbiertas.addView(texto(
                "No hay salas abiertas ahora. Crea una y aparecerá aquí para tus amigos.", 13, 0xFFB0BEC5.toInt(), false))
            return
        }
        for (s in lista.take(8)) {
            val donde = if (s.privada) "sala privada" else "partida rápida"
            salasAbiertas.addView(fila(
                texto((if (s.amigo) "⭐ " else "👤 ") + s.anfitrion + "  ·  Nivel " + s.nivel + "  ·  " + donde,
                    15, 0xFFFFFFFF.toInt(), s.amigo),
                boton("UNIRSE", 0xFF2E7D32.toInt(), 13) { entrar(s.sala) }))
        }
    }
    /**
     * Clearing visible and the handler ends the polling loop. alCambiar, alAviso and alEmpezar are
     * nulled so EnLinea stops calling into a paused screen.
     */
    override fun onPause() {
        visible = false
        reloj.removeCallbacksAndMessages(null)
        EnLinea.alCambiar = null; EnLinea.alAviso = null; EnLinea.alEmpezar = null
        super.onPause()
    }

    @Deprecated("Atrás: sale de la sala o vuelve al juego")
    override fun onBackPressed() {
        // While EnLinea has a phase or is connected, Back leaves the room and redraws instead of
        // closing. The activity finishes only when neither holds.
        if (EnLinea.fase.isNotEmpty() || EnLinea.conectado) { EnLinea.salir(); refrescar() } else super.onBackPressed()
    }

    /**
     * Converts dp to pixels by display density, truncating. For example, 14 dp at density 2.75 is
     * 38.5 and becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * All three left sections are added here, and refrescar decides which one shows. Returns the
     * horizontal root for setContentView.
     */
    private fun armar(): View {
        val raiz = LinearLayout(this)
        raiz.orientation = LinearLayout.HORIZONTAL
        raiz.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFF0D1B4C.toInt(), 0xFF1A237E.toInt(), 0xFF283593.toInt()))
        raiz.setPadding(dp(16), dp(10), dp(16), dp(10))

        // Columna izquierda: inicio, sala, registro
        val izquierda = columna()
        // Columna derecha: amigos (siempre a la vista)
        val derecha = columna()

        // Width 0 with weights 1.25 and 1 splits the space left after padding and the 14 dp gap.
        // The left column gets 1.25/2.25, about 56%, and the friends panel about 44%. A height of
        // -1 is MATCH_PARENT.
        raiz.addView(desplazable(izquierda), LinearLayout.LayoutParams(0, -1, 1.25f))
        // An empty view used as a fixed 14 dp horizontal spacer.
        raiz.addView(View(this), LinearLayout.LayoutParams(dp(14), 1))
        val derechaScroll = desplazable(derecha)
        // Translucent black rounded backdrop behind the friends panel.
        derechaScroll.background = redondo(0x55000000, 16)
        derechaScroll.setPadding(dp(12), dp(8), dp(12), dp(8))
        raiz.addView(derechaScroll, LinearLayout.LayoutParams(0, -1, 1f))

        titulo = texto("CÓNDOR EN LÍNEA", 26, 0xFFFFD54F.toInt(), true)
        izquierda.addView(titulo)

        // Registro
        registro = columna()
        registro.addView(texto("Elige tu nombre de usuario", 18, 0xFFFFFFFF.toInt(), true))
        registro.addView(texto("Así te verán los demás jugadores y tus amigos (de 3 a 16 letras o números).", 14, 0xFFB0BEC5.toInt(), false))
        campoNombre = campo("Nombre de usuario", 16)
        registro.addView(campoNombre)
        registro.addView(fila(
            boton("GUARDAR", 0xFF2E7D32.toInt()) { guardarNombre() },
            boton("CANCELAR", 0xFF546E7A.toInt()) { cambiandoNombre = false; refrescar() }.also { it.tag = "cancelar" }
        ))
        // Botón de Facebook
        fbRegistro = boton("f  ENTRAR CON FACEBOOK", 0xFF1877F2.toInt(), 15) {
            LogrosActivity.entrarConFacebook(this)
        }
        registro.addView(fbRegistro)
        izquierda.addView(registro)

        // Inicio
        inicio = columna()
        val boxSaludo = texto("", 18, 0xFFFFFFFF.toInt(), true)
        // Preloads the current nickname into the name field and sets cambiandoNombre so refrescar
        // shows registration again.
        inicio.addView(fila(boxSaludo, boton("CAMBIAR NOMBRE", 0xFF546E7A.toInt(), 12) {
            cambiandoNombre = true; campoNombre.setText(cuenta.apodo); refrescar()
        }))
        saludo = boxSaludo
        fbInicio = columna()
        inicio.addView(fbInicio)
        inicio.addView(texto("Dos soldados en la misma pantalla, como en Contra: avancen juntos, cuídense y venzan a los jefes.", 14, 0xFFB0BEC5.toInt(), false))
        inicio.addView(texto("SALAS ABIERTAS (toca UNIRSE para jugar con esa persona)", 16, 0xFFFFD54F.toInt(), true))
        salasAbiertas = columna()
        inicio.addView(salasAbiertas)
        // An empty code goes to entrar as a quick match, which then reports that it is searching
        // for players.
        inicio.addView(boton("⚡ PARTIDA RÁPIDA", 0xFFF57C00.toInt(), 18) { entrar("") })
        // "NUEVA" is sent as the room code to create a private room.
        inicio.addView(boton("CREAR SALA PRIVADA (invita a tus amigos)", 0xFF1E88E5.toInt(), 16) { entrar("NUEVA") })
        campoSala = campo("Código de sala", 4)
        // Replaces the filter array set by campo, keeping the 4-character limit and forcing upper
        // case while typing.
        campoSala.filters = arrayOf(InputFilter.LengthFilter(4), InputFilter.AllCaps())
        inicio.addView(fila(campoSala, boton("UNIRSE", 0xFF1E88E5.toInt()) {
            val cod = campoSala.text.toString().trim().uppercase()
            // Only exactly four characters after trimming are accepted; anything shorter shows a
            // hint.
            if (cod.length == 4) entrar(cod) else aviso("El código de la sala tiene 4 letras")
        }))
        invitaciones = columna()
        inicio.addView(invitaciones)
        // Added once at build time, so it follows the licence value read in onCreate.
        if (!licencia) inicio.addView(texto("Con la versión gratis se juega en línea el nivel 1.", 13, 0xFFFFCC80.toInt(), false))
        inicio.addView(boton("VOLVER AL JUEGO", 0xFF37474F.toInt()) { finish() })
        izquierda.addView(inicio)

        // Sala
        salaVista = columna()
        salaInfo = texto("", 18, 0xFFFFFFFF.toInt(), true)
        salaVista.addView(salaInfo)
        salaJugadores = columna()
        salaVista.addView(salaJugadores)
        salaControles = columna()
        salaVista.addView(salaControles)
        izquierda.addView(salaVista)

        // Panel de amigos
        amigosPanel = derecha
        derecha.addView(texto("AMIGOS", 20, 0xFFFFD54F.toInt(), true))
        miCodigo = texto("", 14, 0xFFFFFFFF.toInt(), false)
        derecha.addView(miCodigo)

        campoAmigo = campo("Código (ABC-DEF)", 7)
        derecha.addView(fila(campoAmigo, boton("AGREGAR", 0xFF2E7D32.toInt()) {
            val c = campoAmigo.text.toString().trim()
            // Dashes are ignored when counting, so "ABCDEF" and "ABC-DEF" both pass, and the limit
            // of 7 leaves room for one dash. The trimmed text, dash included, goes to agregar.
            if (c.replace("-", "").length == 6) { cuenta.agregar(c); campoAmigo.setText("") }
            else aviso("El código tiene 6 letras, como ABC-DEF")
        }))

        campoBuscar = campo("Buscar por nombre", 16)
        derecha.addView(fila(campoBuscar, boton("BUSCAR", 0xFF1E88E5.toInt()) {
            val t = campoBuscar.text.toString().trim()
            // Fewer than 2 characters gets a hint. Results are read from cuenta.encontrados by the
            // refrescar in the callback.
            if (t.length >= 2) cuenta.buscar(t) { refrescar() } else aviso("Escribe al menos 2 letras")
        }))
        encontrados = columna()
        derecha.addView(encontrados)
        solicitudes = columna()
        derecha.addView(solicitudes)
        amigos = columna()
        derecha.addView(amigos)
        return raiz
    }

    private lateinit var saludo: TextView
    private lateinit var salaInfo: TextView
    private lateinit var salaJugadores: LinearLayout
    private lateinit var salaControles: LinearLayout
    private var fbActivo = false     // ¿este juego vincula cuenta de Facebook?
    private lateinit var fbRegistro: View
    private lateinit var fbInicio: LinearLayout

    /**
     * Central redraw, called from EnLinea callbacks, button handlers and asynchronous replies, and
     * a no-op until armar has run. With no account, or while renaming, registration shows. In
     * phase sala, fin or juego the room view shows, and otherwise the lobby home shows. Every
     * dynamic list is cleared and rebuilt each time, so rows never duplicate.
     */
    private fun refrescar() {
        if (!this::titulo.isInitialized) return
        val tiene = cuenta.tiene
        val enSala = EnLinea.fase == "sala" || EnLinea.fase == "fin" || EnLinea.fase == "juego"
        registro.visibility = if (tiene && !cambiandoNombre) View.GONE else View.VISIBLE
        // Searches only the registration subtree. The safe call skips quietly if the tagged button
        // is absent.
        registro.findViewWithTag<View>("cancelar")?.visibility = if (tiene) View.VISIBLE else View.GONE
        inicio.visibility = if (tiene && !cambiandoNombre && !enSala) View.VISIBLE else View.GONE
        salaVista.visibility = if (tiene && !cambiandoNombre && enSala) View.VISIBLE else View.GONE
        amigosPanel.alpha = if (tiene) 1f else 0.4f
        saludo.text = "Hola, " + cuenta.apodo

        // Botón de Facebook: aparece solo si este juego lo tiene activo
        fbRegistro.visibility = if (fbActivo && !tiene) View.VISIBLE else View.GONE
        // Rebuilt on every redraw, so the linked and unlinked rows never pile up.
        fbInicio.removeAllViews()
        if (fbActivo && tiene) {
            if (cuenta.facebook.isNotEmpty()) {
                fbInicio.addView(fila(
                    texto("✔ Vinculada con Facebook (" + cuenta.facebook + ")", 13, 0xFF69F0AE.toInt(), false),
                    boton("DESVINCULAR FACEBOOK", 0xFF546E7A.toInt(), 12) {
                        // The callback receives an error text or null, and null shows the success
                        // message.
                        cuenta.desvincularFacebook { aviso(it ?: "Listo: se borraron tus datos de Facebook"); refrescar() }
                    }))
            } else {
                fbInicio.addView(fila(
                    texto("Guarda tu cuenta y tu avance con Facebook", 13, 0xFFB0BEC5.toInt(), false),
                    boton("f  VINCULAR", 0xFF1877F2.toInt(), 13) { LogrosActivity.entrarConFacebook(this) }))
            }
        }
        // The friend code appears only with an account. Without one, the panel explains that a
        // name is needed first.
        miCodigo.text = if (tiene) "Tu código para que te agreguen: " + cuenta.codigoBonito
            else "Crea tu nombre de usuario para agregar amigos"

        invitaciones.removeAllViews()
        // At most three invitations are shown. UNIRSE removes that invitation from EnLinea's list
        // before joining. A null dato becomes an empty code, which entrar treats as a quick match.
        for (n in EnLinea.invitaciones.take(3)) {
            invitaciones.addView(fila(
                texto("✉ " + n.texto, 14, 0xFFFFFFFF.toInt(), false),
                boton("UNIRSE", 0xFF2E7D32.toInt(), 13) { EnLinea.invitaciones.remove(n); entrar(n.dato ?: "") }
            ))
        }
        // The room section is rebuilt only while in a room. The friends panel is always rebuilt,
        // with enSala deciding whether invite buttons may appear.
        if (enSala) armarSala()
        armarAmigos(enSala)
    }

    /**
     * The header's when takes the first match in order: game phase, then a private room with its
     * code, then a quick match with fewer than two names, then the countdown from espera in
     * seconds.
     */
    private fun armarSala() {
        val e = EnLinea
        salaInfo.text = when {
            e.fase == "juego" -> "La partida está en juego…"
            e.privada -> "Sala privada  ·  código " + e.sala
            e.nombres.size < 2 -> "Partida rápida: buscando compañero…"
            else -> "Partida rápida: empieza en " + e.espera + " s"
        }
        salaJugadores.removeAllViews()
        val nombres = e.nombres
        for (i in nombres.indices) {
            // Index 0 is marked as host and the index equal to e.yo as the user. Both marks join
            // with a dot, giving "(tú · anfitrión)" when the user hosts.
            val marca = listOfNotNull(if (i == e.yo) "tú" else null, if (i == 0) "anfitrión" else null).joinToString(" · ")
            val linea = "●  " + nombres[i] + if (marca.isNotEmpty()) "   (" + marca + ")" else ""
            salaJugadores.addView(texto(linea, 16, if (i == e.yo) 0xFFFFD54F.toInt() else 0xFFFFFFFF.toInt(), i == e.yo))
        }
        salaControles.removeAllViews()
        if (e.fase == "sala") {
            // Levels are zero-based internally and shown one-based, so nivel 0 reads "Nivel 1".
            fun nivelVisible(n: Int) = (n + 1).toString()
            if (e.esAnfitrion) {
                salaControles.addView(fila(
                    texto("Nivel " + nivelVisible(e.nivel), 18, 0xFFFFFFFF.toInt(), true),
                    boton("◀", 0xFF3949AB.toInt()) { if (e.nivel > 0) e.elegirNivel(e.nivel - 1) },
                    boton("▶", 0xFF3949AB.toInt()) { if (e.nivel < e.nivelMax) e.elegirNivel(e.nivel + 1) }
                ))
                // Shown to a licensed host when nivelMax is 0, where the arrows can reach only
                // "Nivel 1".
                if (e.nivelMax == 0 && licencia) salaControles.addView(
                    texto("Alguien tiene la versión gratis: solo se puede jugar el nivel 1.", 13, 0xFFFFCC80.toInt(), false))
                salaControles.addView(boton("▶ EMPEZAR", 0xFF2E7D32.toInt(), 18) { e.empezar() })
            } else {
                // Guests see only the level; the arrows and the start button exist only for the
                // host.
                salaControles.addView(texto("Nivel " + nivelVisible(e.nivel) + "  ·  el anfitrión empieza la partida", 15, 0xFFB0BEC5.toInt(), false))
            }
        }
        // Micrófono siempre visible en la sala
        salaControles.addView(botonMicrofono())
        // Calls salir and redraws at once rather than waiting for a callback.
        salaControles.addView(boton("SALIR DE LA SALA", 0xFFC62828.toInt()) { EnLinea.salir(); refrescar() })
    }

    /**
     * privada is true only while waiting in a private room. That is the only time INVITAR buttons
     * appear, and only for friends shown online.
     */
    private fun armarAmigos(enSala: Boolean) {
        val privada = enSala && EnLinea.privada && EnLinea.fase == "sala"

        encontrados.removeAllViews()
        // Shows up to six search results. Each row shows "amigo" if that code is already a friend,
        // "enviada" once a request is sent, and AGREGAR otherwise. enviada is set on the result
        // object itself, so the row switches immediately.
        for (actual in cuenta.encontrados.take(6)) {
            val esAmigo = cuenta.amigos.any { it.codigo == actual.codigo }
            encontrados.addView(fila(
                texto((if (actual.enLinea) "🟢" else "⚪") + " " + actual.apodo, 15, 0xFFFFFFFF.toInt(), false),
                if (esAmigo) texto("amigo", 13, 0xFFA5D6A7.toInt(), false)
                else if (actual.enviada) texto("enviada", 13, 0xFFB0BEC5.toInt(), false)
                else boton("AGREGAR", 0xFF2E7D32.toInt(), 12) { cuenta.agregar(actual.codigo); actual.enviada = true; refrescar() }
            ))
        }

        solicitudes.removeAllViews()
        if (cuenta.solicitudes.isNotEmpty()) solicitudes.addView(texto("Solicitudes de amistad", 15, 0xFFFFD54F.toInt(), true))
        // Each entry destructures into an id and a nickname, and both buttons pass the id. No
        // redraw follows here, so these rows change only on a later refrescar.
        for ((pid, apodo) in cuenta.solicitudes) {
            solicitudes.addView(fila(
                texto(apodo, 15, 0xFFFFFFFF.toInt(), true),
                boton("ACEPTAR", 0xFF2E7D32.toInt(), 12) { cuenta.aceptar(pid) },
                boton("✕", 0xFF546E7A.toInt(), 12) { cuenta.rechazar(pid) }
            ))
        }

        amigos.removeAllViews()
        // Sorting descending on a Boolean puts online friends first. The sort is stable, so each
        // group keeps its original order.
        val ordenados = cuenta.amigos.sortedByDescending { it.enLinea }
        amigos.addView(texto(if (ordenados.isEmpty()) "Todavía no tienes amigos: agrégalos con su código o su nombre" else "Tus amigos", 14, 0xFFB0BEC5.toInt(), false))
        for (actual in ordenados) {
            // jugando is checked first, so a friend who is playing reads "jugando" even when also
            // online.
            val estado = when { actual.jugando -> "jugando"; actual.enLinea -> "en línea"; else -> "desconectado" }
            val vistas = arrayOf<View>(
                texto((if (actual.enLinea) "🟢" else "⚪") + " " + actual.apodo + "  ·  " + estado, 15, 0xFFFFFFFF.toInt(), false)
            ).toMutableList()
            if (privada && actual.enLinea) vistas += boton("INVITAR", 0xFF1E88E5.toInt(), 12) { cuenta.invitar(actual.codigo, EnLinea.sala) }
            amigos.addView(fila(*vistas.toTypedArray()))
        }
    }

    /**
     * Accepts 3 to 16 characters after trimming, and the field filter already caps input at 16.
     * One callback serves both create and rename. With no error it leaves rename mode, calls
     * empezar and greets; with an error it shows the text. It redraws in both cases.
     */
    private fun guardarNombre() {
        val nombre = campoNombre.text.toString().trim()
        val valido = nombre.length in 3..16
        if (!valido) { aviso("El nombre debe tener de 3 a 16 letras o números"); return }
        val luego: (String?) -> Unit = { error ->
            if (error != null) aviso(error)
            else { cambiandoNombre = false; cuenta.empezar(); aviso("¡Listo, " + cuenta.apodo + "!") }
            refrescar()
        }
        if (cuenta.tiene) cuenta.cambiarApodo(nombre, luego) else cuenta.crear(nombre, luego)
    }

    /**
     * Every join path passes through here, so no account means no join. The licence flag travels
     * with each request.
     */
    private fun entrar(sala: String) {
        if (!cuenta.tiene) { aviso("Primero elige tu nombre de usuario"); return }
        EnLinea.entrar(sala, licencia)
        aviso(if (sala == "") "Buscando jugadores…" else "Entrando a la sala…")
    }

    // --- Micrófono de la sala ---

    private val PERMISO_MIC = 41

    /**
     * Label and colour reflect voz?.microfono at build time, and a null voz reads as off.
     */
    private fun botonMicrofono(): View {
        val activo = EnLinea.voz?.microfono == true
        return fila(
            boton(if (activo) "🎤 MICRÓFONO: SÍ" else "🎤 MICRÓFONO: NO",
                if (activo) 0xFF2E7D32.toInt() else 0xFF546E7A.toInt(), 14) { alternarMicrofono() },
            texto("Solo te oye tu compañero si son amigos", 12, 0xFFB0BEC5.toInt(), false)
        )
    }

    /**
     * Turning on requires RECORD_AUDIO. If it is missing, the permission is requested and the
     * toggle continues in onRequestPermissionsResult. Turning off skips the check, and a false
     * result from alternarMicrofono is reported only when switching on.
     */
    private fun alternarMicrofono() {
        val encendiendo = EnLinea.voz?.microfono != true
        if (encendiendo && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), PERMISO_MIC)
            return
        }
        if (!EnLinea.alternarMicrofono() && encendiendo) aviso("No se pudo encender el micrófono")
        refrescar()
    }

    /**
     * Other request codes are ignored. An empty result array, as after a cancelled dialog, gives
     * null from firstOrNull and counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISO_MIC) return
        if (grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (!EnLinea.alternarMicrofono()) aviso("No se pudo encender el micrófono")
        } else aviso("Sin permiso del micrófono no se puede hablar")
        refrescar()
    }

    /**
     * Short toasts serve local hints here. The long-duration toast below shows EnLinea notices
     * received in onResume.
     */
    private fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    // --- construcción de vistas ---
    private fun columna() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * isFillViewport stretches short content to the scroll view's full height.
     */
    private fun desplazable(v: View) = ScrollView(this).apply { isFillViewport = true; addView(v) }
    private fun redondo(color: Int, radio: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radio).toFloat() }
    private fun texto(t: String, tam: Int, color: Int, negrita: Boolean) = TextView(this).apply {
        text = t; textSize = tam.toFloat(); setTextColor(color)
        if (negrita) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(4), 0, dp(4))
    }
    /**
     * Buttons are styled TextViews. tam defaults to 15, and the trailing lambda runs on every
     * click.
     */
    private fun boton(t: String, color: Int, tam: Int = 15, accion: () -> Unit) = TextView(this).apply {
        text = t; textSize = tam.toFloat(); setTextColor(0xFFFFFFFF.toInt())
        typeface = Typeface.DEFAULT_BOLD
        gravity = android.view.Gravity.CENTER
        background = redondo(color, 12)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        isClickable = true
        setOnClickListener { accion() }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .also { it.setMargins(dp(4), dp(5), dp(4), dp(5)) }
    }
    /**
     * NO_EXTRACT_UI and NO_FULLSCREEN stop the keyboard from switching to full-screen text entry.
     * The filter caps input at max characters.
     */
    private fun campo(pista: String, max: Int) = EditText(this).apply {
        hint = pista; setHintTextColor(0xFF90A4AE.toInt()); setTextColor(0xFFFFFFFF.toInt())
        textSize = 16f; isSingleLine = true
        filters = arrayOf(InputFilter.LengthFilter(max))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        background = redondo(0x33FFFFFF, 10)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .also { it.setMargins(0, dp(5), 0, dp(5)) }
    }
    /**
     * With two or more views, the first gets width 0 and weight 1 so it fills the space the others
     * leave; the rest wrap their content. The params set here replace those from boton and campo,
     * so every child ends up with 3 dp margins.
     */
    private fun fila(vararg vistas: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        for ((i, v) in vistas.withIndex()) addView(v, (if (i == 0 && vistas.size > 1)
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        else LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            .also { it.setMargins(dp(3), dp(3), dp(3), dp(3)) })
    }
}
