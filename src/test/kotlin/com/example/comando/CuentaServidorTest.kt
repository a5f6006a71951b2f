package com.example.comando

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.example.comando.ServidorPrueba.cuentaPropia
import com.example.comando.ServidorPrueba.esperar
import com.example.comando.ServidorPrueba.muestra
import com.example.comando.ServidorPrueba.post
import com.example.comando.ServidorPrueba.toast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cuenta contra el sustituto del servidor del juego: sincronizar el progreso y entrar con
 *  Facebook (la vuelta del login la canjea FacebookActivity). */
@RunWith(RobolectricTestRunner::class)
class CuentaServidorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun detenerYEmpezarDejanUnSoloSondeo() {
        // Sin cuenta no pide nada, pero el ciclo de 5 s sigue; se para y sigue a los 2 s.
        val c = Cuenta(app, {}, {})
        val reloj = shadowOf(Looper.getMainLooper())
        c.empezar(); reloj.idleFor(Duration.ofSeconds(2))
        val ahora = SystemClock.uptimeMillis()
        c.detener(); c.empezar()
        assertEquals(ahora + 5000, reloj.nextScheduledTaskTime.toMillis())
    }

    @Test
    fun sincronizarMezclaLoMejorDeCadaLado() {
        val cuenta = cuentaPropia(app, "Ana")
        val p = Progreso(app)
        p.mezclar(2, 900, 10, listOf("mision_1"))
        // Lo que ya tenía la cuenta desde otro teléfono.
        post("/progreso", JSONObject().put("token", cuenta.token).put("nivel", 5).put("record", 100)
            .put("bajas", 50).put("logros", JSONArray(listOf("mision_4"))))
        var listo = false
        cuenta.sincronizar(p) { listo = true }
        esperar("sincronizar") { listo }
        assertEquals(listOf(5, 900, 50), listOf(p.nivel, p.record, p.bajas))
        assertEquals(setOf("mision_1", "mision_4"), p.logros)
        val srv = post("/progreso", JSONObject().put("token", cuenta.token))
        assertEquals(listOf(5, 900, 50, 2), listOf(srv.getInt("nivel"), srv.getInt("record"), srv.getInt("bajas"), srv.getJSONArray("logros").length()))
        // El servidor responde "sin pagar" al indicador de compra.
        var completo: Boolean? = null
        cuenta.completo { completo = it }
        esperar("completo") { completo != null }
        assertEquals(false, completo)
    }

    @Test
    fun entrarConFacebookYVolverAlJuego() {
        val cuenta = cuentaPropia(app, "Ana")
        val token = cuenta.token
        var activo = false
        cuenta.facebookActivo { activo = it }
        esperar("facebook activo") { activo }
        // El navegador abre urlFacebook y el servidor lo devuelve a la app con el código.
        val c = URL(cuenta.urlFacebook).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        val vuelta = Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
        assertEquals(FacebookActivity::class.java.name, app.packageManager.resolveActivity(vuelta, 0)!!.activityInfo.name)
        val fb = Robolectric.buildActivity(FacebookActivity::class.java, vuelta).setup().get()
        esperar("canje") { fb.isFinishing }
        assertEquals(token, cuenta.token)
        assertTrue(cuenta.facebook.isNotEmpty())
        assertEquals("¡Listo, ${cuenta.apodo}! Tu avance queda guardado con Facebook", toast())
        val logros = Robolectric.buildActivity(LogrosActivity::class.java).setup().get()
        esperar("panel de Facebook") { logros.muestra("✔ Avance guardado con Facebook (${cuenta.facebook})") }
        // El código es de un solo uso.
        Robolectric.buildActivity(FacebookActivity::class.java, vuelta).setup()
        esperar("código usado") { toast() == "El código de Facebook no vale o ya se usó" }
        var fin: String? = "?"
        cuenta.desvincularFacebook { fin = it }
        esperar("desvincular") { fin == null }
        assertEquals("", cuenta.facebook)
    }
}
