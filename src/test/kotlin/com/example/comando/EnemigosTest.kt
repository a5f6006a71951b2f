package com.example.comando

import com.example.comando.EnemyKind.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs
import kotlin.math.cos

@RunWith(RobolectricTestRunner::class)
class EnemigosTest {
    private val dt = 1 / 60f

    private fun juego(nivel: Int, camX: Float = 0f): Game {
        val g = Game(); g.levelIndex = nivel; g.level = Levels.create(nivel)
        g.viewW = 427f; g.camX = camX
        if (g.level.vertical) g.camY = g.level.pixelH - g.viewH
        g.player.reset(g.level.startX, g.level.startY)
        g.enemigos.reset()
        return g
    }

    /** Un solo enemigo en la baldosa (tx, row) del nivel, con el soldado parado en (px, py). */
    private fun solo(nivel: Int, kind: EnemyKind, tx: Int, row: Int, px: Float, py: Float, arg: Int = 0): Pair<Game, Enemy> {
        val g = juego(nivel)
        g.level.spawns.clear(); g.level.runnerZones.clear(); g.level.e(kind, tx, row, arg)
        g.enemigos.reset(); g.player.x = px; g.player.y = py
        g.enemigos.update(dt)
        return g to g.enemies.single()
    }

    /** Avanza [s] segundos; las balas van en línea recta como las mueve Game. */
    private fun correr(g: Game, s: Float, cada: () -> Unit = {}) {
        repeat((s / dt).toInt()) {
            g.time += dt
            for (b in g.bullets) { b.x += b.vx * dt; b.y += b.vy * dt }
            g.enemigos.update(dt)
            g.bullets.removeAll { !it.alive }
            cada()
        }
    }

    private fun bala(x: Float, y: Float, kind: BulletKind = BulletKind.RIFLE) = Bullet(x, y, 300f, 0f, kind, true)

    @Test
    fun aparecenCercaDeLaCamaraUnaVezYCorredoresEnSusZonas() {
        val g = juego(0)
        g.enemigos.update(dt)
        // Sólo lo que está cerca del borde derecho: el fusilero de la columna 14, no el de la 36.
        assertEquals(listOf(RIFLEMAN), g.enemies.map { it.kind })
        assertEquals(232f to 80f, g.enemies[0].x to g.enemies[0].y)
        g.camX = 200f; g.enemigos.update(dt); g.enemigos.update(dt)
        assertEquals(2, g.enemies.count { it.kind == RIFLEMAN })
        assertEquals(1, g.enemies.count { it.kind == POD })
        // Corredores desde el borde derecho cada dos segundos, sobre el piso.
        g.camX = 300f
        correr(g, 2.1f)
        val r = g.enemies.single { it.kind == RUNNER }
        assertEquals(-1, r.facing)
        correr(g, 1f)
        assertTrue(r.alive && r.x < 300f + 427f - 60f)
        assertTrue(r.onGround && g.level.standable(Math.floorDiv(r.x.toInt(), 16), (r.y / 16).toInt()))
        // Salta el barranco del cañón (tres baldosas y un escalón) y sigue por el piso.
        val c = juego(3, 1000f); c.level.runnerZones.clear(); c.level.spawns.clear()
        val s = Enemy(RUNNER, 1420f, 176f, 0); c.enemies.add(s)
        correr(c, 2f)
        assertTrue(s.alive && s.onGround && s.x < 1320f && s.y == 160f)
        // Se retiran los que quedaron atrás; reset() olvida lo aparecido.
        g.camX = 3000f; g.enemigos.update(dt)
        assertTrue(g.enemies.none { it.x < 2900f })
        g.camX = 0f; g.enemies.clear(); g.enemigos.reset(); g.enemigos.update(dt)
        assertEquals(1, g.enemies.size)
        // Fuera de las zonas no hay corredores.
        g.level.runnerZones.clear(); correr(g, 3f)
        assertTrue(g.enemies.none { it.kind == RUNNER })
        // En la cascada aparecen por altura, cerca de la cámara que sube.
        val v = juego(2); v.camY = v.level.pixelH - 240f
        v.enemigos.update(dt)
        assertTrue(v.enemies.isNotEmpty() && v.enemies.all { it.y > v.camY - 40f })
    }

    @Test
    fun tiradoresApuntanYDisparan() {
        // Fusilero: apunta al soldado y dispara balas ENEMY; t vuelve a 0 con el fogonazo.
        var (g, e) = solo(0, RIFLEMAN, 12, 12, 60f, 192f)
        correr(g, 1.6f)
        val b = g.bullets.single()
        assertTrue(!b.friendly && b.kind == BulletKind.ENEMY && b.vx < 0f && e.facing == -1 && cos(e.angle) < 0f)
        assertTrue(e.t < 0.2f)
        // Granadero: la granada sube, cae en arco y revienta junto al soldado.
        solo(0, GRENADIER, 24, 12, 300f, 192f).let { g = it.first; e = it.second }
        correr(g, 2.3f)
        assertTrue(e.t < 0.3f && g.bullets.isEmpty())
        correr(g, 0.2f)
        val gr = g.bullets.single { it.kind == BulletKind.GRENADE }
        val vy0 = gr.vy
        correr(g, 0.3f)
        assertTrue(gr.vy > vy0)
        correr(g, 1f)
        assertFalse(gr.alive); assertTrue(g.player.dead)
        // Francotirador: sólo asomado es vulnerable; escondido el arbusto para la bala.
        solo(0, SNIPER, 10, 12, 60f, 192f).let { g = it.first; e = it.second }
        g.level.spawns.clear()
        while (e.vulnerable) correr(g, dt)
        val baja = g.enemyBox(e)
        val bl = bala(e.x, e.y - 5f)
        assertTrue(g.enemigos.golpear(bl)); assertFalse(bl.alive)
        assertEquals(1, e.hp); assertTrue(Sound.ARMOR in g.sounds)
        while (!e.vulnerable) correr(g, dt)
        assertTrue(g.enemyBox(e)[1] < baja[1])
        correr(g, 1f)
        assertTrue(g.bullets.any { it.vx < 0f })
        assertTrue(g.enemigos.golpear(bala(e.x, e.y - 20f))); assertFalse(e.alive)
        // Torreta del techo: gira hacia el soldado de abajo a la izquierda y dispara.
        solo(1, TURRET, 20, 2, 200f, 192f, arg = 1).let { g = it.first; e = it.second }
        assertEquals(54f, e.y)
        correr(g, 2.5f)
        assertTrue(e.angle > Math.PI / 2 && e.angle < Math.PI)
        assertTrue(g.bullets.any { it.vx < 0f && it.vy > 0f })
        // Cañón: oculto con el soldado lejos; sale (phase 1) al acercarse y tira SHELLs.
        solo(3, CANNON, 20, 10, 100f, 192f).let { g = it.first; e = it.second }
        correr(g, 2f)
        assertEquals(0f, e.phase); assertFalse(e.vulnerable)
        g.player.x = 250f
        correr(g, 1f)
        assertEquals(1f, e.phase); assertTrue(e.vulnerable)
        correr(g, 2f)
        assertTrue(g.bullets.any { it.kind == BulletKind.SHELL })
    }

    @Test
    fun capsulasYSensoresSueltanSuArmaYDanPuntos() {
        val (g, pod) = solo(0, POD, 20, 4, 60f, 192f, arg = Weapon.LASER.ordinal)
        val x0 = pod.x
        correr(g, 0.5f)
        assertTrue(pod.x < x0 && pod.y != pod.baseY)
        assertTrue(g.enemigos.golpear(bala(pod.x, pod.y)))
        assertFalse(pod.alive)
        assertEquals(Weapon.LASER, g.items.single().weapon)
        assertEquals(300, g.score); assertEquals(1, g.bajasTotal)
        // Sensor: cerrado no recibe daño; abierto, tres tiros y suelta su arma.
        val (h, s) = solo(0, SENSOR, 20, 12, 60f, 192f, arg = Weapon.SPREAD.ordinal)
        assertTrue(h.enemigos.golpear(bala(s.x, s.y - 10f)))
        assertEquals(3, s.hp); assertEquals(0f, s.phase)
        while (s.phase < 1f) correr(h, dt)
        // El láser atraviesa: cuenta una sola vez por enemigo.
        val laser = bala(s.x, s.y - 10f, BulletKind.LASER)
        assertTrue(h.enemigos.golpear(laser)); assertFalse(h.enemigos.golpear(laser))
        assertTrue(laser.alive); assertEquals(2, s.hp); assertEquals(Sound.HIT, h.sounds.last())
        repeat(2) { h.enemigos.golpear(bala(s.x, s.y - 10f)) }
        assertFalse(s.alive)
        assertEquals(Weapon.SPREAD, h.items.single().weapon)
        assertEquals(500, h.score); assertEquals(1, h.bajasTotal)
    }

    @Test
    fun peligrosHierenAlSoldado() {
        // Barrera y llama: matan justo cuando están encendidas; la barrera deja pasar las balas.
        for ((nivel, kind) in listOf(1 to BARRIER, 5 to FLAME)) {
            val (g, e) = solo(nivel, kind, 20, 12, 328f, 192f)
            val visto = HashSet<Boolean>()
            correr(g, 3.2f) {
                assertEquals(e.harmful, g.player.dead); visto.add(e.harmful)
                if (kind == FLAME) assertTrue(e.angle in 0f..3.1f)
                g.player.dead = false
            }
            assertEquals(setOf(true, false), visto)
            if (kind == BARRIER) assertFalse(g.enemigos.golpear(bala(e.x, 100f)))
        }
        // dos barreras en sitios distintos no se encienden al unísono
        assertNotEquals(solo(1, BARRIER, 20, 12, 328f, 192f).second.t, solo(1, BARRIER, 23, 12, 328f, 192f).second.t, 0.1f)
        // Prensa: baja desde baseY hasta el piso y aplasta; luego vuelve a subir.
        val (g, pr) = solo(6, PRESS, 20, 2, 328f, 192f)
        assertEquals(48f, pr.baseY)
        var abajo = 0f
        correr(g, 2.5f) { abajo = maxOf(abajo, pr.y) }
        assertEquals(192f, abajo); assertTrue(g.player.dead)
        correr(g, 2.5f)
        assertEquals(48f, pr.y)
        // Cascada: caen rocas que giran y golpean; el punto de caída no se puede destruir.
        val (c, drop) = solo(2, ROCK_DROP, 10, 124, 168f, 2208f)
        assertFalse(c.enemigos.golpear(bala(drop.x, drop.y)))
        correr(c, 2.6f)
        val roca = c.enemies.single { it.kind == ROCK }
        assertFalse(c.player.dead)
        correr(c, 1.2f)
        assertTrue(roca.angle != Math.PI.toFloat() && c.player.dead)
        // Nido: suelta larvas que se arrastran hacia el soldado y lo matan; una larva muere de un tiro.
        val (n, nido) = solo(7, NEST, 20, 12, 260f, 192f)
        correr(n, 2.5f)
        val larva = n.enemies.single { it.kind == LARVA }
        val lx = larva.x
        correr(n, 1f)
        assertTrue(larva.x < lx && abs(larva.y - 192f) < 0.01f)
        correr(n, 3f)
        assertTrue(n.player.dead)
        val antes = n.bajasTotal
        assertTrue(n.enemigos.golpear(bala(larva.x, larva.y - 5f)))
        assertEquals(antes + 1, n.bajasTotal)
        assertTrue(nido.alive)
    }
}
