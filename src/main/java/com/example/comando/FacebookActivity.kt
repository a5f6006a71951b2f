package com.example.comando

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

/** Recibe la vuelta del login con Facebook: canjea el código "c" de la dirección, sincroniza la
    cuenta y cierra. */
class FacebookActivity : Activity() {
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        // Opened straight from the login return, so the account may not exist until this call.
        EnLinea.iniciar(this)
        val codigo = intent?.data?.getQueryParameter("c") ?: ""
        // Without a code there is nothing to redeem.
        if (codigo.isEmpty()) { finish(); return }
        EnLinea.cuenta.canjearFacebook(codigo) { error ->
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                finish()
            } else {
                // Progress is synced only after a successful exchange.
                EnLinea.cuenta.sincronizar(Progreso(this)) {
                    Toast.makeText(this, "¡Listo, ${EnLinea.cuenta.apodo}! Tu avance queda guardado con Facebook",
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
}
