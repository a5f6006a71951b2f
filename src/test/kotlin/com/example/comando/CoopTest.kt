package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Una partida en línea entre dos juegos unidos por un enlace en memoria. */
@RunWith(RobolectricTestRunner::class)
class CoopTest {
    private val dt = 1 / 60f

    /** Lo que un lado envía lo recibe el otro. */
    private class Cable(override var anfitrion: Boolean) : Enlace {
        lateinit var otro: Cable
        val cola = ArrayDeque<ByteArray>()
        var terminadas = 0
        var abandonos = 0
        override val companero = "Otro"
        override var problema = ""
        override fun enviar(datos: ByteArray) { otro.cola.add(datos) }
        override fun recibir() = cola.removeFirstOrNull()
        override fun tomarInicio() = -1
        override fun terminar() { terminadas++ }
        override fun abandonar() { abandonos++ }
    }

    @Test
    fun dosJuegosJueganLaMisionJuntos() {
        val a = Cable(true); val b = Cable(false); a.otro = b; b.otro = a
        val host = Game(); val guest = Game()
        host.viewW = 427f; guest.viewW = 427f
        val ih = Input(); val ig = Input()
        fun pasos(seg: Float) = repeat((seg / dt).toInt()) { host.update(dt, ih); guest.update(dt, ig) }
        fun empezar() {
            host.empezarCoop(Coop(a), 0); guest.empezarCoop(Coop(b), 0)
            pasos(0.1f); ih.pressStart(); pasos(0.2f)
            assertEquals(State.PLAYING, host.state); assertEquals(State.PLAYING, guest.state)
            host.player.invuln = 999f; guest.player.invuln = 999f
        }
        empezar()

        // cada uno ve moverse al soldado del otro
        ih.keyRight = true; ig.keyRight = true; pasos(0.4f); ig.keyRight = false; pasos(0.6f); ih.keyRight = false
        pasos(0.2f)
        assertTrue(host.player.x > guest.player.x + 40f)
        assertEquals(host.player.x, guest.companero.x, 1f)
        assertEquals(guest.player.x, host.companero.x, 1f)
        assertEquals(host.camX, guest.camX, 4f)

        // un enemigo del anfitrión lo ve el huésped; lo matan los disparos del huésped
        val ex = guest.player.x + 70f
        host.enemies.add(Enemy(EnemyKind.RIFLEMAN, ex, 192f, 0))
        pasos(0.1f)
        val visto = { g: Game -> g.enemies.any { it.kind == EnemyKind.RIFLEMAN && Math.abs(it.x - ex) < 20f } }
        assertTrue(visto(guest))
        ig.keyFire = true; pasos(0.6f); ig.keyFire = false; pasos(0.2f)
        assertFalse(visto(host)); assertFalse(visto(guest))
        assertTrue(host.bajasTotal >= 1); assertEquals(0, guest.bajasTotal)
        assertTrue(host.score >= 200); assertEquals(host.score, guest.score)

        // las vidas son de los dos: muere el huésped y las cuenta el anfitrión
        guest.player.invuln = 0f; assertTrue(guest.hurtPlayer(guest.player))
        pasos(0.1f)
        assertTrue(host.companero.dead)
        assertEquals(Game.VIDAS - 1, host.lives); assertEquals(host.lives, guest.lives)
        // el anfitrión no mata al soldado del huésped: eso lo decide el huésped
        host.companero.dead = false; host.companero.invuln = 0f
        assertFalse(host.hurtPlayer(host.companero))

        // sin noticias del anfitrión el huésped lo avisa
        assertEquals("", guest.problemaCoop())
        repeat(((Coop.SIN_RESPUESTA + 0.5f) / dt).toInt()) { guest.update(dt, ig) }
        assertTrue(guest.problemaCoop().startsWith("Sin respuesta de Otro"))

        // el anfitrión sale al título: termina la partida y el huésped también sale
        host.alTitulo()
        guest.update(dt, ig)
        assertEquals(1, a.terminadas); assertEquals(1, b.terminadas)
        assertNull(host.coop); assertNull(guest.coop); assertEquals(State.TITLE, guest.state)

        // otra partida: la pausa del huésped es suya, y salir desde ella abandona la partida
        a.cola.clear(); b.cola.clear()
        empezar()
        guest.back()
        pasos(0.3f)
        assertEquals(State.PLAYING, host.state); assertEquals(State.PAUSED, guest.state)
        guest.elegir(guest.menu().lastIndex)
        assertEquals(1, b.abandonos); assertNull(guest.coop); assertEquals(State.TITLE, guest.state)

        // una misión cumplida juntos da "en_equipo" a los dos
        a.cola.clear(); b.cola.clear()
        empezar()
        host.levelCleared(); pasos(0.2f)
        assertEquals(State.LEVEL_CLEAR, guest.state)
        assertTrue("en_equipo" in host.logros && "en_equipo" in guest.logros)

        // el anfitrión sale y la sala deja al huésped de anfitrión: su partida queda frenada
        a.cola.clear(); b.cola.clear()
        empezar()
        b.problema = "El anfitrión salió de la partida"; b.anfitrion = true
        val quieto = guest.player.x
        ig.keyRight = true; repeat(60) { guest.update(dt, ig) }; ig.keyRight = false
        assertEquals(quieto, guest.player.x); assertEquals(State.PLAYING, guest.state)
        assertEquals("El anfitrión salió de la partida (pausa para salir)", guest.problemaCoop())
        ig.pressStart(); guest.update(dt, ig)
        guest.elegir(guest.menu().lastIndex)
        assertEquals(2, b.abandonos); assertEquals(State.TITLE, guest.state)
    }
}
