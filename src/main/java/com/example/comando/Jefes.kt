/*
 * Runs the single boss held in g.boss, from its appearance at the end of the mission to its death.
 * update creates the boss once the camera reaches the end, advances the timers of its parts, runs
 * the behaviour for its kind and then checks contact with the soldiers. Friendly bullets enter
 * through golpear; a part whose hp reaches zero goes through romper, and when every core part has
 * reached zero, empezarAMorir marks the boss as dying. From then on update only runs morir, which
 * calls levelCleared a single time. The fields below keep their values between frames, and reset
 * clears the spawn and mission-cleared flags for a new mission.
 */
package com.example.comando

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Los seis jefes: entrada, ataques, daño y muerte.
 * Las medidas de cada uno siguen a su dibujo en [Sprites.drawBoss]: muro de 7 losas con cañones y
 * núcleo al pie, núcleo con tapas entre dos cañones, helicóptero, tanque con torreta (parts[0]),
 * gigante (el cuerpo es el núcleo) y coloso con dos garras y núcleo bajo una placa.
 */
class Jefes(private val g: Game) {

    /**
     * Set in aparecer and checked in update, so a boss appears at most once per mission until
     * reset runs.
     */
    private var salio = false        // el jefe de esta misión ya apareció
    private var cumplido = false     // ya se avisó levelCleared
    /**
     * Countdown in seconds to the next death explosion; morir reloads it with 0.2.
     */
    private var proxExplosion = 0f
    private var pausa = 0f           // tanque: espera en cada extremo
    private var destinoX = 0f        // tanque: a dónde va
    private val garraX = FloatArray(2)
    private val garraY = FloatArray(2)
    /**
     * Reused hitbox buffer filled by hitbox, read as left, top, right, bottom by cruza.
     */
    private val caja = FloatArray(4)
    /**
     * The fixed seed makes the scatter of death explosions repeat the same way every time.
     */
    private val rnd = Random(11)

    fun reset() {
        salio = false; cumplido = false; proxExplosion = 0f; pausa = 0f
        g.boss = null
    }

    /** Un paso del jefe (lo crea cuando la cámara llega al final). */
    fun update(dt: Float) {
        // The boss is spawned only when there is no boss, none has appeared yet this mission, and
        // the camera is at the end.
        if (g.boss == null && !salio && alFinal()) aparecer()
        val j = g.boss ?: return
        j.t += dt
        // Part timers keep running while the boss is dying, and flash counts down to zero without
        // going negative.
        for (p in j.parts) { p.t += dt; if (p.flash > 0f) p.flash = max(0f, p.flash - dt) }
        // A dying boss skips both its attacks and contact damage.
        if (j.dying) { morir(j, dt); return }
        when (j.kind) {
            BossKind.WALL -> canones(j, if (j.hard) 1.1f else 1.7f, dt)
            BossKind.CORE -> nucleo(j, dt)
            BossKind.HELICOPTER -> helicoptero(j, dt)
            BossKind.TANK -> tanque(j, dt)
            BossKind.GIANT -> gigante(j, dt)
            BossKind.COLOSSUS -> coloso(j, dt)
        }
        // Contact is checked after movement, so it uses this frame's positions.
        tocar(j)
    }

    /** Bala amiga [b] contra el jefe; true si pegó. */
    fun golpear(b: Bullet): Boolean {
        val j = g.boss ?: return false
        // Bullets pass through a boss that has not finished its entry, such as a helicopter still
        // descending or a tank still driving in.
        if (!j.entered || j.dying || !b.friendly) return false
        for (p in j.parts) {
            if (!p.alive || !p.contains(b.x, b.y, b.radius)) continue
            // A piercing bullet already counted against this part is ignored here, and the loop
            // tries the next part.
            if (!marcar(b, p)) continue
            // A closed or armoured part uses up the bullet but takes no damage.
            if (!p.vulnerable) { g.sound(Sound.ARMOR); return true }
            p.hp -= b.damage; p.flash = 0.08f
            g.sound(Sound.HIT)
            // The first part that takes the bullet ends the check, so one bullet never damages two
            // overlapping parts.
            if (p.hp <= 0) romper(j, p)
            return true
        }
        // El casco del tanque es blindaje puro.
        if (j.kind == BossKind.TANK && b.x > j.x - 54f && b.x < j.x + 54f && b.y > g.floorY - 32f && b.y < g.floorY) {
            if (marcar(b, j)) g.sound(Sound.ARMOR)
            return true
        }
        return false
    }

    /** Apaga la bala, o si atraviesa (láser, fuego) anota [que]; false si ya lo había tocado. */
    private fun marcar(b: Bullet, que: Any): Boolean {
        // Bullets that do not pierce are removed and always count as a hit.
        if (b.kind != BulletKind.LASER && b.kind != BulletKind.FIRE) { b.alive = false; return true }
        // The set is created on the bullet when it first strikes something and keeps every object
        // that bullet has already hit.
        val s = b.pierced ?: HashSet<Any>().also { b.pierced = it }
        return s.add(que)
    }

    // ---------- aparición ----------

    private fun alFinal(): Boolean =
        if (g.level.vertical) g.camY <= 4f && g.jugadores().any { it.y < g.viewH + 60f }
        else g.camX >= g.level.pixelW - g.viewW - 4f

    private fun aparecer() {
        val lv = g.level
        // Missions with an index of 8 or more get the hard variant.
        val j = Boss(lv.def.boss, g.levelIndex >= 8)
        // Scales hp by 1.5 with integer division, so 10 becomes 15 and 45 becomes 67.
        fun hp(n: Int) = if (j.hard) n * 3 / 2 else n
        // Int.MAX_VALUE means the level has no boss wall.
        val muro = lv.bossWall != Int.MAX_VALUE
        // El piso: delante del muro, o cerca del final (en la cascada, la cima).
        val col = when {
            // Vertical levels take the floor from the middle column.
            lv.vertical -> lv.w / 2
            muro -> lv.bossWall - 2
            else -> lv.w - 6
        }
        val row = lv.surfaceRow(col)
        // Rows are 16 px high; without a surface, the floor falls back to 192.
        g.floorY = if (row > 0) row * 16f else 192f
        val fy = g.floorY
        // The fixed bosses stand at the wall, or 64 px before the right edge of the level.
        val mx = if (muro) lv.bossWall * 16f else lv.pixelW - 64f
        when (j.kind) {
            BossKind.WALL -> {
                j.x = mx; j.y = fy; j.entered = true
                // The three cannons start with timers of 0, -0.5 and -1 s, so they fire one after
                // another.
                for ((i, y) in listOf(56f, 96f, 136f).withIndex())
                    j.parts.add(Part(j.x + 4f, y, 16f, 14f, hp(10)).also { it.t = -0.5f * i })
                j.parts.add(Part(j.x + 16f, fy - 22f, 28f, 36f, hp(40), core = true))
            }
            BossKind.CORE -> {
                j.x = mx; j.y = fy; j.entered = true
                // The core starts closed; nucleo opens it once per cycle.
                j.parts.add(Part(j.x + 2f, 112f, 30f, 40f, hp(36), core = true).also { it.vulnerable = false })
                j.parts.add(Part(j.x - 2f, 64f, 18f, 16f, hp(12)))
                j.parts.add(Part(j.x - 2f, fy - 26f, 18f, 16f, hp(12)).also { it.t = -0.8f })
            }
            BossKind.HELICOPTER -> {
                // The helicopter starts above the screen, centred on the camera.
                j.x = g.camX + g.viewW / 2; j.y = -50f
                j.parts.add(Part(j.x - 11f, j.y - 1f, 62f, 30f, hp(50), core = true).also { it.harmful = true })
            }
            BossKind.TANK -> {
                // The tank starts 70 px beyond the right edge of the level and drives in.
                j.x = lv.pixelW + 70f; j.y = fy
                j.parts.add(Part(j.x - 12f, fy - 43f, 40f, 24f, hp(45), core = true).also { it.harmful = true })
            }
            BossKind.GIANT -> {
                // The giant drops from 220 px above the floor. With attack already at 0.5, its
                // first disc waits for a full cycle to wrap back through 0.2, which takes 1.7 s
                // after landing in normal mode.
                j.x = lv.pixelW - 70f; j.y = fy - 220f; j.attack = 0.5f
                j.parts.add(Part(j.x, j.y - 34f, 34f, 64f, hp(50), core = true).also { it.harmful = true })
            }
            BossKind.COLOSSUS -> {
                j.x = mx; j.y = fy; j.entered = true
                // The colossus core stays shielded until the plate lowers.
                j.parts.add(Part(j.x + 6f, fy - 112f, 34f, 34f, hp(36), core = true).also { it.vulnerable = false })
                for (i in 0..1) {
                    // Each claw starts at its resting point.
                    garraX[i] = reposoX(j, i); garraY[i] = reposoY(i)
                    j.parts.add(Part(garraX[i], garraY[i], 26f, 26f, hp(20)).also { it.harmful = true })
                }
            }
        }
        g.boss = j
        salio = true
        g.sound(Sound.BOSS_ALARM)
    }

    // ---------- conducta de cada jefe ----------

    /** Cañones (partes no núcleo) que giran hacia el soldado y disparan cada [cada] s. */
    private fun canones(j: Boss, cada: Float, dt: Float) {
        for (p in j.parts) {
            if (p.core || !p.alive) continue
            val o = g.objetivo(p.x, p.y)
            var quiere = atan2(o.cy - p.y, o.x - p.x)
            // Normalising to 0..2π makes the clamp work, keeping the aim within a leftward cone of
            // π±0.45π; a target straight to the right, at angle 0, is clamped to 0.55π.
            if (quiere < 0f) quiere += 2 * PI.toFloat()
            quiere = quiere.coerceIn(PI.toFloat() * 0.55f, PI.toFloat() * 1.45f)
            val paso = 2.5f * dt
            // Turning is limited to 2.5 rad/s.
            p.angle += (quiere - p.angle).coerceIn(-paso, paso)
            // p.t is advanced in update; the negative starting values delay each cannon's first
            // shot.
            if (p.t >= cada) {
                p.t = 0f
                disparo(p.x + cos(p.angle) * 12f, p.y + sin(p.angle) * 12f, p.angle, 115f)
            }
        }
    }

    /** Núcleo: las tapas se abren al final de cada ciclo y dispara un abanico; cañones a los lados. */
    private fun nucleo(j: Boss, dt: Float) {
        // In normal mode the cycle is 4 s and the covers open at 2.5 s, staying open for the last
        // 1.5 s; in hard mode the cycle is 3.2 s and they open at 2.0 s.
        val ciclo = if (j.hard) 3.2f else 4f
        val abre = ciclo - (if (j.hard) 1.2f else 1.5f)
        val antes = j.attack % ciclo
        j.attack += dt
        val ahora = j.attack % ciclo
        val cp = j.core
        cp.vulnerable = ahora >= abre
        // Firing when the cycle crosses the opening point, rather than while it is past it, gives
        // exactly one fan of 3 bullets per opening.
        if (cp.alive && antes < abre && ahora >= abre) abanico(cp.x - 14f, cp.y, 3, 0.3f, 110f)
        canones(j, if (j.hard) 1.0f else 1.6f, dt)
    }

    private fun helicoptero(j: Boss, dt: Float) {
        val vel = if (j.hard) 95f else 70f
        // The helicopter descends at 60 px/s until y reaches 64, then starts moving left.
        if (!j.entered) {
            j.y += 60f * dt
            if (j.y >= 64f) { j.y = 64f; j.entered = true; j.vx = -vel }
        } else {
            // It patrols 60 px inside each edge of the view and reverses direction at each limit.
            val izq = g.camX + 60f; val der = g.camX + g.viewW - 60f
            j.x += j.vx * dt
            if (j.x < izq) { j.x = izq; j.vx = vel } else if (j.x > der) { j.x = der; j.vx = -vel }
            // It bobs 10 px up and down.
            j.y = 64f + sin(j.t * 2f) * 10f
            j.attack += dt
            if (j.attack >= (if (j.hard) 0.65f else 1f)) {
                j.attack = 0f
                // Each bomb keeps 30% of the helicopter's horizontal speed and falls at 90 px/s.
                g.enemyShot(j.x - 3f, j.y + 14f, j.vx * 0.3f, 90f, BulletKind.BOMB)
            }
            j.attack2 += dt
            if (j.attack2 >= (if (j.hard) 1.6f else 2.4f)) {
                j.attack2 = 0f
                val o = g.objetivo(j.x, j.y)
                disparo(j.x - 40f, j.y + 2f, atan2(o.cy - j.y - 2f, o.x - j.x + 40f), 120f)
            }
        }
        // Las bombas revientan al llegar al piso de la cima.
        for (b in g.bullets) if (b.alive && !b.friendly && b.kind == BulletKind.BOMB && b.y >= g.floorY - 2f) {
            b.alive = false; g.explode(b.x, g.floorY - 4f)
        }
        seguir(j)
    }

    private fun tanque(j: Boss, dt: Float) {
        // On arrival the tank pauses for 0.6 s, then shuttles between casa and casa - 120, pausing
        // 1.2 s at each end.
        val casa = g.level.pixelW - 80f
        if (!j.entered) {
            j.vx = -70f; j.x += j.vx * dt
            if (j.x <= casa) { j.x = casa; j.vx = 0f; j.entered = true; destinoX = casa - 120f; pausa = 0.6f }
        } else {
            if (pausa > 0f) pausa -= dt
            else {
                j.vx = sign(destinoX - j.x) * (if (j.hard) 60f else 45f)
                j.x += j.vx * dt
                // The position snaps to the destination within 2 px, so the comparison with casa
                // on the next line matches exactly.
                if (abs(destinoX - j.x) < 2f) {
                    j.x = destinoX; j.vx = 0f; pausa = 1.2f
                    destinoX = if (destinoX == casa) casa - 120f else casa
                }
            }
            val tr = j.parts[0]
            j.attack += dt
            if (j.attack >= (if (j.hard) 1.5f else 2.4f)) {
                j.attack = 0f
                // The shell leaves the barrel 70 px left of the turret, and its angle is clamped
                // to π±0.15π, which is nearly level.
                val o = g.objetivo(tr.x - 70f, tr.y)
                var a = atan2(o.cy - tr.y, o.x - tr.x + 70f)
                if (a < 0f) a += 2 * PI.toFloat()
                a = a.coerceIn(PI.toFloat() * 0.85f, PI.toFloat() * 1.15f)
                disparo(tr.x - 70f, tr.y, a, 170f, BulletKind.SHELL)
            }
            // Ametralladora baja del frente: a ras de un soldado de pie.
            j.attack2 += dt
            if (j.attack2 >= (if (j.hard) 1.1f else 1.7f)) {
                j.attack2 = 0f
                // Angle π fires straight left.
                disparo(j.x - 66f, g.floorY - 22.5f, PI.toFloat(), 150f)
            }
        }
        seguir(j)
    }

    private fun gigante(j: Boss, dt: Float) {
        val fy = g.floorY
        val o = g.objetivo(j.x, j.y - 34f)
        val dx = o.x - j.x
        if (!j.onGround) {
            // Falls under a gravity of 700 px/s² and shakes the screen on landing.
            j.vy += 700f * dt
            j.x += j.vx * dt; j.y += j.vy * dt
            if (j.y >= fy) {
                j.y = fy; j.vy = 0f; j.vx = 0f; j.onGround = true; j.entered = true
                g.shake = max(g.shake, 0.25f)
            }
        } else {
            // Walks toward the target only when it is more than 36 px away, which avoids jitter on
            // top of it.
            j.vx = if (abs(dx) > 36f) sign(dx) * (if (j.hard) 48f else 36f) else 0f
            j.x += j.vx * dt
            j.attack2 += dt
            if (j.attack2 >= (if (j.hard) 2.6f else 3.5f)) {
                // Jumps with vy of -330, and its horizontal speed is capped at 110 px/s toward the
                // target.
                j.attack2 = 0f; j.onGround = false; j.vy = -330f
                j.vx = sign(dx) * min(abs(dx), 110f)
            }
        }
        // Kept 24 px inside the view, even while in the air.
        j.x = j.x.coerceIn(g.camX + 24f, g.camX + g.viewW - 24f)
        if (j.entered) {
            // El puño se alza (attack < 0.25) y lanza el disco a los 0.2 s.
            val antes = j.attack
            j.attack += dt
            if (j.attack >= (if (j.hard) 1.4f else 2f)) j.attack = 0f
            if (antes < 0.2f && j.attack >= 0.2f) {
                // The fist's side follows g.player, but the aim uses o.
                val fx = if (g.player.x > j.x) j.x + 22f else j.x - 22f
                val fy2 = j.y - 62f
                disparo(fx, fy2, atan2(o.cy - fy2, o.x - fx), if (j.hard) 190f else 150f, BulletKind.DISC)
            }
        }
        seguir(j)
    }

    /**
     * Claw 0 rests 80 px left of and 80 px above the floor; claw 1 rests 70 px left of it and 38
     * px above.
     */
    private fun reposoX(j: Boss, i: Int) = j.x + (if (i == 0) -80f else -70f)
    private fun reposoY(i: Int) = g.floorY + (if (i == 0) -80f else -38f)

    /** Coloso: cada garra sale hacia el soldado a su turno; al final del ciclo baja la placa. */
    private fun coloso(j: Boss, dt: Float) {
        val antes = j.attack % 3.2f
        // The cycle lasts 3.2 s, and hard mode runs time 1.25 times faster.
        j.attack += dt * (if (j.hard) 1.25f else 1f)
        val ahora = j.attack % 3.2f
        val cp = j.core
        val garras = j.parts.filter { !it.core }
        // The plate is open during the last 0.4 s of the cycle, and for good once both claws are
        // gone.
        cp.vulnerable = ahora > 2.8f || garras.none { it.alive }
        if (cp.alive && antes <= 2.8f && ahora > 2.8f) abanico(cp.x - 20f, cp.y + 10f, if (j.hard) 7 else 5, 0.22f, 120f)
        for ((i, p) in garras.withIndex()) {
            if (!p.alive) continue
            val rx = reposoX(j, i); val ry = reposoY(i)
            val o = g.objetivo(p.x, p.y)
            // Claw 0 strikes between 0.4 and 1.6 s of the cycle and claw 1 between 1.4 and 2.6 s,
            // so the two overlap from 1.4 to 1.6 s.
            val u = (ahora - (0.4f + i * 1.0f)) / 1.2f
            if (u !in 0f..1f) {
                // En reposo apunta; el golpe irá a donde esté el soldado al salir (hasta 170 px).
                var tx = o.x - rx; var ty = min(o.cy, g.floorY - 12f) - ry
                val d = hypot(tx, ty)
                if (d > 170f) { tx *= 170f / d; ty *= 170f / d }
                garraX[i] = rx + tx; garraY[i] = ry + ty
            }
            // sin(πu) rises from 0 to 1 at the midpoint and falls back to 0; at u = 0.25, k ≈ 0.71
            // of the reach.
            val k = if (u in 0f..1f) sin(PI.toFloat() * u) else 0f
            p.x = rx + (garraX[i] - rx) * k; p.y = ry + (garraY[i] - ry) * k
            p.angle = atan2(o.cy - p.y, o.x - p.x)
        }
    }

    /** Las partes que van con el cuerpo del jefe. */
    private fun seguir(j: Boss) {
        // For the helicopter, the tank and the giant, parts[0] is the core that aparecer added
        // first.
        val c = j.parts[0]
        when (j.kind) {
            BossKind.HELICOPTER -> { c.x = j.x - 11f; c.y = j.y - 1f }
            BossKind.TANK -> { c.x = j.x - 12f; c.y = g.floorY - 43f }
            BossKind.GIANT -> { c.x = j.x; c.y = j.y - 34f }
            else -> {}
        }
    }

    // ---------- disparos, contacto y muerte ----------

    private fun disparo(x: Float, y: Float, a: Float, v: Float, kind: BulletKind = BulletKind.ENEMY) {
        g.enemyShot(x, y, cos(a) * v, sin(a) * v, kind)
        g.sound(Sound.ENEMY_SHOT)
    }

    /** [n] balas hacia el soldado, separadas [sep] radianes. */
    private fun abanico(x: Float, y: Float, n: Int, sep: Float, v: Float) {
        val o = g.objetivo(x, y)
        val a = atan2(o.cy - y, o.x - x)
        // The offsets are symmetric around the aim: with n = 3 they are -1, 0 and +1 times sep,
        // and with n = 5 they run from -2 to +2.
        for (i in 0 until n) disparo(x, y, a + (i - (n - 1) / 2f) * sep, v)
    }

    /** Partes dañinas (y el casco del tanque o el cuerpo del coloso) matan al soldado que tocan. */
    private fun tocar(j: Boss) {
        for (s in g.jugadores()) {
            if (s.dead) continue
            s.hitbox(caja)
            // Each part's box is built from its centre and size.
            var toca = j.parts.any { it.alive && it.harmful && cruza(it.x - it.w / 2, it.y - it.h / 2, it.x + it.w / 2, it.y + it.h / 2) }
            if (j.kind == BossKind.TANK) toca = toca || cruza(j.x - 54f, g.floorY - 32f, j.x + 54f, g.floorY)
            if (j.kind == BossKind.COLOSSUS) toca = toca || cruza(j.x - 48f, g.floorY - 130f, j.x + 64f, g.floorY)
            if (toca) g.hurtPlayer(s)
        }
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not touch.
     */
    private fun cruza(l: Float, t: Float, r: Float, b: Float) =
        caja[0] < r && caja[2] > l && caja[1] < b && caja[3] > t

    private fun romper(j: Boss, p: Part) {
        p.alive = false; p.harmful = false
        g.explode(p.x, p.y, p.core)
        // Only non-core parts give the 1000 points.
        if (!p.core) g.addScore(1000)
        // With a single core, as in every boss built here, breaking the core starts the death at
        // once.
        if (j.parts.filter { it.core }.all { it.hp <= 0 }) empezarAMorir(j)
    }

    private fun empezarAMorir(j: Boss) {
        j.dying = true; j.dyingTime = 0f; j.vx = 0f
        for (p in j.parts) { p.harmful = false; p.vulnerable = false }
        // Clears every enemy bullet, so nothing can hurt the soldier during the death scene.
        for (b in g.bullets) if (!b.friendly) b.alive = false
        g.addScore(if (j.hard) 20000 else 10000)
        g.flash = 1f
        g.shake = max(g.shake, 0.8f)
        proxExplosion = 0f
    }

    /** Explosiones grandes por todo el jefe; a los 2.5 s, misión cumplida (una vez). */
    private fun morir(j: Boss, dt: Float) {
        j.dyingTime += dt
        // The helicopter falls under a gravity of 300 px/s² until it is 16 px above the floor.
        if (j.kind == BossKind.HELICOPTER && j.y < g.floorY - 16f) {   // cae girando
            j.vy += 300f * dt; j.y = min(j.y + j.vy * dt, g.floorY - 16f); seguir(j)
        }
        proxExplosion -= dt
        // During the first 2.2 s, an explosion goes off every 0.2 s. It first pops the remaining
        // live parts one at a time, then bursts within ±30 by ±25 px of a random part.
        if (proxExplosion <= 0f && j.dyingTime < 2.2f) {
            proxExplosion = 0.2f
            val vivas = j.parts.filter { it.alive }
            if (vivas.isNotEmpty()) { val p = vivas[0]; p.alive = false; g.explode(p.x, p.y, true) }
            else {
                val c = j.parts[rnd.nextInt(j.parts.size)]
                g.explode(c.x + (rnd.nextFloat() - 0.5f) * 60f, c.y + (rnd.nextFloat() - 0.5f) * 50f, true)
            }
            g.shake = max(g.shake, 0.5f)
        }
        // morir runs every frame, so cumplido keeps levelCleared to a single call.
        if (j.dyingTime >= 2.5f && !cumplido) { cumplido = true; g.levelCleared() }
    }
}
