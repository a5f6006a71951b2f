package com.example.comando

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * El arranque (arrancar.sh): corre MainActivity bajo Robolectric en tiempo real, como un equipo.
 * Lee la entrada estándar renglón a renglón: uno con teclas (LEFT RIGHT UP DOWN JUMP FIRE START
 * de [KeyMap.Action], o BACK) las deja apretadas hasta el próximo renglón de teclas (uno vacío las
 * suelta); uno con un número espera esos segundos; `TOCAR texto` toca la primera vista visible
 * cuyo texto lo contiene y `ESCRIBIR texto` escribe en el campo con foco (o el primero vacío).
 * Sigue las actividades que se abren (teclas, toques y PNG van a la de arriba; al cerrarse vuelve
 * a la de abajo). Escribe la pantalla en un PNG (-Dpantalla, por omisión target/pantalla.png)
 * cada segundo y termina al acabarse la entrada.
 * No termina en Test: no corre con las pruebas.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w854dp-h480dp-land-hdpi")
class Arranque {
    private val fin = "\u0000fin"

    @Test
    fun arrancar() {
        // la música sintetizada suena en el MediaPlayer de Robolectric, que pide datos del medio;
        // uno muy largo: al volver a empezar en bucle su sombra duplica sus mensajes cada vez
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0) }
        val renglones = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { renglones.put(it) }
            renglones.put(fin)
        }.apply { isDaemon = true }.start()

        val pila = arrayListOf<ActivityController<out Activity>>(Robolectric.buildActivity(MainActivity::class.java).setup())
        val a = pila[0].get()
        fun arriba() = pila.last().get()
        var avisos = 0
        val pantalla = File(System.getProperty("pantalla") ?: "target/pantalla.png")
        pantalla.absoluteFile.parentFile?.mkdirs()
        val vista = buscar(a.window.decorView)
        val apretadas = ArrayList<Int>()
        val t0 = System.nanoTime()
        var simulado = 0L
        var esperarHasta = 0L
        var proximaFoto = 0L
        var estado: State? = null
        var cerrada = false
        fun ms() = (System.nanoTime() - t0) / 1_000_000
        fun tecla(accion: Int, code: Int) {
            val ahora = SystemClock.uptimeMillis()
            arriba().dispatchKeyEvent(KeyEvent(ahora, ahora, accion, code, 0))
        }
        while (true) {
            // entrada: un renglón a la vez, respetando las esperas
            if (ms() >= esperarHasta) {
                val r = renglones.poll()?.trim()
                if (r == fin) break
                if (r != null) {
                    val seg = r.toDoubleOrNull()
                    val orden = r.substringBefore(' ').uppercase(); val resto = r.substringAfter(' ', "")
                    if (seg != null) esperarHasta = ms() + (seg * 1000).toLong()
                    else if (orden == "TOCAR") {
                        val v = vistas(arriba().window.decorView).filter { it is TextView && it.isShown && it.text.contains(resto, true) }
                            .minByOrNull { !it.isClickable } // un botón antes que un texto que lo nombra
                        println("[%6.1f s] tocar %s: %s".format(ms() / 1000.0, resto, if (v?.performClick() == true) "sí" else "no está"))
                    } else if (orden == "ESCRIBIR") {
                        val campos = vistas(arriba().window.decorView).filterIsInstance<EditText>().filter { it.isShown }
                        val e = campos.firstOrNull { it.isFocused } ?: campos.firstOrNull { it.text.isEmpty() }
                        e?.requestFocus(); e?.text?.append(resto)
                        println("[%6.1f s] escribir %s: %s".format(ms() / 1000.0, resto, e?.hint ?: "sin campo"))
                    } else {
                        for (code in apretadas) tecla(KeyEvent.ACTION_UP, code)
                        apretadas.clear()
                        for (nombre in r.uppercase().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                            val code = codigo(nombre)
                            if (code == null) { println("tecla desconocida: $nombre"); continue }
                            tecla(KeyEvent.ACTION_DOWN, code); apretadas.add(code)
                        }
                        println("[%6.1f s] teclas: %s".format(ms() / 1000.0, r.ifEmpty { "(ninguna)" }))
                    }
                }
            }
            // el reloj del looper sigue al real en pasos de ~16 ms
            val real = ms()
            if (simulado > real) Thread.sleep(simulado - real)
            else if (real - simulado > 250) simulado = real - 16 // muy atrás: no se recupera lo perdido
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            simulado += 16
            // actividades: la que se abre queda arriba; la que se cierra devuelve a la de abajo
            shadowOf(arriba()).nextStartedActivity?.let { i ->
                pila.last().pause().stop()
                pila.add(Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<out Activity>, i).setup())
                println("[%6.1f s] actividad: %s".format(ms() / 1000.0, i.component!!.shortClassName))
            }
            if (pila.size > 1 && arriba().isFinishing) {
                pila.removeAt(pila.size - 1).pause().stop().destroy()
                pila.last().restart().start().resume()
                println("[%6.1f s] actividad: vuelve a %s".format(ms() / 1000.0, arriba().javaClass.simpleName))
            }
            if (ShadowToast.shownToastCount() > avisos) { avisos = ShadowToast.shownToastCount(); println("[%6.1f s] aviso: %s".format(ms() / 1000.0, ShadowToast.getTextOfLatestToast())) }
            vista?.game?.state?.let { if (it != estado) { estado = it; println("[%6.1f s] pantalla: %s".format(ms() / 1000.0, it)) } }
            if (a.isFinishing && !cerrada) { cerrada = true; println("[%6.1f s] la actividad se cierra".format(ms() / 1000.0)) }
            if (ms() >= proximaFoto) { foto(arriba().window.decorView, pantalla); proximaFoto = ms() + 1000 }
        }
        for (code in apretadas) tecla(KeyEvent.ACTION_UP, code)
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        foto(arriba().window.decorView, pantalla)
        println("pantalla en ${pantalla.path}")
    }

    /** Código de tecla de un nombre: BACK o la primera tecla que KeyMap traduce a esa acción. */
    private fun codigo(nombre: String): Int? {
        if (nombre == "BACK") return KeyEvent.KEYCODE_BACK
        val accion = KeyMap.Action.entries.firstOrNull { it.name == nombre } ?: return null
        return (0..KeyEvent.getMaxKeyCode()).firstOrNull { KeyMap.actionOf(it) == accion }
    }

    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    private fun buscar(v: View): GameView? = when (v) {
        is GameView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscar(v.getChildAt(it)) }
        else -> null
    }

    private fun foto(v: View, f: File) {
        if (v.width == 0 || v.height == 0) return
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tmp.renameTo(f)
        bmp.recycle()
    }
}
