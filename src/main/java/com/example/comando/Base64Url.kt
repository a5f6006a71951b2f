package com.example.comando

import java.io.ByteArrayOutputStream

/**
 * Base64 sin dependencias. Acepta variante URL-safe (-_) y estándar (+/);
 * ignora espacios al principio y al final y el relleno '='.
 */
object Base64Url {
    private const val STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray = decodeStd(s.replace('-', '+').replace('_', '/'))

    fun decodeStd(s: String): ByteArray {
        val clean = s.trim().trimEnd('=')
        val out = ByteArrayOutputStream()
        var bits = 0
        var value = 0
        for (c in clean) {
            val idx = STD.indexOf(c)
            if (idx < 0) throw IllegalArgumentException("Base64 no válido")
            // Every 6-bit symbol is buffered and a byte is emitted once 8 bits are available. "QQ"
            // gives 12 bits, so one byte, and the 4 spare bits are dropped.
            value = (value shl 6) or idx
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((value shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
