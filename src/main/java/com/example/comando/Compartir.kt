/*
 * Builds a 1080×1350 PNG card and a caption for either an unlocked achievement (Logro) or overall
 * progress (Progreso), then hands both to the Android share chooser. compartir writes the bitmap
 * from tarjeta to a cache file, exposes it through FileProvider and attaches the caption from
 * texto. tarjeta paints back to front: gradient sky, glow, mountain silhouette, title and stripes,
 * central content, hero sprite, then the footer ribbon. All text helpers share one Paint, letra,
 * and each call overwrites its size, typeface, style and color.
 */
package com.example.comando

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Compartir logros/avance como IMAGEN (PNG) con Android Sharesheet.
 * Tarjeta 1080×1350 con el héroe de Sprites, medalla para
 * logros o estadísticas para el avance. Invitación a jugar al final.
 */
object Compartir {
    const val W = 1080
    const val H = 1350
    const val ENLACE = "https://juegos.example"

    /**
     * A non-null logro selects the achievement caption; otherwise the mission shown is p.nivel +
     * 1, so nivel is counted from zero.
     */
    fun texto(logro: Logro?, p: Progreso): String =
        if (logro != null) {
            "🏅 ¡Gané el logro «${logro.titulo}» en Comando Cóndor! ${logro.descripcion}." +
                " 🇨🇴 Descárgalo gratis: $ENLACE"
        } else {
            "🎖️ Voy en la misión ${p.nivel + 1} de ${Levels.COUNT} de Comando Cóndor, con" +
                " ${p.logros.size} logros y récord de ${miles(p.record)} puntos." +
                " ¿Me superas? 🇨🇴 Descárgalo gratis: $ENLACE"
        }

    /**
     * Formats with the default locale's grouping, then turns commas into dots, e.g. 1234567 →
     * "1,234,567" → "1.234.567" under a comma-grouping locale.
     */
    fun miles(n: Int): String =
        "%,d".format(n).replace(',', '.')

    fun tarjeta(logro: Logro?, p: Progreso): Bitmap {
        // ARGB_8888 keeps the alpha channel that the glow and footer ribbon blend with.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val ancho = W.toFloat(); val alto = H.toFloat()
        val pp = Paint(Paint.ANTI_ALIAS_FLAG)

        // ── Fondo: cielo → suelo + sol + montañas ──
        pp.shader = LinearGradient(0f, 0f, 0f, alto,
            intArrayOf(0xFF0B1330.toInt(), 0xFF3A1D3F.toInt(), 0xFFB4532A.toInt(), 0xFF2A1A2E.toInt()),
            floatArrayOf(0f, 0.38f, 0.62f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, ancho, alto, pp)
        // Glow centred at 60% of the height with radius 330, fading to fully transparent at its
        // edge.
        pp.shader = RadialGradient(ancho / 2f, alto * 0.6f, 330f,
            0x99FFB74D.toInt(), 0x00FFB74D, Shader.TileMode.CLAMP)
        c.drawCircle(ancho / 2f, alto * 0.6f, 330f, pp)
        // The shader must be cleared, because while one is set it overrides pp.color and the
        // mountains would not get their solid fill.
        pp.shader = null
        pp.color = 0xFF221632.toInt()
        // Ridge line crossing the full width with peaks between 56% and 72% of the height, closed
        // along the bottom edge so the fill covers everything below it.
        val path = Path().apply {
            moveTo(0f, alto * 0.72f); lineTo(ancho * 0.18f, alto * 0.6f); lineTo(ancho * 0.36f, alto * 0.7f)
            lineTo(ancho * 0.58f, alto * 0.56f); lineTo(ancho * 0.8f, alto * 0.68f); lineTo(ancho, alto * 0.6f)
            lineTo(ancho, alto); lineTo(0f, alto); close()
        }
        c.drawPath(path, pp)

        // ── Título + bandera ──
        escribir(c, "COMANDO CÓNDOR", ancho / 2f, 150f, 104f, 0xFFFFC107.toInt(), true)
        // Centred 520-wide stripe block at y=185: per bandera, the first stripe is 22 high and the
        // next two 11 each.
        bandera(c, ancho / 2f - 260f, 185f, 520f, 22f)

        // ── Contenido central ──
        if (logro != null) {
            medalla(c, ancho / 2f, 360f, 92f)
            escribir(c, "LOGRO DESBLOQUEADO", ancho / 2f, 520f, 40f, 0xFFB0BEC5.toInt(), false)
            // ajustar shrinks long titles, e.g. a 25-character title gets min(76, 1500/25) = 60.
            escribir(c, logro.titulo.uppercase(), ancho / 2f, 600f, ajustar(logro.titulo, 76f), 0xFFFFFFFF.toInt(), true)
            // The description's baseline is y=660; if it wraps, the second line lands 45 px lower
            // (36 × 1.25).
            parrafo(c, logro.descripcion, ancho / 2f, 660f, 36f, 0xFFFFE0B2.toInt())
        } else {
            escribir(c, "MI AVANCE", ancho / 2f, 330f, 64f, 0xFFFFFFFF.toInt(), true)
            escribir(c, "Misión ${p.nivel + 1} de ${Levels.COUNT}", ancho / 2f, 420f, 54f,
                0xFFFFE0B2.toInt(), true)
            escribir(c, "${p.logros.size} de ${Logros.todos.size} logros", ancho / 2f, 500f, 44f,
                0xFFFFD54F.toInt(), false)
        }

        // ── Héroe de pixeles al pie de la tarjeta ──
        c.save()
        // save/restore keeps this translate and 9.5× scale away from the footer drawn afterwards.
        c.translate(ancho / 2f - 108f, 1088f)
        c.scale(9.5f, 9.5f)
        Sprites().heroPose(c, -0.25f, true, 0.4f)
        c.restore()

        // ── Cinta inferior: récord + invitación ──
        pp.color = 0xCC000000.toInt()
        // Footer ribbon inset 70 px on each side, behind the three footer lines at y=1165, 1225
        // and 1268.
        c.drawRoundRect(70f, 1100f, ancho - 70f, 1290f, 30f, 30f, pp)
        escribir(c, "Récord: ${miles(p.record)} puntos  ·  ${p.logros.size}/${Logros.todos.size} logros",
            ancho / 2f, 1165f, 38f, 0xFFFFFFFF.toInt(), true)
        escribir(c, "Descárgalo gratis: juegos.example", ancho / 2f, 1225f, 38f,
            0xFF69F0AE.toInt(), true)
        escribir(c, "Hecho en Colombia por Estudio Ejemplo", ancho / 2f, 1268f, 28f,
            0xFFB0BEC5.toInt(), false)
        return bmp
    }

    /** Guarda la tarjeta y abre el Sharesheet. */
    fun compartir(a: Activity, logro: Logro?, p: Progreso) {
        // The fixed name means each share overwrites the previous card in the cache folder.
        val dir = File(a.cacheDir, "compartir").apply { mkdirs() }
        val file = File(dir, "comando_condor.png")
        // use closes the stream even if compress throws; the quality value 100 has no effect on
        // lossless PNG.
        FileOutputStream(file).use { tarjeta(logro, p).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for this package whose paths cover the
        // cache subfolder, otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.archivos", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, texto(logro, p))
            // Setting clipData together with the read-grant flag lets the permission reach
            // whichever app is picked in the chooser.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        a.startActivity(Intent.createChooser(intent,
            if (logro != null) "Compartir logro" else "Compartir mi avance"))
    }

    // ── Utilidades de dibujo ──

    private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Keeps roughly 1500 px divided by the character count; maxOf(1, …) avoids dividing by zero,
     * so an empty title gets maxSize.
     */
    private fun ajustar(t: String, maxSize: Float): Float =
        minOf(maxSize, 1500f / maxOf(1, t.length))

    /**
     * Text is drawn twice at the same point: a dark rounded stroke 16% of the size wide, then the
     * fill in color, giving an outline. Centre alignment makes x the horizontal centre; y is the
     * baseline.
     */
    private fun escribir(c: Canvas, t: String, x: Float, y: Float, tam: Float, color: Int, negrita: Boolean) {
        letra.textSize = tam
        letra.typeface = if (negrita) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        letra.style = Paint.Style.STROKE; letra.strokeWidth = tam * 0.16f
        letra.strokeJoin = Paint.Join.ROUND; letra.color = 0xFF1A0A0A.toInt()
        c.drawText(t, x, y, letra)
        letra.style = Paint.Style.FILL; letra.color = color
        c.drawText(t, x, y, letra)
    }

    /** Rompe la descripción en dos líneas centradas si no cabe en una. */
    private fun parrafo(c: Canvas, t: String, x: Float, y: Float, tam: Float, color: Int) {
        // The size is set before measuring so the 920 px width check matches the drawn text.
        letra.textSize = tam
        if (letra.measureText(t) < 920f) { escribir(c, t, x, y, tam, color, false); return }
        val w = t.split(" ")
        // Starts at the middle word and moves the split left until the first line fits or i
        // reaches 1, e.g. 7 words start at i=3; the second line takes the rest unmeasured.
        var i = w.size / 2
        while (i > 1 && letra.measureText(w.take(i).joinToString(" ")) > 920f) i--
        escribir(c, w.take(i).joinToString(" "), x, y, tam, color, false)
        escribir(c, w.drop(i).joinToString(" "), x, y + tam * 1.25f, tam, color, false)
    }

    /**
     * Three full-width stripes stacked downward: the first h tall, then two of h/2, 2h in total.
     */
    private fun bandera(c: Canvas, x: Float, y: Float, w: Float, h: Float) {
        val p = Paint()
        p.color = 0xFFFCD116.toInt(); c.drawRect(x, y, x + w, y + h, p)
        p.color = 0xFF003893.toInt(); c.drawRect(x, y + h, x + w, y + h * 1.5f, p)
        p.color = 0xFFCE1126.toInt(); c.drawRect(x, y + h * 1.5f, x + w, y + h * 2f, p)
    }

    /** Medalla dibujada con primitivas (centro x,y, radio r). */
    private fun medalla(c: Canvas, cx: Float, cy: Float, r: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // cintas
        listOf(-0.55f to 0xFFFCD116.toInt(), -0.18f to 0xFF003893.toInt(), 0.18f to 0xFFCE1126.toInt())
            .forEach { (dx, color) ->
                p.color = color
                // Three ribbons 0.37r wide spanning about −0.55r to 0.55r, running from 1.9r to
                // 0.6r above the centre; the disk drawn next covers their lower ends.
                c.drawRect(cx + dx * r, cy - r * 1.9f, cx + (dx + 0.37f) * r, cy - r * 0.6f, p)
            }
        // disco dorado con gradiente
        p.shader = RadialGradient(cx - r * 0.3f, cy - r * 0.3f, r * 1.3f,
            0xFFFFF59D.toInt(), 0xFFC68A00.toInt(), Shader.TileMode.CLAMP)
        // The highlight sits up and to the left of the centre, so the disk shades from light to
        // dark gold.
        c.drawCircle(cx, cy, r, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.09f; p.color = 0xFF8D6200.toInt()
        c.drawCircle(cx, cy, r * 0.78f, p); p.style = Paint.Style.FILL
        // estrella
        val star = Path()
        // Ten vertices 36° apart starting straight up, alternating outer radius 0.55r and inner
        // 0.23r, form a five-pointed star.
        for (i in 0 until 10) {
            val ang = -Math.PI / 2 + i * Math.PI / 5
            val rad = if (i % 2 == 0) r * 0.55f else r * 0.23f
            val px = cx + (rad * Math.cos(ang)).toFloat()
            val py = cy + (rad * Math.sin(ang)).toFloat()
            if (i == 0) star.moveTo(px, py) else star.lineTo(px, py)
        }
        star.close(); p.color = 0xFF8D6200.toInt(); c.drawPath(star, p)
    }
}
