package com.example.comando

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * El arranque (arrancar.sh): corre MainActivity bajo Robolectric en tiempo real, como un equipo.
 * Lee la entrada estándar renglón a renglón: uno con teclas (LEFT RIGHT UP DOWN JUMP FIRE START
 * de [KeyMap.Action], o BACK) las deja apretadas hasta el próximo renglón de teclas (uno vacío las
 * suelta); uno con un número espera esos segundos; `TOCAR texto` toca la primera vista visible
 * cuyo texto lo contiene (o da el foco al campo vacío cuya pista lo contiene) y `ESCRIBIR texto`
 * escribe en el campo con foco (o el primero vacío); `PERMISO sí` / `PERMISO no` contesta el último
 * permiso pedido, o la pantalla de Android que deja instalar apps, y vuelve al juego.
 * Sigue las actividades que se abren (teclas, toques y PNG van a la de arriba; al cerrarse vuelve
 * a la de abajo); las de fuera del juego (navegador, ajustes, compartir) sólo se imprimen, y la
 * imagen compartida queda en un PNG (-Dcompartido, por omisión target/compartido.png).
 * Escribe la pantalla en un PNG (-Dpantalla, por omisión target/pantalla.png) cada segundo y
 * termina al acabarse la entrada.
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
        // el micrófono de Robolectric da sus datos sin esperar y la voz inundaría la conexión:
        // uno en silencio al ritmo de uno de verdad
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, bloquea: Boolean): Int { Thread.sleep(n * 500L / Voz.RATE); return n }
        })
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
        val compartido = File(System.getProperty("compartido") ?: "target/compartido.png")
        var contestar: ((Boolean) -> Unit)? = null   // lo que hace Android al contestar lo último pedido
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
                        val v = vistas(arriba().window.decorView).filter { it is TextView && it.isShown &&
                                (it.text.contains(resto, true) || it is EditText && it.text.isEmpty() && it.hint?.contains(resto, true) == true) }
                            .minByOrNull { !it.isClickable } // un botón antes que un texto que lo nombra
                        val si = if (v is EditText) v.requestFocus() else v?.performClick() == true
                        println("[%6.1f s] tocar %s: %s".format(ms() / 1000.0, resto, if (si) "sí" else "no está"))
                    } else if (orden == "ESCRIBIR") {
                        val campos = vistas(arriba().window.decorView).filterIsInstance<EditText>().filter { it.isShown }
                        val e = campos.firstOrNull { it.isFocused } ?: campos.firstOrNull { it.text.isEmpty() }
                        e?.requestFocus(); e?.text?.append(resto)
                        println("[%6.1f s] escribir %s: %s".format(ms() / 1000.0, resto, e?.hint ?: "sin campo"))
                    } else if (orden == "PERMISO") {
                        val si = resto.lowercase().startsWith("s")
                        println("[%6.1f s] permiso %s: %s".format(ms() / 1000.0, resto, if (contestar != null) "contestado" else "nada pedido"))
                        contestar?.invoke(si); contestar = null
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
                if (i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {   // el diálogo de Android
                    val pedidos = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    val quien = arriba()
                    println("[%6.1f s] pide permiso: %s (PERMISO sí / PERMISO no)".format(ms() / 1000.0, pedidos.joinToString()))
                    contestar = { si ->
                        if (si) shadowOf(a.application).grantPermissions(*pedidos) else shadowOf(a.application).denyPermissions(*pedidos)
                        val r = if (si) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                        // la respuesta vuelve como la del diálogo: onRequestPermissionsResult
                        shadowOf(quien).receiveResult(i, Activity.RESULT_OK, Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedidos)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(pedidos.size) { r }))
                    }
                    return@let
                }
                if (i.component == null) {   // fuera del juego: se imprime y el juego sigue arriba
                    println("[%6.1f s] abre fuera del juego: %s".format(ms() / 1000.0, describir(i)))
                    val dentro = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    if (dentro != null) println("           compartir: " + describir(dentro))
                    dentro?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { u ->
                        // sin cerrar: bajo Robolectric cerrar este flujo se repite sin fin
                        compartido.writeBytes(arriba().contentResolver.openInputStream(u)!!.readBytes())
                        println("           imagen compartida en ${compartido.path}")
                    }
                    if (i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        println("           contestar con PERMISO sí / PERMISO no")
                        contestar = { si ->
                            shadowOf(a.packageManager).setCanRequestPackageInstalls(si)
                            pila.last().pause().stop().restart().start().resume()
                        }
                    }
                    return@let
                }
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

    /** Acción, dirección, tipo y extras de un intent. */
    private fun describir(i: Intent): String = listOfNotNull(i.action, i.dataString, i.type).joinToString(" ") +
        (i.extras?.let { e -> e.keySet().joinToString(", ", " {", "}") { "$it=${@Suppress("DEPRECATION") e.get(it)}" } } ?: "")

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
