/*
 * Renders every sound effect and music track in memory as mono 16-bit PCM at 22050 samples per
 * second. A Buf holds float samples. tone adds one enveloped voice into a Buf, notes turns a
 * space-separated score into timed tone calls, and toPcm clips and scales the mix. sound builds a
 * fixed set of voices for each Sound value. music looks up a Song and renders its melody and bass
 * on one shared eighth-note step. No state is kept between calls, so each call fills a new buffer
 * and draws new random values for noise.
 */
package com.example.comando

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Sintetizador offline: efectos y música renderizados a PCM de 16 bits.
 */
object Synth {
    /**
     * Sample rate used for buffer sizing, for turning seconds into sample indices and for
     * oscillator phase steps; one second is 22050 samples.
     */
    const val RATE = 22050

    /**
     * Oscillator shapes; only SQUARE reads the duty argument.
     */
    private enum class Wave { SQUARE, TRIANGLE, NOISE }

    /** Buffer de salida con helpers de voz simple. */
    private class Buf(seconds: Float) {
        /**
         * Float mix buffer where voices are summed without limiting; the extra slot means a 0.5 s
         * buffer holds 11025 + 1 = 11026 samples.
         */
        private val data = FloatArray((seconds * RATE).toInt() + 1)

        // Barrido lineal f0→f1 con envolvente simple (ataque, release y caída opcional).
        fun tone(start: Float, dur: Float, f0: Float, f1: Float = f0,
                 wave: Wave = Wave.SQUARE, vol: Float = 0.3f,
                 duty: Float = 0.5f, decay: Boolean = true) {
            // Start and length are truncated to whole samples; for example, a start of 0.25 s
            // gives sample 5512, not 5512.5.
            val s0 = (start * RATE).toInt()
            val n = (dur * RATE).toInt()
            // Phase is counted in cycles and grows by f/RATE each sample, so the waveform stays
            // continuous while the pitch sweeps; only the fractional part shapes the wave.
            var phase = 0.0
            // El ruido mantiene su último valor hasta el siguiente muestreo.
            var held = 0f
            for (i in 0 until n) {
                val idx = s0 + i
                // Samples past the buffer end are dropped, so a voice or score longer than its Buf
                // is cut off instead of failing.
                if (idx >= data.size) break
                // p runs from 0 toward 1 across the voice and drives both the sweep and the decay;
                // when n is 0 the loop body never runs, so this division never happens.
                val p = i.toFloat() / n
                // Linear sweep; a 1100→300 Hz voice is at 700 Hz halfway through (p = 0.5).
                val f = f0 + (f1 - f0) * p
                phase += f / RATE
                val ph = (phase % 1.0).toFloat()
                val sample = when (wave) {
                    // Output is +1 for the first duty fraction of each cycle; duty 0.25 stays high
                    // for a quarter cycle.
                    Wave.SQUARE -> if (ph < duty) 1f else -1f
                    // Falls from +1 at phase 0 to -1 at phase 0.5, then climbs back to +1.
                    Wave.TRIANGLE -> abs(ph - 0.5f) * 4f - 1f
                    Wave.NOISE -> {
                        // Sample-and-hold noise takes a new random value every RATE/f samples;
                        // 2500 Hz gives 22050/2500 = 8.82, truncated to 8. max(1, ...) keeps the
                        // divisor at least 1 when f is above RATE. The count uses i and is
                        // recomputed each sample as f sweeps.
                        if (i % max(1, (RATE / f).toInt()) == 0)
                            held = Random.nextFloat() * 2f - 1f
                        held
                    }
                }
                // Linear fade-in over the first 4 ms (88.2 samples); i = 44 gives about 0.5.
                val attack = min(1f, i / (RATE * 0.004f))
                // Linear fade-out over the last 10 ms (220.5 samples); the final sample is scaled
                // by 1/220.5, not 0.
                val release = min(1f, (n - i) / (RATE * 0.01f))
                // With decay on, the level falls linearly to 0.4 of vol at the end; BOSS_ALARM
                // turns decay off for flat beeps.
                val env = attack * release * (if (decay) (1f - p * 0.6f) else 1f)
                // Voices add into the buffer instead of overwriting it, so overlapping tones mix;
                // the sum can go above 1 and is clipped only in toPcm.
                data[idx] += sample * vol * env
            }
        }

        /** Secuencia de notas ("A4 . C5 .") separadas por espacios; "." es silencio. */
        fun notes(start: Float, step: Float, names: String,
                  wave: Wave = Wave.SQUARE, vol: Float = 0.25f, duty: Float = 0.5f) {
            // Blank tokens are dropped so repeated spaces add no steps. Each remaining token, note
            // or rest, takes one step at index i. A note sounds for 95% of its step, leaving a
            // short gap, and any token freq cannot parse throws.
            names.split(" ").filter { it.isNotBlank() }.forEachIndexed { i, note ->
                if (note != ".") tone(start + i * step, step * 0.95f, freq(note),
                    wave = wave, vol = vol, duty = duty)
            }
        }

        /**
         * Clamps the mix to [-1, 1] and scales by 32000, inside the Short range; a summed value of
         * 1.3 becomes 32000.
         */
        fun toPcm(): ShortArray =
            ShortArray(data.size) { (data[it].coerceIn(-1f, 1f) * 32000).toInt().toShort() }
    }

    /**
     * Turns a note name such as "A4", "F#5" or "Bb2" into Hz in equal temperament, with A4 = 440.
     */
    private fun freq(name: String): Float {
        val semis = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)
        // The first character must be a key of the map or the !! throws; a name shorter than two
        // characters fails at name[1].
        var s = semis[name[0]]!!
        var idx = 1
        // A sharp or flat shifts one semitone and moves the octave digits to index 2; "Cb4" gives
        // s = -1, which the arithmetic below still handles.
        if (name[1] == '#') { s++; idx = 2 } else if (name[1] == 'b') { s--; idx = 2 }
        val oct = name.substring(idx).toInt()
        // A4 gives (4+1)*12+9 = 69 and so 440 Hz; C5 gives 72, so 440 * 2^(3/12) ≈ 523.3 Hz; Bb5
        // gives 82, about 932 Hz.
        val midi = (oct + 1) * 12 + s
        return (440.0 * 2.0.pow((midi - 69) / 12.0)).toFloat()
    }

    // ---- efectos ----

    fun sound(s: Sound): ShortArray {
        // b is a val assigned once in each branch, and Kotlin requires it to be definitely
        // assigned before toPcm, so every Sound constant needs a branch here.
        val b: Buf
        when (s) {
            // Most recipes make the Buf a little longer than their longest voice; anything that
            // runs past the end is cut by tone.
            Sound.SHOT -> { b = Buf(0.12f)
                // Common layering: a square sweep as the body plus a short high noise burst, both
                // starting at 0.
                b.tone(0f, 0.10f, 1100f, 300f, vol = 0.16f, duty = 0.25f)
                b.tone(0f, 0.05f, 2500f, wave = Wave.NOISE, vol = 0.12f) }
            Sound.MACHINE -> { b = Buf(0.08f)
                b.tone(0f, 0.07f, 900f, 350f, vol = 0.13f, duty = 0.125f)
                b.tone(0f, 0.04f, 3000f, wave = Wave.NOISE, vol = 0.10f) }
            Sound.SPREAD -> { b = Buf(0.16f)
                b.tone(0f, 0.15f, 700f, 180f, vol = 0.14f, duty = 0.5f)
                b.tone(0f, 0.08f, 2000f, wave = Wave.NOISE, vol = 0.14f) }
            Sound.LASER -> { b = Buf(0.30f)
                b.tone(0f, 0.28f, 2400f, 600f, vol = 0.14f, duty = 0.125f)
                b.tone(0.02f, 0.25f, 1800f, 400f, vol = 0.08f, duty = 0.25f) }
            Sound.FIRE -> { b = Buf(0.25f)
                b.tone(0f, 0.24f, 1500f, 300f, wave = Wave.NOISE, vol = 0.22f)
                b.tone(0f, 0.15f, 260f, 120f, vol = 0.10f, duty = 0.25f) }
            Sound.HIT -> { b = Buf(0.06f)
                b.tone(0f, 0.05f, 1600f, 900f, vol = 0.10f, duty = 0.25f) }
            Sound.ARMOR -> { b = Buf(0.10f)
                b.tone(0f, 0.09f, 2600f, 2200f, vol = 0.08f, duty = 0.125f)
                b.tone(0f, 0.05f, 4000f, wave = Wave.NOISE, vol = 0.05f) }
            Sound.ENEMY_DIE -> { b = Buf(0.25f)
                b.tone(0f, 0.22f, 900f, 120f, wave = Wave.NOISE, vol = 0.25f)
                b.tone(0f, 0.18f, 400f, 90f, vol = 0.10f, duty = 0.5f) }
            Sound.EXPLOSION -> { b = Buf(0.50f)
                b.tone(0f, 0.48f, 800f, 60f, wave = Wave.NOISE, vol = 0.35f)
                b.tone(0f, 0.30f, 120f, 40f, wave = Wave.TRIANGLE, vol = 0.45f) }
            // The third noise voice enters at 0.3 s and ends at 1.3 s, inside the 1.5 s main
            // noise.
            Sound.BIG_EXPLOSION -> { b = Buf(1.6f)
                b.tone(0f, 1.5f, 1200f, 40f, wave = Wave.NOISE, vol = 0.4f)
                b.tone(0f, 1.2f, 140f, 30f, wave = Wave.TRIANGLE, vol = 0.5f)
                b.tone(0.3f, 1.0f, 600f, 40f, wave = Wave.NOISE, vol = 0.2f) }
            Sound.PLAYER_DIE -> { b = Buf(1.1f)
                b.tone(0f, 0.25f, 700f, 200f, vol = 0.2f, duty = 0.25f)
                b.tone(0.25f, 0.8f, 1400f, 50f, wave = Wave.NOISE, vol = 0.3f)
                // The score starts at 0.2 s, just before the noise at 0.25 s; five notes of 0.12 s
                // end at 0.8 s.
                b.notes(0.2f, 0.12f, "E4 C4 A3 F3 D3", Wave.TRIANGLE, 0.35f) }
            Sound.POWERUP -> { b = Buf(0.7f)
                b.notes(0f, 0.05f, "C5 E5 G5 C6 E5 G5 C6 E6 G5 C6 E6 G6", vol = 0.16f, duty = 0.25f) }
            Sound.ENEMY_SHOT -> { b = Buf(0.08f)
                b.tone(0f, 0.07f, 600f, 250f, vol = 0.07f, duty = 0.5f) }
            Sound.SPLASH -> { b = Buf(0.4f)
                b.tone(0f, 0.38f, 3000f, 500f, wave = Wave.NOISE, vol = 0.18f) }
            Sound.BOSS_ALARM -> { b = Buf(1.8f)
                // Four repeats spaced 0.45 s apart: 880 Hz for 0.2 s, then 660 Hz for 0.2 s, then
                // 0.05 s of silence; the last pair ends at 1.35 + 0.4 = 1.75 s, inside 1.8 s.
                repeat(4) { i ->
                    val t = i * 0.45f
                    b.tone(t, 0.2f, 880f, 880f, vol = 0.16f, duty = 0.25f, decay = false)
                    b.tone(t + 0.2f, 0.2f, 660f, 660f, vol = 0.16f, duty = 0.25f, decay = false)
                } }
            // Both parts use 0.15 s steps, so melody and bass token i start together; trailing
            // rests past 3.4 s write nothing.
            Sound.LEVEL_CLEAR -> { b = Buf(3.4f)
                b.notes(0f, 0.15f, "G4 C5 E5 G5 . E5 G5 . A5 . . G5 F5 E5 D5 . E5 . C5 . . . . .", vol = 0.18f)
                b.notes(0f, 0.15f, "C3 . G3 . C3 . G3 . F3 . C4 . G3 . D4 . C3 . G2 . C3 . . .", Wave.TRIANGLE, 0.35f) }
            Sound.GAME_OVER -> { b = Buf(4.5f)
                b.notes(0f, 0.28f, "A4 . E4 . C4 . D4 E4 D4 C4 B3 . A3 . . .", vol = 0.16f)
                b.notes(0f, 0.28f, "A2 . . . F2 . . . G2 . . . A2 . . .", Wave.TRIANGLE, 0.35f) }
            Sound.ONE_UP -> { b = Buf(0.5f)
                b.notes(0f, 0.07f, "E6 G6 E7 C7 D7 G7", vol = 0.15f, duty = 0.25f) }
            Sound.PAUSE -> { b = Buf(0.4f)
                b.notes(0f, 0.08f, "E6 C6 E6 C6", vol = 0.14f, duty = 0.25f) }
            Sound.SELECT -> { b = Buf(0.1f)
                // A5 is MIDI 81, exactly one octave above A4, so 880 Hz.
                b.tone(0f, 0.08f, freq("A5"), vol = 0.13f, duty = 0.25f) }
            Sound.GEMA -> { b = Buf(0.28f)
                b.notes(0f, 0.045f, "B6 E7 G7 B7", vol = 0.13f, duty = 0.125f) }
            Sound.BRIDGE -> { b = Buf(0.6f)
                b.tone(0f, 0.55f, 1000f, 50f, wave = Wave.NOISE, vol = 0.32f)
                b.tone(0f, 0.35f, 100f, 35f, wave = Wave.TRIANGLE, vol = 0.45f) }
        }
        return b.toPcm()
    }

    // ---- música ----

    private class Song(val bpm: Int, val melody: String, val bass: String, val duty: Float)

    /**
     * Renders a single pass of the track; nothing here repeats it.
     */
    fun music(m: Music): ShortArray {
        /**
         * getValue throws if a Music value has no entry in songs.
         */
        val song = songs.getValue(m)
        /**
         * One step is an eighth note: 60 / bpm is one beat, halved; 120 bpm gives 0.25 s and 150
         * bpm gives 0.2 s.
         */
        val step = 60f / song.bpm / 2f // corcheas
        /**
         * Only the melody's token count sets the length; a longer bass is cut at the buffer end by
         * tone, and a shorter one just ends early.
         */
        val len = song.melody.split(" ").count { it.isNotBlank() }
        val b = Buf(len * step)
        /**
         * Only the melody uses the song's duty, on a square wave; the bass is always triangle,
         * which ignores duty.
         */
        b.notes(0f, step, song.melody, vol = 0.14f, duty = song.duty)
        b.notes(0f, step, song.bass, Wave.TRIANGLE, 0.3f)
        return b.toPcm()
    }

    /**
     * Scores use the notes format: one token per eighth-note step, "." for a rest, # for sharps
     * and b for flats; the last Song field is the melody duty.
     */
    private val songs = mapOf(
        // Título
        Music.TITLE to Song(120,
            "A4 . . A4 C5 . E5 . D5 . C5 . B4 . . . G4 . . G4 B4 . D5 . C5 . B4 . A4" +
            " . . . F4 . A4 . C5 . F5 . E5 . D5 . C5 . B4 . A4 . . . C5 . E5 . A5 . . . . . . .",
            "A2 . A2 . A2 . E3 . A2 . A2 . E3 . A2 . G2 . G2 . G2 . D3 . G2 . G2 . D3 . G2" +
            " . F2 . F2 . C3 . F2 . G2 . G2 . D3 . G2 . A2 . A2 . E3 . A2 . A2 . E3 . A2 . . .",
            0.5f),

        // Jungla
        Music.JUNGLE to Song(150,
            "E5 . E5 D5 E5 . G5 . A5 . G5 E5 D5 . B4 . E5 . E5 D5 E5 . G5 . B5 . A5 . G5" +
            " . . . C6 . B5 A5 G5 . A5 . B5 . A5 G5 E5 . D5 . E5 . G5 . A5 . B5 . E5 . . . E5 . . ." +
            " A4 . C5 . E5 . A5 . G5 . E5 . D5 . C5 . B4 . D5 . G5 . B5 . A5 . G5 . F#5 . . ." +
            " E5 . G5 . B5 . E6 . D6 . B5 . A5 . G5 . A5 . B5 . A5 . G5 . E5 . . . . . . .",
            "E2 E2 E3 E2 E2 E2 E3 E2 E2 E2 E3 E2 D2 D2 D3 D2 E2 E2 E3 E2 E2 E2 E3 E2 G2 G2 G3 G2" +
            " A2 A2 B2 B2 C3 C3 C4 C3 C3 C3 C4 C3 G2 G2 G3 G2 G2 G2 G3 G2 E2 E2 E3 E2 D2 D2 D3 D2 E2 E2 E3 E2" +
            " E2 E2 E3 E2 A2 A2 A3 A2 A2 A2 A3 A2 C3 C3 C4 C3 C3 C3 C4 C3 G2 G2 G3 G2 G2 G2 G3 G2" +
            " D3 D3 D4 D3 D3 D3 D4 D3 E2 E2 E3 E2 E2 E2 E3 E2 G2 G2 G3 G2 G2 G2 G3 G2" +
            " A2 A2 A3 A2 B2 B2 B3 B2 E2 E2 E3 E2 E2 . . .",
            0.5f),

        // Base
        Music.BASE to Song(138,
            "D5 . . D5 F5 . D5 . C5 . . C5" +
            " D5 . . . D5 . . D5 F5 . G5 . A5 . G5 . F5 . . . Bb5 . A5 . G5" +
            " . F5 . G5 . F5 . E5 . C5 . D5 . F5 . A5 . D6 . C6 . A5 . D5 . . .",
            "D2 D2 D3 D2 D2 D2 D3 D2 C2 C2 C3 C2 C2 C2 C3 C2" +
            " D2 D2 D3 D2 D2 D2 D3 D2 F2 F2 F3 F2 A2 A2 A3 A2" +
            " Bb2 Bb2 Bb3 Bb2 G2 G2 G3 G2 C3 C3 C4 C3 A2 A2 A3 A2" +
            " D2 D2 D3 D2 F2 F2 F3 F2 A2 A2 A3 A2 D2 . . .",
            0.25f),

        // Cascada
        Music.WATERFALL to Song(144,
            "B4 . E5 . F#5 . G5 . F#5 . E5 . B4 . . . C5 . E5 . G5 . A5 . G5 . F#5 . E5" +
            " . . . B5 . A5 . G5 . F#5 . G5 . A5 . B5 . . . C6 . B5 . A5 . G5 . F#5 . D#5 . E5 . . .",
            "E2 . B2 . E3 . B2 . E2 . B2 . E3 . B2 . C2 . G2 . C3 . G2" +
            " . D2 . A2 . D3 . A2 . E2 . B2 . E3 . B2 . G2 . D3 . G3 . D3" +
            " . A2 . E3 . B2 . F#3 . E2 . B2 . E2 . . .",
            0.25f),

        // Nieve
        Music.SNOW to Song(132,
            "G4 . C5 . D5 . Eb5 . D5 . C5 . G4 . . . Ab4 . C5 . Eb5 . F5 . Eb5 . D5 . C5" +
            " . . . G5 . F5 . Eb5 . D5 . Eb5 . F5 . G5 . . . Ab5 . G5 . F5 . Eb5 . D5 . B4 . C5 . . .",
            "C2 C2 G2 C2 C2 C2 G2 C2 C2 C2 G2 C2 C2 C2 G2 C2" +
            " Ab1 Ab1 Eb2 Ab1 Ab1 Ab1 Eb2 Ab1 G1 G1 D2 G1 G1 G1 D2 G1" +
            " C2 C2 G2 C2 Eb2 Eb2 Bb2 Eb2 F2 F2 C3 F2 Ab1 Ab1 Eb2 Ab1" +
            " G1 G1 D2 G1 G1 G1 D2 G1 C2 C2 G2 C2 C2 . . .",
            0.5f),

        // Hangar
        Music.HANGAR to Song(156,
            "A4 A4 . A4 C5 . A4 . G4 G4 . G4 B4 . G4 . F4 F4 . F4 A4 . C5 . E5 . D5 . C5 . B4" +
            " . A4 A4 . A4 C5 . E5 . G5 . F5 . E5 . D5 . C5 . B4 . A4 . G#4 . A4 . . . A5 . . .",
            "A1 A1 A2 A1 A1 A1 A2 A1 G1 G1 G2 G1 G1 G1 G2 G1" +
            " F1 F1 F2 F1 F1 F1 F2 F1 E1 E1 E2 E1 E1 E1 E2 E1" +
            " A1 A1 A2 A1 A1 A1 A2 A1 C2 C2 C3 C2 C2 C2 C3 C2" +
            " D2 D2 D3 D2 E2 E2 E3 E2 A1 A1 A2 A1 A1 . . .",
            0.25f),

        // Laboratorio
        Music.LAB to Song(112,
            "C5 . . Db5 C5 . . . G4 . . Ab4 G4 . . . C5 . Eb5 . F#5 . G5 . F#5 . Eb5 . C5" +
            " . . . Db5 . . C5 Db5 . . . Ab4 . . G4 Ab4 . . . B4 . D5 . F5 . Ab5 . G5 . . . C5 . . .",
            "C2 . C2 . C2 . C2 . C2 . C2 . C2 . C2 . F#2 . F#2 . F#2 . F#2 . G2 . G2 . G2 . G2" +
            " . Db2 . Db2 . Db2 . Db2 . Ab1 . Ab1 . Ab1 . Ab1 . G1 . G1 . G1 . G1 . C2 . C2 . C2 . . .",
            0.125f),

        // Jefes
        Music.BOSS to Song(168,
            "E5 F5 E5 D#5 E5 . B4 . C5 D5 C5 B4 C5 . A4 . B4 C5 B4 A#4 B4 . F#4 . G4 . A4 . B4 . . . " +
            "E5 F5 E5 D#5 E5 . G5 . F#5 G5 F#5 F5 F#5 . D5 . E5 . B4 . G4 . F#4 . E4 . . . . . . .",
            "E2 E3 E2 E3 E2 E3 E2 E3 A1 A2 A1 A2 A1 A2 A1 A2 B1 B2 B1 B2 B1 B2 B1 B2 " +
            "E2 E3 E2 E3 B1 B2 B1 B2 E2 E3 E2 E3 E2 E3 E2 E3 D2 D3 D2 D3 D2 D3 D2 D3 " +
            "C2 C3 C2 C3 B1 B2 B1 B2 E2 E3 E2 E3 E2 . . .",
            0.25f),

        // Final
        Music.ENDING to Song(108,
            "C5 . E5 . G5 . . . F5 . E5 . D5 . . . E5 . G5 . C6 . . . B5 . A5 . G5 . . . " +
            "A5 . G5 . F5 . E5 . D5 . E5 . F5 . . . E5 . D5 . C5 . D5 . C5 . . . . . . .",
            "C3 . G3 . C4 . G3 . F2 . C3 . F3 . C3 . C3 . G3 . E3 . G3 . G2 . D3 . G3 . D3" +
            " . F2 . C3 . A2 . C3 . G2 . D3 . B2 . D3 . C3 . G3 . E3 . G3 . C3 . G2 . C3 . . .",
            0.5f)
    )
}
