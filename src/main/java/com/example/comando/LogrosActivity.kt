/*
 * Builds an achievements screen entirely in code, with a left column holding a progress summary,
 * share and exit buttons and a Facebook sign-in panel, and a scrollable right column listing every
 * achievement. onCreate builds the layout once and assigns the lateinit view fields, while
 * refrescar rebuilds the summary, the list and the panel each time data may have changed. onResume
 * calls refrescar immediately, then again when the Facebook-status callback answers and when
 * account sync finishes. The fbActivo flag, set by that callback, decides whether refrescar shows
 * the Facebook panel.
 */
package com.example.comando

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Pantalla de logros. Cada logro ganado se muestra con su texto y un botón
 * “COMPARTIR” que abre el menú de compartir del teléfono
 * (Facebook, WhatsApp, Instagram, etc.).
 */
class LogrosActivity : Activity() {

    /**
     * Created in onCreate and read by refrescar; the same object is passed to the share and sync
     * calls.
     */
    private lateinit var progreso: Progreso
    /**
     * Like resumen and facebook, assigned inside armar, so it is usable only after
     * setContentView(armar()) has run.
     */
    private lateinit var lista: LinearLayout
    private lateinit var resumen: TextView
    private lateinit var facebook: LinearLayout
    /** Si el acceso con Facebook está activo (define si se muestra el panel). */
    private var fbActivo = false

    /**
     * requestWindowFeature has to run before setContentView, because Android rejects window
     * features once content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        EnLinea.iniciar(this)
        progreso = Progreso(this)
        setContentView(armar())
    }

    override fun onResume() {
        super.onResume()
        // Draws the screen at once with the current fbActivo value, so the list does not wait for
        // the callbacks below, which trigger a second redraw.
        refrescar()
        // Se consulta si el acceso con Facebook está activo para mostrar u ocultar su panel.
        EnLinea.cuenta.facebookActivo { existe ->
            fbActivo = existe
            refrescar()
        }
        // Sync runs only when cuenta.tiene is true, and refrescar runs again once it completes so
        // synced achievements appear.
        if (EnLinea.cuenta.tiene) EnLinea.cuenta.sincronizar(progreso) { refrescar() }
    }

    private fun armar(): View {
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF0D1B4C.toInt(), 0xFF3A1D3F.toInt(), 0xFF6D2E1F.toInt())
            )
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }

        // ===== Columna izquierda: título, compartir partida y salir =====
        val izquierda = columna().apply {
            addView(texto("LOGROS", 28, 0xFFFFD54F.toInt(), true))
            resumen = texto("", 16, 0xFFFFFFFF.toInt(), false)
            addView(resumen)
            // Passing null instead of an achievement shares overall progress; the per-row buttons
            // in refrescar pass their own logro.
            addView(boton("📤 COMPARTIR MI AVANCE", 0xFF1877F2.toInt(), 17) {
                Compartir.compartir(this@LogrosActivity, null, progreso)
            })
            addView(texto("Se comparte una imagen con tu avance y el enlace para " +
                    "descargar el juego (Facebook, WhatsApp, Instagram…).", 13, 0xFFB0BEC5.toInt(), false))
            // Panel de acceso con Facebook; su contenido se arma en refrescar().
            facebook = columna().apply {
                background = redondo(0x55000000, 14)
                setPadding(dp(12), dp(8), dp(12), dp(10))
            }
            addView(facebook, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) })
            addView(boton("VOLVER AL JUEGO", 0xFF37474F.toInt()) { finish() })
        }

        // ===== Columna derecha: la lista de logros (una sola lista con scroll) =====
        lista = columna()
        val panelLogros = desplazable(lista).apply {
            background = redondo(0x55000000, 16)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }

        // With width 0, the weights split the space left after the 14 dp spacer in a 1 : 1.4
        // ratio, so the left column gets about 42% and the list about 58%.
        raiz.addView(desplazable(izquierda), LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        // Pequeño separador vertical entre los paneles
        raiz.addView(View(this), LinearLayout.LayoutParams(dp(14), 1))
        raiz.addView(panelLogros, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT, 1.4f))
        return raiz
    }

    /**
     * Rebuilds every dynamic view from scratch. It can run several times per resume, so each
     * container is cleared before it is filled.
     */
    private fun refrescar() {
        // lista is the last field armar assigns, after resumen and facebook, so this single check
        // also covers the other two.
        if (!::lista.isInitialized) return
        val ganados = progreso.logros
        // nivel is zero-based here: nivel 0 reads as "Misión 1 de N".
        resumen.text = "${ganados.size} de ${Logros.todos.size} logros  ·  " +
                "Misión ${progreso.nivel + 1} de ${Levels.COUNT}\n" +
                "Récord: ${Compartir.miles(progreso.record)} puntos  ·  " +
                "${Compartir.miles(progreso.bajas)} enemigos derrotados"

        // Without this clear, each of the repeated refrescar calls would append a duplicate set of
        // rows.
        lista.removeAllViews()
        // Primero los logros conseguidos, para que se vean enseguida.
        val ordenados = Logros.todos.sortedBy { if (it.id in ganados) 0 else 1 }
        for (logro in ordenados) {
            val conseguido = logro.id in ganados
            val info = columna().apply {
                addView(texto(
                    (if (conseguido) "🏅 " else "🔒 ") + logro.titulo,
                    17,
                    if (conseguido) 0xFFFFD54F.toInt() else 0xFF90A4AE.toInt(),
                    true
                ))
                addView(texto(
                    logro.descripcion, 13,
                    if (conseguido) 0xFFFFFFFF.toInt() else 0xFF78909C.toInt(),
                    false
                ))
            }
            // Only earned achievements get a share button; locked ones get a single-view row whose
            // text fills the width.
            val fila = if (conseguido) {
                fila(info, boton("COMPARTIR", 0xFF1877F2.toInt(), 13) {
                    Compartir.compartir(this@LogrosActivity, logro, progreso)
                })
            } else {
                fila(info)
            }
            lista.addView(fila)
        }

        // Panel de acceso con Facebook:
        // - se oculta si el acceso con Facebook no está activo;
        // - si ya hay cuenta de Facebook, muestra con cuál se guardó el avance;
        // - si no, ofrece entrar con Facebook.
        facebook.removeAllViews()
        val cuenta = EnLinea.cuenta
        // The early return is safe because the panel is the last thing refrescar builds.
        if (!fbActivo) {
            facebook.visibility = View.GONE
            return
        }
        when {
            // A non-empty cuenta.facebook counts as already linked and is shown in the text.
            // Otherwise the sign-in button is offered.
            cuenta.facebook.isNotEmpty() -> {
                facebook.visibility = View.VISIBLE
                facebook.addView(texto(
                    "✔ Avance guardado con Facebook (${cuenta.facebook})", 15,
                    0xFF69F0AE.toInt(), true
                ))
                facebook.addView(texto(
                    "Si cambias de teléfono, entra con Facebook y recuperas tu cuenta, " +
                            "amigos y logros.", 13, 0xFFB0BEC5.toInt(), false
                ))
            }
            else -> {
                facebook.visibility = View.VISIBLE
                facebook.addView(texto("Guarda tu avance", 16, 0xFFFFFFFF.toInt(), true))
                facebook.addView(texto(
                    "Entra con Facebook para no perder tus logros, tu nombre y " +
                            "tus amigos si cambias de teléfono.", 13,
                    0xFFB0BEC5.toInt(), false
                ))
                facebook.addView(boton("f  ENTRAR CON FACEBOOK", 0xFF1877F2.toInt(), 15) {
                    entrarConFacebook(this@LogrosActivity)
                })
            }
        }
    }

    /**
     * isFillViewport stretches short content to the full height of the ScrollView, so backgrounds
     * and weights still fill the panel.
     */
    private fun desplazable(v: View): ScrollView =
        ScrollView(this).apply { isFillViewport = true; addView(v) }

    // ---------- Helpers de construcción visual con código ----------
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun columna() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun redondo(color: Int, radio: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radio).toFloat()
    }
    private fun texto(t: String, tam: Int, color: Int, negrita: Boolean) = TextView(this).apply {
        text = t; textSize = tam.toFloat(); setTextColor(color)
        if (negrita) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(3), 0, dp(3))
    }
    /**
     * Sets its own wrap-content parameters with margins, which apply when a column adds it. fila
     * replaces them, because addView(v, lp) installs the parameters passed to it.
     */
    private fun boton(t: String, color: Int, tam: Int = 15, accion: () -> Unit) = TextView(this).apply {
        text = t; textSize = tam.toFloat(); setTextColor(0xFFFFFFFF.toInt())
        typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        background = redondo(color, 12); setPadding(dp(14), dp(10), dp(14), dp(10))
        isClickable = true
        setOnClickListener { accion() }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) }
    }
    /**
     * The first view gets width 0 and weight 1, so it takes whatever width the wrap-content views
     * after it leave. With info plus a COMPARTIR button, the text wraps and the button keeps its
     * natural size at the right edge.
     */
    private fun fila(vararg vistas: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        vistas.forEachIndexed { i, v ->
            val lp = if (i == 0)
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            else
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins(dp(3), dp(4), dp(3), dp(4))
            addView(v, lp)
        }
    }

    /**
     * Being in the companion, it can be called as LogrosActivity.entrarConFacebook(activity) from
     * any Activity, without an instance of this screen.
     */
    companion object {
        /** Abre en el navegador la dirección de Facebook de la cuenta; si no hay
         *  navegador, lo avisa con un Toast. */
        fun entrarConFacebook(activity: Activity) {
            try {
                // urlFacebook is read at click time, so it reflects whatever the account holds
                // when the button is pressed.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(EnLinea.cuenta.urlFacebook))
                )
            } catch (e: Exception) {
                // Any exception from parsing or launching ends here, not only the case with no
                // browser installed.
                Toast.makeText(
                    activity,
                    "No hay un navegador para abrir Facebook",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
