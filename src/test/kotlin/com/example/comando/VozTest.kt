/*
 * Robolectric tests for Voz: a fake microphone feeds a 440 Hz tone, one Voz instance captures it
 * and passes string chunks to its send callback, and a second instance receives a chunk and plays
 * it through the shadowed AudioTrack. They also check the per-speaker speaking mark and its
 * expiry, that damaged chunks are ignored, that apagar stops sending, and that a denied permission
 * blocks encender and makes EnLineaActivity show a toast.
 */
package com.example.comando

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VozTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Micrófono de prueba: un tono de 440 Hz, a paso de tiempo real aproximado. */
    private fun alimentarConTono() {
        // Sample counter shared across reads, so each buffer continues the sine phase where the
        // previous one stopped.
        var i = 0
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                    // The pause keeps the fake microphone near real-time pace instead of filling
                    // buffers as fast as the CPU allows.
                    Thread.sleep(20)
                    for (k in 0 until n / 2) {
                        // Samples are written little-endian, low byte first; s = 8000 (0x1F40)
                        // gives bytes 0x40 then 0x1F.
                        val s = (8000 * sin(2 * Math.PI * 440 * i++ / Voz.RATE)).toInt()
                        b[off + 2 * k] = s.toByte(); b[off + 2 * k + 1] = (s shr 8).toByte()
                    }
                    // Reports an even byte count; an odd n leaves its last byte unwritten.
                    return n / 2 * 2
                }
            }
        }
    }

    @Test
    fun elMicrofonoDeUnoSuenaEnElOtro() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        alimentarConTono()
        val enviados = LinkedBlockingQueue<String>()
        val uno = Voz(app) { enviados.add(it) }
        assertTrue(uno.encender())
        assertTrue(uno.microfono)
        val trozo = enviados.poll(3, TimeUnit.SECONDS)
        assertNotNull(trozo)

        // El otro recibe el trozo y lo toca por su AudioTrack.
        val tocado = java.io.ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> tocado.write(datos) }
        val otro = Voz(app) {}
        assertFalse(otro.hablaAhora(7))
        otro.recibir(7, trozo!!)
        val pcm = tocado.toByteArray()
        assertEquals(Voz.TROZO * 2, pcm.size)
        // Silence would leave only bytes 0 or -1, so any other byte shows the tone survived the
        // round trip.
        assertTrue("se oye el tono", pcm.any { it.toInt() !in -1..0 })
        assertTrue(otro.hablaAhora(7))
        assertFalse(otro.hablaAhora(8))
        // Advancing the main looper 600 ms must be enough for speaker 7's speaking mark to lapse.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertFalse(otro.hablaAhora(7))
        otro.recibir(7, "no es base64 ¡!")
        assertFalse("un trozo dañado no cuenta", otro.hablaAhora(7))

        // Apagado no manda nada más.
        uno.apagar()
        assertFalse(uno.microfono)
        // Chunks captured before apagar may still be queued; clearing them means only a send after
        // shutdown can fail the check.
        enviados.clear()
        assertNull(enviados.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun sinPermisoNoEnciendeYLaSalaLoAvisa() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        alimentarConTono()
        val voz = Voz(app) {}
        assertFalse(voz.encender())
        assertFalse(voz.microfono)

        // La sala pide el permiso; si se niega, lo dice.
        val sala = Robolectric.buildActivity(EnLineaActivity::class.java).setup().get()
        sala.onRequestPermissionsResult(41, arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Sin permiso del micrófono no se puede hablar", ShadowToast.getTextOfLatestToast())
    }
}
