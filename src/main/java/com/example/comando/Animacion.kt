package com.example.comando

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Posturas articuladas del comando: de pie, caminando, agachado, tendido,
 * saltando, cayendo y abatido.
 */
object Animacion {

    /** Duración (s) de la transición de tendido a de pie. */
    const val SUBIR = 0.18f
    /** Duración (s) de la transición de de pie a tendido. */
    const val BAJAR = 0.22f

    /**
     * Postura de pie (o caminata si run >= 0). aim: dirección de puntería con
     * los brazos.
     */
    fun dePie(o: Pose, aim: Float, run: Float, t: Float): Pose {
        o.hipX = 0f; o.hipY = Float.NaN; o.spin = 0f; o.pivotY = -16f
        if (run >= 0f) {
            val f = run * 11f
            o.tn = sin(f) * 0.68f; o.kn = max(0f, cos(f + 0.35f)) * 1.25f + 0.14f      // cercana
            // The far leg runs half a cycle behind the near leg.
            val fLejana = PI + f
            o.tf = sin(fLejana) * 0.68f; o.kf = max(0f, cos(fLejana + 0.35f)) * 1.25f + 0.14f // lejana y opuesta
            o.lean = 0.13f; o.head = 0.7f
            o.breath = abs(sin(f)) * 0.25f
            o.aim = aim + sin(f * 2f) * 0.03f
        } else { // reposo, con respiración
            o.legs(0.2f, 0.12f, -0.18f, 0.08f)
            o.lean = 0.03f; o.head = 0.5f; o.breath = sin(t * 2.6f) * 0.3f
            o.aim = aim + sin(t * 2.6f) * 0.012f
        }
        return o
    }

    /** Postura de agachado quieto. */
    fun agachado(o: Pose, aim: Float): Pose {
        o.hipX = -0.8f; o.hipY = -9.6f; o.lean = 0.12f; o.head = 0.5f; o.spin = 0f; o.pivotY = -16f
        o.breath = 0f
        o.legs(1.25f, 1.25f, -0.05f, 1.55f)
        o.aim = aim
        return o
    }

    /**
     * Postura tendida boca abajo. Si crawl >= 0 repta, moviendo las piernas
     * y la cadera.
     */
    fun tendido(o: Pose, crawl: Float): Pose {
        o.hipX = -1.8f; o.hipY = -4.5f; o.lean = 1.36f; o.head = 0.85f; o.spin = 0f; o.pivotY = -16f
        o.breath = 0f
        o.legs(-1.45f, 0.2f, -1.62f, 0.35f)
        o.aim = 0f

        if (crawl >= 0f) {
            val ang = crawl * 9f
            val sn = sin(ang)
            o.tn += sn * 0.2f; o.kn = 0.25f + 0.6f * (if (sn > 0f) sn else 0f)
            val sf = sin(ang + PI)
            o.tf += sf * 0.2f; o.kf = 0.3f + 0.6f * (if (sf > 0f) sf else 0f)
            o.hipX += sin(ang * 2f) * 0.5f
            o.aim = sin(ang * 2f) * 0.025f
        }
        return o
    }

    /**
     * Transición de de pie a tendido: de pie a agachado (u 0→0.5) y de
     * agachado a tendido (u 0.5→1).
     */
    fun bajando(o: Pose, u: Float, aim: Float, crawl: Float, t: Float): Pose {
        if (u <= 0f) return dePie(o, aim, -1f, t)
        // Each half of u maps to a full 0–1 blend. For example, u = 0.25 gives suave(0.5) = 0.5.
        if (u < 0.5f) return o.mix(dePie(blendFrom, aim, -1f, t), agachado(blendTo, 0f), suave(u * 2f))
        if (u < 1f) return o.mix(agachado(blendFrom, 0f), tendido(blendTo, crawl), suave(u * 2f - 1f))
        return tendido(o, crawl)
    }

    /**
     * Salto. Si avanza sin disparar da un giro completo con las piernas
     * recogidas; si no, las recoge según la velocidad vertical vy.
     * aim: puntería inicial.
     */
    fun salto(o: Pose, aim: Float, airTime: Float, vy: Float, avanza: Boolean, disparando: Boolean): Pose {
        o.hipX = 0f; o.hipY = -14.6f; o.pivotY = -16f
        o.breath = 0f; o.head = 0.3f
        // d maps vy from -335..265 onto 0..1. For example, vy = -35 gives d = 0.5.
        val d = ((vy + 335f) / 600f).coerceIn(0f, 1f)
        // Postura base de las piernas según la velocidad vertical.
        val tnBase = -0.35f + d * 0.7f;  val knBase = 0.1f + d * 0.35f
        val tfBase = 0.9f - d * 1.0f;    val kfBase = 1.3f - d * 0.6999999f
        val gira = avanza && !disparando
        var ampl = 0f
        if (gira) {
            // The spin starts 0.05 s into the air and ends at 0.55 s. p0 is clamped, so spin then
            // stays at one full turn.
            val p0 = suave((airTime - 0.05f) / 0.5f)
            o.spin = 2f * PI * p0 // un único giro completo
            val ph = sin(p0 * PI)
            // At p0 = 1, sin of the float PI is a tiny negative value. pow would return NaN for
            // it, so the guard leaves ampl at 0.
            if (ph > 0f) ampl = Math.pow(ph.toDouble(), 0.6).toFloat()
        } else {
            o.spin = 0f
            // Without a spin, the legs tuck most near the apex. vy = 0 gives 0.7, and |vy| of 300
            // or more gives 0. While shooting, the tuck is capped at 0.4.
            ampl = (1f - kotlin.math.min(1f, abs(vy) / 300f)) * 0.7f
            if (disparando) ampl = kotlin.math.min(ampl, 0.4f)
        }
        // Mezcla de la postura base hacia las piernas recogidas.
        o.tn = tnBase + (1.95f - tnBase) * ampl; o.kn = knBase + (2.5f - knBase) * ampl
        o.tf = tfBase + (1.75f - tfBase) * ampl; o.kf = kfBase + (2.55f - kfBase) * ampl
        o.lean = 0.08f + ampl * 0.5f
        o.hipY = -14.6f + ampl * 2.4f
        o.aim = if (disparando) aim else aim + (1.1f - aim) * ampl * (if (gira) 1f else 0.5f)
        return o
    }

    /** Caída: piernas flexionadas. */
    fun cayendo(o: Pose, aim: Float): Pose {
        o.hipX = 0f; o.hipY = -14.6f; o.lean = 0.05f; o.head = 0.4f; o.spin = 0f; o.pivotY = -16f
        o.breath = 0f
        o.legs(0.3f, 0.5f, -0.2f, 0.7f)
        o.aim = aim
        return o
    }

    /**
     * Amortigua una postura al aterrizar: flexiona ambas piernas e inclina el
     * torso según k (1 = máximo).
     */
    fun amortiguar(o: Pose, k: Float): Pose {
        o.tn += 0.75f * k; o.kn += 1.5f * k
        o.tf += 0.65f * k; o.kf += 1.4f * k
        o.lean += 0.3f * k
        o.hipY = Float.NaN
        return o
    }

    /**
     * Muerte. En el suelo: inerte de lado. En el aire: piernas revueltas y
     * el cuerpo girando. deadTime: segundos desde la muerte.
     */
    fun abatido(o: Pose, enSuelo: Boolean, deadTime: Float): Pose {
        o.breath = 0f; o.pivotY = -16f
        if (!enSuelo) {
            o.hipX = 0f; o.hipY = -14.6f; o.lean = -0.3f; o.head = 0f
            o.legs(0.9f, 1.4f, 0.4f, 1.0f)
            o.spin = -deadTime * 600f * PI / 180f // 600°/s
            o.aim = -0.9f
            return o
        }
        o.hipX = 2f; o.hipY = -3.8f; o.lean = -1.5f; o.head = 0f; o.spin = 0f
        o.legs(1.5f, 0.2f, 1.42f, 0.5f)
        o.aim = -0.25f
        return o
    }

    private const val PI = 3.1415927f

    /** Smoothstep: transición suave de 0 a 1. */
    private fun suave(x: Float): Float {
        val c = x.coerceIn(0f, 1f); return c * c * (3f - 2f * c)
    }

    /**
     * These are scratch poses that bajando overwrites on every call, so they carry no state
     * between calls.
     */
    private val blendFrom = Pose()
    private val blendTo = Pose()

    /**
     * Ángulo de puntería según la dirección apuntada por el jugador, en
     * [-pi/2, pi/2].
     */
    fun apunta(p: Player): Float {
        return when {
            // Straight up is allowed at any time. Straight down only counts in the air; on the
            // ground it falls through to the 45° downward aim.
            p.aimX == 0 && p.aimY < 0 -> -PI / 2f
            p.aimX == 0 && p.aimY > 0 && !p.onGround -> PI / 2f
            p.aimY < 0 -> -PI / 4f
            p.aimY > 0 -> PI / 4f
            else -> 0f
        }
    }

    /**
     * Postura completa del jugador según su estado: abatido si murió, tendido
     * (con transición) si está cuerpo a tierra, salto o caída si no pisa
     * suelo, y si no de pie (con caminata y amortiguación al aterrizar).
     */
    fun jugador(o: Pose, p: Player, t: Float): Pose {
        // dt is clamped to 0–0.1 s, so a long pause advances the transition by at most 0.1 s. On
        // the first call animT is negative and dt is 0. This must run before animT is overwritten.
        val dt = if (p.animT < 0f) 0f else (t - p.animT).coerceIn(0f, 0.1f)
        p.animT = t
        // Avanza la transición a tendido (tumbado 0→1) o la deshace.
        val tTarget = if (p.prone && p.onGround && !p.dead) 1f else 0f
        // Lying down takes BAJAR (0.22 s) and getting up takes SUBIR (0.18 s). A 0.1 s step adds
        // about 0.45 while going down.
        p.tumbado = if (tTarget > p.tumbado) kotlin.math.min(1f, p.tumbado + dt / BAJAR)
            else max(0f, p.tumbado - dt / SUBIR)
        // In the air or in water, any partial lie-down is dropped at once.
        if (!p.onGround || p.inWater) p.tumbado = 0f

        val aim = apunta(p)

        // The ground pose is used only after 0.3 s dead. Until then the body keeps spinning.
        if (p.dead) return abatido(o, p.onGround && p.deadTime >= 0.3f, p.deadTime)

        if (p.tumbado > 0f) { // agachándose/tendiéndose (transición) o reptando
            val crawl = if (p.vx != 0f) p.walkTime else -1f
            return bajando(o, p.tumbado, aim, crawl, t)
        }
        if (p.jumping) {
            // Cuenta como disparando si disparó hace poco o no apunta en horizontal.
            val disparando = p.shotTime < 0.3f || p.aimY != 0 || p.aimX == 0
            return salto(o, aim, p.airTime, p.vy, abs(p.vx) > 20f, disparando)
        }
        if (!p.onGround && !p.inWater) return cayendo(o, aim)

        val walk = if (p.vx != 0f && p.onGround) p.walkTime else -1f
        dePie(o, aim, walk, t)
        if (p.landTime < Sprites.LAND_TIME) // asentada al llegar del aire
            // k rises from 0 to 1 at 0.07 s and returns to 0 at 0.14 s.
            amortiguar(o, sin(p.landTime / Sprites.LAND_TIME * PI))
        return o
    }
}
