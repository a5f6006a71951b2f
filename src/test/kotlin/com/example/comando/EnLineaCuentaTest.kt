/*
 * Drives EnLineaActivity's on-screen fields and buttons against the test server and checks the
 * outcome two ways: through the Cuenta object the test shares with the screen, and through direct
 * server calls made as other players created by otro. Each test creates its own account with
 * cuentaPropia before opening the activity. Server replies arrive asynchronously, so every check
 * that depends on them sits behind an esperar condition rather than being asserted right after a
 * press.
 */
package com.example.comando

import com.example.comando.ServidorPrueba.cuentaPropia
import com.example.comando.ServidorPrueba.escribir
import com.example.comando.ServidorPrueba.esperar
import com.example.comando.ServidorPrueba.fila
import com.example.comando.ServidorPrueba.muestra
import com.example.comando.ServidorPrueba.otro
import com.example.comando.ServidorPrueba.post
import com.example.comando.ServidorPrueba.pulsar
import com.example.comando.ServidorPrueba.toast
import com.example.comando.ServidorPrueba.yo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Vestíbulo en línea (EnLineaActivity + Cuenta) contra el sustituto del servidor del juego:
 *  nombre, cambio de nombre y amigos. */
@RunWith(RobolectricTestRunner::class)
class EnLineaCuentaTest {
    /**
     * Runs the activity through its full setup lifecycle so its views exist before escribir and
     * pulsar act on them.
     */
    private fun abrir() = Robolectric.buildActivity(EnLineaActivity::class.java).setup().get()

    @Test
    fun eligeYCambiaElNombre() {
        // Created without a name, so the wait below only passes once the screen's GUARDAR has made
        // the account exist (tiene).
        val cuenta = cuentaPropia(RuntimeEnvironment.getApplication())
        val a = abrir()
        val nombre = ServidorPrueba.apodo("Ana")
        a.escribir("Nombre de usuario", nombre)
        a.pulsar("GUARDAR")
        esperar("cuenta") { cuenta.tiene }
        assertEquals(nombre, cuenta.apodo)
        // codigo is the raw six-character code; the screen shows the codigoBonito form of it.
        assertEquals(6, cuenta.codigo.length)
        assertTrue(a.muestra("Tu código para que te agreguen: " + cuenta.codigoBonito))

        a.pulsar("CAMBIAR NOMBRE")
        // Replaces the first three characters of the generated name, so "Ana123" would become
        // "Anita123" with the same tail.
        a.escribir("Nombre de usuario", "Anita" + nombre.drop(3))
        a.pulsar("GUARDAR")
        esperar("nombre nuevo") { cuenta.apodo == "Anita" + nombre.drop(3) }
        // El servidor lo guardó: otro jugador lo encuentra con el nombre nuevo.
        val busca = post("/jugadores", JSONObject().put("token", otro("Beto").getString("token")).put("buscar", cuenta.apodo))
        assertEquals(cuenta.codigo, busca.getJSONArray("jugadores").getJSONObject(0).getString("codigo"))
    }

    @Test
    fun amigosPorCodigoYPorNombre() {
        val cuenta = cuentaPropia(RuntimeEnvironment.getApplication(), "Ana")
        val b = otro("Beto"); val c = otro("Caro")
        val a = abrir()
        // Por código (con guion, como se lo dicta un amigo): el otro lo acepta.
        a.escribir("Código (ABC-DEF)", b.getString("codigo").chunked(3).joinToString("-"))
        a.pulsar("AGREGAR")
        esperar("solicitud en B") { yo(b).getJSONArray("solicitudes").toString().contains(cuenta.codigo) }
        // Beto accepts through the server directly, not through any screen.
        post("/amigos/aceptar", JSONObject().put("token", b.getString("token")).put("codigo", cuenta.codigo))
        // After ya(), the wait expects Beto in amigos, the screen to list him as online, and a
        // toast about the accepted request.
        cuenta.ya()
        esperar("B amigo") { cuenta.amigos.any { it.codigo == b.getString("codigo") } }
        assertTrue(a.muestra(b.getString("apodo") + "  ·  en línea"))
        assertTrue(toast().contains("aceptó tu solicitud"))

        // Por nombre: la búsqueda lo muestra y AGREGAR le manda la solicitud.
        a.escribir("Buscar por nombre", c.getString("apodo"))
        a.pulsar("BUSCAR")
        esperar("búsqueda") { cuenta.encontrados.any { it.codigo == c.getString("codigo") } }
        // fila picks Caro's search-result row, marked "⚪ ", so this AGREGAR is the one in that row
        // and not the one beside the code field.
        a.pulsar("AGREGAR", a.fila("⚪ " + c.getString("apodo")))
        esperar("solicitud en C") { yo(c).getJSONArray("solicitudes").toString().contains(cuenta.codigo) }
        assertTrue(a.muestra("enviada"))
    }

    @Test
    fun aceptaYRechazaSolicitudes() {
        val cuenta = cuentaPropia(RuntimeEnvironment.getApplication(), "Ana")
        val d = otro("Dani"); val e = otro("Eva")
        // Both requests are sent before the activity opens, so the two solicitudes must come from
        // what the account loads afterwards.
        post("/amigos/agregar", JSONObject().put("token", d.getString("token")).put("codigo", cuenta.codigo))
        post("/amigos/agregar", JSONObject().put("token", e.getString("token")).put("codigo", cuenta.codigo))
        val a = abrir()
        esperar("dos solicitudes") { cuenta.solicitudes.size == 2 }
        // Each button is pressed inside the matching player's row; afterwards Dani is a friend on
        // both sides and Eva has no friends.
        a.pulsar("ACEPTAR", a.fila(d.getString("apodo")))
        a.pulsar("✕", a.fila(e.getString("apodo")))
        esperar("listas al día") { cuenta.solicitudes.isEmpty() && cuenta.amigos.size == 1 }
        assertEquals(d.getString("codigo"), cuenta.amigos[0].codigo)
        assertEquals(cuenta.codigo, yo(d).getJSONArray("amigos").getJSONObject(0).getString("codigo"))
        assertEquals(0, yo(e).getJSONArray("amigos").length())
        // Reglas del servidor: un código que no existe o el propio llegan como aviso con su "detail".
        cuenta.agregar("OOO-OOO")
        esperar("código inexistente") { toast() == "No hay ningún jugador con ese código" }
        cuenta.agregar(cuenta.codigo)
        esperar("código propio") { toast() == "Ese es tu propio código" }
    }
}
