package com.example.comando

/** Efecto de partícula con su propia duración en segundos según su tipo. */
class Fx(
    var x: Float, var y: Float, val kind: FxKind, val size: Float = 1f,
    var vx: Float = 0f, var vy: Float = 0f
) {
    /** Segundos transcurridos. */
    var t = 0f
    /**
     * Lifetime in seconds for each kind. t counts up toward it.
     */
    val life: Float = when (kind) {
        FxKind.BIG_EXPLOSION -> 0.80f
        FxKind.EXPLOSION -> 0.45f
        FxKind.SPARK -> 0.15f
        FxKind.SPLASH -> 0.50f
        FxKind.SMOKE -> 0.90f
        FxKind.DEBRIS -> 1.20f
    }
}
