/*
 * Runs a side-scrolling game inside an Android View. A main-thread Handler calls cuadro about
 * every 16 ms, and each tick computes a clamped time step, advances Game, plays the sounds it
 * queued and asks for a redraw. Touch, key and joystick handlers write into the shared Input
 * object, and into Controls for the on-screen pad; Game.update reads that state on the next tick,
 * and pause clears it. onDraw scales the canvas so the world is 240 units tall, draws a screen or
 * the level with HUD and overlays, and records menu boxes that touch handling hit-tests later.
 * Touch controls are drawn afterwards in raw pixels; resume must be called to start the loop.
 */
package com.example.comando

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.sin

/**
 * La pantalla del juego: bucle, dibujo, controles, sonido y avisos a la actividad.
 * Corre en el hilo principal (un Handler, ~60 cuadros por segundo) mientras está reanudada; dibuja el mundo en
 * unidades del juego (240 de alto) escaladas a la pantalla y los controles en píxeles.
 */
class GameView(context: Context, requestedLevel: Int, savedLevel: Int) : View(context) {
    /**
     * Shared game state; only paso advances it, and every drawing routine below reads it.
     */
    val game = Game(requestedLevel, savedLevel)
    /**
     * Written by the event handlers and read by game.update once per tick; its fields keep their
     * values between ticks until a handler or pause resets them.
     */
    val input = Input()
    val controls = Controls()

    /**
     * Host callbacks default to no-ops, so nothing breaks before the activity assigns them; the
     * forwarding lambdas in init read these properties when they run, so reassigning them later
     * takes effect.
     */
    var onProgress: (Int) -> Unit = {}
    var onLogros: (List<String>) -> Unit = {}
    var onLogrosRequested: () -> Unit = {}
    var onPurchaseRequested: () -> Unit = {}
    var onLobbyRequested: () -> Unit = {}
    var onMicToggle: () -> Unit = {}

    /**
     * Nullable so release can drop it; every use goes through ?., so a tick or pause after release
     * touches no audio.
     */
    private var audio: Audio? = Audio(context)
    private val sprites = Sprites()
    /**
     * Guards resume against starting a second chain of ticks and makes cuadro stop if it runs
     * after pause.
     */
    private var corriendo = false
    /**
     * Zero means there is no previous tick, so cuadro falls back to a fixed 1/60 s step.
     */
    private var ultimo = 0L
    /** Píxeles por unidad del mundo. */
    private var escala = 1f
    /** Botón que sostiene cada dedo (id del puntero -> botón). */
    private val dedos = HashMap<Int, Button>()
    /** Cajas de las entradas del menú dibujado, en unidades del mundo. */
    private val cajasMenu = ArrayList<RectF>()

    /**
     * Plain fill paint; p also carries the sky gradient shader only while fondo draws it.
     */
    private val p = Paint()
    /**
     * Antialiased paint whose style intro and boton switch to STROKE, each setting it back to FILL
     * before returning, so other users can assume FILL.
     */
    private val aa = Paint().apply { isAntiAlias = true }
    /**
     * Shared text paint; texto, renglones, menu and boton set textSize (and alignment where it
     * matters) before each use, so no call depends on an earlier one.
     */
    private val letra = Paint().apply {
        isAntiAlias = true; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    /**
     * Reused for mountains, gems and the map; each user resets it before building its shape.
     */
    private val camino = Path()

    /**
     * Posting on the main looper keeps game logic, input and drawing on one thread, so Game and
     * Input need no locking.
     */
    private val reloj = Handler(Looper.getMainLooper())
    private val tic = Runnable { cuadro() }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // el juego corre en el hilo principal: los avisos llegan ahí
        game.alProgreso = { n -> onProgress(n) }
        game.alLogros = { ids -> onLogros(ids) }
        game.alPedir = { pedido ->
            when (pedido) {
                Game.Pedido.COMPRA -> onPurchaseRequested()
                Game.Pedido.LOGROS -> onLogrosRequested()
                Game.Pedido.SALA -> onLobbyRequested()
                Game.Pedido.MICROFONO -> onMicToggle()
            }
        }
    }

    fun onBack(): Boolean = game.back()

    /**
     * Focus is requested on every call so keys reach the view even when the loop is already
     * running; clearing ultimo keeps the first tick after a pause from measuring the paused time.
     */
    fun resume() {
        requestFocus()
        if (corriendo) return
        corriendo = true; ultimo = 0L
        audio?.resume()
        reloj.post(tic)
    }

    fun pause() {
        corriendo = false
        // Removing the queued tick stops the loop at once; corriendo = false also stops a tick
        // that is already running from rescheduling.
        reloj.removeCallbacks(tic)
        audio?.pause()
        // sin dedos ni teclas colgadas al volver
        dedos.clear(); controls.releasePad()
        // touchFire, touchJump and touchAim are normally recomputed from dedos after each touch
        // event, but no touch event may arrive before the next tick, so they are cleared here too.
        input.touchX = 0; input.touchY = 0; input.touchFire = false; input.touchJump = false; input.touchAim = false
        input.keyLeft = false; input.keyRight = false; input.keyUp = false; input.keyDown = false; input.keyFire = false
    }

    /**
     * pause runs first so no tick can use the audio being released; resume afterwards would
     * restart the loop without sound.
     */
    fun release() { pause(); audio?.release(); audio = null }

    private fun cuadro() {
        if (!corriendo) return
        val t = SystemClock.uptimeMillis()
        // Real elapsed time, clamped: 33 ms gives dt 0.033, while a 200 ms hitch gives only 0.05,
        // so the game slows down instead of jumping; a clock going backwards gives 0.
        val dt = if (ultimo == 0L) 1f / 60f else ((t - ultimo) / 1000f).coerceIn(0f, 0.05f)
        ultimo = t
        paso(dt)
        // Aims for 16 ms between ticks: if paso took 5 ms the next tick is posted in 11 ms; if it
        // took 20 ms the delay is clamped to 1 ms rather than going negative.
        reloj.postDelayed(tic, (16 - (SystemClock.uptimeMillis() - t)).coerceAtLeast(1))
    }

    /** Un cuadro: arranque en línea pendiente, juego, sonido, redibujo. */
    internal fun paso(dt: Float) {
        // Partida en línea: EnLinea existe sólo después de EnLinea.iniciar (voz != null).
        if (EnLinea.voz != null) { val n = EnLinea.tomarInicio(); if (n >= 0) game.empezarCoop(Coop(EnLinea), n) }
        // update runs before the audio step because it fills game.sounds during this same tick.
        game.update(dt, input)
        // Each queued sound is played once and the music choice is pushed every tick.
        audio?.let { a -> for (s in game.sounds) a.play(s); a.setMusic(game.music) }
        // Cleared even when audio is null, so the list never grows across ticks.
        game.sounds.clear()
        // Only schedules onDraw; drawing happens later on the same thread and sees the state just
        // updated.
        invalidate()
    }

    // ---------------------------------------------------------------- entrada

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Controls are laid out in screen pixels, independent of escala.
        controls.layout(w, h)
        // A 1080-pixel-tall, 2400-pixel-wide view gives escala 4.5 and viewW about 533 units; h =
        // 0 is skipped because it would leave escala 0 and viewW infinite.
        if (h > 0) { escala = h / 240f; game.viewH = 240f; game.viewW = w / escala }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // actionIndex names the pointer only for down and up actions, which are the only cases
        // that use it.
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> tocar(e.getPointerId(i), e.getX(i), e.getY(i))
            // A move event carries every pointer, so each is checked; only a finger that went down
            // on the pad steers it.
            MotionEvent.ACTION_MOVE -> for (k in 0 until e.pointerCount) {
                if (dedos[e.getPointerId(k)] == Button.PAD) mover(e.getX(k), e.getY(k))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> soltar(e.getPointerId(i))
            // Copies the keys first because soltar removes entries from dedos while they are
            // visited.
            MotionEvent.ACTION_CANCEL -> dedos.keys.toList().forEach { soltar(it) }
        }
        // Held flags are derived from the whole map after each event, so with two fingers on FIRE
        // it stays held until both lift.
        input.touchFire = dedos.containsValue(Button.FIRE)
        input.touchJump = dedos.containsValue(Button.JUMP)
        input.touchAim = dedos.containsValue(Button.AIM)
        return true
    }

    /**
     * Outside play, touches are not stored in dedos, so their release does nothing in soltar.
     */
    private fun tocar(id: Int, x: Float, y: Float) {
        // Clearing this makes onDraw show the touch controls again after gamepad use.
        input.gamepadActive = false // vuelven los controles en pantalla
        if (game.state != State.PLAYING) {
            // Touch pixels are divided by escala because the boxes were recorded in world units
            // during the last onDraw.
            val i = cajasMenu.indexOfFirst { it.contains(x / escala, y / escala) }
            // Boxes come from the previous draw, so the index is checked against the current menu
            // size; a touch outside every box becomes a tap at its height fraction, 0 at the top
            // and 1 at the bottom, or 0.5 before layout.
            if (i >= 0 && i < game.menu().size) { game.menuIndex = i; game.elegir(i) }
            else input.tap(if (height > 0) y / height else 0.5f)
            return
        }
        // Every finger is recorded, even one on a button with no press action, so AIM is seen as
        // held through dedos.
        val b = controls.buttonAt(x, y)
        dedos[id] = b
        when (b) {
            // The pad is grabbed and steered on the down event itself, so direction applies
            // without waiting for a move.
            Button.PAD -> { controls.grabPad(x, y); mover(x, y) }
            Button.FIRE -> input.pressFire()
            Button.JUMP -> input.pressJump()
            Button.PRONE -> input.pressProne()
            Button.PAUSE -> input.requestPause()
            else -> {}
        }
    }

    private fun mover(x: Float, y: Float) {
        val (dx, dy) = controls.direction(x, y)
        input.touchX = dx; input.touchY = dy
    }

    private fun soltar(id: Int) {
        // Only the pad needs resetting here; button held flags are recomputed from dedos by
        // onTouchEvent.
        if (dedos.remove(id) == Button.PAD) { controls.releasePad(); input.touchX = 0; input.touchY = 0 }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys with no mapped action go to the default View handling.
        val a = KeyMap.actionOf(keyCode) ?: return super.onKeyDown(keyCode, event)
        // repeatCount is 0 only for the first down event, so press actions fire once per press
        // while held flags stay true through auto-repeat.
        val nueva = event.repeatCount == 0
        when (a) {
            KeyMap.Action.LEFT -> input.keyLeft = true
            KeyMap.Action.RIGHT -> input.keyRight = true
            KeyMap.Action.UP -> { input.keyUp = true; if (nueva) input.pressUp() }
            KeyMap.Action.DOWN -> { input.keyDown = true; if (nueva) input.pressDown() }
            KeyMap.Action.JUMP -> if (nueva) input.pressJump()
            KeyMap.Action.FIRE -> { input.keyFire = true; if (nueva) input.pressFire() }
            KeyMap.Action.START -> if (nueva) input.pressStart()
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // JUMP and START have no held flag, so their release falls to else; unmapped keys go to
        // the default handling.
        when (KeyMap.actionOf(keyCode) ?: return super.onKeyUp(keyCode, event)) {
            KeyMap.Action.LEFT -> input.keyLeft = false
            KeyMap.Action.RIGHT -> input.keyRight = false
            KeyMap.Action.UP -> input.keyUp = false
            KeyMap.Action.DOWN -> input.keyDown = false
            KeyMap.Action.FIRE -> input.keyFire = false
            else -> {}
        }
        return true
    }

    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        // Only joystick move events are taken; the trigger value is whichever of the right-trigger
        // and gas axes is larger.
        if (e.isFromSource(InputDevice.SOURCE_JOYSTICK) && e.actionMasked == MotionEvent.ACTION_MOVE) {
            input.setAxes(
                e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y),
                e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y),
                maxOf(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS))
            )
            return true
        }
        return super.onGenericMotionEvent(e)
    }

    // ---------------------------------------------------------------- dibujo

    override fun onDraw(c: Canvas) {
        // Before the first layout there is no scale, and menu boxes recorded then would be wrong.
        if (height == 0) return
        val w = game.viewW
        // Rebuilt on every draw by menu(); a screen without a menu leaves it empty, so touches
        // there become taps.
        cajasMenu.clear()
        c.save()
        c.scale(escala, escala)
        // The title, intro and ending screens replace the world; every other state draws world and
        // HUD, then any veil with its menu, then the online-problem box.
        when (game.state) {
            State.TITLE -> titulo(c, w)
            State.INTRO -> intro(c, w)
            State.ENDING -> final(c, w)
            else -> {
                mundo(c, w)
                hud(c, w)
                when (game.state) {
                    State.PAUSED -> aviso(c, w, 0x99000000.toInt(), "PAUSA", 0xFFFFFFFF.toInt(), emptyList())
                    State.GAME_OVER -> aviso(c, w, 0xAA000000.toInt(), "FIN DEL JUEGO", 0xFFFF5252.toInt(),
                        listOf("Puntos ${game.score}", "Continuaciones: ${game.continues}"))
                    State.LEVEL_CLEAR -> aviso(c, w, 0x88000000.toInt(), "¡MISIÓN CUMPLIDA!", 0xFFFFD54F.toInt(),
                        listOf(game.level.def.name, "Puntos ${game.score}   Gemas ${game.gemasTotal}"))
                    else -> {}
                }
                problema(c, w)
            }
        }
        // blanco de las explosiones grandes
        if (game.flash > 0f) {
            // Flash becomes the alpha of white: 0.5 gives alpha 127, about half-covered; the clamp
            // keeps values above 1 from spilling past the alpha byte.
            p.color = ((game.flash.coerceIn(0f, 1f) * 255).toInt() shl 24) or 0xFFFFFF
            c.drawRect(0f, 0f, w, 240f, p)
        }
        // Restored before mandos so the controls are drawn in pixels, not world units.
        c.restore()
        if (game.state == State.PLAYING && !input.gamepadActive) mandos(c)
    }

    /** Cielo y fondo lejano del escenario, con paralaje según la cámara. */
    private fun fondo(c: Canvas, w: Float, theme: Theme, cx: Float) {
        // Rows are indexed by theme ordinal, so COLORES needs one row per Theme in declaration
        // order.
        val k = COLORES[theme.ordinal]
        // Gradient runs over the full 240-unit height from slot 0 at the top to slot 1 at the
        // bottom; the shader is removed right after because p is reused for solid fills.
        p.shader = LinearGradient(0f, 0f, 0f, 240f, k[0], k[1], Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, 240f, p)
        p.shader = null
        val t = game.time
        when (theme) {
            Theme.BASE, Theme.ENERGY -> for (i in 0 until 40) {   // estrellas
                // Positions follow from the index: star 1 sits at column (97+13) mod 431 = 110 of
                // 431, scaled to the view width, and every star lies in the upper 120 units.
                val x = ((i * 97 + 13) % 431) * (w / 431f); val y = ((i * 53) % 120).toFloat()
                // The dim stars change every half second, as the integer of t*2 shifts which
                // indices hit a multiple of 7.
                sprites.r(c, x, y, 1f, 1f, if ((i + (t * 2).toInt()) % 7 == 0) 0x66FFFFFF else 0xCCFFFFFF.toInt())
            }
            Theme.SNOW -> for (i in 0 until 40) {                 // copos
                // Each flake sways 6 units either side around a fixed column spread across the
                // width.
                val x = ((i * 263) % 431) * (w / 431f) + sin(t + i) * 6f
                // Fall speed is 18 to 34 units per second depending on i mod 5; the position wraps
                // every 240 units back to the top.
                val y = ((i * 97) % 240 + t * (18 + i % 5 * 4)) % 240f
                sprites.r(c, x, y, 1.5f, 1.5f, 0xDDFFFFFF.toInt())
            }
            else -> {}
        }
        val interior = theme == Theme.HANGAR || theme == Theme.LAB
        if (interior) {
            // paneles, vigas y luces del interior
            val off = -(cx * 0.4f) % 64f
            var x = off - 64f
            while (x < w + 64f) {
                // A 56-unit panel plus an 8-unit beam makes the 64-unit step.
                sprites.r(c, x, 0f, 56f, 240f, k[2]); sprites.r(c, x + 56f, 0f, 8f, 240f, k[3])
                sprites.r(c, x + 20f, 40f, 16f, 6f, if (theme == Theme.LAB) 0x8876FF03.toInt() else 0x88FFE082.toInt())
                x += 64f
            }
            sprites.r(c, 0f, 18f, w, 6f, k[3])
            // Interior themes stop here, with no mountains, waterfall or towers.
            return
        }
        // dos cordilleras con paralaje
        for ((capa, f) in listOf(2 to 0.2f, 3 to 0.45f)) {
            camino.reset(); camino.moveTo(0f, 240f)
            val base = if (capa == 2) 130f else 165f
            var x = 0f
            while (x <= w + 8f) {
                val u = x + cx * f
                // The ridge is sampled every 8 units; for example, at u = 0 the far layer sits at
                // 130 + sin(2)*6, about 135.
                val y = base + sin(u / 47f) * 14f + sin(u / 19f + capa) * 6f
                // Canyon's far layer is rounded down to multiples of 12, giving flat steps instead
                // of a smooth ridge.
                camino.lineTo(x, if (theme == Theme.CANYON && capa == 2) (y / 12f).toInt() * 12f else y)
                x += 8f
            }
            // Closing along the bottom edge fills everything under the ridge line.
            camino.lineTo(w, 240f); camino.close()
            p.color = k[capa]
            c.drawPath(camino, p)
        }
        if (theme == Theme.WATERFALL) sprites.r(c, w * 0.55f - 4f, 0f, 80f, 240f, 0x44E3F2FD)
        // 24 streaks in 8 columns 9 units apart fall at 160 units per second, wrapping over 260
        // units starting 20 above the top so they enter from off screen.
        if (theme == Theme.WATERFALL) for (i in 0 until 24) {      // chorros de la cascada
            val x = w * 0.55f + (i % 8) * 9f
            val y = (i * 31 + t * 160f) % 260f - 20f
            sprites.r(c, x, y, 2f, 18f, 0x99E3F2FD.toInt())
        }
        if (theme == Theme.ENERGY) {                               // torres y cables
            // Towers repeat every 120 units at 0.45 camera speed; the cable colour flips every
            // third of a second.
            val off = -(cx * 0.45f) % 120f
            var x = off
            while (x < w + 120f) { sprites.r(c, x, 90f, 4f, 90f, k[3]); x += 120f }
            sprites.r(c, 0f, 96f, w, 1f, if ((t * 3).toInt() % 2 == 0) 0xFF80D8FF.toInt() else k[3])
        }
    }

    /** El nivel: fondo, baldosas, gemas, ítems, enemigos, jefe, soldados, balas y efectos. */
    private fun mundo(c: Canvas, w: Float) {
        val lv = game.level
        val theme = lv.def.theme
        val k = COLORES[theme.ordinal]
        // Drawn before the translate, so the background stays in screen space and only uses the
        // camera for parallax.
        fondo(c, w, theme, game.camX)
        c.save()
        val s = game.shake
        // Shake offsets reach 8 and 6 units at shake 1 and use different frequencies so the jitter
        // does not move along one diagonal.
        val sx = if (s > 0f) sin(game.time * 83f) * s * 8f else 0f
        val sy = if (s > 0f) sin(game.time * 61f + 1f) * s * 6f else 0f
        c.translate(-game.camX + sx, -game.camY + sy)
        // floorDiv rounds negative camera positions down, with one extra tile on each side; for
        // camX 100 and width 426 the columns run 5 to 33.
        val tx0 = Math.floorDiv(game.camX.toInt(), 16) - 1; val tx1 = ((game.camX + w) / 16f).toInt() + 1
        val ty0 = Math.floorDiv(game.camY.toInt(), 16) - 1; val ty1 = ((game.camY + 240f) / 16f).toInt() + 1
        // Clamped to the level so tile() is only asked about cells inside it.
        for (ty in maxOf(0, ty0)..minOf(lv.h - 1, ty1)) for (tx in maxOf(0, tx0)..minOf(lv.w - 1, tx1)) {
            val t = lv.tile(tx, ty)
            if (t != 0) baldosa(c, lv, t, tx, ty, theme, k)
        }
        // Gems bob 2 units up and down on their own timers.
        for (g in game.gemas) gema(c, g.x, g.y + sin(g.t * 4f) * 2f, 1f)
        for (item in game.items) sprites.item(c, item.weapon, item.x, item.y, item.t)
        // Later draws land on top: enemies, then the boss, the partner, the local player, bullets
        // and effects last.
        for (e in game.enemies) sprites.drawEnemy(c, game, e)
        game.boss?.let { sprites.drawBoss(c, game, it) }
        if (game.coop != null) sprites.drawPlayer(c, game, game.companero)
        sprites.drawPlayer(c, game, game.player)
        for (b in game.bullets) sprites.bullet(c, b, game.time)
        for (f in game.fx) sprites.effect(c, f)
        c.restore()
    }

    private fun baldosa(c: Canvas, lv: Level, t: Int, tx: Int, ty: Int, theme: Theme, k: IntArray) {
        val x = tx * 16f; val y = ty * 16f
        // A stable per-cell value from 0 to 255, so each cell keeps its decoration from frame to
        // frame.
        val h = (tx * 7919 + ty * 104729) and 0xFF
        when (t) {
            1 -> {
                sprites.r(c, x, y, 16f, 16f, k[4])
                if (theme == Theme.BASE || theme == Theme.ENERGY || theme == Theme.HANGAR || theme == Theme.LAB) {
                    sprites.r(c, x, y + 15f, 16f, 1f, k[6]); sprites.r(c, x + 15f, y, 1f, 16f, k[6])
                    sprites.r(c, x + 2f, y + 2f, 1.5f, 1.5f, k[6]); sprites.r(c, x + 12f, y + 12f, 1.5f, 1.5f, k[6])
                } else {
                    // Speckles shift by up to 10 units across and 4 to 12 down, both taken from h.
                    sprites.r(c, x + (h % 11), y + 4f + (h / 11 % 9), 4f, 2f, k[6])
                    sprites.r(c, x + (h / 7 % 12), y + 9f + (h % 5), 3f, 2f, k[6])
                }
                // Only the topmost cell of a column of type-1 tiles gets the edge strip.
                if (lv.tile(tx, ty - 1) != 1) {   // borde de arriba: pasto, nieve, franja
                    sprites.r(c, x, y, 16f, 4f, k[5])
                    sprites.r(c, x + (h % 12), y + 4f, 3f, 2f, k[5])
                    if (theme == Theme.ENERGY) for (i in 0..1) sprites.r(c, x + i * 8f, y, 4f, 4f, 0xFF212121.toInt())
                }
            }
            2 -> {
                sprites.r(c, x, y, 16f, 5f, k[7])
                sprites.r(c, x, y, 16f, 1.5f, k[5])
                sprites.r(c, x + 2f, y + 5f, 2f, 3f, k[6]); sprites.r(c, x + 12f, y + 5f, 2f, 3f, k[6])
            }
            // Type 3 draws its surface strip only where the cell above is not type 3; deeper cells
            // get a flat fill.
            3 -> if (lv.tile(tx, ty - 1) != 3) {
                sprites.r(c, x, y + 3f, 16f, 13f, 0xAA1E88E5.toInt())
                // The highlight moves 8 units per second and wraps every 16; tx*5 keeps
                // neighbouring cells out of step.
                val o = (game.time * 8f + tx * 5) % 16f
                sprites.r(c, x, y + 3f, 16f, 1.5f, 0xCCBBDEFB.toInt())
                sprites.r(c, x + o, y + 6f, 5f, 1f, 0x88E3F2FD.toInt())
            } else sprites.r(c, x, y, 16f, 16f, 0xCC1565C0.toInt())
            4 -> {
                sprites.r(c, x, y, 16f, 5f, 0xFF8D6E63.toInt())
                sprites.r(c, x + 5f, y, 1f, 5f, 0xFF4E342E.toInt()); sprites.r(c, x + 11f, y, 1f, 5f, 0xFF4E342E.toInt())
                // These two rectangles extend 7 units above the cell; rows are drawn top to
                // bottom, so they land over the row above.
                sprites.r(c, x, y - 7f, 16f, 1f, 0xFFA1887F.toInt()); sprites.r(c, x + 7f, y - 7f, 2f, 7f, 0xFF6D4C41.toInt())
                sprites.r(c, x, y + 5f, 16f, 1f, 0xFF3E2723.toInt())
            }
            5 -> {
                sprites.r(c, x, y + 3f, 16f, 13f, 0xDD64DD17.toInt())
                sprites.r(c, x, y + 3f, 16f, 2f, 0xFFCCFF90.toInt())
                // A bubble rises 12 units every 1.2 s, its phase and column taken from h.
                val b = (game.time * 10f + h) % 12f
                aa.color = 0xCCF4FF81.toInt(); c.drawCircle(x + h % 13 + 1.5f, y + 14f - b, 1.5f, aa)
            }
        }
    }

    private fun gema(c: Canvas, x: Float, y: Float, f: Float) {
        camino.reset()
        // A diamond 11 units tall and 10 wide at f = 1, with a small highlight near the top.
        camino.moveTo(x, y - 6f * f); camino.lineTo(x + 5f * f, y - 1f * f)
        camino.lineTo(x, y + 5f * f); camino.lineTo(x - 5f * f, y - 1f * f); camino.close()
        aa.color = 0xFF00C853.toInt(); c.drawPath(camino, aa)
        aa.color = 0xFFB9F6CA.toInt(); c.drawRect(x - 1.5f * f, y - 3.5f * f, x + 0.5f * f, y - 1.5f * f, aa)
    }

    /** Texto con sombra; [alin] izquierda, centro o derecha. */
    private fun texto(c: Canvas, s: String, x: Float, y: Float, tam: Float, color: Int,
                      alin: Paint.Align = Paint.Align.CENTER, sombra: Boolean = true) {
        letra.textSize = tam; letra.textAlign = alin
        // The shadow is offset by 8 percent of the text size down and to the right.
        if (sombra) { letra.color = 0xCC000000.toInt(); c.drawText(s, x + tam * 0.08f, y + tam * 0.08f, letra) }
        letra.color = color; c.drawText(s, x, y, letra)
    }

    /** Parte [s] en renglones que quepan en [ancho] con letra de tamaño [tam]. */
    private fun renglones(s: String, ancho: Float, tam: Float): List<String> {
        letra.textSize = tam
        val out = ArrayList<String>(); var linea = ""
        // Greedy wrap: a word that would overflow starts a new line, a single word wider than
        // ancho stays whole on its own line, and an empty string yields no lines.
        for (pal in s.split(' ')) {
            val prueba = if (linea.isEmpty()) pal else "$linea $pal"
            if (letra.measureText(prueba) > ancho && linea.isNotEmpty()) { out.add(linea); linea = pal } else linea = prueba
        }
        if (linea.isNotEmpty()) out.add(linea)
        return out
    }

    private fun hud(c: Canvas, w: Float) {
        // vidas como medallas
        for (i in 0 until minOf(game.lives, 5)) {
            sprites.r(c, 8f + i * 9f, 6f, 6f, 4f, 0xFF1565C0.toInt())
            aa.color = 0xFFFFD54F.toInt(); c.drawCircle(11f + i * 9f, 13.5f, 3.5f, aa)
        }
        if (game.lives > 5) texto(c, "x${game.lives}", 56f, 17f, 8f, 0xFFFFFFFF.toInt(), Paint.Align.LEFT)
        // arma
        aa.color = 0xFFB71C1C.toInt(); c.drawCircle(15f, 30f, 7f, aa)
        texto(c, game.player.weapon.letter.toString(), 15f, 33.5f, 9f, 0xFFFFFFFF.toInt())
        // %07d pads to seven digits, so 1234 shows as 0001234.
        texto(c, "1P %07d".format(game.score), 78f, 15f, 9f, 0xFFFFFFFF.toInt(), Paint.Align.LEFT)
        texto(c, "HI %07d".format(game.hiScore), w / 2f, 15f, 9f, 0xFFFFD54F.toInt())
        gema(c, w - 70f, 11f, 0.9f)
        texto(c, "${game.gemasTotal}", w - 62f, 15f, 9f, 0xFFB9F6CA.toInt(), Paint.Align.LEFT)
        // vida del jefe
        game.boss?.let { b ->
            if (b.maxHp > 0) {
                val bw = 140f; val x = w / 2f - bw / 2f
                sprites.r(c, x - 1f, 21f, bw + 2f, 7f, 0xCC000000.toInt())
                sprites.r(c, x, 22f, bw * b.hp / b.maxHp, 5f, 0xFFE53935.toInt())
                texto(c, "JEFE", x - 4f, 27.5f, 7f, 0xFFFFFFFF.toInt(), Paint.Align.RIGHT)
            }
        }
        // en línea: micrófono y quién habla
        val coop = game.coop ?: return
        // With no voice session the microphone counts as off.
        val mic = EnLinea.voz?.microfono == true
        aa.color = if (mic) 0xFF66BB6A.toInt() else 0xFF757575.toInt(); c.drawCircle(12f, 46f, 4f, aa)
        texto(c, if (mic) "MIC" else "MIC OFF", 19f, 49f, 7f, 0xFFFFFFFF.toInt(), Paint.Align.LEFT)
        if (EnLinea.companeroHabla()) texto(c, "${coop.enlace.companero} habla", 8f, 60f, 7f, 0xFF80D8FF.toInt(), Paint.Align.LEFT)
    }

    /** Problema de la partida en línea, sobre el velo y bajo el menú cuando lo hay. */
    private fun problema(c: Canvas, w: Float) {
        val problema = game.problemaCoop()
        // An empty string means there is nothing to report.
        if (problema.isEmpty()) return
        // Sits high during play and lower, at 182, over the paused and ended screens.
        val y = if (game.state == State.PLAYING) 90f else 182f
        val lineas = renglones(problema, w * 0.6f, 9f)
        // The box is 64 percent of the width, text wraps at 60, and it grows 11 units per line.
        sprites.r(c, w * 0.18f, y, w * 0.64f, 14f + lineas.size * 11f, 0xDDB71C1C.toInt())
        lineas.forEachIndexed { i, l -> texto(c, l, w / 2f, y + 15f + i * 11f, 9f, 0xFFFFFFFF.toInt()) }
    }

    /** Entradas de game.menu() desde [y], una cada [paso], centradas en [cx] y tan anchas como su
     *  texto más largo; guarda sus cajas para los toques. */
    private fun menu(c: Canvas, cx: Float, y: Float, paso: Float = 21f) {
        val m = game.menu()
        letra.textSize = 10f
        // Half-width is at least 80 units; text 200 units wide gives 106. Boxes are added in index
        // order, and every screen calls menu at most once per draw, so a box's position in
        // cajasMenu is its menu index.
        val media = maxOf(80f, (m.maxOfOrNull { letra.measureText(it) } ?: 0f) / 2f + 6f)
        for ((i, s) in m.withIndex()) {
            val top = y + i * paso
            // Each box is paso - 4 tall, leaving a 4-unit gap between entries.
            val r = RectF(cx - media, top, cx + media, top + paso - 4f)
            cajasMenu.add(r)
            val sel = i == game.menuIndex
            aa.color = if (sel) 0xEEFFD54F.toInt() else 0xAA102030.toInt(); c.drawRoundRect(r, 4f, 4f, aa)
            texto(c, s, cx, top + paso * 0.6f, 10f, if (sel) 0xFF1A1A1A.toInt() else 0xFFFFFFFF.toInt(), sombra = !sel)
        }
    }

    /** Velo con título, renglones y el menú de la pantalla (pausa, fin, misión cumplida). */
    private fun aviso(c: Canvas, w: Float, velo: Int, titulo: String, color: Int, lineas: List<String>) {
        p.color = velo; c.drawRect(0f, 0f, w, 240f, p)
        texto(c, titulo, w / 2f, 62f, 24f, color)
        lineas.forEachIndexed { i, l -> texto(c, l, w / 2f, 84f + i * 13f, 10f, 0xFFFFFFFF.toInt()) }
        // The menu starts 13 units lower for each extra line.
        menu(c, w / 2f, 92f + lineas.size * 13f)
    }

    private fun bandera(c: Canvas, x: Float, y: Float, w: Float) {
        // Three full-width stripes 4, 2 and 2 units tall.
        sprites.r(c, x, y, w, 4f, 0xFFFCD116.toInt())
        sprites.r(c, x, y + 4f, w, 2f, 0xFF003893.toInt())
        sprites.r(c, x, y + 6f, w, 2f, 0xFFCE1126.toInt())
    }

    private fun titulo(c: Canvas, w: Float) {
        // The title camera scrolls at 20 units per second with time.
        fondo(c, w, Theme.JUNGLE, game.time * 20f)
        sprites.r(c, 0f, 200f, w, 40f, COLORES[0][4]); sprites.r(c, 0f, 200f, w, 4f, COLORES[0][5])
        c.save(); c.translate(w * 0.2f, 200f); c.scale(3.4f, 3.4f)
        sprites.heroPose(c, -0.25f + sin(game.time * 0.8f) * 0.2f, false, game.time)
        c.restore()
        val cx = w * 0.64f
        // la lista de misiones larga ocupa el lugar del nombre del juego, en renglones más juntos
        if (game.menu().size > 5) menu(c, cx, 8f, 18f) else {
            texto(c, "COMANDO", cx, 56f, 28f, 0xFFFFFFFF.toInt())
            texto(c, "CÓNDOR", cx, 89f, 34f, 0xFFFFD54F.toInt())
            bandera(c, cx - 80f, 96f, 160f)
            menu(c, cx, 112f)
        }
        texto(c, "RÉCORD %07d".format(game.hiScore), cx, 232f, 9f, 0xFFFFFFFF.toInt())
    }

    private fun intro(c: Canvas, w: Float) {
        p.color = 0xFF0E1A2B.toInt(); c.drawRect(0f, 0f, w, 240f, p)
        // mapa de Colombia en un cuadro de 210 x 210
        val mx = 8f; val my = 15f; val ms = 210f
        val col = MapData.colombia
        // Map points are stored as flat x, y pairs scaled into a 210-unit square at (8, 15).
        camino.reset(); camino.moveTo(mx + col[0] * ms, my + col[1] * ms)
        for (i in 2 until col.size step 2) camino.lineTo(mx + col[i] * ms, my + col[i + 1] * ms)
        camino.close()
        aa.style = Paint.Style.FILL; aa.color = 0xFF2E7D32.toInt(); c.drawPath(camino, aa)
        aa.style = Paint.Style.STROKE; aa.strokeWidth = 1.2f; aa.color = 0xFFA5D6A7.toInt(); c.drawPath(camino, aa)
        val pl = MapData.places
        // Clamped so the index 2n + 1 stays inside places.
        val n = game.levelIndex.coerceIn(0, pl.size / 2 - 1)
        // ruta de las misiones ya hechas
        aa.color = 0xAAFFD54F.toInt()
        // For n = 2 this draws segments from place 0 to 1 and from 1 to 2; places before n are
        // gold.
        for (i in 1..n) c.drawLine(mx + pl[2 * i - 2] * ms, my + pl[2 * i - 1] * ms, mx + pl[2 * i] * ms, my + pl[2 * i + 1] * ms, aa)
        aa.style = Paint.Style.FILL
        for (i in 0 until pl.size / 2) {
            aa.color = if (i < n) 0xFFFFD54F.toInt() else 0xFFCFD8DC.toInt()
            c.drawCircle(mx + pl[2 * i] * ms, my + pl[2 * i + 1] * ms, 2f, aa)
        }
        val px = mx + pl[2 * n] * ms; val py = my + pl[2 * n + 1] * ms
        aa.color = 0xFFE53935.toInt(); c.drawCircle(px, py, 4f, aa)
        aa.style = Paint.Style.STROKE; aa.strokeWidth = 1.5f
        // The pulse ring grows from 6 to 16 units and restarts every 10/12 of a second.
        c.drawCircle(px, py, 6f + (game.time * 12f) % 10f, aa)
        aa.style = Paint.Style.FILL
        // texto de la misión
        val def = Levels.defs[game.levelIndex.coerceIn(0, Levels.COUNT - 1)]
        // The text column starts at 230, right of the map, which ends at 218.
        val x = 230f; val ancho = w - x - 10f
        texto(c, "MISIÓN ${game.levelIndex + 1}", x, 40f, 12f, 0xFFFF8A65.toInt(), Paint.Align.LEFT)
        var y = 62f
        for (l in renglones(def.name, ancho, 16f)) { texto(c, l, x, y, 16f, 0xFFFFD54F.toInt(), Paint.Align.LEFT); y += 18f }
        texto(c, def.region, x, y, 10f, 0xFFB0BEC5.toInt(), Paint.Align.LEFT); y += 18f
        for (l in renglones(def.description, ancho, 9f)) { texto(c, l, x, y, 9f, 0xFFFFFFFF.toInt(), Paint.Align.LEFT); y += 12f }
        menu(c, x + ancho / 2f, y + 6f)
    }

    private fun final(c: Canvas, w: Float) {
        fondo(c, w, Theme.CANYON, game.time * 10f)
        sprites.r(c, 0f, 200f, w, 40f, COLORES[3][4])
        c.save(); c.translate(w * 0.18f, 200f); c.scale(3f, 3f)
        sprites.heroPose(c, -1.2f, false, game.time)
        c.restore()
        val cx = w * 0.62f
        aa.color = 0x88000000.toInt(); c.drawRoundRect(cx - 110f, 24f, cx + 110f, 106f, 6f, 6f, aa)
        texto(c, "¡COLOMBIA A SALVO!", cx, 50f, 20f, 0xFFFFFFFF.toInt())
        bandera(c, cx - 90f, 60f, 180f)
        // The count shown is levelIndex + 1.
        texto(c, "Las ${game.levelIndex + 1} misiones cumplidas", cx, 86f, 10f, 0xFFFFFFFF.toInt())
        texto(c, "Puntos ${game.score}   Récord ${game.hiScore}", cx, 100f, 10f, 0xFFFFD54F.toInt())
        menu(c, cx, 112f)
    }

    /** Controles táctiles, en píxeles de pantalla. */
    private fun mandos(c: Canvas) {
        val k = controls
        aa.style = Paint.Style.FILL
        // Base circle for the pad and a smaller knob at Controls' current knob position.
        aa.color = 0x33FFFFFF; c.drawCircle(k.pad.x, k.pad.y, k.radius, aa)
        aa.color = 0x66FFFFFF; c.drawCircle(k.knob.x, k.knob.y, k.radius * 0.45f, aa)
        // Both FIRE buttons map to Button.FIRE, so they light up together.
        boton(c, k.fireLeft.x, k.fireLeft.y, k.fireLeftSize, "FUEGO", Button.FIRE)
        boton(c, k.fire.x, k.fire.y, k.size(Button.FIRE), "FUEGO", Button.FIRE)
        boton(c, k.aim.x, k.aim.y, k.size(Button.AIM), "APUNTAR", Button.AIM)
        boton(c, k.jump.x, k.jump.y, k.size(Button.JUMP), "SALTO", Button.JUMP)
        boton(c, k.prone.x, k.prone.y, k.size(Button.PRONE), "TIERRA", Button.PRONE)
        aa.color = 0x55FFFFFF; c.drawCircle(k.pause.x, k.pause.y, k.radius * 0.45f, aa)
        // Two pause bars sized from radius, each about 1.1 b wide and 3.6 b tall.
        val b = k.radius * 0.14f
        aa.color = 0xDDFFFFFF.toInt()
        c.drawRect(k.pause.x - b * 1.6f, k.pause.y - b * 1.8f, k.pause.x - b * 0.5f, k.pause.y + b * 1.8f, aa)
        c.drawRect(k.pause.x + b * 0.5f, k.pause.y - b * 1.8f, k.pause.x + b * 1.6f, k.pause.y + b * 1.8f, aa)
    }

    private fun boton(c: Canvas, x: Float, y: Float, r: Float, s: String, b: Button) {
        // Highlighted while any finger holds a button of this kind.
        aa.color = if (dedos.containsValue(b)) 0x88FFD54F.toInt() else 0x44FFFFFF
        c.drawCircle(x, y, r, aa)
        aa.style = Paint.Style.STROKE; aa.strokeWidth = r * 0.06f; aa.color = 0x99FFFFFF.toInt()
        c.drawCircle(x, y, r, aa); aa.style = Paint.Style.FILL
        // Label size and vertical offset scale with the button radius.
        letra.textSize = r * 0.36f; letra.textAlign = Paint.Align.CENTER; letra.color = 0xDDFFFFFF.toInt()
        c.drawText(s, x, y + r * 0.13f, letra)
    }

    /**
     * COLORES has eight rows of eight slots; fondo and mundo pick a row by theme ordinal, while
     * titulo and final use rows 0 and 3 directly.
     */
    companion object {
        /** Por escenario: cielo arriba, cielo abajo, cerros lejanos, cercanos, tierra, borde, veta, repisa. */
        private val COLORES = arrayOf(
            intArrayOf(0xFF3F8FC4.toInt(), 0xFFA8D8B0.toInt(), 0xFF3B7D47.toInt(), 0xFF1E4D29.toInt(), 0xFF5D4030.toInt(), 0xFF4CAF50.toInt(), 0xFF4A3222.toInt(), 0xFF6D4C2F.toInt()),
            intArrayOf(0xFF0D1B2A.toInt(), 0xFF33475B.toInt(), 0xFF22313F.toInt(), 0xFF18232E.toInt(), 0xFF546E7A.toInt(), 0xFF90A4AE.toInt(), 0xFF455A64.toInt(), 0xFF78909C.toInt()),
            intArrayOf(0xFF5AA9E6.toInt(), 0xFFC9E8F5.toInt(), 0xFF4E7F5A.toInt(), 0xFF35603F.toInt(), 0xFF6B5B4B.toInt(), 0xFF66BB6A.toInt(), 0xFF54473A.toInt(), 0xFF7B5E3F.toInt()),
            intArrayOf(0xFFE07A3C.toInt(), 0xFFF6C177.toInt(), 0xFFB5562E.toInt(), 0xFF8A3E22.toInt(), 0xFFA0522D.toInt(), 0xFFD2894F.toInt(), 0xFF7F3F22.toInt(), 0xFF8D5A3B.toInt()),
            intArrayOf(0xFF9EC6E8.toInt(), 0xFFEAF4FB.toInt(), 0xFFC5D6E3.toInt(), 0xFF8FA8BC.toInt(), 0xFF7D8C99.toInt(), 0xFFF5F9FC.toInt(), 0xFF66737E.toInt(), 0xFFB0BEC5.toInt()),
            intArrayOf(0xFF1A0F33.toInt(), 0xFF3D2C6B.toInt(), 0xFF2B2250.toInt(), 0xFF1E1838.toInt(), 0xFF37474F.toInt(), 0xFFFFC107.toInt(), 0xFF263238.toInt(), 0xFF607D8B.toInt()),
            intArrayOf(0xFF2B2B2B.toInt(), 0xFF4A4A44.toInt(), 0xFF3A3A36.toInt(), 0xFF2A2A27.toInt(), 0xFF5D5D55.toInt(), 0xFF8D8D80.toInt(), 0xFF454540.toInt(), 0xFF7A6A50.toInt()),
            intArrayOf(0xFF0B1A12.toInt(), 0xFF16352A.toInt(), 0xFF12281F.toInt(), 0xFF0C1C15.toInt(), 0xFF37474F.toInt(), 0xFF76FF03.toInt(), 0xFF263238.toInt(), 0xFF546E7A.toInt()),
        )
    }
}
