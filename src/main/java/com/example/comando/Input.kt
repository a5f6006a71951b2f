package com.example.comando

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unified input: on-screen touch controls, keyboard, physical gamepad and bot.
 * Held directions are an "OR" of sources while presses are edge-triggered and
 * consumed once.
 */
class Input {
    // ── On-screen touch controls ──
    @Volatile var touchX = 0          // -1 left, 0 none, 1 right
    @Volatile var touchY = 0          // -1 up,   0 none, 1 down
    @Volatile var touchFire = false   // held fire
    @Volatile var touchJump = false
    @Volatile var touchAim = false
    @Volatile var tapY = 0.5f         // vertical fraction of the last tap

    // ── Physical / emulator keyboard axes (held) ──
    @Volatile var keyLeft = false
    @Volatile var keyRight = false
    @Volatile var keyUp = false
    @Volatile var keyDown = false
    @Volatile var keyFire = false

    // ── Physical gamepad (stick/hat direction -1..1, trigger) ──
    @Volatile var padX = 0
    @Volatile var padY = 0
    @Volatile var padTrigger = false   // trigger -> fire
    @Volatile var gamepadActive = false

    // ── Bot axes: -1 left/up, +1 right/down, 0 idle ──
    @Volatile var botX = 0
    @Volatile var botY = 0

    // ── Edge-triggered actions ──
    private val tapped = AtomicBoolean(false)
    private val jumpPress = AtomicBoolean(false)
    private val firePress = AtomicBoolean(false)
    private val startPress = AtomicBoolean(false)
    private val pauseRequest = AtomicBoolean(false)
    private val upPress = AtomicBoolean(false)
    private val downPress = AtomicBoolean(false)
    private val pronePress = AtomicBoolean(false)

    // Opposing directions from any sources cancel out to 0.
    val dirX: Int get() {
        // A source counts as left whenever it is negative, so keyLeft held with padX = 1 yields 0,
        // the same as no input at all.
        val l = keyLeft || touchX < 0 || padX < 0 || botX < 0
        val r = keyRight || touchX > 0 || padX > 0 || botX > 0
        return when { l == r -> 0; l -> -1; else -> 1 }
    }
    val dirY: Int get() {
        val u = keyUp || touchY < 0 || padY < 0 || botY < 0
        val d = keyDown || touchY > 0 || padY > 0 || botY > 0
        return when { u == d -> 0; u -> -1; else -> 1 }
    }

    /**
     * Bot axes never fire; only touch, keyboard and the pad trigger count as held fire.
     */
    val fireHeld: Boolean get() = touchFire || keyFire || padTrigger

    fun tap(yFraction: Float = 0.5f) { tapY = yFraction; tapped.set(true) }
    fun pressJump()  { jumpPress.set(true) }
    fun pressFire()  { firePress.set(true) }
    fun pressStart() { startPress.set(true) }
    fun pressUp()    { upPress.set(true) }
    fun pressDown()  { downPress.set(true) }
    fun pressProne() { pronePress.set(true) }
    fun requestPause() { pauseRequest.set(true) }

    /**
     * getAndSet hands each press to exactly one consumer, and repeated presses before a consume
     * collapse into one.
     */
    fun consumeJumpPress(): Boolean = jumpPress.getAndSet(false)
    fun consumeFirePress(): Boolean = firePress.getAndSet(false)
    fun consumeStartPress(): Boolean = startPress.getAndSet(false)
    fun consumePauseRequest(): Boolean = pauseRequest.getAndSet(false)
    fun consumeUpPress(): Boolean = upPress.getAndSet(false)
    fun consumeDownPress(): Boolean = downPress.getAndSet(false)
    fun consumePronePress(): Boolean = pronePress.getAndSet(false)
    fun consumeTap(): Boolean = tapped.getAndSet(false)

    /**
     * Drops pending presses only; held axes and fire flags keep their values.
     */
    fun clearPresses() {
        jumpPress.set(false); firePress.set(false); startPress.set(false)
        upPress.set(false); downPress.set(false); pronePress.set(false)
        tapped.set(false)
    }

    companion object {
        const val STICK_DEAD_ZONE = 0.4f
    }

    /** Map raw gamepad axes: stick (and d-pad hat) move, the trigger fires. */
    fun setAxes(x: Float, y: Float, hatX: Float, hatY: Float, trigger: Float) {
        // Set on every axis event and never cleared in this class.
        gamepadActive = true
        // dead-zone so idle stick doesn't nudge the player
        val sx = when {
            // Stick and hat are combined and the negative branch is tested first, so x = -0.6 with
            // hatX = 1 gives -1.
            x < -STICK_DEAD_ZONE || hatX < -0.5f -> -1
            x > STICK_DEAD_ZONE || hatX > 0.5f -> 1
            else -> 0
        }
        val sy = when {
            y < -STICK_DEAD_ZONE || hatY < -0.5f -> -1
            y > STICK_DEAD_ZONE || hatY > 0.5f -> 1
            else -> 0
        }
        // Compared against the previous padY before it is overwritten below, so a held stick
        // raises one up press, not one per event.
        if (sy < 0 && padY >= 0) pressUp()
        if (sy > 0 && padY <= 0) pressDown()
        padX = sx; padY = sy
        val trig = trigger > 0.5f
        // Fires only on the rising edge; trigger = 0.7 on consecutive events gives a single press.
        if (trig && !padTrigger) pressFire()
        padTrigger = trig
    }
}
