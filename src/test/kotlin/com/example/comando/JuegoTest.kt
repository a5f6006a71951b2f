package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** El juego de punta a punta: título, misión, soldado, puentes, armas, vidas, versión gratuita y logros. */
class JuegoTest {
    private val dt = 1 / 60f

    private fun Game.pasos(seg: Float, input: Input = Input()) { repeat((seg / dt).toInt()) { update(dt, input) } }

    /** Desde el título, START (dos veces: menú e intro) deja jugando la misión 1. */
    private fun jugando(): Game {
        val g = Game()
        g.viewW = 427f
        val input = Input()
        g.update(dt, input)
        assertEquals(State.TITLE, g.state)
        assertEquals("Jugar", g.menu()[0])
        input.pressStart(); g.pasos(0.1f, input)
        assertEquals(State.INTRO, g.state)
        assertEquals(0, g.levelIndex)
        input.pressStart(); g.pasos(0.1f, input)
        assertEquals(State.PLAYING, g.state)
        assertEquals(Music.JUNGLE, g.music)
        return g
    }

    private fun Game.poner(x: Float, y: Float) { player.x = x; player.y = y; player.vx = 0f; player.vy = 0f; player.onGround = false }

    @Test
    fun elSoldadoMarchaSaltaBajaNadaYDispara() {
        val g = jugando()
        val p = g.player
        p.invuln = 999f
        assertTrue(p.onGround); assertEquals(192f, p.y, 0.01f)
        // marcha: avanza, corre (vx > 20) y la cámara lo sigue sin volver atrás
        val input = Input()
        input.keyRight = true; g.pasos(3f, input)
        assertTrue(p.x > 280f); assertTrue(p.vx > 20f); assertTrue(p.walkTime > 0f)
        val cam = g.camX
        assertTrue(cam > 0f)
        input.keyRight = false; input.keyLeft = true; g.pasos(0.5f, input)
        assertEquals(cam, g.camX, 0.001f)
        assertEquals(-1, p.facing)
        input.keyLeft = false
        // salto: arranca cerca de -335, está en el aire y vuelve a posarse
        input.pressJump(); g.update(dt, input)
        assertTrue(p.jumping); assertFalse(p.onGround); assertTrue(p.vy < -300f)
        g.pasos(0.3f, input)
        assertTrue(p.y < 150f)
        g.pasos(1f, input)
        assertTrue(p.onGround); assertFalse(p.jumping); assertEquals(192f, p.y, 0.01f)
        // cuerpo a tierra con abajo; en el aire se apunta recto abajo
        input.keyDown = true; g.update(dt, input)
        assertTrue(p.prone)
        // abajo + salto sobre un saliente (columna 8, fila 8): lo atraviesa y cae al piso
        g.poner(9 * 16f, 120f); g.pasos(0.3f, input)
        assertTrue(p.onGround); assertEquals(128f, p.y, 0.01f); assertEquals(2, p.groundTile)
        input.pressJump(); g.update(dt, input)
        assertTrue(p.dropTimer > 0f)
        g.update(dt, input)
        assertEquals(0, p.aimX); assertEquals(1, p.aimY)
        g.pasos(1f, input)
        assertEquals(192f, p.y, 0.01f)
        // agua (columnas 25-28): vadea en la fila de arriba; abajo = bucea y nada le hace daño
        input.keyDown = false
        g.poner(26 * 16f + 8f, 190f); g.pasos(0.5f, input)
        assertTrue(p.inWater); assertTrue(p.onGround); assertEquals(218f, p.y, 0.01f)
        input.keyDown = true; g.update(dt, input)
        assertTrue(p.diving)
        p.invuln = 0f
        assertFalse(g.hurtPlayer(p)); assertFalse(p.dead)
        input.keyDown = false; p.invuln = 999f
        // disparo: fusil normal, bala amiga hacia adelante y su sonido
        g.poner(30 * 16f, 192f); g.pasos(0.2f, input)
        g.bullets.clear(); g.sounds.clear()
        input.keyFire = true; input.keyRight = true; input.keyUp = true; g.update(dt, input)
        val b = g.bullets.single { it.friendly }
        assertEquals(BulletKind.RIFLE, b.kind)
        assertTrue(b.vx > 0f && b.vy < 0f)
        assertTrue(Sound.SHOT in g.sounds)
        assertTrue(p.shotTime < 0.05f)
        g.pasos(0.1f, input)
        assertTrue(b.x > p.x + 15f)
    }

    @Test
    fun elPuenteEstallaAlPisarlo() {
        val g = jugando()
        val br = g.level.bridges[0]
        g.player.invuln = 999f
        g.camX = br.x0 * 16f - 100f
        g.poner(br.x0 * 16f + 8f, br.row * 16f - 4f)
        g.sounds.clear()
        g.pasos(1f)
        assertTrue(br.triggered)
        assertEquals(0, g.level.tile(br.x0, br.row))
        assertTrue(br.next > br.x0 + 1)
        assertTrue(Sound.BRIDGE in g.sounds)
        assertTrue(g.fx.isNotEmpty() || Sound.EXPLOSION in g.sounds)
        // sin puente, el soldado cae al agua de abajo
        assertTrue(g.player.inWater)
    }

    @Test
    fun unArmaSueltaSeRecogeYCambiaLosDisparos() {
        val g = jugando()
        val p = g.player
        p.invuln = 999f
        g.pasos(0.2f)
        g.dropItem(Weapon.SPREAD, p.x + 30f, 100f)
        g.sounds.clear()
        g.pasos(1.5f)
        assertTrue(g.items.single().onGround)
        val input = Input()
        input.keyRight = true
        g.pasos(0.6f, input)
        assertTrue(g.items.isEmpty())
        assertEquals(Weapon.SPREAD, p.weapon)
        assertTrue(Weapon.SPREAD in g.armasVistas)
        assertTrue(Sound.POWERUP in g.sounds)
        g.bullets.clear()
        input.keyRight = false; input.pressFire(); g.update(dt, input)
        assertEquals(5, g.bullets.count { it.friendly && it.kind == BulletKind.SPREAD })
        assertTrue(Sound.SPREAD in g.sounds)
    }

    @Test
    fun unVacioYElAcidoCuestanUnaVida() {
        val g = jugando()
        val p = g.player
        // vacío entre las columnas 158 y 160 del nivel 1
        g.camX = 150 * 16f
        g.poner(159 * 16f + 8f, 200f)
        g.pasos(0.6f)
        assertTrue(p.dead); assertEquals(2, g.lives)
        g.pasos(1.5f)
        assertFalse(p.dead); assertTrue(p.invuln > 0f); assertTrue(p.onGround)
        assertTrue(p.x >= g.camX && p.x <= g.camX + g.viewW)
        // ácido en la hidroeléctrica (misión 6)
        g.licensed = true; g.maxLevel = 5
        g.alTitulo(); g.elegir(1); g.elegir(5)
        assertEquals(State.INTRO, g.state); assertEquals(5, g.levelIndex)
        g.pasos(0.1f); g.update(dt, Input().apply { pressStart() })
        assertEquals(State.PLAYING, g.state)
        val tx = (0 until g.level.w).first { g.level.tile(it, 14) == 5 }
        g.camX = tx * 16f - 100f
        g.player.invuln = 999f
        g.poner(tx * 16f + 8f, 200f)
        g.pasos(0.5f)
        assertTrue(g.player.dead); assertEquals(2, g.lives)
    }

    @Test
    fun sinVidasGameOverYContinue() {
        val g = jugando()
        g.addScore(1234)
        repeat(3) {
            g.player.invuln = 0f
            assertTrue(g.hurtPlayer(g.player))
            g.pasos(2f)
        }
        assertEquals(State.GAME_OVER, g.state)
        assertEquals(listOf("Continuar (3)", "Salir al título"), g.menu())
        // Su sonido suena entero: la última nota (A3) empieza en el paso 12 de 0,28 s.
        val fin = Synth.sound(Sound.GAME_OVER)
        assertTrue(fin.drop((12 * 0.28f * Synth.RATE).toInt()).any { it != 0.toShort() })
        val input = Input()
        input.pressStart(); g.update(dt, input)
        assertEquals(State.INTRO, g.state)
        assertEquals(3, g.lives); assertEquals(2, g.continues); assertEquals(0, g.score); assertEquals(0, g.levelIndex)
        // sin continues: sólo queda volver al título
        g.continues = 0
        g.pasos(0.1f); g.update(dt, Input().apply { pressStart() })
        g.lives = 1; g.player.invuln = 0f; g.hurtPlayer(g.player); g.pasos(2f)
        assertEquals(listOf("Salir al título"), g.menu())
        g.elegir(0)
        assertEquals(State.TITLE, g.state)
    }

    @Test
    fun laVersionGratuitaPideLaCompra() {
        val pedidos = ArrayList<Game.Pedido>()
        val g = jugando()
        g.alPedir = { pedidos.add(it) }
        var progreso = -1
        g.alProgreso = { progreso = it }
        // misión 1 cumplida: sube maxLevel y lo avisa
        g.levelCleared()
        assertEquals(State.LEVEL_CLEAR, g.state)
        assertEquals(1, g.maxLevel); assertEquals(1, progreso)
        // seguir sin licencia pide la compra y vuelve al título
        g.pasos(5f)
        assertEquals(listOf(Game.Pedido.COMPRA), pedidos)
        assertEquals(State.TITLE, g.state)
        assertTrue("Versión completa" in g.menu())
        // elegir una misión bloqueada, igual
        g.elegir(1)
        assertEquals(listOf("1. Selva del Chocó", "2. Búnker de la Sierra Nevada (bloqueada)", "Volver"), g.menu())
        g.elegir(1)
        assertEquals(State.TITLE, g.state); assertEquals(2, pedidos.size)
        // el nivel pedido por el intent muestra su intro, pero al empezar también pide la compra
        val h = Game(requestedLevel = 3)
        h.alPedir = { pedidos.add(it) }
        assertEquals(State.INTRO, h.state); assertEquals(3, h.levelIndex)
        h.pasos(6f)
        assertEquals(State.TITLE, h.state); assertEquals(3, pedidos.size)
        // con licencia, la misión 2 sigue tras la 1
        val k = jugando()
        k.licensed = true
        k.levelCleared(); k.pasos(5f)
        assertEquals(State.INTRO, k.state); assertEquals(1, k.levelIndex)
    }

    @Test
    fun losLogrosLleganUnaSolaVez() {
        val g = jugando()
        val avisados = ArrayList<String>()
        g.alLogros = { avisados.addAll(it) }
        g.logrosRecuperados.add("bajas_100")
        g.bajasTotal = 150
        Weapon.entries.forEach { g.armasVistas.add(it) }
        g.addScore(60_000)
        g.pasos(0.1f)
        assertTrue(g.logros.containsAll(listOf("bajas_100", "arsenal", "puntos_50k")))
        assertEquals(listOf("puntos_50k", "arsenal"), avisados)
        assertNotEquals(3, g.lives)   // vidas extra por puntos
        g.player.invuln = 0f; g.hurtPlayer(g.player); g.pasos(2f)
        g.levelCleared()
        assertEquals(listOf("puntos_50k", "arsenal", "mision_1"), avisados)
        assertFalse("intocable" in g.logros)
    }

    @Test
    fun menusPausaAtrasCascadaYFinal() {
        val pedidos = ArrayList<Game.Pedido>()
        val g = jugando()
        g.alPedir = { pedidos.add(it) }
        // pausa con START; su menú, atrás y salir al título
        g.update(dt, Input().apply { pressStart() })
        assertEquals(State.PAUSED, g.state)
        assertEquals(listOf("Continuar", "Logros", "Salir al título"), g.menu())
        g.elegir(1)
        assertTrue(g.back()); assertEquals(State.PLAYING, g.state)
        assertTrue(g.back()); assertEquals(State.PAUSED, g.state)
        val input = Input()
        g.update(dt, input)
        repeat(2) { input.pressDown(); g.update(dt, input) }
        assertEquals(2, g.menuIndex)
        input.pressStart(); g.update(dt, input)
        assertEquals(State.TITLE, g.state); assertEquals(Music.TITLE, g.music)
        // título: en línea y logros; atrás cierra
        g.elegir(2); g.elegir(3)
        assertEquals(listOf(Game.Pedido.LOGROS, Game.Pedido.SALA, Game.Pedido.LOGROS), pedidos)
        assertFalse(g.back())
        // la cascada (misión 3) sube: la cámara sigue hacia arriba y no baja
        g.licensed = true; g.maxLevel = 7
        g.elegir(1); g.elegir(2); g.pasos(0.1f); g.update(dt, Input().apply { pressStart() })
        assertTrue(g.level.vertical)
        val cam = g.camY
        g.player.invuln = 999f
        g.poner(g.player.x, g.player.y - 200f); g.update(dt, Input())
        assertTrue(g.camY < cam - 100f)
        val arriba = g.camY
        g.pasos(2f)
        assertEquals(arriba, g.camY, 0.001f)
        // tras la misión 8 viene el final y luego el título
        g.alTitulo(); g.elegir(1); g.elegir(7); g.pasos(0.1f); g.update(dt, Input().apply { pressStart() })
        g.levelCleared(); g.pasos(5f)
        assertEquals(State.ENDING, g.state); assertEquals(Music.ENDING, g.music)
        assertTrue("campana" in g.logros)
        g.pasos(2.5f); g.update(dt, Input().apply { tap() })
        assertEquals(State.TITLE, g.state)
    }
}
