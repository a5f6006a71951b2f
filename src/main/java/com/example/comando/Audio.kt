/*
 * Synthesizes sound effects and music as WAV files in a cache directory on a background thread,
 * loads the effects into a SoundPool and records the music file paths. Once that finishes,
 * setMusic can build a looping MediaPlayer. Music plays only while both paused and suspended are
 * false. pause and resume also pause and resume the pool, and release frees both the player and
 * the pool.
 */
package com.example.comando

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Motor de audio: SoundPool (efectos) + MediaPlayer (música) con samples
 * WAV sintetizados proceduralmente (ver [Synth]). La compilación de los WAV
 * corre en un hilo de fondo para no bloquear el arranque.
 */
class Audio(context: Context) {
    /**
     * Files persist between runs, so init synthesizes a WAV only when it is missing.
     */
    private val dir = File(context.cacheDir, "audio-cc1").also { it.mkdirs() }
    private val pool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()
    /**
     * Indexed by Sound ordinal; an entry stays 0 until the background thread loads that sound.
     */
    private val soundIds = IntArray(Sound.entries.size)
    private val musicFiles = HashMap<Music, File>()
    private var player: MediaPlayer? = null
    /**
     * Set only after musicFiles is filled, so setMusic never reads a half-built map.
     */
    @Volatile
    private var ready = false
    private var current = Music.NONE
    private var paused = false
    private var suspended = false

    init {
        Thread {
            for (s in Sound.entries) {
                val f = File(dir, "sfx_${s.name.lowercase()}.wav")
                if (!f.exists()) writeWav(f, Synth.sound(s))
                soundIds[s.ordinal] = pool.load(f.path, 1)
            }
            for (m in Music.entries) {
                if (m == Music.NONE) continue
                val f = File(dir, "music_${m.name.lowercase()}.wav")
                if (!f.exists()) writeWav(f, Synth.music(m))
                musicFiles[m] = f
            }
            ready = true
        }.start()
    }

    fun play(s: Sound) {
        val id = soundIds[s.ordinal]
        // A 0 id means the sound is not loaded yet, so the call is skipped; otherwise it plays at
        // full volume, priority 1, with no loop, at normal rate.
        if (id != 0) pool.play(id, 1f, 1f, 1, 0, 1f)
    }

    fun setMusic(m: Music) {
        // Requests made before loading finishes are dropped without updating current, so the same
        // request can take effect later.
        if (!ready || m == current) return
        current = m
        player?.release()
        player = null
        // Music.NONE never gets a file, so it leaves music stopped after the old player is
        // released.
        val f = musicFiles[m] ?: return
        player = MediaPlayer().apply {
            setDataSource(f.path)
            isLooping = true
            setVolume(0.45f, 0.45f)
            prepare()
            // The player is still prepared while paused or suspended; resume or
            // setSuspended(false) starts it later.
            if (!paused && !suspended) start()
        }
    }

    /** Pausa la música sin olvidarla. */
    fun setSuspended(s: Boolean) {
        if (s == suspended) return
        suspended = s
        player?.let {
            if (s) {
                if (it.isPlaying) it.pause()
            } else if (!paused) it.start()
        }
    }

    fun pause() {
        paused = true
        player?.let { if (it.isPlaying) it.pause() }
        pool.autoPause()
    }

    fun resume() {
        paused = false
        if (!suspended) player?.start()
        pool.autoResume()
    }

    fun release() {
        player?.release()
        player = null
        pool.release()
    }

    private fun writeWav(f: File, samples: ShortArray) {
        val sampleRate = Synth.RATE
        val dataBytes = samples.size * 2
        // 16-bit mono PCM uses a 44-byte header plus 2 bytes per sample; for example, 1000 samples
        // give 2000 data bytes, a 2044-byte buffer and a RIFF size of 2036.
        val bb = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes)
        for (s in samples) bb.putShort(s)
        // Writing to a temporary file and renaming it keeps an interrupted write from leaving a
        // partial WAV that the exists() check would accept.
        val tmp = File(f.path + ".tmp")
        FileOutputStream(tmp).use { it.write(bb.array()) }
        tmp.renameTo(f)
    }
}
