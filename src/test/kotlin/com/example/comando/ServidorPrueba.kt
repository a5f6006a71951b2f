package com.example.comando

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Ayudas de las pruebas contra los sustitutos de stubs/: esperar respuestas, hablar por HTTP
 *  como un segundo jugador y tocar las vistas armadas en código. */
object ServidorPrueba {
    private var n = System.nanoTime() % 100_000

    /** Un apodo que no choca con los de otras pruebas (el sustituto guarda todo en memoria). */
    fun apodo(base: String) = base + (++n)

    /** Espera (10 s como mucho) a que [cond] se cumpla, corriendo lo que llegue al hilo principal. */
    fun esperar(que: String, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < fin) { "No llegó: $que" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** POST a la API del juego, como lo hace Cuenta, sin pasar por ella. */
    fun post(ruta: String, cuerpo: JSONObject): JSONObject {
        val c = URL("https://juegos.example/api/centinela/condor$ruta").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** Otro jugador creado por HTTP: token, codigo, apodo. */
    fun otro(base: String): JSONObject = post("/cuenta", JSONObject().put("apodo", apodo(base)))
    fun yo(j: JSONObject) = post("/yo", JSONObject().put("token", j.getString("token")).put("jugando", 0))
    fun amigos(a: JSONObject, b: JSONObject) {
        post("/amigos/agregar", JSONObject().put("token", a.getString("token")).put("codigo", b.getString("codigo")))
        post("/amigos/aceptar", JSONObject().put("token", b.getString("token")).put("codigo", a.getString("codigo")))
    }

    /** Deja EnLinea (un objeto global) sin sala ni cuenta, y crea la cuenta propia si se pide. */
    fun cuentaPropia(ctx: android.content.Context, base: String? = null): Cuenta {
        EnLinea.iniciar(ctx)
        EnLinea.salir(); EnLinea.cuenta.olvidar(); EnLinea.invitaciones.clear()
        if (base != null) {
            EnLinea.cuenta.crear(apodo(base)) {}
            esperar("cuenta creada") { EnLinea.cuenta.tiene }
        }
        return EnLinea.cuenta
    }
    fun comoJson(c: Cuenta): JSONObject = JSONObject().put("token", c.token).put("codigo", c.codigo).put("apodo", c.apodo)

    private fun vistas(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else listOf(v)
    fun textos(en: View): List<TextView> = vistas(en).filterIsInstance<TextView>().filter { it.isShown }
    fun Activity.raiz(): View = window.decorView
    fun Activity.escribir(pista: String, t: String): EditText =
        textos(raiz()).filterIsInstance<EditText>().first { it.hint == pista }.also { it.setText(t) }
    /** Toca el botón con el texto [t] dentro de [en] (toda la pantalla si no se dice). */
    fun Activity.pulsar(t: String, en: View = raiz()) {
        textos(en).first { it.text.toString() == t }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** La fila que contiene el texto que empieza por [t]. */
    fun Activity.fila(t: String): View = textos(raiz()).first { it.text.startsWith(t) }.parent as View
    fun Activity.muestra(t: String) = textos(raiz()).any { it.text.contains(t) }
    fun toast(): String = ShadowToast.getTextOfLatestToast() ?: ""
}
