package com.example.comando

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Cliente del servidor de licencias de Comando.
 *
 * No se cree ciegamente en el servidor: se exige un TOKEN FIRMADO por
 * él, que la app verifica con la llave pública.
 *
 * Defensa en profundidad:
 *  1. Token firmado, atado al dispositivo.
 *  2. Token caduca y hay que renovarlo con el servidor.
 *  3. Rollback de reloj: si el reloj retrocede más de un día, se
 *     bloquea.
 */
class Licensing(
    context: Context,
    serverUrl: String = "https://licencias.example",
    private val publicKey: String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBkiICprFyIpV3JHFnjvUTPiAqqVrJSBj/Ok1FzRbfYsAv3NhfXkogWcWzRO6fFrBeUzWM6x8HBkGd6K/pYmUSw=="
) {
    private val prefs =
        context.getSharedPreferences("licencia", Context.MODE_PRIVATE)
    /**
     * Trailing slashes are removed so "$server/api/..." gets a single slash.
     */
    private val server = serverUrl.trimEnd('/')

    /** Identificador estable del dispositivo (sha256 del ANDROID_ID
     *  y el nombre del paquete). */
    val deviceId: String = run {
        val aid = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "sin-id"
        sha256(aid + "com.example.comando")
    }

    /**
     * rejected is true only when the server answered valid=false with a state other than
     * DEMASIADOS_INTENTOS. Renewal uses it to drop the stored token.
     */
    class Result(val ok: Boolean, val message: String, val rejected: Boolean)

    val email: String get() = prefs.getString("email", "") ?: ""
    val code: String get() = prefs.getString("code", "") ?: ""
    val purchaseUrl: String get() = "$server/comando"

    fun isUnlocked(): Boolean {
        val tok = storedToken() ?: return false
        // Checked before lastSeen is updated, so a rolled-back clock never writes its earlier
        // time.
        if (clockRolledBack()) return false
        // lastSeen only moves forward, so the rollback check always compares against the latest
        // time seen. A clock set back by under a day does not lower it either.
        if (now() > prefs.getLong("lastSeen", 0L)) {
            prefs.edit().putLong("lastSeen", now()).apply()
        }
        // Any status other than EXPIRED unlocks. needsRenewal treats anything but VALID as due, so
        // such a token still plays while renewal runs.
        return tok.status(now()) != LicenseToken.Status.EXPIRED
    }

    fun needsRenewal(): Boolean {
        // An empty code means never activated, so there is nothing to renew with.
        if (code.isEmpty()) return false
        val tok = storedToken() ?: return true
        return clockRolledBack() ||
            tok.status(now()) != LicenseToken.Status.VALID
    }

    val expired: Boolean get() = code.isNotEmpty() && !isUnlocked()

    fun activate(email: String, code: String): Result {
        // Input is normalized: email trimmed and lowercased, code trimmed, uppercased and stripped
        // of spaces (" ab12 cd " → "AB12CD"). The same normalization is stored below.
        val cuerpo = JSONObject()
            .put("correo", email.trim().lowercase())
            .put("licencia", code.trim().uppercase().replace(" ", ""))
            .put("dispositivo", deviceId)
            .put("producto", PRODUCT)
            .toString()
        val json = try {
            post("$server/api/licencia/validar", cuerpo)
        } catch (e: IOException) {
            return Result(
                false,
                "Sin conexión con el servidor. Revisa tu internet e " +
                    "inténtalo de nuevo.",
                false
            )
        } catch (e: Exception) {
            // Any other failure, such as a body that is not JSON, is reported as an unexpected
            // response and is not a rejection.
            return Result(
                false,
                "Respuesta inesperada del servidor. Inténtalo más tarde.",
                false
            )
        }

        val mensaje = json.optString("mensaje", "")
        if (!json.optBoolean("valida", false)) {
            // "se acabaron los intentos" no cuenta como rechazo, así
            // que no toca la sesión vigente; el resto lo rechaza el
            // servidor y hay que borrar el token.
            val soloConexion = json.optString("estado") ==
                "DEMASIADOS_INTENTOS"
            return Result(
                false,
                mensaje.ifEmpty { "Licencia no válida." },
                !soloConexion
            )
        }

        val tok = json.optString("token", "")
        val payload = LicenseToken.verify(tok, publicKey, deviceId)
        // A token that fails verification leaves payload null, and null never equals PRODUCT, so
        // it also ends here. rejected is false, so a renewal keeps the stored token.
        if (payload?.product != PRODUCT) {
            return Result(
                false, "La respuesta del servidor no es auténtica.", false
            )
        }

        prefs.edit()
            .putString("email", email.trim().lowercase())
            .putString("code", code.trim().uppercase().replace(" ", ""))
            .putString("token", tok)
            .putLong("lastSeen", now())
            .apply()
        return Result(
            true, mensaje.ifEmpty { "¡Juego desbloqueado!" }, false
        )
    }

    fun renewInBackground(onDone: (Boolean) -> Unit) {
        if (!needsRenewal()) {
            // With no renewal due, onDone runs synchronously on the caller's thread.
            onDone(isUnlocked())
            return
        }
        Thread {
            val res = activate(email, code)
            // Solo un rechazo del servidor revoca la sesión. Si no
            // hay red, el token verificado sigue valiendo mientras no
            // haya caducado.
            if (!res.ok && res.rejected) {
                prefs.edit().remove("token").apply()
            }
            // Here onDone runs on the worker thread.
            onDone(isUnlocked())
        }.start()
    }

    // --- utilidades ---

    private fun now(): Long = System.currentTimeMillis() / 1000

    /** Lee y verifica el token guardado (firma + amarre al
     *  dispositivo). null → no hay licencia válida. */
    private fun storedToken(): LicenseToken? {
        val raw = prefs.getString("token", null) ?: return null
        val payload = LicenseToken.verify(raw, publicKey, deviceId)
        return payload?.takeIf { it.product == PRODUCT }
    }

    /** true si el reloj retrocedió más de 24 h respecto del último
     *  uso conocido. */
    private fun clockRolledBack(): Boolean =
        now() < prefs.getLong("lastSeen", 0L) - 86_400L

    private fun post(url: String, body: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty(
                "Content-Type", "application/json; charset=utf-8"
            )
            conn.outputStream.use {
                it.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            // Fuera de 2xx se lee el flujo de error, que también trae
            // JSON.
            val stream = if (code in 200..299) {
                conn.inputStream
            } else {
                // A non-2xx reply with no error body becomes an IOException, which activate
                // reports as no connection.
                conn.errorStream ?: throw IOException("Sin respuesta")
            }
            val texto = BufferedReader(
                InputStreamReader(stream, Charsets.UTF_8)
            ).use { it.readText() }
            return JSONObject(texto)
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(s: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PRODUCT = "comando_condor_completo"
    }
}
