/*
 * Runs Updater against the update server and waits until it reports DOWNLOADED or FAILED. It then
 * checks that the version name and the SHA-256 of the cached APK match version.json.
 */
package com.example.comando

import com.example.comando.ServidorPrueba.esperar
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Updater contra el sustituto del servidor de actualizaciones: encuentra la versión nueva,
 *  la baja y verifica su SHA-256. */
@RunWith(RobolectricTestRunner::class)
class ServidorActualizacionTest {
    @Test
    fun encuentraBajaYVerificaLaVersionNueva() {
        val app = RuntimeEnvironment.getApplication()
        val u = Updater(app)
        u.check()
        // Stopping on FAILED as well lets the next assertion report the failure instead of waiting
        // out the 10 s limit.
        esperar("descarga") { u.status == Updater.Status.DOWNLOADED || u.status == Updater.Status.FAILED }
        assertEquals(Updater.Status.DOWNLOADED, u.status)
        assertTrue(u.listaParaInstalar)
        val v = JSONObject(URL("https://updates.example/apk/version.json").readText())
        assertEquals(v.getString("versionName"), u.newVersion)
        val f = File(app.cacheDir, "actualizacion/ComandoCondor-${u.newVersion}.apk")
        // Two lowercase hex digits per byte, the same form as the JSON's sha256 string.
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(v.getString("sha256"), sha)
    }
}
