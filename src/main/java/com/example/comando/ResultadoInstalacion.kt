/*
 * Turns a PackageInstaller status broadcast into calls on the current Updater: a pending
 * confirmation is launched for the user, and each failure code becomes a user-facing message
 * passed to fallo. When Updater.actual is null, nothing is reported, though the confirmation
 * screen is still started.
 */
package com.example.comando

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Recibe el informe de PackageInstaller y avisa al Updater activo. */
class ResultadoInstalacion : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val agente = Updater.actual
        // A missing status extra defaults to STATUS_FAILURE and so falls through to the generic
        // message.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra; older versions only have the untyped
                // one.
                val confirmacion: Intent? = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirmacion != null) {
                    try {
                        // NEW_TASK is needed because a receiver's context is not an Activity.
                        context.startActivity(confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        agente?.confirmacionPedida()
                    } catch (_: Exception) {
                        agente?.fallo("No se pudo abrir el instalador")
                    }
                } else {
                    agente?.fallo("No se pudo instalar")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> { /* instalada: nada que avisar */ }
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                agente?.fallo("Se canceló la instalación")
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                agente?.fallo("Android no aceptó la actualización")
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                agente?.fallo("No hay espacio en el teléfono")
            else ->
                agente?.fallo("No se pudo instalar")
        }
    }
}
