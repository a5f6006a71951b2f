/*
 * Builds the license activation screen in code and runs activation attempts from it. onCreate
 * builds the views with local helpers and prefills the email and code from Licensing. It keeps the
 * inputs, status line, progress bar and button in lateinit fields that doActivate and showStatus
 * use later. Pressing Activar validates the input, disables the button and calls
 * Licensing.activate on a background thread. The result is then shown on the UI thread; on success
 * the activity reports RESULT_OK and closes after a short delay.
 */
package com.example.comando

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de activación de la licencia, con el layout construido por código.
 *
 * Responde con RESULT_OK al cerrarse cuando la activación ha tenido éxito.
 */
class ActivationActivity : Activity() {

    /**
     * Created in onCreate with this activity, and supplies the prefilled values, the expiry flag,
     * the purchase URL and the activate call.
     */
    private lateinit var licensing: Licensing
    /**
     * These views are assigned in onCreate before any listener can fire, so doActivate and
     * showStatus can use them directly.
     */
    private lateinit var email: EditText
    private lateinit var code: EditText
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var activate: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView at the end of onCreate, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        licensing = Licensing(this)

        // Converts dp to pixels with the screen density and truncates, so at density 2.75, dp(6)
        // is 16.5 and becomes 16.
        fun dp(v: Int) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

        // Every text line gets 6 dp of vertical padding; the colour defaults to white and bold
        // only changes the typeface.
        fun text(s: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) = TextView(this).apply {
            text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }

        // Single-line input with a dark rounded background, a 1 dp border and 10 dp corners;
        // inputType picks the keyboard.
        fun field(hint: String, inputType: Int) = EditText(this).apply {
            this.hint = hint
            this.inputType = inputType
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF78909C.toInt())
            textSize = 18f
            setSingleLine()
            val bg = GradientDrawable()
            bg.setColor(0xFF0B0F13.toInt())
            bg.setStroke(dp(1), 0xFF455A64.toInt())
            bg.cornerRadius = dp(10).toFloat()
            background = bg
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }

        // A primary button gets dark text on a warm top-to-bottom gradient, any other gets white
        // on grey; a click just calls the given lambda.
        fun button(label: String, primary: Boolean, onClick: () -> Unit) = Button(this).apply {
            text = label
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = true
            setTextColor(if (primary) 0xFF3E1400.toInt() else Color.WHITE)
            val bg = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (primary) intArrayOf(0xFFFFD54F.toInt(), 0xFFE65100.toInt())
                else intArrayOf(0xFF37474F.toInt(), 0xFF263238.toInt())
            )
            bg.cornerRadius = dp(12).toFloat()
            background = bg
            setOnClickListener { onClick() }
        }

        // Spacer 1 px wide and h dp tall that separates blocks in the column.
        fun gap(h: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(h)) }

        // Columna principal, colocada dentro de un ScrollView.
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(32))
        }
        column.addView(text("COMANDO CÓNDOR", 28f, 0xFFFFC107.toInt(), bold = true))
        column.addView(text("Desbloquea la aventura completa", 18f, bold = true))
        column.addView(
            text(
                "El nivel 1 (Selva del Chocó) es gratis. Con la versión completa juegas los 11 niveles: " +
                    "Sierra Nevada, Salto del Tequendama, Chicamocha, Nevado del Ruiz, Guatapé, la Tatacoa, " +
                    "el Cerro Machín, Caño Cristales, Gorgona y Ciudad Perdida.",
                15f, 0xFFB0BEC5.toInt()
            )
        )
        column.addView(gap(12))
        column.addView(text("¿Ya compraste? Escribe tu correo y tu licencia:", 15f))

        email = field("Correo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Prefilled with the stored values, so a user whose license expired only needs to press
        // Activar.
        email.setText(licensing.email)
        column.addView(email)
        column.addView(gap(10))
        code = field("Licencia (CC-XXXX-XXXX-XXXX)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        code.setText(licensing.code)
        column.addView(code)

        column.addView(gap(14))
        activate = button("Activar", true) { doActivate() }
        column.addView(activate)

        // Hidden until an attempt starts; doActivate shows it and hides it again.
        progress = ProgressBar(this).apply { visibility = View.GONE }
        column.addView(progress)
        status = text("", 15f)
        column.addView(status)

        // Shown in amber at start and replaced by the first showStatus call.
        if (licensing.expired) {
            status.text = "Tu licencia necesita renovarse: conéctate a internet y pulsa ACTIVAR."
            status.setTextColor(0xFFFFD54F.toInt())
        }

        column.addView(gap(18))
        column.addView(text("¿Aún no la tienes?", 15f, 0xFFB0BEC5.toInt()))
        column.addView(button("Comprar versión completa", false) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licensing.purchaseUrl)))
        })
        column.addView(gap(10))
        // Closes without setResult, so the caller gets the default RESULT_CANCELED.
        column.addView(button("Volver al juego", false) { finish() })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF101418.toInt())
            // Stretches the column to at least the height of the visible area.
            isFillViewport = true
            addView(column, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Aplica los insets de las barras del sistema como padding.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
                insets
            }
        }
        // Set after the children are added, which still works because gravity is applied at layout
        // time.
        column.gravity = Gravity.CENTER_HORIZONTAL
        setContentView(scroll)
    }

    private fun doActivate() {
        val mail = email.text.toString()
        val cod = code.text.toString()
        // Checks only for an "@" and the length; "CC-1234" has 7 characters and is rejected, while
        // "CC-1234-" has 8 and passes.
        if (!mail.contains("@") || cod.length < 8) {
            showStatus("Escribe tu correo y tu licencia completa.", ok = false)
            return
        }
        // Disabling the button blocks a second attempt while the thread is still running.
        activate.isEnabled = false
        progress.visibility = View.VISIBLE
        showStatus("Comprobando…", true)
        // Licensing.activate runs on a plain thread so the UI thread is free while it works; view
        // changes go back through runOnUiThread.
        Thread {
            val r = licensing.activate(mail, cod)
            runOnUiThread {
                // The button and progress bar are restored on both success and failure.
                activate.isEnabled = true
                progress.visibility = View.GONE
                showStatus(r.message, r.ok)
                if (r.ok) {
                    // Set before the delayed finish, so the caller sees RESULT_OK.
                    setResult(RESULT_OK)
                    // Se cierra tras una breve pausa.
                    status.postDelayed({ finish() }, 1200)
                }
            }
        }.start()
    }

    /**
     * Green for success or progress messages, red for errors.
     */
    private fun showStatus(msg: String, ok: Boolean) {
        status.text = msg
        status.setTextColor(if (ok) 0xFF69F0AE.toInt() else 0xFFFF5252.toInt())
    }
}
