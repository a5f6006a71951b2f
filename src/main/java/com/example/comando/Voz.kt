package com.example.comando

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Voz entre compañeros: micrófono en trozos de texto y reproducción de lo que llega.
 * Captura PCM de 16 bits mono a 8 kHz en trozos de 200 ms, los manda en Base64 URL-safe por
 * [send] y toca los trozos recibidos en una sola AudioTrack en modo streaming.
 */
class Voz(private val context: Context, private val send: (String) -> Unit) {
    @Volatile var microfono = false
        private set

    @Volatile private var hilo: Thread? = null
    private var pista: AudioTrack? = null
    /** Última vez (SystemClock.uptimeMillis) que llegó sonido de cada hablante. */
    private val ultimo = ConcurrentHashMap<Int, Long>()

    /** Enciende el micrófono; false sin permiso RECORD_AUDIO o si el grabador no arranca. */
    @Synchronized
    fun encender(): Boolean {
        if (microfono) return true
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        val minimo = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val grabador = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minimo, TROZO * 2 * 2))
        } catch (e: Exception) { return false }
        try {
            if (grabador.state != AudioRecord.STATE_INITIALIZED) { grabador.release(); return false }
            grabador.startRecording()
            if (grabador.recordingState != AudioRecord.RECORDSTATE_RECORDING) { grabador.release(); return false }
        } catch (e: Exception) { grabador.release(); return false }
        microfono = true
        val h = Thread({ capturar(grabador) }, "voz").apply { isDaemon = true }
        hilo = h
        h.start()
        return true
    }

    /** Lee trozos completos del grabador y los manda mientras el micrófono siga encendido. */
    private fun capturar(grabador: AudioRecord) {
        val buf = ByteArray(TROZO * 2)
        val yo = Thread.currentThread()
        // Un hilo viejo que tarda en salir no toca el micrófono de un encender() posterior.
        fun sigue() = microfono && hilo === yo
        try {
            while (sigue()) {
                var n = 0
                while (n < buf.size && sigue()) {
                    val r = grabador.read(buf, n, buf.size - n)
                    if (r < 0) return
                    n += r
                }
                if (!sigue()) break
                send(Base64.encodeToString(buf, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            }
        } finally {
            if (hilo === yo) microfono = false
            try { grabador.stop() } catch (_: Exception) {}
            grabador.release()
        }
    }

    /** Apaga el micrófono y espera a que el hilo de captura suelte el grabador. */
    @Synchronized
    fun apagar() {
        microfono = false
        val h = hilo ?: return
        hilo = null
        if (h !== Thread.currentThread()) h.join(1000)
    }

    /** Toca un trozo que llegó de [speaker]; los trozos dañados se ignoran. */
    fun recibir(speaker: Int, data: String) {
        val pcm = try { Base64Url.decode(data) } catch (e: IllegalArgumentException) { return }
        if (pcm.size < 2) return
        ultimo[speaker] = SystemClock.uptimeMillis()
        val p = pista() ?: return
        // Sin bloquear: recibir corre en el hilo principal; si el búfer está lleno se pierde el resto.
        p.write(pcm, 0, pcm.size and 1.inv(), AudioTrack.WRITE_NON_BLOCKING)
    }

    /** [speaker] habla si su último trozo llegó hace menos de medio segundo. */
    fun hablaAhora(speaker: Int): Boolean {
        val t = ultimo[speaker] ?: return false
        return SystemClock.uptimeMillis() - t < MOMENTO
    }

    /** La única pista de salida, creada y puesta a tocar con el primer trozo. */
    @Synchronized
    private fun pista(): AudioTrack? {
        pista?.let { return it }
        return try {
            val minimo = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(minimo, TROZO * 2 * 5))
                .build()
                .also { it.play(); pista = it }
        } catch (e: Exception) { null }
    }

    companion object {
        const val RATE = 8000
        /** Muestras por trozo: 200 ms. */
        const val TROZO = RATE / 5
        /** Cuánto dura "hablando" tras el último trozo, en ms. */
        const val MOMENTO = 500L
    }
}
