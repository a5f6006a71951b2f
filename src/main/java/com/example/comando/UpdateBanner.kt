/*
 * While the banner is attached to a window, a main-looper Handler runs refrescar every 250 ms
 * until the banner is detached. refrescar turns the updater's flags and status into at most one
 * message, an optional percentage bar and a set of buttons. It hides the strip when there is
 * nothing to say or when visible() is false. Button clicks pass the hosting Activity to the
 * matching Updater call.
 */
package com.example.comando

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Aviso de actualización sobre el juego, visible mientras [visible] se cumple: una franja arriba
 * que sigue el estado del [Updater] (descarga con su avance, lista para instalar, instalando,
 * esperando a Android, falla) y ofrece sus acciones. Consulta el estado cuatro veces por segundo.
 */
class UpdateBanner(context: Context, private val updater: Updater, private val visible: () -> Boolean) :
    FrameLayout(context) {

    /**
     * Null when the context is not an Activity; the three buttons then do nothing when clicked.
     */
    private val actividad = context as? Activity
    private val franja = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xDD102030.toInt())
        setPadding(dp(12), dp(2), dp(8), dp(2))
        visibility = View.GONE
    }
    val mensaje = TextView(context).apply { setTextColor(Color.WHITE); textSize = 14f }
    /**
     * The maximum is 100, so the bar's progress is the updater's fraction times 100.
     */
    private val barra = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val instalar = boton("Instalar") { actividad?.let { updater.instalar(it) } }
    val navegador = boton("Abrir en el navegador") { actividad?.let { updater.openBrowser(it) } }
    val quitarVieja = boton("Quitar la versión vieja") { actividad?.let { updater.removeOld(it) } }

    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so a single post keeps it polling until removeCallbacks.
     */
    private val consulta = object : Runnable {
        override fun run() { refrescar(); reloj.postDelayed(this, 250) }
    }

    init {
        // Zero width with weight 1 gives the message whatever width the 120 dp bar and the buttons
        // leave.
        franja.addView(mensaje, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        franja.addView(barra, LinearLayout.LayoutParams(dp(120), LayoutParams.WRAP_CONTENT))
        for (b in listOf(instalar, navegador, quitarVieja)) franja.addView(b)
        addView(franja, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    /**
     * Converts density-independent units to pixels, truncated: at density 1.5, dp(12) is 18.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun boton(s: String, accion: () -> Unit) = android.widget.Button(context).apply {
        text = s; isAllCaps = false; isFocusable = false; visibility = View.GONE; setOnClickListener { accion() }
        minHeight = 0; minimumHeight = 0; setPadding(dp(10), dp(4), dp(10), dp(4))
    }

    /**
     * Polling starts on attach; detaching removes the runnable, which would otherwise keep
     * reposting itself.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); reloj.post(consulta) }
    override fun onDetachedFromWindow() { reloj.removeCallbacks(consulta); super.onDetachedFromWindow() }

    /** Pone la franja según el estado del actualizador. */
    fun refrescar() {
        val u = updater
        val v = u.newVersion
        val lista = u.listaParaInstalar
        // A null txt means nothing to announce; avance -1 means no progress bar.
        var txt: String? = null; var avance = -1f
        var conInstalar = false; var conNavegador = false
        // The first matching branch wins, so a pending permission outranks a pending confirmation,
        // which outranks the download state. For example, DOWNLOADING with esperandoConfirmacion
        // set shows the confirmation text.
        when {
            u.esperandoPermiso -> { txt = "Permite instalar aplicaciones de esta fuente para actualizar"; conNavegador = true }
            u.esperandoConfirmacion -> { txt = "Android espera tu confirmación: toca Instalar"; conInstalar = true }
            u.status == Updater.Status.DOWNLOADING -> { txt = "Descargando la versión $v…"; avance = u.progress }
            u.status == Updater.Status.INSTALLING -> { txt = "Instalando la versión $v…"; avance = u.progress }
            (u.status == Updater.Status.READY || u.status == Updater.Status.DOWNLOADED) && lista ->
                { txt = "La versión $v está lista"; conInstalar = true }
            // A failure is shown only once a new version is known; Install stays offered if the
            // package is still ready.
            u.status == Updater.Status.FAILED && v.isNotEmpty() -> {
                txt = u.error ?: "No se pudo actualizar"; conInstalar = lista; conNavegador = true
            }
        }
        // el paquete viejo no puede ser este mismo juego
        val vieja = Updater.OLD_PACKAGE != context.packageName && u.oldInstalled
        // The old-version notice appears only when no update message has claimed the strip.
        if (txt == null && vieja) txt = "Hay una versión vieja del juego instalada"
        // visible() is checked on every tick, so the strip hides as soon as it turns false.
        val mostrar = txt != null && visible()
        franja.visibility = if (mostrar) View.VISIBLE else View.GONE
        if (!mostrar) return
        // With avance 0.42, the text ends in "42 %".
        mensaje.text = if (avance >= 0f) "$txt ${(avance * 100).toInt()} %" else txt
        barra.visibility = if (avance >= 0f) View.VISIBLE else View.GONE
        barra.progress = (avance * 100).toInt()
        instalar.visibility = if (conInstalar) View.VISIBLE else View.GONE
        navegador.visibility = if (conNavegador) View.VISIBLE else View.GONE
        quitarVieja.visibility = if (vieja) View.VISIBLE else View.GONE
    }
}
