/*
 * Drives ActivationActivity through its text fields and the "Activar" button. An incomplete code
 * only shows a local prompt, while a full code waits for the server's rejection. Licensing still
 * reports locked at the end.
 */
package com.example.comando

import com.example.comando.ServidorPrueba.escribir
import com.example.comando.ServidorPrueba.esperar
import com.example.comando.ServidorPrueba.muestra
import com.example.comando.ServidorPrueba.pulsar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Activación (ActivationActivity + Licensing) contra el sustituto del servidor de licencias,
 *  que siempre rechaza. */
@RunWith(RobolectricTestRunner::class)
class ServidorLicenciaTest {
    @Test
    fun activarMuestraElRechazo() {
        val a = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        a.escribir("Correo", "ana@example.com")
        // Un código corto no llega a mandarse.
        a.escribir("Licencia (CC-XXXX-XXXX-XXXX)", "CC-1234")
        a.pulsar("Activar")
        assertTrue(a.muestra("Escribe tu correo y tu licencia completa."))
        // Entered in lowercase; the rejection message below shows it in uppercase, so the code is
        // normalized before it is shown.
        a.escribir("Licencia (CC-XXXX-XXXX-XXXX)", "cc-1234-5678-9abc")
        a.pulsar("Activar")
        esperar("rechazo") { a.muestra("La licencia CC-1234-5678-9ABC no existe o no es de ese correo.") }
        // A rejected code leaves the game locked.
        assertFalse(Licensing(a).isUnlocked())
    }
}
