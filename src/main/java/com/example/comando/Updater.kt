package com.example.comando

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Actualización sin pasar por Play:
 *   - La descarga va aparte de la instalación: si el APK ya está bajado y
 *     su SHA-256 coincide, no se vuelve a bajar.
 *   - La instalación la hace PackageInstaller; si falta el permiso y no se
 *     pueden abrir los ajustes, se abre el enlace en el navegador.
 *   - Se compara el código de versión del json.
 */
class Updater(
    private val context: Context,
    private val url: String = "https://updates.example/apk/version.json",
) {
    enum class Status { IDLE, CHECKING, UP_TO_DATE, READY, DOWNLOADING, DOWNLOADED, INSTALLING, FAILED }

    @Volatile var status = Status.IDLE; private set
    @Volatile var newVersion = ""; private set
    @Volatile var esperandoPermiso = false; private set
    /** Android ya recibió el APK y pidió OK: falta tocar Instalar una vez. */
    @Volatile var esperandoConfirmacion = false; private set
    @Volatile var progress = 0f; private set
    @Volatile var error: String? = null; private set
    @Volatile private var apkUrl = "https://updates.example/apk/app.apk"
    @Volatile private var sha = ""
    @Volatile private var tamano = 0L
    private var lastCheck = 0L

    private val carpeta: File get() = File(context.cacheDir, "actualizacion").also { it.mkdirs() }
    // Archivo con la versión en el nombre.
    private fun archivo() = File(carpeta, "ComandoCondor-$newVersion.apk")
    @Volatile private var hilo: Thread? = null

    init {
        // Higiene: descarga colgada de una versión anterior.
        val prefs = context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE)
        val id = prefs.getLong("id", -1L)
        if (id >= 0) {
            try { (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(id) } catch (_: Exception) {}
            prefs.edit().clear().apply()
        }
    }

    /** Quedó de versiones viejas y todavía está instalado: hay que quitarlo. */
    val oldInstalled: Boolean get() = try { context.packageManager.getPackageInfo(OLD_PACKAGE, 0); true } catch (_: Exception) { false }

    /** Consulta el json y, si hay uno más nuevo, dispara la descarga. */
    fun check() {
        if (status != Status.IDLE && status != Status.UP_TO_DATE && status != Status.FAILED) return
        val ahora = System.currentTimeMillis()
        if (ahora - lastCheck < 20 * 60_000 && status != Status.IDLE) return
        lastCheck = ahora
        status = Status.CHECKING
        Thread {
            var con: HttpURLConnection? = null
            try {
                con = (URL("$url?t=$ahora").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 20_000
                }
                if (con.responseCode != 200) throw IllegalStateException("HTTP ${con.responseCode}")
                val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
                con.disconnect()
                val code = json.getInt("versionCode")
                if (code <= BuildConfig.VERSION_CODE) {
                    carpeta.listFiles()?.forEach { it.delete() } // limpia bajadas viejas
                    status = Status.UP_TO_DATE; return@Thread
                }
                newVersion = json.optString("versionName", code.toString())
                apkUrl = json.optString("url", apkUrl)
                sha = json.optString("sha256", "").lowercase()
                tamano = json.optLong("tamano", 0)
                status = Status.READY
                descargar() // en cuanto sabe que hay una, baja sola
            } catch (e: Exception) {
                con?.disconnect()
                status = Status.FAILED; error = "Sin conexión"
            }
        }.start()
    }

    /** Descarga en segundo plano y verifica la suma. Se llama sola al
     *  descubrir una versión nueva. */
    fun descargar() {
        if (hilo?.isAlive == true) return // ya hay una bajada en curso
        progress = 0f; error = null; status = Status.DOWNLOADING
        hilo = Thread { bajar() }.also { it.start() }
    }

    private fun bajar() {
        try {
            val f = archivo()
            if (f.exists() && sha.isNotEmpty() && huella(f) == sha) { progress = 1f; status = Status.DOWNLOADED; return }

            // Borra todo lo que haya en la carpeta antes de bajar.
            carpeta.listFiles()?.forEach { it.delete() }
            // Se baja a un archivo aparte y solo se renombra al terminar bien.
            val part = File(carpeta, "${f.name}.parte")

            var con: HttpURLConnection? = null
            try {
                con = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                }
                if (con.responseCode != 200) throw IOException("HTTP ${con.responseCode}")
                val tam = con.contentLengthLong.takeIf { it > 0 } ?: tamano
                val md = MessageDigest.getInstance("SHA-256")
                var bajado = 0L
                con.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); md.update(buf, 0, n)
                            bajado += n
                            if (tam > 0) progress = (bajado.toFloat() / tam).coerceIn(0f, 0.99f)
                        }
                    }
                }
                if (sha.isNotEmpty() && md.digest().hex() != sha) {
                    part.delete(); status = Status.FAILED; error = "La descarga llegó incompleta"
                    return
                }
                if (!part.renameTo(f)) throw IOException("no se pudo guardar")
                progress = 1f; status = Status.DOWNLOADED
            } finally { con?.disconnect() }
        } catch (e: Exception) {
            status = Status.FAILED; error = "No se pudo descargar"
        }
    }

    private fun huella(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val buf = ByteArray(64 * 1024); var n: Int
            while (it.read(buf).also { x -> n = x } >= 0) md.update(buf, 0, n) }
        return md.digest().hex()
    }
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /** Si la app tiene permiso para instalar paquetes. */
    fun puedeInstalar() = Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    val listaParaInstalar get() = newVersion.isNotEmpty() && archivo().exists()

    /**
     * Arranca la instalación con PackageInstaller.
     */
    fun instalar(activity: Activity) {
        val f = archivo(); if (!f.exists() || status == Status.INSTALLING) return
        if (!puedeInstalar()) {
            // Abre los ajustes para conceder el permiso; al volver, alVolver()
            // continúa con la instalación.
            esperandoPermiso = true
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")))
            } catch (e: Exception) { esperandoPermiso = false; openBrowser(activity) }
            return
        }
        esperandoPermiso = false; esperandoConfirmacion = false
        actual = this
        progress = 0f; error = null; status = Status.INSTALLING
        Thread {
            var id = -1
            try {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(f.length())
                    if (Build.VERSION.SDK_INT >= 26)
                        setInstallReason(PackageManager.INSTALL_REASON_USER)
                    if (Build.VERSION.SDK_INT >= 31)
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                id = installer.createSession(params)
                installer.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, f.length()).use { out ->
                        FileInputStream(f).use { input ->
                            val buf = ByteArray(64 * 1024)
                            var escrito = 0L; var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); escrito += n
                                progress = (escrito.toFloat() / f.length()).coerceIn(0f, 0.99f)
                            }
                        }
                        session.fsync(out)
                    }
                    val resultado = Intent(context, ResultadoInstalacion::class.java)
                        .setPackage(context.packageName)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                    val pi = PendingIntent.getBroadcast(context, id, resultado, flags)
                    session.commit(pi.intentSender)
                    progress = 1f
                }
            } catch (e: Exception) {
                // A session left open would keep its staged data, so a failed one is dropped.
                if (id >= 0) context.packageManager.packageInstaller.abandonSession(id)
                status = Status.FAILED; error = "No se pudo instalar"
            }
        }.start()
    }

    internal fun confirmacionPedida() { esperandoConfirmacion = true }
    /** Marca la instalación como fallida para poder reintentar. */
    internal fun fallo(motivo: String) { esperandoConfirmacion = false; status = Status.FAILED; error = motivo }

    /** Al volver de ajustes: si ya hay permiso, se continúa solo. */
    fun alVolver(activity: Activity) { if (esperandoPermiso && puedeInstalar()) instalar(activity) }

    fun openBrowser(activity: Activity) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) {}
    }

    fun removeOld(activity: Activity) {
        try { activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$OLD_PACKAGE")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) {}
    }

    companion object { const val OLD_PACKAGE = "com.example.comando"
        /** El Updater con la instalación en curso. */
        @Volatile var actual: Updater? = null
    }
}
