/*
 * Keeps best-ever progress in private SharedPreferences and merges it both ways with a Game. Every
 * merge takes the larger number or the union of sets, so loading, saving and mezclar never lower a
 * stored or in-memory value.
 */
package com.example.comando

import android.content.Context
import android.content.SharedPreferences

/** Guarda el nivel máximo al que llegó el jugador y el mejor puntaje. */
class Progreso(context: Context) {
    private val prefs = context.getSharedPreferences("progreso", Context.MODE_PRIVATE)

    /**
     * A stored level outside 0..COUNT-1 is clamped, so an out-of-range value still names a valid
     * level index.
     */
    val nivel get() = prefs.getInt("nivel", 0).coerceIn(0, Levels.COUNT - 1)
    val record get() = prefs.getInt("record", 0)
    val bajas get() = prefs.getInt("bajas", 0)
    /**
     * Drops ids that Logros.de does not recognize; getStringSet cannot return null here because
     * its default is an empty set.
     */
    val logros get() = prefs.getStringSet("logros", emptySet())!!.filter { Logros.de(it) != null }.toSet()
    private val armas get() = prefs.getStringSet("armas", emptySet())!!

    fun cargarEn(g: Game) {
        g.maxLevel = maxOf(g.maxLevel, nivel)
        g.hiScore = maxOf(g.hiScore, record)
        g.bajasTotal = maxOf(g.bajasTotal, bajas)
        g.logros.addAll(logros)
        // The campana achievement lifts maxLevel to at least 8 even when the stored level is
        // lower.
        if ("campana" in g.logros) g.maxLevel = maxOf(g.maxLevel, 8)
        // Names with no matching Weapon entry are skipped.
        armas.forEach { nombre -> Weapon.entries.firstOrNull { it.name == nombre }?.let { g.armasVistas.add(it) } }
    }

    fun guardarDe(g: Game) {
        prefs.edit()
            .putInt("nivel", maxOf(nivel, g.maxLevel))
            .putInt("record", maxOf(record, maxOf(g.hiScore, g.score)))
            .putInt("bajas", maxOf(bajas, g.bajasTotal))
            .putStringSet("logros", logros + g.logros)
            .putStringSet("armas", armas + g.armasVistas.map { it.name })
            .apply()
    }

    fun agregarLogros(ids: Collection<String>) {
        prefs.edit().putStringSet("logros", logros + ids).apply()
    }

    /**
     * Fusiona un progreso ajeno. Gana el mejor de cada campo,
     * nunca se pierde nada ya ganado.
     */
    fun mezclar(nivel: Int, record: Int, bajas: Int, logros: Collection<String>) {
        prefs.edit()
            .putInt("nivel", maxOf(this.nivel, nivel.coerceIn(0, Levels.COUNT - 1)))
            .putInt("record", maxOf(this.record, record))
            .putInt("bajas", maxOf(this.bajas, bajas))
            .putStringSet("logros", this.logros + logros.filter { Logros.de(it) != null })
            .apply()
    }
}
