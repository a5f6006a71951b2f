package com.example.comando

import com.example.comando.EnemyKind.*
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Los enemigos del nivel: aparición, conducta, daño y muerte de cada tipo. */
class Enemigos(private val g: Game) {

    private var nivel: Level? = null
    private var usados = BooleanArray(0)   // spawns que ya aparecieron en esta misión
    private var runnerT = 0f
    private var runnerN = 0
    private var rocas = 0
    private val caja = FloatArray(4)

    /** Vuelve a empezar con el nivel actual. */
    fun reset() {
        nivel = g.level; usados = BooleanArray(g.level.spawns.size); runnerT = 0f; runnerN = 0
    }

    /** Un paso de todos los enemigos. */
    fun update(dt: Float) {
        if (nivel !== g.level) reset()
        aparecer(dt)
        val n = g.enemies.size   // los que nacen ahora (rocas, larvas) se mueven desde el próximo paso
        for (i in 0 until n) {
            val e = g.enemies[i]
            if (!e.alive) continue
            e.t += dt; e.flash = maxOf(0f, e.flash - dt)
            mover(e, dt)
        }
        granadas(dt)
        contacto()
        g.enemies.removeAll { !it.alive || fuera(it) }
    }

    /** Bala amiga [b] contra los enemigos; true si pegó. */
    fun golpear(b: Bullet): Boolean {
        if (!b.friendly || !b.alive) return false
        val r = b.radius
        for (e in g.enemies) {
            if (!e.alive || e.kind == ROCK_DROP || e.kind == BARRIER) continue   // no se destruyen: se esquivan
            if (b.pierced?.contains(e) == true) continue
            val k = box(e)
            if (b.x + r < k[0] || b.x - r > k[2] || b.y + r < k[1] || b.y - r > k[3]) continue
            if (!e.vulnerable) {
                // Blindado (arbusto, puerta cerrada, cañón oculto): la bala se detiene sin daño.
                b.alive = false; g.sound(Sound.ARMOR); g.addFx(Fx(b.x, b.y, FxKind.SPARK))
                return true
            }
            e.hp -= b.damage; e.flash = 0.12f
            if (b.kind == BulletKind.LASER || b.kind == BulletKind.FIRE)
                (b.pierced ?: HashSet<Any>().also { b.pierced = it }).add(e)
            else b.alive = false
            if (e.hp <= 0) matar(e) else g.sound(Sound.HIT)
            return true
        }
        return false
    }

    fun box(e: Enemy): FloatArray {
        val x = e.x; val y = e.y
        return when (e.kind) {
            // Escondido sólo asoma el arbusto.
            SNIPER -> if (e.vulnerable) floatArrayOf(x - 7f, y - 30f, x + 7f, y) else floatArrayOf(x - 10f, y - 12f, x + 10f, y)
            CANNON -> floatArrayOf(x - 13f, y - maxOf(4f, 18f * e.phase), x + 13f, y)
            POD -> floatArrayOf(x - 10f, y - 6f, x + 10f, y + 6f)
            ROCK, ROCK_DROP -> floatArrayOf(x - 8f, y - 8f, x + 8f, y + 8f)
            BARRIER -> floatArrayOf(x - 5f, 32f, x + 5f, y)   // columna desde el techo (y = 32)
            else -> floatArrayOf(e.left, e.top, e.right, y)
        }
    }

    // ---------- aparición ----------

    private fun aparecer(dt: Float) {
        val lv = g.level
        for ((i, s) in lv.spawns.withIndex()) {
            if (usados[i]) continue
            val cerca = if (lv.vertical) s.y > g.camY - MARGEN && s.y < g.camY + g.viewH + MARGEN
                        else s.x < g.camX + g.viewW + MARGEN
            if (!cerca) continue
            usados[i] = true
            if (!lv.vertical && s.x < g.camX - MARGEN) continue   // quedó atrás
            g.enemies.add(crear(s))
        }
        // Corredores por el borde de la pantalla mientras la cámara está en una zona.
        val col = (g.camX / 16f).toInt()
        if (lv.vertical || g.boss != null || lv.runnerZones.none { col in it }) return
        runnerT += dt
        if (runnerT < CADA_RUNNER) return
        runnerT = 0f; runnerN++
        val izq = runnerN % 4 == 0   // de vez en cuando llega por detrás
        val x = if (izq) g.camX - 8f else g.camX + g.viewW + 8f
        val row = lv.surfaceRow(Math.floorDiv(x.toInt(), 16))
        if (row < 0) return
        val e = Enemy(RUNNER, x, row * 16f, 0)
        e.facing = if (izq) 1 else -1; e.onGround = true
        g.enemies.add(e)
    }

    private fun crear(s: Spawn): Enemy {
        // Los colgados del techo (fila 2, y = 32) cuelgan hacia abajo; la prensa reposa bajo el techo.
        val dy = when {
            s.kind == TURRET && s.arg == 1 -> 22f
            s.kind == NEST && s.arg == 1 -> 26f
            s.kind == PRESS -> 16f
            else -> 0f
        }
        val e = Enemy(s.kind, s.x, s.y + dy, s.arg)
        val p = g.objetivo(e.x, e.cy)
        e.facing = if (p.x < e.x) -1 else 1
        e.t = 0.3f
        val desfase = (s.x * 0.013f) % 1f   // para que los peligros iguales no vayan al unísono
        when (s.kind) {
            POD -> e.facing = if (s.x < g.camX + g.viewW / 2f) 1 else -1
            SENSOR, ROCK_DROP -> e.vulnerable = false
            SNIPER -> { e.vulnerable = false; e.t = desfase * 2f }
            CANNON -> { e.vulnerable = false; e.angle = (-PI / 2).toFloat() }
            FLAME -> { e.t = desfase * 1.5f; e.angle = e.t }
            BARRIER -> { e.vulnerable = false; e.t = desfase * 3f }
            PRESS -> e.t = desfase * 1.4f
            else -> {}
        }
        return e
    }

    // ---------- conducta ----------

    private fun mover(e: Enemy, dt: Float) {
        val p = g.objetivo(e.x, e.cy)
        val vivo = !p.dead && visible(e)
        when (e.kind) {
            RUNNER -> {
                e.harmful = true
                e.vx = e.facing * 90f
                caminar(e, dt)
                // Salta los huecos de hasta tres baldosas y los escalones.
                if (e.onGround && (e.hitWall || !g.level.standable(tile(e.x + e.facing * 10f), tile(e.y)))) e.vy = -300f
                else if (e.hitWall && e.vy > 0f) e.facing = -e.facing
            }
            RIFLEMAN -> {
                e.harmful = true
                e.facing = if (p.x < e.x) -1 else 1
                e.angle = atan2(p.cy - (e.y - 23f), p.x - e.x)
                if (vivo && e.t > 1.8f) { disparar(e.x, e.y - 23f, e.angle, 12f, 120f, BulletKind.ENEMY); e.t = 0f }
            }
            GRENADIER -> {
                e.harmful = true
                e.facing = if (p.x < e.x) -1 else 1
                if (e.phase > 0f && e.t >= 0.3f) {
                    // Suelta la granada al bajar el brazo; vx para caer cerca del soldado.
                    e.phase = 0f
                    val vx = ((p.x - e.x) / VUELO_GRANADA).coerceIn(-150f, 150f)
                    g.enemyShot(e.x + e.facing * 6f, e.y - 40f, vx, -190f, BulletKind.GRENADE)
                    g.sound(Sound.ENEMY_SHOT)
                } else if (vivo && e.t > 2.4f && abs(p.x - e.x) < 260f) { e.t = 0f; e.phase = 1f }
            }
            SNIPER -> {
                // Ciclo de 3.5 s: 2 s escondido, 1.5 s arriba; dispara una vez asomado.
                val c = e.t % 3.5f; val antes = (e.t - dt) % 3.5f
                e.vulnerable = c >= 2f; e.harmful = e.vulnerable
                e.facing = if (p.x < e.x) -1 else 1
                e.angle = atan2(p.cy - (e.y - 13f), p.x - e.x)
                if (vivo && antes < 2.6f && c >= 2.6f) disparar(e.x, e.y - 13f, e.angle, 12f, 140f, BulletKind.ENEMY)
            }
            TURRET -> {
                e.harmful = true
                val hy = e.y - e.h / 2f
                val falta = girar(e, atan2(p.cy - hy, p.x - e.x), 1.6f * dt)
                if (vivo && e.t > 1.8f && abs(falta) < 0.15f) { disparar(e.x, hy, e.angle, 14f, 110f, BulletKind.ENEMY); e.t = 0f }
            }
            CANNON -> {
                // Sale del suelo cuando el soldado se acerca y vuelve a hundirse cuando se aleja.
                e.phase = if (!p.dead && abs(p.x - e.x) < 170f) minOf(1f, e.phase + dt * 1.2f) else maxOf(0f, e.phase - dt)
                e.vulnerable = e.phase > 0.5f; e.harmful = e.vulnerable
                var quiere = atan2(p.cy - (e.y - 10f), p.x - e.x)
                if (quiere > 0f) quiere = if (quiere > PI / 2) PI.toFloat() else 0f   // sólo hacia arriba
                girar(e, quiere, 1.2f * dt)
                if (e.phase < 1f) e.t = minOf(e.t, 1.2f)
                else if (vivo && e.t > 2.2f) { disparar(e.x, e.y - 10f, e.angle, 16f, 100f, BulletKind.SHELL); e.t = 0f }
            }
            POD -> {
                e.x += e.facing * 55f * dt
                e.y = e.baseY + sin(e.t * 3f) * 14f
            }
            SENSOR -> {
                // Ciclo de 4 s: cerrado, se abre en 0.3 s, abierto 1.4 s, se cierra.
                val c = e.t % 4f
                e.phase = when {
                    c < 2f -> 0f
                    c < 2.3f -> (c - 2f) / 0.3f
                    c < 3.7f -> 1f
                    else -> (4f - c) / 0.3f
                }
                e.vulnerable = e.phase > 0.6f
            }
            ROCK_DROP -> if (e.t > 2.4f) {
                e.t = 0f; rocas++
                val r = Enemy(ROCK, e.x + (rocas * 37 % 25 - 12), e.y, 0)
                r.facing = if (rocas % 2 == 0) 1 else -1
                g.enemies.add(r)
            }
            ROCK -> {
                e.harmful = true
                e.vy = minOf(e.vy + 500f * dt, 260f)
                e.x += e.vx * dt; e.y += e.vy * dt
                e.angle += e.facing * 5f * dt
                // Atraviesa las repisas; en la roca maciza rebota una vez y luego se parte.
                if (e.vy > 0f && g.level.tileAt(e.x, e.y + 8f) == 1) {
                    if (e.phase == 0f) { e.phase = 1f; e.vy = -150f; e.vx = e.facing * 40f }
                    else { e.alive = false; escombros(e) }
                }
            }
            BARRIER -> e.harmful = e.t % 3f < 1.6f
            FLAME -> {
                // angle es la fase del ciclo (0..3.1): chispas de 1.5 a 1.9, chorro de 1.9 a 3.1.
                e.angle = e.t % 3.1f
                e.harmful = e.angle > 1.95f && e.angle < 3.05f
            }
            PRESS -> prensa(e, dt)
            LARVA -> {
                e.harmful = true
                if (e.onGround) e.facing = if (p.x < e.x) -1 else 1
                e.vx = e.facing * 28f
                caminar(e, dt)
            }
            NEST -> {
                e.harmful = true
                // Se abre cuando t % 2.6 > 2.0 y suelta una larva a mitad de la apertura.
                val c = e.t % 2.6f; val antes = (e.t - dt) % 2.6f
                if (vivo && antes < 2.3f && c >= 2.3f && abs(p.x - e.x) < 260f && g.enemies.count { it.kind == LARVA } < 6) {
                    val l = Enemy(LARVA, e.x, e.y, 0)
                    l.facing = if (p.x < e.x) -1 else 1
                    g.enemies.add(l)
                }
            }
        }
    }

    /** La prensa: reposa en baseY, baja de golpe hasta el piso macizo, espera y sube despacio. phase = etapa. */
    private fun prensa(e: Enemy, dt: Float) {
        val tx = tile(e.x)
        val row = (tile(e.baseY) until g.level.h).firstOrNull { g.level.tile(tx, it) == 1 }
        val piso = if (row == null) e.baseY else row * 16f
        when (e.phase) {
            0f -> if (e.t > 1.4f) { e.phase = 1f; e.t = 0f }
            1f -> { e.y += 260f * dt; if (e.y >= piso) { e.y = piso; e.phase = 2f; e.t = 0f; g.sound(Sound.HIT) } }
            2f -> if (e.t > 0.35f) { e.phase = 3f; e.t = 0f }
            else -> { e.y -= 70f * dt; if (e.y <= e.baseY) { e.y = e.baseY; e.phase = 0f; e.t = 0f } }
        }
        e.harmful = e.phase == 1f || e.phase == 2f
    }

    /** Gravedad, paredes y piso (se para en lo que Level.standable admite). */
    private fun caminar(e: Enemy, dt: Float) {
        val lv = g.level
        e.vy = minOf(e.vy + GRAV * dt, 400f)
        val nx = e.x + e.vx * dt
        val fx = tile(nx + (if (e.vx < 0f) -1 else 1) * e.w / 2f)
        e.hitWall = lv.tile(fx, tile(e.y - 4f)) == 1 || lv.tile(fx, tile(e.top + 2f)) == 1
        if (!e.hitWall) e.x = nx
        val oy = e.y
        e.y += e.vy * dt
        e.onGround = false
        if (e.vy >= 0f) {
            val ty = tile(e.y)
            if (lv.standable(tile(e.x), ty) && oy <= ty * 16f + 0.5f) { e.y = ty * 16f; e.vy = 0f; e.onGround = true }
        }
    }

    /** Gira angle hacia [quiere] a lo sumo [paso]; devuelve lo que falta. */
    private fun girar(e: Enemy, quiere: Float, paso: Float): Float {
        var d = (quiere - e.angle) % (2 * PI).toFloat()
        if (d > PI) d -= (2 * PI).toFloat() else if (d < -PI) d += (2 * PI).toFloat()
        e.angle += d.coerceIn(-paso, paso)
        return d - d.coerceIn(-paso, paso)
    }

    private fun disparar(x: Float, y: Float, a: Float, largo: Float, v: Float, kind: BulletKind) {
        g.enemyShot(x + cos(a) * largo, y + sin(a) * largo, cos(a) * v, sin(a) * v, kind)
        g.sound(Sound.ENEMY_SHOT)
    }

    /** Las granadas enemigas caen en arco y revientan al tocar el piso. */
    private fun granadas(dt: Float) {
        for (b in g.bullets) {
            if (b.friendly || !b.alive || b.kind != BulletKind.GRENADE) continue
            b.vy += GRAV_GRANADA * dt
            // Mira un paso adelante: revienta antes de que Game la pare en la baldosa.
            val pie = b.y + b.vy * dt + 4f
            val ty = tile(pie)
            if (b.vy > 0f && g.level.standable(tile(b.x), ty) && pie >= ty * 16f) {
                b.alive = false
                g.explode(b.x, b.y)
                for (p in g.jugadores()) {
                    if (p.dead) continue
                    p.hitbox(caja)
                    if (caja[0] < b.x + 14f && caja[2] > b.x - 14f && caja[1] < b.y + 4f && caja[3] > b.y - 18f) g.hurtPlayer(p)
                }
            } else if (b.y > g.level.pixelH + 32f) b.alive = false
        }
    }

    /** Cuerpos y partes dañinas contra cada soldado. */
    private fun contacto() {
        for (p in g.jugadores()) {
            if (p.dead) continue
            p.hitbox(caja)
            for (e in g.enemies) {
                if (!e.alive || !e.harmful) continue
                val k = zona(e)
                if (caja[0] < k[2] && caja[2] > k[0] && caja[1] < k[3] && caja[3] > k[1]) { g.hurtPlayer(p); break }
            }
        }
    }

    /** Lo que quema: el chorro de la llama; en los demás, su caja. */
    private fun zona(e: Enemy): FloatArray {
        if (e.kind != FLAME) return box(e)
        val a = e.angle
        val largo = ((a - 1.9f) / 0.25f).coerceIn(0f, 1f) * 60f * (if (a > 2.9f) (3.1f - a) / 0.2f else 1f)
        return floatArrayOf(e.x - 6f, e.y - 8f - largo, e.x + 6f, e.y - 6f)
    }

    private fun matar(e: Enemy) {
        // Una roca rota da puntos pero no es una baja.
        if (e.kind == ROCK) { e.alive = false; g.addScore(puntos(ROCK)); g.sound(Sound.EXPLOSION); escombros(e); return }
        g.enemyKilled(e, puntos(e.kind))
        val k = box(e); val cy = (k[1] + k[3]) / 2f
        val arma = Weapon.entries[e.arg.coerceIn(0, Weapon.entries.size - 1)]
        when (e.kind) {
            POD -> { g.dropItem(arma, e.x, e.y); g.explode(e.x, e.y) }
            SENSOR -> { g.dropItem(arma, e.x, e.y - 12f); g.explode(e.x, cy); escombros(e) }
            TURRET, NEST, PRESS -> { g.explode(e.x, cy, big = true); escombros(e) }
            CANNON, FLAME -> { g.explode(e.x, cy); escombros(e) }
            else -> {}
        }
    }

    private fun escombros(e: Enemy) {
        for (i in 0..3) g.addFx(Fx(e.x, e.cy, FxKind.DEBRIS, 1f, (i - 1.5f) * 50f, -90f - i * 20f))
    }

    private fun visible(e: Enemy) =
        e.x > g.camX - 8f && e.x < g.camX + g.viewW + 8f && e.y > g.camY - 8f && e.y < g.camY + g.viewH + 40f

    /** Muy fuera de la pantalla (o caído al vacío): se retira. */
    private fun fuera(e: Enemy): Boolean {
        if (e.x < g.camX - 96f || e.x > g.camX + g.viewW + 200f || e.y > g.level.pixelH + 40f) return true
        return g.level.vertical && e.y - 60f > g.camY + g.viewH
    }

    private fun tile(v: Float) = Math.floorDiv(v.toInt(), 16)

    companion object {
        const val MARGEN = 32f
        const val CADA_RUNNER = 2f
        const val GRAV = 700f
        const val GRAV_GRANADA = 500f
        /** Vuelo de una granada lanzada a 40 px del piso con vy = -190 hasta ese mismo piso. */
        const val VUELO_GRANADA = 0.93f

        fun puntos(k: EnemyKind) = when (k) {
            RUNNER, LARVA -> 100
            RIFLEMAN -> 200
            GRENADIER, SNIPER, POD, FLAME -> 300
            TURRET, CANNON, SENSOR, PRESS -> 500
            NEST -> 1000
            ROCK -> 50
            ROCK_DROP, BARRIER -> 0
        }
    }
}
