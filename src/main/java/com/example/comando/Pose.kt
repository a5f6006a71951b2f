package com.example.comando

import kotlin.math.cos

/** Pose articulada. Todo parte de la cadera. */
class Pose {
    var hipX = 0f
    /**
     * With NaN, the hip comes from the legs. For example, with every angle at 0, each foot is 6.6
     * + 6.4 = 13 below the hip, so hip = -14.6. The lower foot decides.
     */
    var hipY = Float.NaN           // NaN: la cadera calcula por sí sola que los pies queden sobre el suelo
    var lean = 0f                  // inclinación del torso
    var head = 0f
    var tn = 0.16f                 // muslo de adelante / rodilla de adelante
    var kn = 0.1f
    var tf = -0.14f                // muslo de atrás / rodilla de atrás
    var kf = 0.06f
    var aim = 0f                   // dirección de puntería (pistola y brazos)
    var spin = 0f                  // giro del salto
    var pivotY = -16f
    var breath = 0f

    /** Cadera relativa al piso cuando se pide "que los pies pisen el suelo". */
    val hip: Float
        get() = if (hipY.isNaN()) -(maxOf(foot(tn, kn), foot(tf, kf)) + 1.6f) else hipY

    /**
     * Every field is copied. A new field must be added here and in mix.
     */
    fun copy(o: Pose): Pose {
        hipX = o.hipX; hipY = o.hipY; lean = o.lean; head = o.head
        tn = o.tn; kn = o.kn; tf = o.tf; kf = o.kf
        aim = o.aim; spin = o.spin; pivotY = o.pivotY; breath = o.breath
        return this
    }

    /** Mezcla dos poses en u: el intercalador entre fotogramas clave. */
    fun mix(a: Pose, b: Pose, u: Float): Pose {
        // u = 0 gives a and u = 1 gives b. u is not clamped, so values outside 0..1 extrapolate.
        fun l(p: Float, q: Float) = p + (q - p) * u
        // The hip is resolved before mixing so that a NaN never spreads. After mix, hipY is always
        // a real number.
        val ay = a.hip; val by = b.hip
        hipX = l(a.hipX, b.hipX); hipY = l(ay, by); lean = l(a.lean, b.lean); head = l(a.head, b.head)
        tn = l(a.tn, b.tn); kn = l(a.kn, b.kn); tf = l(a.tf, b.tf); kf = l(a.kf, b.kf)
        aim = l(a.aim, b.aim); spin = l(a.spin, b.spin)
        pivotY = l(a.pivotY, b.pivotY); breath = l(a.breath, b.breath)
        return this
    }

    /** Fija los ángulos de muslo y rodilla de las dos piernas. */
    fun legs(tn: Float, kn: Float, tf: Float, kf: Float): Pose {
        this.tn = tn; this.kn = kn; this.tf = tf; this.kf = kf
        return this
    }

    companion object {
        /** Altura del pie bajo la cadera para unos ángulos de pierna. */
        fun foot(thigh: Float, knee: Float): Float =
            6.6f * cos(thigh) + 6.4f * cos(thigh - knee)
    }
}
