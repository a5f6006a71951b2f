package com.example.comando

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Coordinador del multijugador cooperativo.
 *
 * Serializa y aplica los mensajes entre los dos equipos: el estado del NIVEL que difunde el
 * anfitrión ([mundo] / [aplicarMundo]), el soldado de cada uno ([soldado]) y los eventos ([evento]).
 */
class Coop(val enlace: Enlace) {

    val anfitrion get() = enlace.anfitrion

    var companeroPresente = false

    /** Cuánto llevamos sin datos del compañero. */
    var silencio = 0f
    var envio = 0f
    var golpeEspera = 0f
    var estadoAnfitrion = State.INTRO

    /** Primer mensaje de MUNDO ya recibido. */
    var recibioMundo = false

    // Velocidad estimada de la cámara del anfitrión, calculada entre mensajes de mundo.
    var camUltX = Float.NaN
    var camUltY = 0f
    var camVelX = 0f
    var camVelY = 0f
    var desdeMundo = 0f

    /** El cliente está mirando SU pausa: no se sigue el menú del anfitrión. */
    var pausaLocal = false

    /** Efectos y sonidos nuevos, para mandarlos en el próximo mensaje de mundo. */
    val fxNuevos = ArrayList<Fx>()
    val sonidosNuevos = ArrayList<Sound>()

    // ---------- reconstrucción de jugadores remotos ----------
    fun escribirSoldado(w: Escritor, p: Player) {
        w.f(p.x); w.f(p.y); w.f(p.vx); w.f(p.vy)
        // The +1 lets -1 be sent as the unsigned byte 0, and the reader subtracts 1 again.
        w.u(p.facing + 1); w.u(p.aimX + 1); w.u(p.aimY + 1)
        var bits = 0
        if (p.prone) bits = bits or 1
        if (p.proneLock) bits = bits or 2
        if (p.diving) bits = bits or 4
        if (p.jumping) bits = bits or 8
        if (p.dead) bits = bits or 16
        if (p.onGround) bits = bits or 32
        if (p.inWater) bits = bits or 64
        if (p.rapid) bits = bits or 128
        w.u(bits)
        w.u(p.weapon.ordinal)
        w.f(p.shield); w.f(p.invuln); w.f(p.shotTime); w.f(p.deadTime)
        w.f(p.walkTime); w.f(p.airTime); w.f(p.landTime)
    }

    /** [suave]: que el dibujo se DESLICE desde donde estaba hacia la posición recibida. */
    fun leerSoldado(r: Lector, p: Player, suave: Boolean = false) {
        // The drawn position (logical position plus offset) is captured before the fields are
        // overwritten, so the slide can start from where the soldier was actually on screen.
        val px = p.x + p.dibX                // dónde lo estábamos DIBUJANDO
        val py = p.y + p.dibY
        val murioAntes = p.dead              // ya estaba muerto antes de este mensaje
        p.x = r.f(); p.y = r.f(); p.vx = r.f(); p.vy = r.f()
        p.facing = r.u() - 1; p.aimX = r.u() - 1; p.aimY = r.u() - 1
        val bits = r.u()
        p.prone = bits and 1 != 0; p.proneLock = bits and 2 != 0; p.diving = bits and 4 != 0
        p.jumping = bits and 8 != 0; p.dead = bits and 16 != 0; p.onGround = bits and 32 != 0
        p.inWater = bits and 64 != 0; p.rapid = bits and 128 != 0
        // An out-of-range weapon index falls back to NORMAL instead of stopping the message.
        p.weapon = Weapon.entries.getOrElse(r.u()) { Weapon.NORMAL }
        p.shield = r.f(); p.invuln = r.f(); p.shotTime = r.f(); p.deadTime = r.f()
        p.walkTime = r.f(); p.airTime = r.f(); p.landTime = r.f()
        // Deslizar el dibujo hacia su nuevo sitio solo si sigue vivo y el salto es pequeño.
        val cerca = kotlin.math.abs(px - p.x) < 48f && kotlin.math.abs(py - p.y) < 48f
        // The slide is used only if the soldier was alive before and after the message and moved
        // less than 48 on each axis. Example: drawn at x=100 and received x=130 gives dibX=-30.
        if (suave && !murioAntes && !p.dead && cerca) {
            p.dibX = px - p.x; p.dibY = py - p.y
        } else { p.dibX = 0f; p.dibY = 0f }
    }

    // ---------- mensajes ----------
    /**
     * Estado del nivel, difundido por el anfitrión. Las listas van acotadas para que el mensaje
     * no crezca sin límite.
     */
    fun mundo(g: Game): ByteArray {
        val w = Escritor()
        w.u(MUNDO.toInt()); w.u(g.state.ordinal)
        w.u(g.levelIndex)
        w.f(g.camX); w.f(g.camY)
        // Lives and continues are clamped to 0..99 so they fit in one unsigned byte.
        w.i(g.score); w.u(g.lives.coerceIn(0, 99)); w.u(g.continues.coerceIn(0, 99))
        w.f(g.shake); w.f(g.flash)
        w.u(g.music.ordinal)
        w.u(g.menuIndex)
        escribirSoldado(w, g.player)
        // puentes de la selva: distintos estados = distinta forma del terreno
        w.u(g.level.bridges.size)
        for (br in g.level.bridges) { w.u(if (br.triggered) 1 else 0); w.s(br.next) }
        // enemigos en pie
        val vivos = g.enemies.filter { it.alive }.take(120)
        w.s(vivos.size)
        for (e in vivos) {
            w.u(e.kind.ordinal); w.s(e.arg); w.f(e.x); w.f(e.y)
            w.f(e.vx); w.f(e.vy); w.f(e.w); w.f(e.h); w.u(e.facing + 1)
            w.s(e.hp); w.f(e.t); w.f(e.angle); w.f(e.phase); w.f(e.flash); w.f(e.baseY)
            var bits = 0
            if (e.vulnerable) bits = bits or 1
            if (e.harmful) bits = bits or 2
            if (e.onGround) bits = bits or 4
            w.u(bits)
        }
        // proyectiles
        val balas = g.bullets.filter { it.alive && it.owner == 0 }.take(220)
        w.s(balas.size)
        for (bl in balas) {
            w.u(bl.kind.ordinal); w.u(if (bl.friendly) 1 else 0)
            w.f(bl.x); w.f(bl.y); w.f(bl.vx); w.f(bl.vy)
            w.f(bl.t); w.f(bl.ox); w.f(bl.oy)
        }
        // ítems sueltos
        w.u(g.items.size.coerceAtMost(40))
        for (item in g.items.take(40)) { w.u(item.weapon.ordinal); w.f(item.x); w.f(item.y); w.f(item.t) }
        // jefe
        val j = g.boss
        w.u(if (j == null) 0 else 1)
        if (j != null) {
            w.u(j.kind.ordinal); w.u(if (j.hard) 1 else 0)
            w.f(j.x); w.f(j.y); w.f(j.vx); w.f(j.vy); w.f(j.t); w.f(j.dyingTime)
            w.f(j.attack); w.f(j.attack2)
            w.u((if (j.dying) 1 else 0) or (if (j.entered) 2 else 0) or (if (j.onGround) 4 else 0))
            w.u(j.parts.size)
            for (p in j.parts) {
                w.f(p.x); w.f(p.y); w.f(p.w); w.f(p.h); w.s(p.maxHp); w.s(p.hp)
                w.f(p.flash); w.f(p.t); w.f(p.angle)
                var bits = 0
                if (p.core) bits = bits or 1
                if (p.alive) bits = bits or 2
                if (p.vulnerable) bits = bits or 4
                if (p.harmful) bits = bits or 8
                w.u(bits)
            }
        }
        // partículas: las NUEVAS desde el último envío
        w.u(fxNuevos.size.coerceAtMost(60))
        for (f in fxNuevos.take(60)) {
            w.u(f.kind.ordinal); w.f(f.x); w.f(f.y); w.f(f.size); w.f(f.vx); w.f(f.vy)
        }
        // Effects beyond 60 are dropped, not deferred to the next message, and the same applies to
        // sounds beyond 30.
        fxNuevos.clear()
        w.u(sonidosNuevos.size.coerceAtMost(30))
        for (s in sonidosNuevos.take(30)) w.u(s.ordinal)
        sonidosNuevos.clear()
        // gemas
        w.s(g.gemasTotal)
        w.u(g.gemas.size.coerceAtMost(80))
        for (gem in g.gemas.take(80)) { w.f(gem.x); w.f(gem.y) }
        return w.bytes()
    }

    /** Aplicar el mundo del anfitrión al nivel local: estado, cámara, marcador, compañero,
     *  puentes, enemigos, balas, ítems, jefe, partículas, sonidos y gemas. */
    fun aplicarMundo(g: Game, datos: ByteArray) {
        val r = Lector(datos)
        r.u()                                           // tipo
        // The read order here must mirror mundo() field by field. An unknown state stops the whole
        // message before anything is applied.
        val estado = State.entries.getOrNull(r.u()) ?: return
        g.aplicarNivelRemoto(r.u(), estado)
        estadoAnfitrion = estado
        val cx = r.f(); val cy = r.f()
        // Cámara: si es la primera vez o salta mucho, se coloca directamente y sin velocidad;
        // si no, se estima su velocidad con el tiempo pasado desde el mundo anterior.
        if (camUltX.isNaN() || kotlin.math.abs(cx - camUltX) > 120f
            || kotlin.math.abs(cy - camUltY) > 120f) {
            g.camX = cx; g.camY = cy
            camVelX = 0f; camVelY = 0f
        } else if (desdeMundo > 0.01f) {
            camVelX = ((cx - camUltX) / desdeMundo).coerceIn(-300f, 300f)
            camVelY = ((cy - camUltY) / desdeMundo).coerceIn(-300f, 300f)
        }
        camUltX = cx; camUltY = cy; desdeMundo = 0f
        g.score = r.i(); g.lives = r.u(); g.continues = r.u()
        g.hiScore = maxOf(g.hiScore, g.score)
        g.shake = r.f(); g.flash = r.f()
        g.musicaRemota(Music.entries.getOrElse(r.u()) { Music.NONE })
        // menú de pausa: si estoy en mi propia pausa no sigo el del anfitrión
        val menu = r.u()
        // The host's menu byte is still read while pausaLocal is set, so the stream stays aligned.
        if (!pausaLocal) g.menuIndex = menu
        // compañero
        leerSoldado(r, g.companero, true)
        // puentes: se borran los tramos hasta `next`
        val puentes = r.u()
        for (i in 0 until puentes) {
            val disparado = r.u() == 1
            val next = r.s()
            val br = g.level.bridges.getOrNull(i) ?: continue
            br.triggered = disparado
            // Bridge tiles are only cleared as `next` advances and are never restored. Bridges
            // beyond the local list are skipped but still read.
            while (br.next < next) { g.level.set(br.next, br.row, 0); br.next++ }
        }
        // enemigos: se recrean, pero cada uno se empareja con el anterior más cercano del mismo
        // tipo para que su dibujo se deslice desde donde estaba.
        val viejos = ArrayList(g.enemies)
        val usado = BooleanArray(viejos.size)
        g.enemies.clear()
        val n = r.s()
        for (i in 0 until n) {
            // An unknown kind stops applying the rest of the message, and whatever was applied
            // earlier stays.
            val kind = EnemyKind.entries.getOrNull(r.u()) ?: return
            val arg = r.s()
            val e = Enemy(kind, r.f(), r.f(), arg)
            e.vx = r.f(); e.vy = r.f(); e.w = r.f(); e.h = r.f()
            e.facing = r.u() - 1; e.hp = r.s(); e.t = r.f(); e.angle = r.f()
            e.phase = r.f(); e.flash = r.f(); e.baseY = r.f()
            val bits = r.u()
            e.vulnerable = bits and 1 != 0; e.harmful = bits and 2 != 0; e.onGround = bits and 4 != 0
            // Greedy matching in message order: each new enemy takes the nearest unused old enemy
            // of the same kind whose drawn position is under 40 away (|dx|+|dy|). Example: old
            // drawn at (100,50) and new at (110,55) gives d=15, dibX=-10, dibY=-5.
            var mejor = -1; var dMej = 40f
            for (k in viejos.indices) {
                if (usado[k] || viejos[k].kind != e.kind) continue
                val d = kotlin.math.abs(viejos[k].x + viejos[k].dibX - e.x) +
                        kotlin.math.abs(viejos[k].y + viejos[k].dibY - e.y)
                if (d < dMej) { dMej = d; mejor = k }
            }
            if (mejor >= 0) {
                usado[mejor] = true
                e.dibX = viejos[mejor].x + viejos[mejor].dibX - e.x
                e.dibY = viejos[mejor].y + viejos[mejor].dibY - e.y
            }
            g.enemies.add(e)
        }
        // balas: se sustituyen enteras las de owner 0
        g.bullets.removeAll { it.owner == 0 }
        val nb = r.s()
        for (i in 0 until nb) {
            val kind = BulletKind.entries.getOrNull(r.u()) ?: return
            val friendly = r.u() == 1
            val b = Bullet(r.f(), r.f(), r.f(), r.f(), kind, friendly)
            b.t = r.f(); b.ox = r.f(); b.oy = r.f(); b.free = true
            g.bullets.add(b)
        }
        // ítems
        g.items.clear()
        val ni = r.u()
        for (i in 0 until ni) {
            val w = Weapon.entries.getOrNull(r.u()) ?: return
            val item = Item(w, r.f(), r.f())
            item.t = r.f(); item.onGround = true
            g.items.add(item)
        }
        // jefe
        if (r.u() == 1) {
            val kind = BossKind.entries.getOrNull(r.u()) ?: return
            val hard = r.u() == 1
            val antes = g.boss
            // The boss is reused only if it is the same kind, and `hard` only applies when a new
            // Boss is built.
            val j = if (antes != null && antes.kind == kind) antes else Boss(kind, hard)
            // Si es el mismo jefe y no saltó lejos, su dibujo se desliza desde donde estaba.
            val anteriorX = j.x + j.dibX
            val anteriorY = j.y + j.dibY
            // Identity check, so a freshly built boss never slides.
            val delMismo = g.boss === j
            j.x = r.f(); j.y = r.f(); j.vx = r.f(); j.vy = r.f(); j.t = r.f(); j.dyingTime = r.f()
            if (delMismo && kotlin.math.abs(anteriorX - j.x) < 60f && kotlin.math.abs(anteriorY - j.y) < 60f) {
                j.dibX = anteriorX - j.x
                j.dibY = anteriorY - j.y
            } else {
                j.dibX = 0f
                j.dibY = 0f
            }
            j.attack = r.f(); j.attack2 = r.f()
            val bits = r.u()
            j.dying = bits and 1 != 0; j.entered = bits and 2 != 0; j.onGround = bits and 4 != 0
            val np = r.u(); val parts = ArrayList<Part>(np)
            for (i in 0 until np) {
                val x = r.f(); val y = r.f(); val w = r.f(); val h = r.f()
                val maxHp = r.s(); val hp = r.s()
                val flash = r.f(); val t = r.f(); val angle = r.f()
                val pb = r.u()
                val p = Part(x, y, w, h, maxHp, pb and 1 != 0)
                p.hp = hp; p.flash = flash; p.t = t; p.angle = angle
                p.alive = pb and 2 != 0; p.vulnerable = pb and 4 != 0
                p.harmful = pb and 8 != 0
                parts.add(p)
            }
            j.parts.clear(); j.parts.addAll(parts)
            g.ponerJefe(j)
        } else g.ponerJefe(null)
        // partículas nuevas del anfitrión
        val nf = r.u()
        for (i in 0 until nf) {
            val kind = FxKind.entries.getOrNull(r.u()) ?: return
            g.fx.add(Fx(r.f(), r.f(), kind, r.f(), r.f(), r.f()))
        }
        val ns = r.u()
        for (i in 0 until ns) Sound.entries.getOrNull(r.u())?.let { g.sounds.add(it) }
        // gemas
        g.gemasTotal = r.s()
        // se conserva el t de las gemas que siguen en el mismo sitio
        val tPorSitio = g.gemas.associate { (it.x to it.y) to it.t }
        g.gemas.clear()
        val ng = r.u()
        for (i in 0 until ng) {
            val gem = Gema(r.f(), r.f()); gem.t = tPorSitio[gem.x to gem.y] ?: 0f
            g.gemas.add(gem)
        }
        recibioMundo = true
    }

    /**
     * A soldier record is 49 bytes (11 floats plus 5 bytes), so 256 covers a soldier or an event
     * carrying one.
     */
    fun soldado(p: Player): ByteArray { val w = Escritor(256); w.u(SOLDADO.toInt()); escribirSoldado(w, p); return w.bytes() }
    fun evento(tipo: Int, a: Int = 0, p: Player? = null): ByteArray {
        val w = Escritor(256); w.u(EVENTO.toInt()); w.u(tipo); w.u(a)
        if (p != null) escribirSoldado(w, p)
        return w.bytes()
    }

    // ---------- E/S binaria sobre ByteBuffer ----------
    class Escritor(n: Int = 32768) {
        val b: ByteBuffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        fun f(v: Float) { b.putFloat(v) }
        fun i(v: Int) { b.putInt(v) }
        /**
         * Values outside the short range are clamped, not wrapped.
         */
        fun s(v: Int) { b.putShort(v.coerceIn(-32768, 32767).toShort()) }
        /**
         * Only the low 8 bits are kept: 300 is sent as 44, and -1 as 255.
         */
        fun u(v: Int) { b.put(v.toByte()) }
        /**
         * Only the bytes written are copied, not the whole buffer. Writing past the capacity
         * throws BufferOverflowException.
         */
        fun bytes(): ByteArray = b.array().copyOf(b.position())
    }
    class Lector(datos: ByteArray) {
        val b: ByteBuffer = ByteBuffer.wrap(datos).order(ByteOrder.LITTLE_ENDIAN)
        fun f() = b.float
        fun i() = b.int
        fun s() = b.short.toInt()
        /**
         * The mask gives 0..255, the inverse of u() for values written in that range.
         */
        fun u() = b.get().toInt() and 0xFF
        fun b8() = b.get().toInt()
    }

    companion object {
        const val SOLDADO: Byte = 2
        const val EVENTO: Byte = 3
        const val SIN_RESPUESTA = 6f
        const val INTERVALO = 1f / 20f
        // tipos de evento
        const val EV_DISPARO = 1
        const val EV_MUERTE = 2
        const val EV_GOLPE = 3
        const val EV_ARMA = 4
        /**
         * The first byte of every message is its type: 1 world, 2 soldier, 3 event.
         */
        const val MUNDO: Byte = 1
    }
}
