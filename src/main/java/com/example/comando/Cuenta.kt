/*
 * Keeps an online account's credentials in a private preferences file and uses a JSON-over-HTTP
 * API for friends, invitations, rooms and progress sync. Every request goes through post, which
 * runs on one background thread and returns the status code and parsed body on the main thread, so
 * all callbacks and list updates happen on the main looper. After empezar, consultar polls "/yo"
 * in a loop, and leer turns each reply into friend lists, avatars and one-time notices. It calls
 * alCambiar only when the lists' text changes. crear and canjearFacebook store new credentials and
 * then call ya for an immediate refresh.
 */
package com.example.comando

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cuenta en línea de El Cóndor: apodo y código de amigo.
 * Los cambios se avisan a [alCambiar]; las novedades (solicitudes de amistad, invitaciones,
 * mensajes) van por [alNotificar].
 */
class Cuenta(
    context: Context,
    private val alNotificar: (Noticia) -> Unit,
    private val alCambiar: () -> Unit,
) {
    /** Una novedad para notificar en el teléfono. [accion] (ACEPTAR/UNIRSE) y [dato] son
     *  opcionales. */
    data class Noticia(val texto: String, val accion: String? = null, val dato: String? = null)

    /**
     * Built only by salas() from the "/salas" reply, where privada and amigo are true when the
     * server sends 1.
     */
    data class SalaAbierta(
        val sala: String,
        val anfitrion: String,
        val privada: Boolean,
        val amigo: Boolean,
        val nivel: Int,
    )

    /**
     * All persistent account state lives in this file, and olvidar wipes the whole file at once.
     */
    private val prefs = context.getSharedPreferences("cuenta_en_linea", Context.MODE_PRIVATE)
    /**
     * A single thread runs requests one at a time in the order they are submitted, so a later call
     * never overtakes an earlier one.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Guards against starting a second polling loop and ends the current loop at its next tick.
     */
    private var activo = false
    /** The polling tick, kept so detener can drop the one already scheduled. */
    private val tick = Runnable { consultar() }

    /**
     * Read on every poll, so a change takes effect at the next request and the next delay.
     */
    var jugando = false // en partida: se avisa al servidor y el sondeo va más lento

    val token: String get() = prefs.getString("token", "") ?: ""
    val codigo: String get() = prefs.getString("codigo", "") ?: ""
    val apodo: String get() = prefs.getString("apodo", "") ?: ""
    /**
     * Both token and nickname must be stored. olvidar clears both, which stops polling from
     * sending requests.
     */
    val tiene: Boolean get() = token.isNotEmpty() && apodo.isNotEmpty()
    /**
     * Splits only six-character codes, so "ABC123" becomes "ABC-123". Any other length, including
     * an empty code, is returned unchanged.
     */
    val codigoBonito: String
        get() = if (codigo.length == 6) "${codigo.substring(0, 3)}-${codigo.substring(3)}" else codigo

    /** Avatar de Mi Personaje del jugador. "" = aún no elegido; se guarda local y se
     *  sincroniza con la cuenta. */
    val avatar: String get() = prefs.getString("avatar", "") ?: ""

    /** Vínculo con Facebook guardado; vacío si no está vinculada. */
    val facebook: String get() = prefs.getString("facebook", "") ?: ""

    data class Amigo(
        val codigo: String,
        val apodo: String,
        val enLinea: Boolean,
        val jugando: Boolean,
        val avatar: String = "",
    )

    /**
     * enviada is a var, so an entry can be marked after the search list is built without
     * rebuilding the list.
     */
    data class Jugador(
        val codigo: String,
        val apodo: String,
        val enLinea: Boolean,
        var enviada: Boolean,
        val avatar: String = "",
    )
    /**
     * Replaced as a whole list on each poll and never changed in place. The same applies to
     * solicitudes.
     */
    var amigos: List<Amigo> = emptyList(); private set
    var solicitudes: List<Pair<String, String>> = emptyList(); private set // (código, apodo)
    /** Avatar de cada código conocido (amigos y solicitudes): se llena de las respuestas
     *  del servidor. */
    val avatares = HashMap<String, String>()
    var encontrados: List<Jugador> = emptyList(); private set
    /**
     * Remembers which friend requests were already notified, so a request seen on every poll
     * raises only one notice.
     */
    private val solicitudesVistas = HashSet<String>()
    private val salasVistas = HashSet<String>() // códigos de sala ya avisados (avisa una vez)
    /**
     * Text form of the last lists passed to alCambiar. An empty value forces the next comparison
     * to differ.
     */
    private var ultimaFirma = ""

    fun empezar() {
        if (activo) return
        activo = true
        consultar()
    }
    fun detener() { activo = false; principal.removeCallbacks(tick) }

    /**
     * Only the first call, from empezar, starts the loop. After that, each run schedules the next
     * one.
     */
    private fun consultar() {
        if (!activo) return
        if (tiene) post("/yo", JSONObject().put("token", token).put("jugando", if (jugando) 1 else 0)) { code, j ->
            when {
                // A 401 wipes the stored account and notifies listeners. Later ticks keep running
                // but send nothing while tiene is false.
                code == 401 -> { olvidar(); alCambiar() }
                code == 200 && j != null -> leer(j)
            }
        }
        // Rescheduled whatever the request outcome, every 12 s in a game and every 5 s otherwise.
        // detener removes the scheduled tick, so a quick empezar again runs a single loop.
        principal.postDelayed(tick, if (jugando) 12_000L else 5_000L)
    }

    /** Consulta ya mismo en vez de esperar el ciclo. */
    fun ya(): Boolean = principal.post {
        // Runs once on the main thread. Unlike consultar, it does not reschedule and ignores a
        // 401. It returns whether the Handler accepted the task.
        if (tiene) post("/yo", JSONObject().put("token", token).put("jugando", if (jugando) 1 else 0)) { code, j ->
            if (code == 200 && j != null) leer(j)
        }
    }

    /**
     * Runs on the main thread. Missing arrays become empty lists, so a reply without "amigos"
     * empties the friend list.
     */
    private fun leer(j: JSONObject) {
        amigos = lista(j.optJSONArray("amigos")).map {
            Amigo(
                it.optString("codigo"), it.optString("apodo"),
                it.optInt("enLinea") == 1, it.optInt("jugando") == 1,
                it.optString("avatar"),
            )
        }
        solicitudes = lista(j.optJSONArray("solicitudes")).map {
            avatares[it.optString("codigo")] = it.optString("avatar")
            it.optString("codigo") to it.optString("apodo")
        }
        amigos.forEach { avatares[it.codigo] = it.avatar }
        // El servidor devuelve el avatar guardado: lo dejamos local para pintarlo de entrada.
        j.optString("avatar").takeIf { it.isNotEmpty() }?.let {
            // Only a non-empty server avatar replaces the local one, so a reply without one keeps
            // the local choice.
            prefs.edit().putString("avatar", it).apply()
        }

        for ((codigo, apodo) in solicitudes) {
            // HashSet.add is true only the first time a code is seen, so each request is announced
            // once per instance.
            if (solicitudesVistas.add(codigo)) alNotificar(Noticia("$apodo quiere ser tu amigo", "ACEPTAR", codigo))
        }
        // Avisos del servidor, salvo los de amistad y los de nuevos jugadores.
        for (a in lista(j.optJSONArray("avisos"))) {
            val texto = a.optString("texto")
            // Skips texts already covered by the solicitudes loop above, plus new-player notices.
            if (texto.contains("quiere ser tu amigo") || texto.startsWith("Nuevo jugador")) continue
            alNotificar(Noticia(texto))
        }
        // Salas abiertas de un amigo: se avisa una sola vez por sala, no en cada consulta.
        for (s in lista(j.optJSONArray("salas"))) {
            val sala = s.optString("mesa")
            // Keyed by the "mesa" value, so the same room is announced only once even across many
            // polls.
            if (salasVistas.add(sala)) {
                alNotificar(Noticia(s.optString("apodo") + " te invita a su sala $sala", "UNIRSE", sala))
            }
        }
        // Relies on data-class toString. For example, a friend switching enLinea from false to
        // true changes the string and triggers alCambiar.
        val firma = "$amigos$solicitudes"
        if (firma != ultimaFirma) {
            ultimaFirma = firma
            alCambiar()
        }
    }

    fun crear(apodo: String, fin: (error: String?) -> Unit) =
        post("/cuenta", JSONObject().put("apodo", apodo)) { code, j ->
            if (code == 200 && j != null) {
                // Stores the nickname the server returns, not the one typed, before asking for a
                // first refresh.
                prefs.edit()
                    .putString("token", j.optString("token"))
                    .putString("codigo", j.optString("codigo"))
                    .putString("apodo", j.optString("apodo"))
                    .putString("avatar", j.optString("avatar"))
                    .apply()
                ya()
                fin(null)
            } else fin(error(code, j, "No se pudo crear la cuenta"))
        }

    fun cambiarApodo(nuevo: String, fin: (error: String?) -> Unit) =
        post("/apodo", JSONObject().put("token", token).put("apodo", nuevo)) { code, j ->
            if (code == 200) {
                // The server receives nuevo unchanged, but the local copy is stored trimmed.
                prefs.edit().putString("apodo", nuevo.trim()).apply()
                fin(null)
            } else fin(error(code, j, "No se pudo cambiar"))
        }

    /** Guarda el avatar de Mi Personaje en la cuenta. */
    fun guardarAvatar(av: String, fin: (error: String?) -> Unit) =
        post("/avatar", JSONObject().put("token", token).put("avatar", av)) { code, j ->
            if (code == 200) {
                prefs.edit().putString("avatar", av).apply()
                fin(null)
            } else fin(error(code, j, "No se pudo guardar el avatar"))
        }

    fun agregar(cod: String) = accion("/amigos/agregar", cod, "Solicitud enviada: serán amigos cuando la acepte")

    fun aceptar(cod: String) {
        accion("/amigos/aceptar", cod, "¡Ya son amigos!")
        // Lets the same code raise a new notice if it shows up again as a request. This runs as
        // soon as the request is queued, not after the reply.
        solicitudesVistas.remove(cod)
    }

    fun rechazar(cod: String) = accion("/amigos/rechazar", cod, null)

    fun quitar(cod: String) = accion("/amigos/quitar", cod, "Amigo eliminado")

    fun invitar(cod: String, mesa: String) =
        post("/invitar", JSONObject().put("token", token).put("codigo", cod).put("mesa", mesa)) { code, j ->
            alNotificar(Noticia(if (code == 200) "Invitación enviada" else error(code, j, "No se pudo invitar")))
        }

    /**
     * On failure encontrados keeps the previous results, and fin is called either way.
     */
    fun buscar(texto: String, fin: () -> Unit) =
        post("/jugadores", JSONObject().put("token", token).put("buscar", texto)) { code, j ->
            if (code == 200 && j != null) {
                encontrados = lista(j.optJSONArray("jugadores")).map {
                    Jugador(
                        it.optString("codigo"), it.optString("apodo"),
                        it.optInt("enLinea") == 1, it.optInt("enviada") == 1,
                        it.optString("avatar"),
                    )
                }
            }
            fin()
        }

    private fun accion(ruta: String, cod: String, listo: String?) =
        post(ruta, JSONObject().put("token", token).put("codigo", cod.trim().uppercase().replace("-", ""))) { code, j ->
            if (code != 200) alNotificar(Noticia(error(code, j, "No se pudo")))
            else if (listo != null) alNotificar(Noticia(listo))
            // Refreshes after every action, successful or not, so the lists reflect the server's
            // state.
            ya()
        }

    /** Salas abiertas que lista el servidor; null si la consulta falla. */
    fun salas(fin: (List<SalaAbierta>?) -> Unit) =
        post("/salas", JSONObject().put("token", token)) { code, j ->
            fin(if (code == 200 && j != null) {
                lista(j.optJSONArray("salas")).map {
                    SalaAbierta(
                        it.optString("sala"), it.optString("anfitrion"),
                        it.optInt("privada") == 1, it.optInt("amigo") == 1, it.optInt("nivel"),
                    )
                }
            } else null)
        }

    /** Pregunta al servidor si el jugador tiene la colección completa; null si falla. */
    fun completo(fin: (Boolean?) -> Unit) =
        post("/completo", JSONObject().put("token", token)) { code, j ->
            fin(if (code == 200 && j != null) j.optInt("completo") == 1 else null)
        }

    /** Sube el progreso local y mezcla lo que devuelve el servidor (nivel, récord, bajas y
     *  logros); guarda también el vínculo con Facebook. `fin` avisa al terminar. */
    fun sincronizar(p: Progreso, fin: () -> Unit = {}) {
        // With no account, fin runs at once on the caller's thread instead of being posted to the
        // main thread.
        if (!tiene) return fin()
        post("/progreso", JSONObject()
                .put("token", token)
                .put("nivel", p.nivel)
                .put("record", p.record)
                .put("bajas", p.bajas)
                .put("logros", JSONArray(p.logros.toList()))) { code, j ->
            if (code == 200 && j != null) {
                // A missing "logros" array is merged as an empty list.
                val srv = j.optJSONArray("logros")
                p.mezclar(
                    j.optInt("nivel"), j.optInt("record"), j.optInt("bajas"),
                    if (srv == null) emptyList() else (0 until srv.length()).map { srv.optString(it) },
                )
                // optString yields an empty value when the field is absent, which clears the
                // stored link.
                prefs.edit().putString("facebook", j.optString("facebook")).apply()
            }
            fin()
        }
    }

    /** Consulta si el servidor acepta entrar con Facebook. Devuelve false ante cualquier fallo. */
    fun facebookActivo(fin: (Boolean) -> Unit) =
        post("/fb/estado", JSONObject()) { code, j ->
            fin(code == 200 && j != null && j.optInt("activo") == 1)
        }

    /** Dirección para entrar con Facebook, con el token de la cuenta. */
    val urlFacebook: String get() = "$BASE/fb/entrar?token=" + URLEncoder.encode(token, "UTF-8")

    fun canjearFacebook(c: String, fin: (error: String?) -> Unit) =
        post("/fb/canjear", JSONObject().put("c", c)) { code, j ->
            if (code == 200 && j != null) {
                prefs.edit()
                    .putString("token", j.optString("token"))
                    .putString("codigo", j.optString("codigo"))
                    .putString("apodo", j.optString("apodo"))
                    .putString("avatar", j.optString("avatar"))
                    .putString("facebook", j.optString("facebook"))
                    .apply()
                // Cuenta nueva: se suelta todo lo ligado a la anterior.
                amigos = emptyList()
                solicitudes = emptyList()
                // Resetting the signature makes the next leer call alCambiar even if the new lists
                // print the same.
                ultimaFirma = ""
                ya()
                fin(null)
            } else fin(error(code, j, "No se pudo entrar con Facebook"))
        }

    fun desvincularFacebook(fin: (error: String?) -> Unit) =
        post("/fb/desvincular", JSONObject().put("token", token)) { code, j ->
            if (code == 200) prefs.edit().putString("facebook", "").apply()
            // The link is cleared locally only on 200, and the error text comes from the same
            // status code.
            fin(if (code == 200) null else error(code, j, "No se pudo desvincular"))
        }

    fun olvidar() {
        prefs.edit().clear().apply()
        amigos = emptyList()
        solicitudes = emptyList()
    }

    /**
     * Code 0 means no HTTP status was obtained because post hit an exception first. Otherwise the
     * server's "detail" is used, or the fallback when it is missing or empty.
     */
    private fun error(code: Int, j: JSONObject?, otro: String): String = when (code) {
        0 -> "Sin conexión: revisa tu internet"
        else -> j?.optString("detail").takeUnless { it.isNullOrEmpty() } ?: otro
    }

    private fun lista(a: JSONArray?): List<JSONObject> {
        if (a == null) return emptyList()
        // Skips entries that are not JSON objects instead of failing.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /**
     * fin always runs exactly once on the main thread. On any exception the code stays 0 and j
     * stays null.
     */
    private fun post(ruta: String, cuerpo: JSONObject, fin: (code: Int, j: JSONObject?) -> Unit) {
        hilo.execute {
            var code = 0
            var j: JSONObject? = null
            try {
                // Allows 10 s to connect and 15 s to read.
                val conn = (URL("$BASE$ruta").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
                code = conn.responseCode
                // Error replies are read from errorStream, so a server "detail" message still
                // reaches error(). Either stream may be null, which leaves j null.
                val flujo = if (code in 200..299) conn.inputStream else conn.errorStream
                val texto = flujo?.bufferedReader()?.use { it.readText() }
                // A body that is not JSON keeps the real status code but leaves j null.
                if (texto != null) try { j = JSONObject(texto) } catch (_: Exception) { }
                conn.disconnect()
            } catch (_: Exception) {
            }
            // Posting back keeps every callback, and the fields it writes, on the main thread.
            principal.post { fin(code, j) }
        }
    }

    companion object {
        private const val BASE = "https://juegos.example/api/centinela/condor"
    }
}
