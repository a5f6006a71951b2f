/*
 * Plays each boss mission by ticking only the boss controller at 60 steps per second. mision sets
 * up the level with the camera still short of the end, so no boss should exist yet. llegar then
 * moves the camera to the last screen, which is the top for vertical levels. The tests check that
 * each boss appears and kills a soldier who stands still, that it can only be damaged through
 * cores while they are open, and that the hard repeats have more health.
 */
package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Los seis jefes, cada uno en su misión: aparecen al final, matan al soldado y se dejan vencer. */
class JefesTest {
    /**
     * One frame at 60 frames per second.
     */
    private val dt = 1 / 60f
    // WALL, CORE, HELICOPTER, TANK, GIANT, COLOSSUS
    private val misiones = listOf(0, 1, 2, 4, 5, 7)

    /** La misión [i] con la cámara aún lejos del final y el soldado de pie. */
    private fun mision(i: Int): Game {
        val g = Game(); g.level = Levels.create(i); g.levelIndex = i; g.viewW = 427f
        // For a vertical level, camY 1000 is still far from the top. For a horizontal one the
        // soldier stands 120 px into the final screen while camX stays 0; with pixelW 3000 and
        // viewW 427, that puts the soldier at x 2693.
        if (g.level.vertical) { g.camY = 1000f; g.player.x = 200f; g.player.y = 208f }
        else { g.player.x = g.level.pixelW - g.viewW + 120f; g.player.y = 192f }
        g.player.onGround = true
        return g
    }

    private fun llegar(g: Game) {
        // The end of a vertical level is the top, so camY 0; a horizontal level ends with the
        // camera at its right edge.
        if (g.level.vertical) g.camY = 0f else g.camX = g.level.pixelW - g.viewW
    }

    @Test
    fun cadaJefeApareceAlFinalYMataAlSoldadoQuieto() {
        for (i in misiones) {
            val g = mision(i); val p = g.player; val caja = FloatArray(4)
            g.jefes.update(dt)
            assertNull("misión $i: jefe antes del final", g.boss)
            llegar(g)
            var t = 0f
            // The 20-second cap makes a boss that never kills fail the assertion below instead of
            // looping forever.
            while (!p.dead && t < 20f) {
                g.jefes.update(dt); t += dt
                // Game.update todavía no mueve las balas: aquí avanzan y pegan como las moverá.
                p.hitbox(caja)
                for (b in g.bullets) if (b.alive && !b.friendly) {
                    b.x += b.vx * dt; b.y += b.vy * dt
                    // The soldier's box is widened by the bullet's radius on every side; a hit
                    // kills the bullet and hurts the soldier.
                    if (b.x > caja[0] - b.radius && b.x < caja[2] + b.radius &&
                        b.y > caja[1] - b.radius && b.y < caja[3] + b.radius) { b.alive = false; g.hurtPlayer(p) }
                }
            }
            assertEquals(g.level.def.boss, g.boss?.kind)
            assertTrue("misión $i: sin alarma", Sound.BOSS_ALARM in g.sounds)
            assertTrue("misión $i: el jefe no mata", p.dead)
        }
    }

    @Test
    fun cadaJefeSeVenceEnSusNucleosBlindadosSoloCerradosYMuere() {
        for (i in misiones) {
            val g = mision(i); llegar(g)
            // A long invulnerability keeps the soldier alive, so the loop ends only when the boss
            // starts dying or 60 s pass.
            g.player.invuln = 999f
            var t = 0f
            while (g.boss?.dying != true && t < 60f) {
                g.jefes.update(dt); t += dt
                val j = g.boss ?: continue
                for (c in j.parts.filter { it.core && it.alive }) {
                    val antes = c.hp; val abierto = c.vulnerable
                    val pego = g.jefes.golpear(Bullet(c.x, c.y, 300f, 0f, BulletKind.RIFLE, true))
                    // A bullet on a core counts only once the boss has entered; a closed core
                    // keeps its hp.
                    assertEquals("misión $i: golpe", j.entered, pego)
                    if (!abierto) assertEquals("misión $i: blindado", antes, c.hp)
                }
            }
            val j = g.boss!!
            assertTrue("misión $i: no muere", j.dying)
            assertTrue(j.parts.filter { it.core }.all { it.hp <= 0 && !it.alive })
            // 200 frames are about 3.3 s, enough for dyingTime to pass 2.5.
            repeat(200) { g.jefes.update(dt) }
            assertTrue("misión $i: muerte corta", j.dyingTime >= 2.5f)
            assertTrue(Sound.BIG_EXPLOSION in g.sounds)
        }
    }

    @Test
    fun losJefesDuroDespuesDeLaCampanaTienenMasVida() {
        // Pairs of mission indexes that share a boss kind: the later one must be the hard version,
        // with a larger maxHp.
        for ((normal, duro) in listOf(4 to 8, 5 to 9, 7 to 10)) {
            val (a, b) = listOf(normal, duro).map { i ->
                val g = mision(i); llegar(g); g.jefes.update(dt); g.boss!!
            }
            assertEquals(a.kind, b.kind)
            assertTrue(!a.hard && b.hard && b.maxHp > a.maxHp)
        }
    }
}
