/*
 * Robolectric tests of GameView on a fixed 854×480 dp landscape screen. One test draws every State
 * and samples the bitmap for variety. Others send keys, touches and joystick events through the
 * activity or window and read them back from Input. One checks that sounds, requests and progress
 * pass between Game, GameView and MainActivity. The last waits for the update banner to download
 * and offer to install.
 */
package com.example.comando

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * At 854 dp wide the game's view width is 427, half the screen, so game units are scaled by 2.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w854dp-h480dp-land")
class VistaTest {
    @Before
    fun medios() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    /**
     * 16 ms of main-looper time is about one frame.
     */
    private fun tick(ms: Long = 16) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Depth-first search; it returns the first view of class c, or null if there is none.
     */
    private fun <T : View> buscar(v: View, c: Class<T>): T? = when {
        c.isInstance(v) -> c.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscar(v.getChildAt(it), c) }
        else -> null
    }

    /**
     * The view must already be laid out, because its width and height size the bitmap.
     */
    private fun dibujo(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** Colores distintos en una grilla de 40 x 20 puntos. */
    private fun colores(b: Bitmap) =
        (0 until 40).flatMap { i -> (0 until 20).map { j -> b.getPixel(i * b.width / 40, j * b.height / 20) } }.toSet().size

    @Test
    fun dibujaCadaPantalla() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v = GameView(a, 0, 0)
        // A manual layout gives the view its size without attaching it to a window.
        v.layout(0, 0, 854, 480)
        assertEquals(854f / 2f, v.game.viewW, 0.5f)
        val g = v.game
        g.level = Levels.create(0); g.camX = 96f
        val y = g.level.surfaceRow(16) * 16f
        g.player.x = 260f; g.player.y = y; g.player.onGround = true
        g.enemies.add(Enemy(EnemyKind.RIFLEMAN, 340f, y, 0))
        g.items.add(Item(Weapon.SPREAD, 300f, y - 40f)); g.gemas.add(Gema(280f, y - 30f))
        g.bullets.add(Bullet(280f, y - 20f, 200f, 0f, BulletKind.RIFLE, true))
        g.fx.add(Fx(360f, y - 20f, FxKind.EXPLOSION))
        // A boss with one core part, so the boss drawing path also runs.
        g.boss = Boss(BossKind.WALL, false).apply { x = 420f; parts.add(Part(470f, 100f, 20f, 20f, 10, core = true)) }
        val vistos = HashMap<State, Bitmap>()
        // Every State is drawn with the same scene, and each result is kept to compare below.
        for (s in State.entries) {
            g.state = s
            vistos[s] = dibujo(v)
            assertTrue("$s", colores(vistos[s]!!) > 12)
        }
        // los controles se ven jugando sin mando, no con mando; la pausa vela el nivel
        val k = v.controls
        // Pixel at the jump button with no gamepad; it must change once gamepadActive hides the
        // touch controls.
        val conMandos = vistos[State.PLAYING]!!.getPixel(k.jump.x.toInt(), k.jump.y.toInt())
        v.input.gamepadActive = true; g.state = State.PLAYING
        assertNotEquals(conMandos, dibujo(v).getPixel(k.jump.x.toInt(), k.jump.y.toInt()))
        // The screen center (427, 240) differs between playing and paused, showing the pause layer
        // over the level.
        assertNotEquals(vistos[State.PLAYING]!!.getPixel(427, 240), vistos[State.PAUSED]!!.getPixel(427, 240))
        // la lista de las 11 misiones cabe entera en el título: su último renglón, "Volver", se toca
        g.state = State.TITLE; g.maxLevel = Levels.COUNT - 1; g.elegir(1)
        dibujo(v)
        // Game coordinates are doubled to screen pixels: x = 427 × 0.64 × 2 ≈ 547, y = 213 × 2 =
        // 426, where the "Volver" row lies.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, g.viewW * 0.64f * 2f, 213f * 2f, 0))
        // The list closed, so the touch landed on its last row.
        assertFalse(g.eligiendo)
    }

    @Test
    fun teclasToquesYMandoLleganAlInput() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = buscar(a.window.decorView, GameView::class.java)!!
        val i = v.input
        // los toques pasan por la ventana, bajo el aviso de actualización
        fun toque(acc: Int, x: Float, y: Float) =
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, acc, x, y, 0))
        // teclado por la actividad: la vista tiene el foco
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(1, i.dirX)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Right was released, so dirX is back to 0; up gives dirY −1, and J holds fire.
        assertEquals(0, i.dirX); assertEquals(-1, i.dirY); assertTrue(i.fireHeld)
        // Each press is consumed once; all three were recorded.
        assertTrue(i.consumeUpPress() && i.consumeFirePress() && i.consumeStartPress())
        // fuera de juego un toque es un toque de menú
        toque(MotionEvent.ACTION_DOWN, 400f, 300f)
        // Outside PLAYING a touch is only a menu tap.
        assertTrue(i.consumeTap())
        // jugando: el pad sigue al dedo y el fuego se sostiene
        v.game.state = State.PLAYING
        val k = v.controls
        val x0 = k.pad.x; val y0 = k.pad.y
        toque(MotionEvent.ACTION_DOWN, x0, y0)
        // Dragging 3 radii right pulls the pad center along until it sits 2 radii from the finger:
        // x0 + 2r.
        toque(MotionEvent.ACTION_MOVE, x0 + k.radius * 3, y0)
        assertEquals(1, i.touchX); assertEquals(x0 + k.radius * 2, k.pad.x, 0.5f)
        toque(MotionEvent.ACTION_UP, x0 + k.radius * 3, y0)
        // Lifting the finger resets the direction.
        assertEquals(0, i.touchX)
        toque(MotionEvent.ACTION_DOWN, k.jump.x, k.jump.y)
        // The jump button is held and also leaves one consumable press.
        assertTrue(i.touchJump && i.consumeJumpPress())
        toque(MotionEvent.ACTION_UP, k.jump.x, k.jump.y)
        assertFalse(i.touchJump)
        // mando: palanca a la izquierda y gatillo
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, -1f); setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f)
        }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val m = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        // true means the view handled the event.
        assertTrue(v.dispatchGenericMotionEvent(m))
        assertEquals(-1, i.padX); assertTrue(i.padTrigger && i.gamepadActive)
    }

    @Test
    fun sonidosYAvisosPasanPorLaVista() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        val v = buscar(a.window.decorView, GameView::class.java)!!
        val g = v.game
        // cada cuadro toca y vacía los sonidos del juego
        g.sounds.add(Sound.SHOT); g.sounds.add(Sound.GEMA)
        // One frame plays the queued sounds and empties the list.
        tick()
        assertTrue(g.sounds.isEmpty())
        // los pedidos del juego llegan a la actividad por los avisos de la vista
        val abiertas = ArrayList<String?>()
        // Each request should start the matching activity; the class names are collected in order.
        for (p in listOf(Game.Pedido.LOGROS, Game.Pedido.COMPRA, Game.Pedido.SALA)) {
            g.alPedir(p); abiertas.add(shadowOf(a).nextStartedActivity?.component?.className)
        }
        assertEquals(listOf(LogrosActivity::class.java.name, ActivationActivity::class.java.name,
            EnLineaActivity::class.java.name), abiertas)
        g.alPedir(Game.Pedido.MICROFONO)
        // MICROFONO starts no activity; it asks for the RECORD_AUDIO permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission?.requestedPermissions?.first())
        g.alProgreso(4)
        // Progress is saved as "nivel" in the "progreso" preferences.
        assertEquals(4, a.getSharedPreferences("progreso", Context.MODE_PRIVATE).getInt("nivel", 0))
        var logros: List<String>? = null
        v.onLogros = { logros = it }
        g.alLogros(listOf("x"))
        assertEquals(listOf("x"), logros)
        ctl.pause()
        // Pausing the activity releases held fire.
        assertFalse(v.input.fireHeld)
    }

    @Test
    fun elAvisoDeActualizacionBajaYOfreceInstalar() {
        // el sustituto de updates.example ofrece una versión nueva (stubs/)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = buscar(a.window.decorView, UpdateBanner::class.java)!!
        val g = buscar(a.window.decorView, GameView::class.java)!!.game
        // The download happens off the main thread, so this polls for up to 20 s of real time.
        // Each loop sleeps 50 ms and advances the looper by 250 ms.
        val hasta = System.currentTimeMillis() + 20_000
        while (!b.instalar.isShown && System.currentTimeMillis() < hasta) { Thread.sleep(50); tick(250) }
        assertTrue(b.isShown && b.instalar.isShown)
        // The banner's text is the failure message, so a failed check shows what the banner said.
        assertTrue(b.mensaje.text.toString(), b.mensaje.text.contains("lista"))
        b.instalar.performClick()
        tick()
        // sin permiso para instalar lo pide en los ajustes; con él, instala
        val siguiente = shadowOf(a).nextStartedActivity
        // Without install permission the app opens the unknown-sources settings; with it, the
        // message starts with "Instalando".
        assertTrue(siguiente?.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ||
            b.mensaje.text.startsWith("Instalando"))
        g.state = State.PLAYING
        tick(250)
        // Once play starts the install button is no longer shown.
        assertFalse(b.instalar.isShown)
    }
}
