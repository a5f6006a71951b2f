/*
 * Robolectric tests for the achievements screen and how an achievement reaches it. Each
 * LogrosActivity test first writes an achievement set, a level and a record into the "progreso"
 * preferences, then builds a fresh activity that reads them. It then flattens the view tree into
 * TextViews and checks the row order and the summary line. The helper compartir presses a share
 * button and checks the SEND intent and the PNG file behind its content URI. The last test instead
 * drives MainActivity with key events until a kill earns "Cien bajas", then opens LogrosActivity
 * from the pause menu's intent.
 */
package com.example.comando

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LogrosTest {
    /** FileProvider guarda en estático la carpeta cache del primer test; cada test tiene otra. */
    @Before
    fun olvidarRutas() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Depth-first walk that keeps each parent's child order, so the returned list follows screen
     * order; filas.take(2) below relies on that order.
     */
    private fun textos(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else listOfNotNull(v as? TextView)

    /**
     * The first activity exists only as a Context for the preferences; the returned activity is
     * built afterwards, so its setup reads the values written here.
     */
    private fun abrir(logros: Set<String>): Activity {
        val a = Robolectric.buildActivity(LogrosActivity::class.java).create().get()
        // commit() writes synchronously, so the values are stored before the second activity is
        // created.
        a.getSharedPreferences("progreso", Context.MODE_PRIVATE).edit()
            .putStringSet("logros", logros).putInt("nivel", 3).putInt("record", 54321).commit()
        return Robolectric.buildActivity(LogrosActivity::class.java).setup().get()
    }

    /** Toca el botón [boton] y comprueba el envío: PNG 1080×1350 legible por su content:// y el texto. */
    private fun compartir(a: Activity, boton: TextView, texto: String) {
        boton.performClick()
        val elegir = shadowOf(a).nextStartedActivity
        // Accepts either a chooser wrapping the SEND intent in EXTRA_INTENT or the SEND intent
        // itself, so the test doesn't depend on whether the screen wraps it.
        val envio = if (elegir.action == Intent.ACTION_CHOOSER)
            elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else elegir
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals(texto, envio.getStringExtra(Intent.EXTRA_TEXT))
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.comando.archivos/compartir/comando_condor.png", uri.toString())
        // Without this flag the receiving app could not open the content URI.
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's "compartir" path maps to this folder under cacheDir, so the test decodes the
        // same file that the intent points to.
        val png = File(a.cacheDir, "compartir/comando_condor.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1080, png.width)
        assertEquals(1350, png.height)
    }

    @Test
    fun muestraLosGanadosPrimeroYLosComparte() {
        val a = abrir(setOf("bajas_100", "mision_4"))
        val t = textos(a.window.decorView)
        // Only texts starting with the medal or lock emoji count as achievement rows; the summary,
        // the buttons and other labels are dropped.
        val filas = t.map { it.text.toString() }.filter { it.startsWith("🏅") || it.startsWith("🔒") }
        assertEquals(Logros.todos.size, filas.size)
        // The earned rows come first, and their expected order differs from the order the ids were
        // passed in, so the screen's own ordering decides it.
        assertEquals(listOf("🏅 Medio camino", "🏅 Cien bajas"), filas.take(2))
        assertTrue(filas.drop(2).all { it.startsWith("🔒") })
        // The stored level 3 appears as "Misión 4", and 2 of the achievements are earned.
        assertTrue(t.any { it.text.startsWith("2 de ${Logros.todos.size} logros  ·  Misión 4 de") })

        // Progreso reads the same preferences, so the expected share text is built from the values
        // seeded above.
        val p = Progreso(a)
        compartir(a, t.first { it.text.contains("COMPARTIR MI AVANCE") }, Compartir.texto(null, p))
        // One COMPARTIR button for each earned achievement, so two here; the second belongs to
        // "Cien bajas", the second earned row.
        val botones = t.filter { it.text == "COMPARTIR" }
        assertEquals(2, botones.size)
        compartir(a, botones[1], Compartir.texto(Logros.de("bajas_100"), p))
    }

    @Test
    fun sinLogrosTambienFunciona() {
        val a = abrir(emptySet())
        val t = textos(a.window.decorView)
        assertTrue(t.any { it.text.startsWith("0 de ${Logros.todos.size} logros") })
        // With nothing earned there are no medal rows and no per-achievement buttons, but the
        // general share below still works.
        assertTrue(t.none { it.text == "COMPARTIR" || it.text.startsWith("🏅") })
        compartir(a, t.first { it.text.contains("COMPARTIR MI AVANCE") }, Compartir.texto(null, Progreso(a)))
    }

    @Test
    fun unLogroGanadoJugandoLlegaALogrosTrasLaPausa() {
        // Gives every media source an empty MediaInfo, so MainActivity's MediaPlayer calls don't
        // fail under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        fun vista(v: View): GameView? = v as? GameView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { vista(g.getChildAt(it)) } }
        val g = vista(a.window.decorView)!!.game
        // Advances the main looper's clock so game frames actually run. Each key below waits 100
        // ms for this reason.
        fun tick(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        fun tecla(k: Int, accion: Int = KeyEvent.ACTION_DOWN) { a.dispatchKeyEvent(KeyEvent(accion, k)); tick(100) }
        // The first ENTER picks "Jugar" and the second skips the intro.
        tecla(KeyEvent.KEYCODE_ENTER); tecla(KeyEvent.KEYCODE_ENTER)   // Jugar, y la intro
        assertEquals(State.PLAYING, g.state)
        // a una baja del logro "Cien bajas": el soldado dispara a un fusilero que tiene delante
        g.bajasTotal = 99
        // The rifleman is 60 px ahead at the player's height, in the line of fire.
        g.enemies.add(Enemy(EnemyKind.RIFLEMAN, g.player.x + 60f, g.player.y, 0))
        // J is held for a second of game time so the shots reach the enemy, then released.
        tecla(KeyEvent.KEYCODE_J); tick(1000); tecla(KeyEvent.KEYCODE_J, KeyEvent.ACTION_UP)
        assertEquals(100, g.bajasTotal)
        // A lifecycle round trip between earning the achievement and opening the list; the final
        // assertion shows the earned id survives it.
        ctl.pause().resume()
        tecla(KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf("Continuar", "Logros", "Salir al título"), g.menu())
        // DPAD_DOWN moves from "Continuar" to "Logros" (index 1), and ENTER opens it.
        tecla(KeyEvent.KEYCODE_DPAD_DOWN); tecla(KeyEvent.KEYCODE_ENTER)
        val pedido = shadowOf(a).nextStartedActivity
        // The intent that the game started is handed to a new LogrosActivity, which reads the
        // stored achievements.
        val logros = Robolectric.buildActivity(LogrosActivity::class.java, pedido).setup().get()
        assertTrue(textos(logros.window.decorView).any { it.text == "🏅 Cien bajas" })
    }
}
