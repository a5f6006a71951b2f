/*
 * Hosts the game view in a full-screen layout with an update banner on top, and wires the view's
 * callbacks to saved progress, licensing, online services and other screens. onCreate builds the
 * GameView from the requested and saved levels, loads Progreso into its game and sets the
 * callbacks. onResume recomputes the license, re-registers the online notice handler and merges
 * account progress. onPause saves progress back. The "progreso" preferences are shared: "nivel"
 * holds the level reached and "completo_cuenta" caches the account's full-version answer.
 */
package com.example.comando

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : Activity() {

    private lateinit var gameView: GameView
    private lateinit var progreso: Progreso
    private lateinit var licensing: Licensing
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val prefs = getSharedPreferences("progreso", Context.MODE_PRIVATE)
        // Both the intent's "level" extra and the saved "nivel" are clamped to 0..Levels.COUNT-1.
        // For example, with COUNT 10, a stored 12 becomes 9 and a negative extra becomes 0.
        val pedido = intent.getIntExtra("level", 0).coerceIn(0, Levels.COUNT - 1)
        val guardado = prefs.getInt("nivel", 0).coerceIn(0, Levels.COUNT - 1)
        gameView = GameView(this, pedido, guardado).apply {
            // guarda el nivel alcanzado
            onProgress = { n -> prefs.edit().putInt("nivel", n).apply() }
            // carga el progreso guardado en el juego
            progreso = Progreso(this@MainActivity)
            // progreso is assigned inside apply, before any callback can fire, so onLogros,
            // onPause and onResume can rely on it. cargarEn fills the new view's game with the
            // stored values.
            progreso.cargarEn(game)
            onLogros = { nuevos ->
                progreso.agregarLogros(nuevos)
                if (EnLinea.cuenta.tiene) EnLinea.cuenta.sincronizar(progreso)
            }
            onLogrosRequested = {
                startActivity(Intent(this@MainActivity, LogrosActivity::class.java))
            }
        }
        // licencia de la versión completa
        licensing = Licensing(this)
        gameView.onPurchaseRequested = {
            startActivity(Intent(this, ActivationActivity::class.java))
        }
        // servicios en línea
        EnLinea.iniciar(this)
        gameView.onLobbyRequested = {
            startActivity(
                Intent(this, EnLineaActivity::class.java)
                    .putExtra("licencia", gameView.game.licensed)
            )
        }
        // alternar el micrófono de la voz en línea
        gameView.onMicToggle = { alternarMicrofono() }
        // actualizaciones + banner sobre el juego
        updater = Updater(this)
        val raiz = FrameLayout(this)
        raiz.addView(gameView)
        // el banner sólo se muestra en la pantalla de título
        raiz.addView(
            UpdateBanner(this, updater) {
                // The banner receives a predicate rather than a fixed value, so each call reads
                // the game's current state.
                gameView.game.state == State.TITLE
            }
        )
        setContentView(raiz)
        hideSystemBars()
        // botón de atrás del sistema: el juego lo maneja antes de salir
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later this callback handles back. The game gets the press first, and
            // the activity finishes only when onBack returns false.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { if (!gameView.onBack()) finish() }
        }
    }

    @Deprecated("Android 12 y anteriores")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The same rule applies on older versions, which still route back presses through this
        // method.
        if (!gameView.onBack()) super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again whenever focus returns, because dialogs or a swipe can bring
        // them back.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // al volver al juego, chequear si hay una versión nueva
        updater.check()
        updater.alVolver(this)
        // licencia: desbloqueada o cuenta completa (se renueva en segundo plano)
        val prefs = getSharedPreferences("progreso", Context.MODE_PRIVATE)
        // The preference is read on each call, so the renewal callback sees a value written later
        // by the account check.
        fun cuentaCompleto() = prefs.getBoolean("completo_cuenta", false)
        // The game is licensed if either the local license is unlocked or the account was last
        // known as complete. The renewal callback uses the same OR, so a false renewal does not
        // revoke an account-complete player.
        gameView.game.licensed = licensing.isUnlocked() || cuentaCompleto()
        licensing.renewInBackground { aun -> gameView.game.licensed = aun || cuentaCompleto() }
        // cuenta: estado completo y avisos
        if (EnLinea.cuenta.tiene) {
            EnLinea.cuenta.completo { ok ->
                // un resultado nulo no se guarda: queda el último valor conocido
                if (ok != null) prefs.edit().putBoolean("completo_cuenta", ok).apply()
                // A true answer always grants the license. A false answer revokes it only when the
                // local license is not unlocked, so account false with a local unlock stays
                // licensed.
                if (ok == true) gameView.game.licensed = true
                else if (ok == false && !licensing.isUnlocked()) gameView.game.licensed = false
            }
        }
        // This is reassigned on every resume. It toasts through the application context, so EnLinea
        // never keeps a destroyed activity.
        val app = applicationContext
        EnLinea.alAviso = { n ->
            Toast.makeText(app, n.texto, Toast.LENGTH_LONG).show()
        }
        if (EnLinea.cuenta.tiene) EnLinea.cuenta.empezar()
        gameView.resume()
        // fusionar el progreso de la cuenta
        if (EnLinea.cuenta.tiene) {
            EnLinea.cuenta.sincronizar(progreso) {
                // Each counter takes the larger of the local and account values, so syncing never
                // lowers progress. Achievements are added to the recovered set.
                gameView.game.maxLevel = maxOf(gameView.game.maxLevel, progreso.nivel)
                gameView.game.hiScore = maxOf(gameView.game.hiScore, progreso.record)
                gameView.game.bajasTotal = maxOf(gameView.game.bajasTotal, progreso.bajas)
                gameView.game.logrosRecuperados.addAll(progreso.logros)
            }
        }
    }

    // --- micrófono ---------------------------------------------------------

    private val PERMISO_MIC = 42

    private fun alternarMicrofono() {
        val encendido = EnLinea.voz?.microfono == true
        // Permission is needed only to switch the microphone on. In that case the request is made
        // and the toggle is left to onRequestPermissionsResult.
        if (!encendido && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISO_MIC)
            return
        }
        // The failure toast appears only when turning the microphone on failed, not when turning
        // it off.
        if (!EnLinea.alternarMicrofono() && !encendido) {
            Toast.makeText(this, "No se pudo encender el micrófono", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result, such as an interrupted request, as a denial.
        if (requestCode == PERMISO_MIC &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            EnLinea.alternarMicrofono()
        } else if (requestCode == PERMISO_MIC) {
            Toast.makeText(this, "Sin permiso del micrófono no se puede hablar", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        gameView.pause()
        // The view is paused first, then progress is saved, so every trip away from the screen
        // persists the game's current values.
        progreso.guardarDe(gameView.game)
        super.onPause()
    }

    override fun onDestroy() {
        gameView.release()
        super.onDestroy()
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The bars appear briefly on a swipe and then hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
