/*
 * Draws every game visual procedurally on an Android Canvas: soldiers, enemies, bosses, pickups,
 * bullets and effects, with no bitmaps. Small primitives paint flat or shaded pieces. Body-part
 * methods build heads, limbs and the rifle from them, and figure methods combine those into whole
 * soldiers posed either by a run phase or by a Pose object. Public entry points take game objects,
 * move the canvas to them and choose a drawing by kind or state. All methods share mutable Paint,
 * Path and RectF scratch objects, so calls must run one after another on one thread; y grows
 * downward, and soldier figures are drawn with their origin on the ground under the feet.
 */
package com.example.comando

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Todo el dibujo del juego, 100 % por código. */
class Sprites {

    companion object {
        const val LAND_TIME = 0.14f
        const val SURFACE = 10f
    }

    /**
     * Hard-edged paint used by r and camoBlots. Each call overwrites its color, so no caller can
     * rely on it keeping a value between calls.
     */
    val paint = Paint().apply { isAntiAlias = false }
    /**
     * Shared antialiased paint for circles, ovals, pieces and path fills. Some methods switch it
     * to STROKE and set it back to FILL afterwards. circle and oval reset FILL themselves, but
     * part, ball and the path fills only set the color, so a stroke pass that skipped the reset
     * would outline those shapes.
     */
    private val aa = Paint().apply { isAntiAlias = true }
    /**
     * Centered alignment makes drawText's x the middle of the letter. sensor and item set color
     * and size before each use.
     */
    private val text = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    /**
     * Scratch Path and RectF are reset or overwritten before each use, and no method holds onto
     * them across calls.
     */
    private val path = Path()
    private val rect = RectF()

    /**
     * Built once and used by drawPlayer and heroPose. Its tenth argument is true, while every
     * enemy palette below passes false.
     */
    val hero = Palette(
        0xFF5A6B32.toInt(), 0xFF3B4720.toInt(), 0xFF2E3A18.toInt(), 0xFFC68E5E.toInt(), 0xFF5F7240.toInt(),
        0xFF3E4B27.toInt(), 0xFF8C9A5B.toInt(), 0xFF3A3F2A.toInt(), 0xFF1A1A1A.toInt(), true
    )

    /**
     * Builds a new Palette on each call. kind is read only in the fallback branch: SNOW, LAB,
     * CANYON and HANGAR return the same palette for every kind, so a grenadier there matches the
     * other soldiers.
     */
    fun enemyPalette(theme: Theme, kind: Int = 0): Palette = when (theme) {
        Theme.SNOW -> Palette(
            0xFFECEFF1.toInt(), 0xFFB0BEC5.toInt(), 0xFFC62828.toInt(), 0xFF37474F.toInt(), 0xFFE0E0E0.toInt(),
            0xFFB0BEC5.toInt(), 0xFFFFFFFF.toInt(), 0xFF607D8B.toInt(), 0xFF263238.toInt(), false,
            0xFFFF5252.toInt()
        )
        Theme.LAB -> Palette(
            0xFF311B92.toInt(), 0xFF1A0E52.toInt(), 0xFF76FF03.toInt(), 0xFF212121.toInt(), 0xFF4527A0.toInt(),
            0xFF311B92.toInt(), 0xFF5E35B1.toInt(), 0xFF1A1A2E.toInt(), 0xFF111111.toInt(), false,
            0xFF76FF03.toInt()
        )
        // CANYON and HANGAR share one palette.
        Theme.CANYON, Theme.HANGAR -> Palette(
            0xFF3E2723.toInt(), 0xFF261511.toInt(), 0xFFC62828.toInt(), 0xFF263238.toInt(), 0xFF8D6E63.toInt(),
            0xFF6D4C41.toInt(), 0xFFA1887F.toInt(), 0xFF3E2723.toInt(), 0xFF1B1B1B.toInt(), false,
            0xFFFF5252.toInt()
        )
        else -> if (kind == 1) {
            // kind 1, which drawEnemy passes for grenadiers, gets its own palette in the remaining
            // themes.
            Palette(
                0xFF424242.toInt(), 0xFF212121.toInt(), 0xFFFF6F00.toInt(), 0xFF263238.toInt(), 0xFF616161.toInt(),
                0xFF424242.toInt(), 0xFF757575.toInt(), 0xFF3E2723.toInt(), 0xFF111111.toInt(), false,
                0xFFFFAB00.toInt()
            )
        } else {
            Palette(
                0xFF263238.toInt(), 0xFF101418.toInt(), 0xFFC62828.toInt(), 0xFF263238.toInt(), 0xFF455A64.toInt(),
                0xFF37474F.toInt(), 0xFF607D8B.toInt(), 0xFF1C2328.toInt(), 0xFF111111.toInt(), false,
                0xFFFF5252.toInt()
            )
        }
    }

    /**
     * Rectangle from its top-left corner plus width and height, drawn without antialiasing. The
     * color's high byte is alpha, so values like 0x40000000 give translucent dark strips.
     */
    fun r(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int) {
        paint.color = color
        c.drawRect(x, y, x + w, y + h, paint)
    }

    /**
     * Sets FILL on every call, so it draws filled even right after a stroke pass.
     */
    private fun circle(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        aa.color = color
        aa.style = Paint.Style.FILL
        c.drawCircle(x, y, r, aa)
    }

    /**
     * Takes left, top, right and bottom edges, unlike r, which takes a width and height.
     */
    private fun oval(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int) {
        aa.color = color
        aa.style = Paint.Style.FILL
        rect.set(l, t, r, b)
        c.drawOval(rect, aa)
    }

    // ── Piezas con volumen sombreado ────────────────────────────────────────

    private val cylShade = LinearGradient(
        0f, 0f, 1f, 0f,
        intArrayOf(0x70FFFFFF, 0x20FFFFFF, 0x00000000, 0x80000000.toInt()),
        floatArrayOf(0f, 0.28f, 0.55f, 1f), Shader.TileMode.CLAMP
    )
    /**
     * Both linear gradients span 0..1 so part can stretch them to any size by scaling the canvas.
     * The gradient above runs along x, light to dark, for upright pieces. This one runs along y,
     * for horizontal bars and limbs.
     */
    private val barShade = LinearGradient(
        0f, 0f, 0f, 1f,
        intArrayOf(0x70FFFFFF, 0x18FFFFFF, 0x00000000, 0x88000000.toInt()),
        floatArrayOf(0f, 0.3f, 0.55f, 1f), Shader.TileMode.CLAMP
    )
    /**
     * Radial gradient centered toward the top-left of the unit square with radius 0.8, giving a
     * highlight there and a dark rim. ball scales it to the oval's bounds.
     */
    private val ballShade = RadialGradient(
        0.36f, 0.30f, 0.80f,
        intArrayOf(0x90FFFFFF.toInt(), 0x22FFFFFF, 0x00000000, 0x90000000.toInt()),
        floatArrayOf(0f, 0.25f, 0.55f, 1f), Shader.TileMode.CLAMP
    )
    /**
     * A separate paint, so swapping shaders never affects the colors painted through aa.
     */
    private val shadePaint = Paint().apply { isAntiAlias = true }
    /**
     * Clip shape reused by part and ball to keep camo blots inside the piece.
     */
    private val clip = Path()

    /**
     * Translucent dark tone (alpha 0xCC). part and ball draw it 0.35 units larger behind a piece
     * to form its outline.
     */
    private val OUTLINE = 0xCC0E0E0A.toInt()

    /** Contorno oscuro + pieza + sombreado. [camo] la tiñe con manchas. */
    private fun part(c: Canvas, l: Float, t: Float, w: Float, h: Float, rr: Float,
                     color: Int, camo: Palette? = null, seed: Int = 0,
                     vertical: Boolean = true, edge: Boolean = true) {
        // Empty or negative sizes draw nothing. This also keeps the later radius / w and radius /
        // h divisions away from zero.
        if (w <= 0f || h <= 0f) return
        // The corner radius is capped at half the smaller side. For example, rr 2.6 on a 9.0 by
        // 1.8 piece becomes 0.9, which gives a full pill shape.
        val radius = minOf(rr, w / 2, h / 2)
        // The outline goes first, so the body drawn on top covers everything but a 0.35-unit rim.
        if (edge) {
            aa.color = OUTLINE
            rect.set(l - 0.35f, t - 0.35f, l + w + 0.35f, t + h + 0.35f)
            c.drawRoundRect(rect, radius + 0.35f, radius + 0.35f, aa)
        }
        aa.color = color
        rect.set(l, t, l + w, t + h)
        c.drawRoundRect(rect, radius, radius, aa)
        // Blots are clipped to the same rounded rectangle. save and restore remove the clip again
        // before the shading step.
        if (camo != null) {
            c.save(); clip.reset(); clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
            c.clipPath(clip)
            camoBlots(c, l, t, w, h, camo, seed)
            c.restore()
        }
        // The canvas is moved to the piece and scaled to w by h, so the 0..1 gradient fills it
        // exactly. The radius is divided by w and h so the corners stay the same size after the
        // uneven scale. For example, w 5.2, h 6.6 and radius 2.2 become 0.423 and 0.333.
        c.save()
        c.translate(l, t); c.scale(w, h)
        shadePaint.shader = if (vertical) cylShade else barShade
        rect.set(0f, 0f, 1f, 1f)
        c.drawRoundRect(rect, radius / w, radius / h, shadePaint)
        c.restore()
    }

    /** Esfera con contorno, manchas, cuerpo sombreado y brillo. */
    private fun ball(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int,
                     camo: Palette? = null, seed: Int = 0, edge: Boolean = true) {
        // Same outline, body, camo and shading order as part, but with ovals and the radial
        // shader.
        if (edge) {
            aa.color = OUTLINE; rect.set(l - 0.35f, t - 0.35f, r + 0.35f, b + 0.35f)
            c.drawOval(rect, aa)
        }
        aa.color = color; rect.set(l, t, r, b); c.drawOval(rect, aa)
        if (camo != null) {
            // Blots are clipped to the oval, using its bounding width and height as the blot grid.
            c.save(); clip.reset(); clip.addOval(rect, Path.Direction.CW); c.clipPath(clip)
            camoBlots(c, l, t, r - l, b - t, camo, seed); c.restore()
        }
        c.save(); c.translate(l, t); c.scale(r - l, b - t)
        shadePaint.shader = ballShade
        rect.set(0f, 0f, 1f, 1f); c.drawOval(rect, shadePaint)
        c.restore()
    }

    /** Manchas de camuflaje en celdas deterministas (sin parpadeo). */
    private fun camoBlots(c: Canvas, x: Float, y: Float, w: Float, h: Float, p: Palette, seed: Int) {
        // Grid of 1.1-unit cells starting at (x, y). A blot can run past the right or bottom edge,
        // and callers clip it to the piece.
        val cell = 1.1f
        // The sequence depends only on seed, so a piece with the same seed gets the same pattern
        // every frame and does not flicker. Nearby seeds are spread apart before use.
        var s = seed * 7919 + 17
        var yy = y
        while (yy < y + h) {
            var xx = x
            while (xx < x + w) {
                // Linear congruential step. Int overflow wraps in Kotlin, which is what makes the
                // sequence vary.
                s = s * 1103515245 + 12345
                // Three bits give 0..7. Values 0 and 1 pick camo1, 2 picks camo2, and 3 picks
                // camo1 or camo by another bit. Values 4 to 7 give 0, meaning no blot, so about
                // half the cells keep the body color.
                val r = (s ushr 16) and 7
                val color = when (r) { 0, 1 -> p.camo1; 2 -> p.camo2; 3 -> if (((s ushr 20) and 1) == 0) p.camo1 else p.camo; else -> 0 }
                if (color != 0) {
                    paint.color = color
                    // Bit 22 makes a blot one or two cells wide.
                    val cols = (((s ushr 22) and 1) + 1)
                    c.drawRect(xx, yy, xx + cell * cols, yy + cell, paint)
                }
                xx += cell
            }
            yy += cell
        }
    }

    /** Segmento grueso (brazos/piernas) con profundidad. */
    private fun seg(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, w: Float,
                    color: Int, camo: Palette?, seed: Int) {
        // Length and angle of the limb, with the angle converted to degrees for Canvas.rotate.
        val len = hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        val ang = (atan2((y2 - y1).toDouble(), (x2 - x1).toDouble()).toFloat() * 180f / PI).toFloat()
        c.save()
        c.translate(x1, y1); c.rotate(ang)
        // After rotating onto the limb, the piece reaches 0.45w past each end, so joints overlap
        // and the round ends hide the seams. For (0,0) to (3,4) with w 2, the length is 5 and the
        // piece spans -0.9..5.9 along the limb, 2 units thick. vertical = false puts the
        // light-to-dark shading across the thickness.
        part(c, -w * 0.45f, -w / 2f, len + w * 0.9f, w, w / 2f, color, camo, seed, vertical = false)
        c.restore()
    }

    /** Punto a [a] a lo largo del apuntado y [side] en perpendicular, desde (ox, oy). */
    private fun toPixel(ox: Float, oy: Float, ca: Float, sa: Float, a: Float, side: Float): Pair<Float, Float> =
        Pair(ox + a * ca - side * sa, oy + a * sa + side * ca)

    /** Articulación con codos reales (IK 2-segmentos). */
    private fun elbow(sx: Float, sy: Float, hx: Float, hy: Float, l1: Float, l2: Float, bend: Float): Pair<Float, Float> {
        // Two-segment inverse kinematics using the law of cosines. d is clamped above zero to
        // avoid dividing by zero, and below full reach so the target always stays reachable.
        val dx = hx - sx; val dy = hy - sy
        val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            .coerceIn(0.01f, l1 + l2 - 0.01f)
        // n is the cosine of the angle at the shoulder between the hand direction and the upper
        // arm. It is clamped to -1..1 so rounding can't make acos return NaN.
        val n = ((l1 * l1 + d * d - l2 * l2) / (2 * l1 * d)).coerceIn(-1f, 1f)
        // bend (+1 or -1) chooses which side the elbow bends to. For example, with the shoulder at
        // (0,0), the hand at (8,0), l1 5.6 and l2 6.2, n is 0.635 and acos is 0.88 rad, so with
        // bend 1 the elbow lands at about (3.56, 4.32), below the line.
        val ang = atan2(dy.toDouble(), dx.toDouble()).toFloat() + acos(n.toDouble()).toFloat() * bend
        return Pair(sx + l1 * cos(ang.toDouble()).toFloat(), sy + l1 * sin(ang.toDouble()).toFloat())
    }

    // ── Figuras ─────────────────────────────────────────────────────────────

    private fun head(c: Canvas, p: Palette, hx: Float, hy: Float) {
        // A visor value of 0 means no visor, and the plain face with eye, mouth and goggles is
        // drawn instead.
        val visor = p.visor != 0
        // Oreja / nuca.
        ball(c, hx - 2.6f, hy - 4.6f, hx - 0.6f, hy - 2.0f, darker(p.skin, 0.85f))
        // Cara.
        part(c, hx - 2.2f, hy - 6.6f, 5.2f, 6.6f, 2.2f, p.skin)
        if (visor) {
            // Visor: lente brillante con reflejo.
            circle(c, hx + 1.9f, hy - 4.4f, 2.6f, (p.visor and 0xFFFFFF) or 0x50000000)
            part(c, hx + 0.2f, hy - 5.1f, 3.4f, 1.5f, 0.7f, p.visor, vertical = false)
            r(c, hx + 0.8f, hy - 4.9f, 1.4f, 0.4f, 0xCCFFFFFF.toInt())
        } else {
            // Pómulo, ojo marcado y boca.
            ball(c, hx + 2.4f, hy - 4.2f, hx + 3.7f, hy - 2.4f, p.skin, edge = false)
            r(c, hx + 1.2f, hy - 5.0f, 1.3f, 0.9f, 0xFFF5F0E6.toInt())
            r(c, hx + 1.7f, hy - 5.0f, 0.7f, 0.9f, 0xFF2B1A10.toInt())
            r(c, hx + 0.9f, hy - 5.7f, 1.9f, 0.45f, 0xFF3A2414.toInt())
            r(c, hx - 1.2f, hy - 1.7f, 4.6f, 1.6f, 0x40302010)
            r(c, hx + 1.8f, hy - 1.4f, 1.3f, 0.35f, 0xFF7A4A33.toInt())
        }
        // Casco con cúpula.
        c.save()
        // Clips off everything below hy-5.6, so only the upper dome of the helmet ball shows above
        // the brim.
        c.clipRect(hx - 6f, hy - 13f, hx + 6f, hy - 5.6f)
        // The helmet gets camo blots only on faces without a visor. Seed 41 gives every helmet the
        // same pattern.
        ball(c, hx - 3.4f, hy - 10.8f, hx + 4.6f, hy - 2.6f, p.helmet, if (visor) null else p, seed = 41)
        c.restore()
        // The brim and band are drawn after the restore, so the clip doesn't cut them.
        part(c, hx - 3.8f, hy - 6.4f, 9.0f, 1.3f, 0.6f, p.helmetDark, vertical = false)
        part(c, hx - 3.0f, hy - 8.0f, 7.4f, 0.8f, 0.4f, p.band, vertical = false, edge = false)
        if (!visor) {
            // Goggles on the helmet, drawn only for the visorless face.
            part(c, hx + 0.2f, hy - 9.6f, 3.6f, 1.6f, 0.7f, 0xFF263238.toInt(), vertical = false)
            part(c, hx + 0.7f, hy - 9.3f, 2.6f, 1.0f, 0.5f, 0xFF4FC3F7.toInt(), vertical = false, edge = false)
            // Barbuquejo.
            aa.style = Paint.Style.STROKE; aa.strokeWidth = 0.45f; aa.color = 0xFF2A2418.toInt()
            // The stroke used for the strap is switched back to FILL before the next shape.
            c.drawLine(hx - 1.0f, hy - 5.6f, hx + 1.6f, hy - 0.3f, aa); aa.style = Paint.Style.FILL
        }
    }

    /**
     * Multiplies each RGB channel by f and clamps it to 0..255, keeping alpha. An f above 1
     * lightens instead. For example, 0xFF808080 with 0.5 gives 0xFF404040, and a channel of 220
     * times 1.25 clamps to 255.
     */
    private fun darker(col: Int, f: Float): Int {
        val r = (((col shr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val g = (((col shr 8) and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((col and 0xFF) * f).toInt().coerceIn(0, 255)
        return (col and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
    }

    /** Rifle en su módulo; el figurín lo rota hacia el apuntado. */
    private fun rifle(c: Canvas, flash: Boolean, t: Float) {
        // Culata con contorno.
        path.reset()
        // The stock outline is a path drawn in OUTLINE under the rounded piece, making the stock
        // taper from top to bottom.
        path.moveTo(-3.4f, -0.9f); path.lineTo(1.8f, -1.3f); path.lineTo(1.8f, 1.1f)
        path.lineTo(-3.4f, 2.4f); path.close()
        aa.color = OUTLINE; c.drawPath(path, aa)
        part(c, -3.2f, -0.8f, 5.0f, 2.8f, 0.8f, 0xFF2B2B2B.toInt(), vertical = false)
        // The grip is drawn tilted 14 degrees in its own rotated frame.
        c.save(); c.translate(4.2f, 1.0f); c.rotate(14f)
        part(c, -0.8f, 0f, 1.7f, 3.4f, 0.6f, 0xFF242424.toInt())      // puño
        c.restore()
        // Pieza curva inferior.
        path.reset()
        path.moveTo(6.6f, 1.1f); path.lineTo(8.7f, 1.1f); path.quadTo(9.2f, 3.6f, 10.0f, 5.6f)
        path.lineTo(8.1f, 6.1f); path.quadTo(7.2f, 3.8f, 6.6f, 1.1f); path.close()
        aa.color = OUTLINE; c.drawPath(path, aa)
        aa.color = 0xFF2E2E2E.toInt()
        // The same path is redrawn scaled to 94 % around its middle (8.3, 3.4), so the fill sits
        // inside the outline just drawn.
        c.save(); c.scale(0.94f, 0.94f, 8.3f, 3.4f); c.drawPath(path, aa); c.restore()
        // Cuerpo (receiver).
        part(c, 1.6f, -1.7f, 6.4f, 3.0f, 0.5f, 0xFF3B3F43.toInt(), vertical = false)
        // The rifle is drawn in its own frame: the origin is at the rear hand, the barrel runs
        // along +x and the muzzle ends near x = 18. The caller rotates this frame to the aim.
        r(c, 3.4f, -1.2f, 2.0f, 0.6f, 0xFF15181A.toInt())       // ventana de expulsión
        part(c, 2.6f, -3.6f, 4.0f, 1.8f, 0.6f, 0xFF1E2124.toInt(), vertical = false)
        part(c, 6.4f, -3.4f, 0.8f, 1.4f, 0.3f, 0xFF4FC3F7.toInt(), edge = false)
        // Cañón con camisa y boca de freno.
        part(c, 8.0f, -1.5f, 5.4f, 2.5f, 0.8f, 0xFF4B4D3C.toInt(), vertical = false)
        // Three vent slots spaced 1.5 units apart along the barrel.
        for (i in 0..2) r(c, 8.8f + i * 1.5f, -0.6f, 0.8f, 0.5f, 0xFF2A2B20.toInt())
        part(c, 13.2f, -0.7f, 3.8f, 1.2f, 0.4f, 0xFF555A5E.toInt(), vertical = false)
        part(c, 13.8f, -2.2f, 0.6f, 1.6f, 0.2f, 0xFF2A2A2A.toInt(), edge = false)
        // Apagallamas.
        part(c, 16.6f, -1.0f, 1.6f, 1.8f, 0.4f, 0xFF2A2A2A.toInt(), vertical = false)
        if (flash) {
            // l swings between 0.75 and 1.25 with time. It scales the glow radius and the star's
            // tips, so the muzzle flash flickers in size each frame.
            val l = sin(t * 90f) * 0.25f + 1f
            circle(c, 20.5f, 0f, l * 3.6f, 0x66FFAB00)
            path.reset(); path.moveTo(18.2f, -1.6f); path.lineTo(24.5f * l, 0f)
            path.lineTo(18.2f, 1.6f); path.lineTo(20.5f, 3.4f * l)
            path.lineTo(19.6f, 0f); path.lineTo(20.5f, -3.4f * l)
            path.close()
            aa.color = 0xFFFFD54F.toInt(); c.drawPath(path, aa)
            circle(c, 19.6f, 0f, 1.5f, 0xFFFFFFFF.toInt())
        }
    }

    /** Brazos articulados con codos + rifle y parche del hombro. */
    private fun armsAndRifle(c: Canvas, p: Palette, sx: Float, sy: Float, aim: Float,
                             flash: Boolean, t: Float, seed: Int) {
        // The aim's cosine and sine are computed once and shared by both hand positions.
        val ca = cos(aim.toDouble()).toFloat(); val sa = sin(aim.toDouble()).toFloat()
        // When |aim| is over 1.2 rad, steeply up or down, both elbows bend to the opposite side.
        val bend = if (abs(aim) > 1.2f) -1f else 1f
        // The hand color depends on the palette's flag.
        val metal = if (p.flag) 0xFF7A6A4A.toInt() else 0xFF2A2A2A.toInt()

        // Brazo trasero (más oscuro), apenas visible.
        val swx = sx - 1.6f; val swy = sy + 0.4f
        // The rear hand sits 10 units along the aim and 1.3 across it. The two arm segments add up
        // to 11.8, so elbow can reach it with the elbow slightly bent.
        val handB = toPixel(sx, sy, ca, sa, 10.0f, 1.3f)
        val hxB = handB.first; val hyB = handB.second
        val elbB = elbow(swx, swy, hxB, hyB, 5.6f, 6.2f, bend)
        val backArm = darker(p.camo, 0.7f)
        // Upper arm, then forearm. Seeds differ per segment so their patterns differ, and the rear
        // arm is a darkened sleeve with no camo.
        seg(c, swx, swy, elbB.first, elbB.second, 2.8f, backArm, null, seed)
        seg(c, elbB.first, elbB.second, hxB, hyB, 2.5f, backArm, null, seed + 1)

        // Rifle (mano trasera): sigue al apuntado.
        c.save()
        // Canvas rotation takes degrees, so the aim in radians is converted.
        c.translate(sx, sy); c.rotate((aim * 180f / PI).toFloat())
        rifle(c, flash, t)
        c.restore()
        ball(c, hxB - 1.3f, hyB - 1.2f, hxB + 1.3f, hyB + 1.3f, metal)

        // Brazo delantero (manga camo): sostiene el guardamanos.
        val fsx = sx + 0.2f; val fsy = sy - 0.2f
        // The front hand holds the handguard, 4.6 units along the aim and 2.6 across it, with a
        // shorter 4.8 + 4.6 arm.
        val handF = toPixel(sx, sy, ca, sa, 4.6f, 2.6f)
        val hxF = handF.first; val hyF = handF.second
        val elbF = elbow(fsx, fsy, hxF, hyF, 4.8f, 4.6f, bend)
        seg(c, fsx, fsy, elbF.first, elbF.second, 3.2f, p.camo, p, seed + 2)
        seg(c, elbF.first, elbF.second, hxF, hyF, 2.8f, p.camo, p, seed + 3)
        ball(c, hxF - 1.4f, hyF - 1.3f, hxF + 1.4f, hyF + 1.4f, metal)

        // Parche del hombro: bandera o círculo de color.
        c.save()
        c.translate(fsx, fsy)
        // The patch is rotated to the direction from the front shoulder to its elbow, so it
        // follows the upper arm.
        c.rotate((atan2((elbF.second - fsy).toDouble(), (elbF.first - fsx).toDouble()).toFloat() * 180f / PI).toFloat())
        if (p.flag) {
            r(c, 0.4f, -1.2f, 2.6f, 1.2f, 0xFFFCD116.toInt())
            r(c, 0.4f, 0f, 2.6f, 0.6f, 0xFF003893.toInt())
            r(c, 0.4f, 0.6f, 2.6f, 0.6f, 0xFFCE1126.toInt())
        } else {
            circle(c, 1.6f, 0f, 1.1f, p.band)
        }
        c.restore()
    }

    /** Pierna articulada con rodilla real + bota. */
    private fun leg(c: Canvas, p: Palette, hx: Float, hy: Float, th: Float, kn: Float, far: Boolean, seed: Int) {
        // These lengths must match legLowest, or the figure would float above or sink below the
        // ground.
        val l1 = 6.6f; val l2 = 6.4f
        // Angles are measured from straight down: sin gives x, cos gives y, and the shin's angle
        // is th - kn. For example, th 0.62 and kn 0.15 put the knee about (3.83, 5.37) from the
        // hip and the foot about (6.73, 11.08).
        val kx = hx + l1 * sin(th.toDouble()).toFloat()
        val ky = hy + l1 * cos(th.toDouble()).toFloat()
        val fx = kx + l2 * sin((th - kn).toDouble()).toFloat()
        val fy = ky + l2 * cos((th - kn).toDouble()).toFloat()
        // The far leg is darkened by 0.72 and drawn without camo, so it reads as behind the body.
        val col = if (far) darker(p.camo, 0.72f) else p.camo
        val camo = if (far) null else p
        seg(c, hx, hy, kx, ky, 4.0f, col, camo, seed)
        seg(c, kx, ky, fx, fy, 3.5f, col, camo, seed + 1)
        // Rodillera.
        ball(c, kx - 0.9f + sin(th.toDouble()).toFloat() * 0.6f, ky - 1.1f, kx + 1.5f, ky + 1.1f,
            darker(p.camo1, if (far) 0.8f else 1.25f), edge = false)
        // Bota.
        part(c, fx - 1.9f, fy - 1.6f, 5.4f, 3.2f, 1.2f,
            if (far) darker(p.boots, 0.7f) else p.boots, vertical = false)
        // Sole strip under the boot, which together with the boot hangs about 1.8 units below the
        // foot point.
        r(c, fx - 2.0f, fy + 1.0f, 5.6f, 0.8f, 0xFF0A0A0A.toInt())   // suela
        r(c, fx - 0.8f, fy - 1.2f, 2.2f, 0.4f, 0x55FFFFFF)           // brillo de la bota
    }

    /**
     * Vertical drop from the hip to the foot point, using the same formula as leg. For the
     * standing pose, the front leg gives about 12.90 and the back leg about 12.81.
     */
    private fun legLowest(thigh: Float, knee: Float): Float {
        val l1 = 6.6f; val l2 = 6.4f
        return l1 * cos(thigh.toDouble()).toFloat() + l2 * cos((thigh - knee).toDouble()).toFloat()
    }

    /**
     * Soldado con las piernas movidas por la fase de carrera [run]; con
     * [run] < 0 se queda quieto. [aim] en torso-coords.
     */
    fun soldier(c: Canvas, p: Palette, aim: Float, run: Float,
                flash: Boolean, seed: Int = 3, t: Float = 0f) {
        // Pierna trasera (izquierda del sprite) y delantera (derecha).
        val thBack: Float; val knBack: Float; val thFront: Float; val knFront: Float; val lift: Float
        // A negative run means standing. Any value from zero up is treated as a running phase.
        if (run >= 0f) {
            // run is scaled by 11 rad per unit. When run is game time, one stride lasts about 0.57
            // s.
            val phase = run * 11f
            // The thigh swings up to ±0.62 rad. The knee bends from 0.15 to 1.05 rad only while
            // its cosine is positive, so it straightens during part of the swing.
            thFront = 0.62f * sin(phase.toDouble()).toFloat()
            knFront = 0.15f + 0.9f * maxOf(0f, cos((phase + 0.4f).toDouble()).toFloat())
            // The back leg uses the same curves shifted by PI, so the legs always move in opposite
            // phase.
            thBack = 0.62f * sin((phase + PI.toFloat()).toDouble()).toFloat()
            knBack = 0.15f + 0.9f * maxOf(0f, cos((phase + PI.toFloat() + 0.4f).toDouble()).toFloat())
            // The body bobs up to 0.8 units, twice per stride, because it follows |sin|.
            lift = 0.8f * abs(sin(phase.toDouble()).toFloat())
        } else {
            thFront = 0.16f; knFront = 0.10f; thBack = -0.14f; knBack = 0.06f; lift = 0f
        }
        // Las piernas tocan el suelo: la cadera sube según la pierna más baja.
        val foot = maxOf(legLowest(thFront, knFront), legLowest(thBack, knBack))
        // The hip is placed so the lower foot reaches the ground, with 1.6 units more for the
        // boot. Standing, this gives cy of about -(12.90 + 1.6) = -14.5.
        val cy = -(foot + 1.6f) - lift
        // The backpack top is fixed relative to the hip, so the pack rises and falls with it.
        val packTop = cy - 11.4f

        // Mochila (detrás).
        part(c, -7.0f, packTop, 3.4f, 8.4f, 1.0f, darker(p.vest, 0.8f))
        // Antena de la mochila.
        aa.style = Paint.Style.STROKE; aa.strokeWidth = 0.4f; aa.color = 0xFF1A1A1A.toInt()
        // The antenna rises from the pack to a fixed height above the hip.
        c.drawLine(-6.2f, packTop, -7.4f, cy - 20.5f, aa)
        aa.style = Paint.Style.FILL

        // Pierna trasera.
        leg(c, p, -0.6f, cy, thBack, knBack, far = true, seed = seed)

        // Torso (ligero lean hacia adelante al correr).
        c.save()
        // While running, the torso and head lean 5 degrees around the hip point (0, cy). The arms
        // are drawn after the restore, so they don't take this lean.
        c.rotate(if (run >= 0f) 5f else 0f, 0f, cy)
        part(c, -4.2f, cy - 11.2f, 8.6f, 12.0f, 2.6f, p.camo, p, seed = seed + 5)
        part(c, -4.6f, cy - 10.6f, 9.4f, 8.2f, 1.6f, p.vest)
        // Three pouches on the vest, each with a dark top edge.
        for (i in 0..2) {
            val bx = -3.6f + i * 2.7f; val by = cy - 6.4f
            part(c, bx, by, 2.4f, 3.4f, 0.5f, darker(p.vest, 1.18f))
            r(c, -3.4f + i * 2.7f, by, 2.0f, 0.6f, 0x40000000)
        }
        // Cartucheras en el cinturón.
        for (i in 0..2) r(c, -4.2f, cy - 9.6f + i * 1.1f, 8.6f, 0.3f, 0x50000000)
        part(c, -4.4f, cy - 2.2f, 9.0f, 1.8f, 0.5f, 0xFF3E2A1E.toInt(), vertical = false)
        part(c, -0.2f, cy - 2.0f, 1.6f, 1.4f, 0.3f, 0xFFB8A46A.toInt(), edge = false)
        // Cuello.
        part(c, -0.6f, cy - 13.4f, 2.8f, 2.8f, 1.0f, darker(p.skin, 0.9f))
        // The neck is drawn first, so the head covers its top.
        head(c, p, 0.6f, cy - 12.4f)
        c.restore()

        // Pierna delantera.
        leg(c, p, 0.8f, cy, thFront, knFront, far = false, seed = seed + 9)

        // Brazos empuñando.
        armsAndRifle(c, p, 0.6f, cy - 8.6f, aim, flash, t, seed + 20)
    }

    /**
     * Figurín 100 % por POSE: torso, cabeza y brazos reciben la postura como
     * ángulos en vez de pegarse como un sprite fijo.
     */
    fun posedSoldier(c: Canvas, p: Palette, pose: Pose, flash: Boolean, t: Float, seed: Int = 3) {
        // The pose gives the hip position and all angles. Drawing happens around (hipX, hip)
        // rather than the origin.
        val cx = pose.hipX; val cy = pose.hip
        // lean is in radians and is converted to degrees for Canvas.rotate.
        val rot = pose.lean * 180f / PI.toFloat()
        // Negating breath makes a positive breath move the chest up, since y grows downward.
        val breath = -pose.breath   // sube el tórax con la respiración
        c.save()
        // A non-zero spin rotates the whole figure around (0, pivotY) until the final restore.
        if (pose.spin != 0f) c.rotate(pose.spin * 180f / PI.toFloat(), 0f, pose.pivotY)

        // Mochila (detrás, apenas se ve).
        c.save(); c.rotate(rot, cx, cy)
        val packTop = cy - 11.4f + breath
        part(c, cx - 7.0f, packTop, 3.4f, 8.4f, 1.0f, darker(p.vest, 0.8f))
        // Antena de la mochila.
        aa.style = Paint.Style.STROKE; aa.strokeWidth = 0.4f; aa.color = 0xFF1A1A1A.toInt()
        c.drawLine(cx - 6.2f, packTop, cx - 7.4f, cy - 20.5f + breath, aa)
        aa.style = Paint.Style.FILL
        c.restore()

        // Pierna trasera (IK).
        leg(c, p, cx - 0.6f, cy, pose.tf, pose.kf, far = true, seed = seed)

        // Torso (gira en el aire, se inclina con la velocidad).
        c.save()
        c.rotate(rot, cx, cy)
        // The top edge moves with breath while the height grows by the same amount, so the bottom
        // stays at cy + 0.8. For example, breath 0.5 raises the top by 0.5 and makes the height
        // 12.5.
        part(c, cx - 4.2f, cy - 11.2f + breath, 8.6f, 12.0f - breath, 2.6f, p.camo, p, seed = seed + 5)
        part(c, cx - 4.6f, cy - 10.6f + breath, 9.4f, 8.2f, 1.6f, p.vest)
        for (i in 0..2) {
            val bx = cx - 3.6f + i * 2.7f; val by = cy - 6.4f + breath
            part(c, bx, by, 2.4f, 3.4f, 0.5f, darker(p.vest, 1.18f))
            r(c, cx - 3.4f + i * 2.7f, by, 2.0f, 0.6f, 0x40000000)
        }
        for (i in 0..2) r(c, cx - 4.2f, cy - 9.6f + breath + i * 1.1f, 8.6f, 0.3f, 0x50000000)
        part(c, cx - 4.4f, cy - 2.2f, 9.0f, 1.8f, 0.5f, 0xFF3E2A1E.toInt(), vertical = false)
        part(c, cx - 0.2f, cy - 2.0f, 1.6f, 1.4f, 0.3f, 0xFFB8A46A.toInt(), edge = false)
        part(c, cx - 0.6f, cy - 13.4f + breath, 2.8f, 2.8f, 1.0f, darker(p.skin, 0.9f))

        // Cabeza: compensa parte de la inclinación del torso.
        c.save()
        // Counter-rotates the head by part of the lean around the neck. With pose.head 0 the head
        // leans with the torso, and with 1 it stays upright; a 10-degree lean with head 0.5 leaves
        // a 5-degree tilt.
        c.rotate(-rot * pose.head, cx + 0.8f, cy - 11.8f + breath)
        head(c, p, cx + 0.6f, cy - 12.4f + breath)
        c.restore()
        // Ends the lean rotation. The front leg and arms below are drawn without it.
        c.restore()

        // Pierna delantera (también por IK).
        leg(c, p, cx + 0.8f, cy, pose.tn, pose.kn, false, seed + 9)

        // Brazos empuñando el rifle: el hombro se gira a mano con la inclinación.
        val cLean = cos(pose.lean.toDouble()).toFloat()
        val sLean = sin(pose.lean.toDouble()).toFloat()
        val yBack = 8.6f - breath
        armsAndRifle(c, p, cx + 0.6f * cLean + yBack * sLean, cy + 0.6f * sLean - yBack * cLean,
            pose.aim, flash, t, seed + 20)
        // Ends the spin rotation opened at the start.
        c.restore()
    }

    /** Figurín del menú con el héroe de pie. */
    fun heroPose(c: Canvas, aim: Float, flash: Boolean = false, t: Float = 0f) {
        // Usa el mismo solver que el juego → el figurín imita sus animaciones.
        posedSoldier(c, hero, Animacion.dePie(menuPose, aim, -1f, t), flash, t)
    }

    /**
     * Pose objects kept as fields and handed to Animacion: one for the menu figure and one for the
     * player.
     */
    private val menuPose = Pose()
    private val playerPose = Pose()

    /** Sombra redonda bajo los pies (anclaje a suelo, no rectangular). */
    fun groundShadow(c: Canvas, w: Float) {
        // An oval 2w wide and 2.4 tall, centered on the origin, drawn with alpha 0x55.
        oval(c, -w, -1.2f, w, 1.2f, 0x55000000)
    }

    // ── Jugador de verdad ────────────────────────────────────────────────────

    /** Soldado tumbado boca abajo, apuntando al frente. */
    fun proneSoldier(c: Canvas, p: Palette, flash: Boolean, t: Float = 0f) {
        // The ground line is y = 0, and all parts below are placed relative to it.
        val y = 0f
        // Piernas recogidas, muslo por detrás y pierna plegada por delante.
        seg(c, -2.5f, y - 2.8f, -9.0f, y - 2.4f, 3.6f, darker(p.camo, 0.72f), null, seed = 1)   // muslo
        seg(c, -9.0f, y - 2.4f, -14.5f, y - 1.9f, 3.2f, darker(p.camo, 0.72f), null, seed = 2)  // pantorrilla
        seg(c, -2.0f, y - 3.2f, -8.5f, y - 3.4f, 4.0f, p.camo, p, seed = 3)
        seg(c, -8.5f, y - 3.4f, -14.0f, y - 3.0f, 3.5f, p.camo, p, seed = 4)
        ball(c, -9.4f, y - 4.8f, -7.4f, y - 2.6f, darker(p.camo1, 1.25f), edge = false)          // rodilla
        // The boots sit at the far end of the folded legs, behind the body.
        part(c, -17.4f, y - 5.6f, 3.0f, 4.8f, 1.1f, p.boots)                                     // botas
        // Torso a ras de suelo.
        part(c, -3.6f, y - 7.2f, 11.6f, 6.6f, 2.6f, p.camo, p, seed = 5, vertical = false)
        part(c, -2.6f, y - 7.6f, 8.8f, 4.6f, 1.4f, p.vest, vertical = false)
        part(c, -3.2f, y - 10.2f, 6.4f, 2.8f, 0.9f, darker(p.vest, 0.8f), vertical = false)      // mochila
        // Cabeza mirando adelante y casco.
        head(c, p, 9.2f, y - 2.6f)
        // Brazos con el rifle horizontal.
        armsAndRifle(c, p, 6.8f, -4.4f, 0f, flash, t, 30)
    }

    /**
     * Bola en volteo: soldado hecho pelota que gira. [angle] la orientación.
     */
    fun spinBall(c: Canvas, p: Palette, angle: Float) {
        // The ball's center is lifted 14 units above the origin and then rotated by angle, which
        // is in degrees as Canvas.rotate expects.
        c.save()
        c.translate(0f, -14f)
        c.rotate(angle)
        ball(c, -7.2f, -7.2f, 7.2f, 7.2f, p.camo, p, seed = 7)           // bulto camuflado
        part(c, -5f, -3f, 10f, 6f, 2f, p.vest, vertical = false)          // espalda + chaleco
        // The helmet gets camo only when the palette's flag is set.
        ball(c, -3.6f, -11.6f, 4.0f, -4.4f, p.helmet, if (p.flag) p else null, seed = 41) // casco
        ball(c, 3.2f, 1.6f, 6.6f, 5.0f, p.vest)                           // barriga
        part(c, -5.6f, 5.0f, 4.6f, 3.4f, 1.2f, p.boots, vertical = false) // botas
        part(c, 1.0f, 5.6f, 4.6f, 3.4f, 1.2f, p.boots, vertical = false)
        // Rifle abrazado.
        part(c, 4.0f, -1.6f, 9.0f, 2.0f, 0.6f, 0xFF2E2E2E.toInt(), vertical = false)
        ball(c, 3.0f, -2f, 5.6f, 0.6f, if (p.flag) 0xFF3A3526.toInt() else 0xFF161616.toInt())
        c.restore()
    }

    // ── Jugador, enemigos y entidades ────────────────────────────────────────

    fun drawPlayer(c: Canvas, g: Game, p: Player = g.player) {
        // The pose is computed every frame, even while dead, from the player's state and game
        // time.
        val pose = Animacion.jugador(playerPose, p, g.time)   // postura procedural (2 piernas)
        // Dead players skip the blink, shield and water handling. The shadow appears only once
        // they are on the ground and deadTime has reached 0.3 s.
        if (p.dead) {
            // Animación de muerte.
            c.save()
            c.translate(p.x + p.dibX, p.y + p.dibY)
            if (p.facing < 0) c.scale(-1f, 1f)
            if (p.onGround && p.deadTime >= 0.3f) oval(c, -14f, -1.2f, 14f, 1.2f, 0x55000000)
            posedSoldier(c, hero, pose, flash = false, t = g.time)
            c.restore()
            return
        }
        // While invulnerable, the player is skipped on every other 1/20-second slot, so it
        // flickers ten times a second.
        if (p.invuln > 0f && (g.time * 20).toInt() % 2 == 0) return
        c.save()
        c.translate(p.x + p.dibX, p.y + p.dibY)
        val flip = p.facing < 0
        // The muzzle flash shows for the first 0.06 s after a shot.
        val flash = p.shotTime < 0.06f

        // Sombra redonda, más ancha tumbado.
        if (p.onGround && !p.inWater) {
            // The shadow widens with tumbado. At tumbado 1, w is 17 and the oval spans ±20.
            val w = 8f + p.tumbado * 9f
            oval(c, -w - p.tumbado * 3f, -1.2f, w + p.tumbado * 3f, 1.2f, 0x55000000)
        }
        // Escudo.
        if (p.shield > 0f) {
            // Under 3 s of shield left, the ring's alpha switches between 144 and 64 every 0.1 s.
            val blink = p.shield < 3f && (g.time * 10).toInt() % 2 == 0
            val a = if (blink) 64 else 144
            aa.style = Paint.Style.STROKE; aa.strokeWidth = 1.6f
            aa.color = (a shl 24) or 0x40C4FF
            // The outer ring's radius pulses between 22 and 24. The inner ring uses half the alpha
            // in white.
            c.drawCircle(0f, -18f, 23f + sin(g.time * 12) * 1f, aa)
            aa.color = ((a / 2) shl 24) or 0xFFFFFF
            c.drawCircle(0f, -18f, 20f, aa)
            aa.style = Paint.Style.FILL
        }

        // While diving, the soldier is not drawn at all.
        if (p.diving) {
            bubbles(c, g.time)     // buceando solo se ven las burbujas
        } else if (p.inWater) {
            // Torso recortado (piernas bajo el agua) y ondulación.
            if (flip) c.scale(-1f, 1f)
            // The clip keeps only y between -60 and -10, and the 3-unit shift lowers the figure,
            // so only the upper body stays above the water line.
            c.save(); c.clipRect(-30f, -60f, 30f, -10f); c.translate(0f, 3f)
            // Aim in water: straight up when aimX is 0, up-diagonal when aimY is negative,
            // otherwise forward. Upward angles are negative because y grows downward.
            val aim0 = when { p.aimX == 0 -> -PI.toFloat() / 2; p.aimY < 0 -> -PI.toFloat() / 4; else -> 0f }
            // The walking pose is replaced by Animacion.dePie with the chosen aim.
            posedSoldier(c, hero, Animacion.dePie(pose, aim0, -1f, g.time), flash, g.time)
            c.restore()
            ripple(c, g.time)
        } else {
            // Mirroring comes after the shadow and shield, which are symmetric around x = 0.
            if (flip) c.scale(-1f, 1f)
            posedSoldier(c, hero, pose, flash, g.time)
        }
        c.restore()
    }

    private fun ripple(c: Canvas, t: Float) {
        // The ripple half-width swings between 7 and 11 units.
        val span = 9f + sin(t * 6f) * 2f
        r(c, -span, -10.5f, span * 2, 1.2f, 0xCCE3F2FD.toInt())
        r(c, -span - 3f, -8.5f, 3f, 1f, 0x99E3F2FD.toInt())
        r(c, span, -8.5f, 3f, 1f, 0x99E3F2FD.toInt())
    }

    private fun bubbles(c: Canvas, t: Float) {
        ripple(c, t)
        val cx = -2f
        for (i in 0..2) {
            // Each bubble rises 14 units a second and wraps every 12 units. The 5-unit offsets
            // keep the three bubbles staggered.
            val off = (t * 14 + i * 5) % 12f
            circle(c, cx + i * 2.5f, -10f - off + 8f, 1f, 0xAAE3F2FD.toInt())
        }
    }

    fun drawEnemy(c: Canvas, g: Game, e: Enemy) {
        // The level's theme picks both the palette and the cover drawn for snipers.
        val theme = g.level.def.theme
        // Grenadiers get palette kind 1, which matters only in the themes where enemyPalette reads
        // it.
        val pal = enemyPalette(theme, if (e.kind == EnemyKind.GRENADIER) 1 else 0)
        c.save()
        c.translate(e.x + e.dibX, e.y + e.dibY)
        when (e.kind) {
            // The shadow only appears while on the ground. Mirroring comes after it, since the
            // shadow is symmetric.
            EnemyKind.RUNNER -> {
                if (e.onGround) groundShadow(c, 7f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // The run phase is offset by x, so runners at different positions don't move in
                // step.
                soldier(c, pal, aim = 0.5f, run = g.time + e.x * 0.01f, flash = false, seed = 11)
            }
            EnemyKind.RIFLEMAN -> {
                groundShadow(c, 8f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // The canvas is mirrored, so a world angle a becomes PI - a in the figure's frame,
                // then normalized and clamped to ±1.6. For example, facing left and shooting left
                // (angle PI) gives 0, straight ahead.
                val aim = normalize(if (e.facing < 0) (PI - e.angle).toFloat() else e.angle)
                // The flash shows while e.t is under 0.08.
                soldier(c, pal, aim.coerceIn(-1.6f, 1.6f), run = -1f, flash = e.t < 0.08f, seed = 17, t = g.time)
            }
            EnemyKind.GRENADIER -> {
                groundShadow(c, 8f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // The aim is 0.3 while e.t is under 0.3 and -0.9 otherwise.
                val aim = (if (e.t < 0.3f) 1.2f else 0f) - 0.9f   // alza el brazo al lanzar
                soldier(c, pal, aim, run = -1f, flash = false, seed = 23)
                // The grenade is drawn in the raised hand only while e.t is under 0.3.
                if (e.t < 0.3f) ball(c, 6f, -42f, 10.4f, -37.6f, 0xFF33691E.toInt())
            }
            EnemyKind.SNIPER -> {
                if (e.facing < 0) c.scale(-1f, 1f)
                // The sniper figure is drawn only while vulnerable.
                if (e.vulnerable) {
                    // Emerge y encuadra.
                    c.save(); c.translate(0f, 10f)
                    soldier(c, pal, normalize(if (e.facing < 0) (PI - e.angle).toFloat() else e.angle)
                        .coerceIn(-1.4f, 1.4f), run = -1f, flash = false, seed = 29)
                    c.restore()
                }
                // The bush is drawn in every state, so a hidden sniper still shows as cover.
                bush(c, theme)
            }
            EnemyKind.TURRET -> turret(c, e, g)
            EnemyKind.CANNON -> cannon(c, e)
            EnemyKind.POD -> pod(c, g.time)
            EnemyKind.SENSOR -> sensor(c, e)
            EnemyKind.ROCK -> rock(c, e.angle)
            EnemyKind.BARRIER -> barrier(c, e, g)
            EnemyKind.FLAME -> flame(c, e, g)
            EnemyKind.PRESS -> press(c, e)
            EnemyKind.LARVA -> larva(c, e, g.time)
            EnemyKind.NEST -> nest(c, e, g.time)
            // ROCK_DROP draws nothing and is also excluded from the hit flash below.
            EnemyKind.ROCK_DROP -> {}
        }
        // The hit flash fills the enemy's collision box. The box is converted to local coordinates
        // by subtracting e.x and e.y.
        if (e.flash > 0f && e.kind != EnemyKind.ROCK_DROP) {
            val b = g.enemyBox(e)
            r(c, b[0] - e.x, b[1] - e.y, b[2] - b[0], b[3] - b[1], 0x88FFFFFF.toInt())
        }
        c.restore()
    }

    private fun bush(c: Canvas, theme: Theme) {
        // Three tones per theme: base, mid and highlight.
        val (g1, g2, g3) = when (theme) {
            Theme.SNOW -> Triple(0xFF5D7A3A.toInt(), 0xFF7E9B4E.toInt(), 0xFFE8F5E9.toInt())
            Theme.LAB, Theme.HANGAR, Theme.BASE, Theme.ENERGY ->
                Triple(0xFF37474F.toInt(), 0xFF546E7A.toInt(), 0xFF78909C.toInt())
            Theme.CANYON -> Triple(0xFF5D4037.toInt(), 0xFF8D6E63.toInt(), 0xFFA1887F.toInt())
            else -> Triple(0xFF1B5E20.toInt(), 0xFF2E7D32.toInt(), 0xFF66BB6A.toInt())
        }
        // Indoor themes draw sandbags: three bags with two more stacked on top, over a base strip.
        // The other themes draw foliage.
        if (theme == Theme.BASE || theme == Theme.HANGAR || theme == Theme.ENERGY || theme == Theme.LAB) {
            // Sacos terreros: bloques aplanados con sombra.
            for (i in 0..2) oval(c, -11f + i * 7f, -9f, -2f + i * 7f, -3f, g2)
            for (i in 0..1) oval(c, -7.5f + i * 7f, -14f, 1.5f + i * 7f, -8f, g3)
            r(c, -11f, -3f, 22f, 3f, g1)
        } else {
            oval(c, -12f, -12f, 2f, 0f, g1)
            oval(c, -3f, -14f, 12f, 0f, g1); oval(c, -9f, -15f, 5f, -3f, g2)
            oval(c, -10f, -10f, -4f, -6f, g3); oval(c, 3f, -11f, 9f, -7f, g3)
            // Snow themes add a white strip along the top of the foliage.
            if (theme == Theme.SNOW) r(c, -10f, -14.5f, 18f, 2f, 0xFFFFFFFF.toInt())
        }
    }

    private fun turret(c: Canvas, e: Enemy, g: Game) {
        // Casamata blindada; con arg 1 la franja clara va abajo.
        val lowered = e.arg == 1
        // arg 1 moves the light stripe from the top edge to the bottom edge of the casing.
        val topY = if (lowered) -2f else -22f
        r(c, -11f, -22f, 22f, 22f, 0xFF455A64.toInt())
        r(c, -11f, topY, 22f, 2f, 0xFF90A4AE.toInt())
        r(c, -9f, -20f, 18f, 18f, 0xFF37474F.toInt())
        // Remaches.
        for (i in 0..3) r(c, -10f + (i % 2) * 18f, -21f + (i / 2) * 18f, 1.4f, 1.4f, 0xFFB0BEC5.toInt())
        // Torreta giratoria.
        val hx = 0f; val hy = -e.h / 2f
        // The turret hub sits at half the enemy's height above its base.
        circle(c, hx, hy, 7f, 0xFF263238.toInt())
        circle(c, hx, hy, 5.5f, 0xFF546E7A.toInt())
        // The barrel points along the enemy's angle, which is converted from radians to degrees.
        c.save(); c.translate(hx, hy); c.rotate((e.angle * 180f / PI).toFloat())
        r(c, 0f, -2f, 13f, 4f, 0xFF212121.toInt())
        r(c, 0f, -2f, 13f, 1.2f, 0xFF616161.toInt())
        r(c, 11f, -2.6f, 3f, 5.2f, 0xFF111111.toInt())
        c.restore()
        // Luz de estado.
        circle(c, hx, hy, 2f, if ((g.time * 3 + e.x).toInt() % 2 == 0) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
    }

    private fun cannon(c: Canvas, e: Enemy) {
        // Sube desde el suelo según la fase, recortado a la superficie.
        val yOff = e.phase * 18f
        c.save()
        // The clip hides anything below the surface line y = 0.
        c.clipRect(-20f, -40f, 20f, 0f)
        // The canvas is lowered by 18 minus phase times 18. At phase 0 the whole dome sits below y
        // = 0 and is clipped away, and at phase 1 it is fully up.
        c.translate(0f, 18f - yOff)
        // Domo y cañón.
        oval(c, -13f, -18f, 13f, 2f, 0xFF4E342E.toInt())
        oval(c, -11f, -16f, 11f, 0f, 0xFF6D4C41.toInt())
        c.save(); c.translate(0f, -10f); c.rotate((e.angle * 180f / PI).toFloat())
        r(c, 0f, -3f, 16f, 6f, 0xFF212121.toInt())
        r(c, 0f, -3f, 16f, 1.5f, 0xFF616161.toInt())
        c.restore()
        r(c, -13f, -2f, 26f, 4f, 0xFF3E2723.toInt())
        c.restore()
        // Basamento.
        r(c, -14f, -1.5f, 28f, 2f, 0xFF263238.toInt())
    }

    fun pod(c: Canvas, t: Float) {
        // Cápsula con alas que aletean.
        path.reset(); path.moveTo(-6f, -2f); path.lineTo(-14f, -9f - sin(t * 20) * 2); path.lineTo(-4f, -5f); path.close()
        // Both wings use the same color, and their tips flap ±2 units with sin(t*20).
        aa.color = 0xFFB0BEC5.toInt(); c.drawPath(path, aa)
        path.reset(); path.moveTo(6f, -2f); path.lineTo(14f, -9f - sin(t * 20) * 2); path.lineTo(4f, -5f); path.close()
        c.drawPath(path, aa)
        oval(c, -10f, -6f, 10f, 6f, 0xFF607D8B.toInt())
        oval(c, -9f, -5f, 9f, 3f, 0xFF90A4AE.toInt())
        r(c, -10f, -0.5f, 20f, 1.5f, 0xFF37474F.toInt())
        // The center light switches color every 1/6 s.
        circle(c, 0f, 0f, 2.6f, if ((t * 6).toInt() % 2 == 0) 0xFFFF1744.toInt() else 0xFFFFD600.toInt())
    }

    private fun sensor(c: Canvas, e: Enemy) {
        // Recinto blindado con puerta corredera.
        r(c, -13f, -22f, 26f, 22f, 0xFF37474F.toInt())
        // A light strip along the top of the casing.
        r(c, -13f, -22f, 26f, 2f, 0xFF78909C.toInt())
        r(c, -11f, -18f, 22f, 15f, 0xFF102027.toInt())
        // Núcleo con la letra del arma.
        if (e.phase > 0f) {
            // The core is drawn before the door leaves, so the doors cover it until they open.
            circle(c, 0f, -10.5f, 6f, 0xFFB71C1C.toInt())
            circle(c, 0f, -10.5f, 4.2f, 0xFFFF5252.toInt())
            text.color = 0xFFFFFFFF.toInt(); text.textSize = 7f
            // e.arg picks a Weapon entry, clamped to the valid index range, and the entry's letter
            // is shown.
            c.drawText(Weapon.entries[e.arg.coerceIn(0, Weapon.entries.size - 1)].letter.toString(),
                0f, -8f, text)
        }
        // Hojas de la puerta que se abren.
        val open = e.phase * 11f
        // Each leaf narrows by phase times 11 from the center outward. At phase 0 the two 11-wide
        // leaves meet, and at phase 1 they have no width.
        r(c, -11f, -18f, 11f - open, 15f, 0xFF607D8B.toInt())
        r(c, open, -18f, 11f - open, 15f, 0xFF607D8B.toInt())
        // The center seam shows until the doors are fully open.
        if (e.phase < 1f) r(c, -0.5f, -18f, 1f, 15f, 0xFF263238.toInt())
        // Luces inferiores.
        for (i in 0..2) r(c, -13f + i * 12f, -2.5f, 2f, 2f, 0xFFFFD600.toInt())
    }

    private fun rock(c: Canvas, angle: Float) {
        c.save()
        // 57 roughly converts the angle from radians to degrees.
        c.rotate(angle * 57f)
        path.reset()
        path.moveTo(-9f, -3f); path.lineTo(-5f, -9f); path.lineTo(4f, -9f); path.lineTo(9f, -2f)
        path.lineTo(7f, 7f); path.lineTo(-2f, 9f); path.lineTo(-8f, 5f); path.close()
        aa.color = 0xFF6D4C41.toInt(); c.drawPath(path, aa)
        oval(c, -6f, -7f, 3f, -1f, 0xFF8D6E63.toInt())
        r(c, 1f, 2f, 4f, 2f, 0xFF4E342E.toInt())
        c.restore()
    }

    private fun barrier(c: Canvas, e: Enemy, g: Game) {
        val charged = e.harmful
        val cy0 = 32f - e.y        // tapa superior (y = 32 del mundo)
        // Tapas de acero arriba/abajo + bobinas.
        r(c, -5f, cy0, 10f, 6f, 0xFF455A64.toInt())
        r(c, -5f, -6f, 10f, 6f, 0xFF455A64.toInt())
        r(c, -3f, cy0 + 6f, 6f, 1.5f, 0xFF00E5FF.toInt())
        r(c, -3f, -7.5f, 6f, 1.5f, 0xFF00E5FF.toInt())
        // The bolt and glow appear only while the barrier is harmful.
        if (charged) {
            // Columna eléctrica: rayas que serpentean.
            aa.style = Paint.Style.STROKE; aa.strokeWidth = 1.4f
            for (layer in 0..1) {
                aa.color = if (layer == 0) 0xFF18FFFF.toInt() else 0xFFFFFFFF.toInt()
                path.reset(); path.moveTo(0f, cy0 + 7f)
                var y = cy0 + 7f
                var i = 0
                // The bolt steps down in 5-unit segments from the upper coil to y = -7, and the
                // last step is clamped to land exactly there.
                while (y < -7f) {
                    y = minOf(-7f, y + 5f)
                    // Each vertex's x wraps into -3..3 and moves with time. The second layer is
                    // offset by 7, so the two strokes zigzag differently.
                    val x = (g.time * 37f + i * 3.3f + layer * 7f) % 6f - 3f
                    path.lineTo(x, y); i++
                }
                c.drawPath(path, aa)
            }
            aa.style = Paint.Style.FILL
            // The glow's height runs from just below the upper coil to the lower coil, filling the
            // gap between them.
            r(c, -4f, cy0 + 7f, 8f, -7f - (cy0 + 7f), 0x3018FFFF)
        }
    }

    /**
     * The angle field serves as this emitter's cycle position: sparks between 1.5 and 1.9, a jet
     * above 1.9.
     */
    private fun flame(c: Canvas, e: Enemy, g: Game) {
        val ang = e.angle
        r(c, -7f, -5f, 14f, 5f, 0xFF424242.toInt())
        r(c, -5f, -8f, 10f, 3f, 0xFF616161.toInt())
        r(c, -7f, -5f, 14f, 1.2f, 0xFFFFD600.toInt())
        // Chispas en la boquilla.
        if (ang in 1.5f..1.9f) {
            // Four sparks drift across a 6-unit span above the nozzle.
            for (i in 0..3) {
                val off = (g.time * 50f + i * 13f) % 6f
                circle(c, -3f + off, -10f - i * 2f, 1f, 0xFFFFAB00.toInt())
            }
        }
        // Chorro: crece hasta 60 px y se apaga al final del ciclo.
        if (ang > 1.9f) {
            // The jet grows over the 0.25 after 1.9. For example, angle 2.0 gives elev 0.4, a
            // 24-unit jet.
            val elev = ((ang - 1.9f) / 0.25f).coerceAtMost(1f)
            // Above 2.9 the jet shrinks linearly to 0 at 3.1. For example, angle 3.0 gives 60 ×
            // 0.5 = 30.
            val length = elev * 60f * (if (ang > 2.9f) ((3.1f - ang) / 0.2f) else 1f)
            // The outer two flame ovals wobble sideways in opposite directions.
            val wob = sin(g.time * 40f) * 1.5f
            oval(c, -7f + wob, -8f - length, 7f + wob, -6f, 0xDDFF6D00.toInt())
            oval(c, -5f - wob, -8f - length * 0.85f, 5f - wob, -6f, 0xEEFFAB00.toInt())
            oval(c, -2.5f, -8f - length * 0.6f, 2.5f, -6f, 0xFFFFF59D.toInt())
        }
    }

    private fun press(c: Canvas, e: Enemy) {
        // Vástago + cabeza de prensa.
        val headY = e.baseY - 16f - e.y
        // The rod runs from the head's position down to the top of the casing at y = -16. headY is
        // derived from baseY and the current y.
        val headH = -16f - headY
        r(c, -4f, headY, 8f, headH, 0xFF9E9E9E.toInt())
        r(c, -4f, headY, 2f, headH, 0xFFE0E0E0.toInt())
        r(c, -17f, -16f, 34f, 16f, 0xFF37474F.toInt())
        r(c, -17f, -16f, 34f, 2f, 0xFF78909C.toInt())
        // Franjas de aviso amarillas y negras.
        for (i in 0..5) r(c, -17f + i * 6f, -4f, 3f, 4f, 0xFFFFD600.toInt())
        // The black stripes fill the gaps between the yellow ones, 3 units each.
        for (i in 0..5) r(c, -14f + i * 6f, -4f, 3f, 4f, 0xFF212121.toInt())
        r(c, -9f, -12f, 18f, 5f, 0xFF263238.toInt())
    }

    private fun larva(c: Canvas, e: Enemy, t: Float) {
        // The canvas is mirrored to face the crawl direction. drawEnemy's save and restore undo
        // it.
        if (e.facing < 0) c.scale(-1f, 1f)
        // The body width pulses ±8 %, with each larva's phase offset by its x.
        val w = 1f + sin(t * 12f + e.x) * 0.08f
        // Cuerpo segmentado que se arrastra.
        oval(c, -8f * w, -10f, 7f * w, 0f, 0xFF6A1B9A.toInt())
        oval(c, -6f, -9f, 5f, -4f, 0xFF9C27B0.toInt())
        for (i in 0..2) r(c, -5f + i * 4f, -1f, 1.5f, 2f, 0xFF4A148C.toInt())
        // Boca.
        circle(c, 4f, -6f, 2f, 0xFFC6FF00.toInt())
        r(c, 6f, -4f, 3f, 1.2f, 0xFFF8BBD0.toInt())
    }

    private fun nest(c: Canvas, e: Enemy, t: Float) {
        val down = e.arg == 1
        // With arg 1 the nest is flipped vertically, then shifted 24 units, so it hangs downward
        // over roughly the same vertical span.
        if (down) c.scale(1f, -1f)
        val cy = 24f
        if (down) c.translate(0f, cy)
        val base = -24f
        val wob = sin(t * 4f) * 1.2f
        oval(c, -14f - wob, base - wob, 14f + wob, 2f, 0xFF4A148C.toInt())
        oval(c, -11f, base + 3f, 11f, 0f, 0xFF7B1FA2.toInt())
        for (i in 0..4) r(c, -10f + i * 5f, base + 4f + (i % 2) * 3f, 1.5f, 14f, 0xFF311B92.toInt())
        // Apertura: se agranda y deja ver el interior durante parte del ciclo.
        val open = (e.t % 2.6f) > 2.0f
        // The mouth is open during 0.6 s of every 2.6 s cycle of e.t. The opening then grows
        // taller and shows a glowing eye.
        oval(c, -6f, base + 10f, 6f, if (open) -2f else -9f, 0xFF1A0010.toInt())
        if (open) circle(c, 0f, -8f, 2.5f, 0xFFC6FF00.toInt())
    }

    // ── Items y proyectiles ─────────────────────────────────────────────────

    fun item(c: Canvas, w: Weapon, x: Float, y: Float, t: Float) {
        // Drawn 6 units above the given point.
        c.save(); c.translate(x, y - 6f)
        // The wing tips bob ±1.5 units with time.
        val bob = sin(t * 8f) * 1.5f
        // Alas.
        aa.color = 0xFFFFB300.toInt()
        path.reset(); path.moveTo(-3f, -1f); path.lineTo(-12f, -6f - bob); path.lineTo(-13f, -2f - bob)
        path.lineTo(-10f, 0f); path.lineTo(-12f, 2f - bob / 2); path.lineTo(-4f, 3f); path.close()
        c.drawPath(path, aa)
        path.reset(); path.moveTo(3f, -1f); path.lineTo(12f, -6f - bob); path.lineTo(13f, -2f - bob)
        path.lineTo(10f, 0f); path.lineTo(12f, 2f - bob / 2); path.lineTo(4f, 3f); path.close()
        c.drawPath(path, aa)
        circle(c, 0f, 0f, 6f, 0xFFB71C1C.toInt())
        circle(c, 0f, 0f, 4.8f, 0xFFE53935.toInt())
        text.color = 0xFFFFFFFF.toInt(); text.textSize = 7.5f
        // The weapon's letter is drawn centered on the badge.
        c.drawText(w.letter.toString(), 0f, 2.7f, text)
        c.restore()
    }

    /**
     * Each bullet kind is drawn at its world position b.x, b.y, with no canvas translation except
     * for DISC.
     */
    fun bullet(c: Canvas, b: Bullet, t: Float) {
        when (b.kind) {
            BulletKind.RIFLE -> {
                circle(c, b.x, b.y, 2.2f, 0xFFFFF59D.toInt())
                circle(c, b.x, b.y, 1.2f, 0xFFFFFFFF.toInt())
            }
            BulletKind.MACHINE -> {
                circle(c, b.x, b.y, 2.0f, 0xFFFFAB40.toInt())
                circle(c, b.x, b.y, 1.0f, 0xFFFFFFFF.toInt())
            }
            BulletKind.SPREAD -> {
                // Bola de fuego.
                circle(c, b.x, b.y, 3.6f, 0xFFD50000.toInt())
                circle(c, b.x, b.y, 2.4f, 0xFFFF5252.toInt())
                circle(c, b.x - 0.6f, b.y - 0.6f, 1.0f, 0xFFFFFFFF.toInt())
            }
            BulletKind.LASER -> {
                // rayo fino y brillante
                val m = hypot(b.vx.toDouble(), b.vy.toDouble()).toFloat()
                // The velocity is normalized to a unit direction, and the beam is drawn backwards
                // from the bullet along it.
                val nx = b.vx / m; val ny = b.vy / m
                // The beam grows 440 units a second up to a 34-unit cap, reached after about 0.077
                // s of the bullet's life.
                val len = minOf(34f, b.t * 440f)
                aa.style = Paint.Style.STROKE; aa.strokeCap = Paint.Cap.ROUND
                aa.strokeWidth = 4.5f; aa.color = 0xAA00B0FF.toInt()
                c.drawLine(b.x - nx * len, b.y - ny * len, b.x, b.y, aa)
                aa.strokeWidth = 2.0f; aa.color = 0xFFE1F5FE.toInt()
                c.drawLine(b.x - nx * len, b.y - ny * len, b.x, b.y, aa)
                aa.style = Paint.Style.FILL
            }
            BulletKind.FIRE -> {
                val wob = sin(t * 40f + b.x) * 0.8f
                circle(c, b.x, b.y, wob + 5f, 0xCCFF3D00.toInt())
                circle(c, b.x, b.y, 3.4f, 0xFFFF9100.toInt())
                circle(c, b.x, b.y, 1.8f, 0xFFFFF59D.toInt())
            }
            BulletKind.ENEMY -> {
                circle(c, b.x, b.y, 2.6f, 0xFFFF1744.toInt())
                circle(c, b.x, b.y, 1.6f, 0xFFFFEBEE.toInt())
            }
            BulletKind.SHELL -> {
                circle(c, b.x, b.y, 4.0f, 0xFF212121.toInt())
                circle(c, b.x - 1.0f, b.y - 1.0f, 1.5f, 0xFF757575.toInt())
            }
            BulletKind.GRENADE -> {
                circle(c, b.x, b.y, 3.2f, 0xFF33691E.toInt())
                r(c, b.x - 1f, b.y - 4.5f, 2f, 1.5f, 0xFF9E9E9E.toInt())
            }
            BulletKind.BOMB -> {
                oval(c, b.x - 3f, b.y - 5f, b.x + 3f, b.y + 4f, 0xFF263238.toInt())
                r(c, b.x - 3f, b.y - 7f, 6f, 2f, 0xFF607D8B.toInt())
                circle(c, b.x, b.y + 2f, 1f, 0xFFFF1744.toInt())
            }
            BulletKind.DISC -> {
                // Disco giratorio con filo.
                c.save(); c.translate(b.x, b.y); c.rotate(b.t * 1500f)
                // Spins at 1500 degrees per second of the bullet's own time.
                circle(c, 0f, 0f, 7f, 0xFF9E9E9E.toInt())
                // Each turn adds 60 degrees, placing six teeth evenly around the rim.
                for (i in 0..5) {
                    c.rotate(60f)
                    r(c, 5f, -1.5f, 4f, 3f, 0xFFE0E0E0.toInt())
                }
                circle(c, 0f, 0f, 2.5f, 0xFFD50000.toInt())
                c.restore()
            }
        }
    }

    // ── Efectos ─────────────────────────────────────────────────────────────

    fun effect(c: Canvas, f: Fx) {
        // k is the effect's progress, from 0 at spawn to 1 at the end of its life.
        val k = f.t / f.life
        when (f.kind) {
            FxKind.EXPLOSION, FxKind.BIG_EXPLOSION -> {
                val big = f.kind == FxKind.BIG_EXPLOSION
                // The radius grows from 6 to 20 times size, and big explosions get 1.7 times that.
                // For example, k 0.5 and size 1 give base 13.
                val base = (14f * k + 6f) * f.size * (if (big) 1.7f else 1f)
                // The alpha fades from 255 to 0 with progress and is packed into the high byte of
                // each color.
                val alpha = (255 * (1 - k)).toInt().coerceIn(0, 255)
                circle(c, f.x, f.y, base, (alpha shl 24) or 0xD84315)
                circle(c, f.x, f.y, base * 0.75f, (alpha shl 24) or 0xFF9100)
                circle(c, f.x, f.y, base * 0.45f * (1 - k), (alpha shl 24) or 0xFFF59D)
                // An opaque white core shows during the first 35 % of the effect.
                if (k < 0.35f) circle(c, f.x, f.y, base * 0.3f, 0xFFFFFFFF.toInt())
                // Four embers sit 90 degrees apart, with the start angle offset by x so different
                // explosions don't match.
                if (big) for (i in 0..3) {   // motas de fuego alrededor
                    val a = i * 1.57f + f.x
                    circle(c, f.x + cos(a) * base * 0.8f, f.y + sin(a) * base * 0.8f,
                        base * 0.35f * (1 - k), (alpha shl 24) or 0xFFAB00)
                }
            }
            FxKind.SPARK -> {
                // The cross arms shrink from 3 units to nothing.
                val p = 3f * (1 - k)
                r(c, f.x - p, f.y - 0.5f, p * 2, 1f, 0xFFFFFFFF.toInt())
                r(c, f.x - 0.5f, f.y - p, 1f, p * 2, 0xFFFFFFFF.toInt())
            }
            FxKind.SPLASH -> {
                // Gotas que salen disparadas hacia arriba y caen.
                val a = ((1f - k) * 220).toInt()
                // Five drops spread wider over time. They rise and fall along sin(PI·k), peaking
                // at k 0.5: 10 units for the middle drop and 6 for the outer ones.
                for (i in -2..2) {
                    val sx = i * 4f * (0.5f + k); val sy = -sin(PI.toFloat() * k) * (10f - abs(i) * 2)
                    circle(c, f.x + sx, f.y + sy, 1.6f, (a shl 24) or 0xE3F2FD)
                }
            }
            // The smoke grows from radius 4 to 12 while its alpha drops from 140 to 0.
            FxKind.SMOKE -> circle(c, f.x, f.y, 4f + k * 8f, (((1 - k) * 140).toInt() shl 24) or 0x9E9E9E)
            FxKind.DEBRIS -> r(c, f.x - 1.5f, f.y - 1.5f, 3f, 3f, 0xFF5D4037.toInt())
        }
    }

    // ── Bosses ──────────────────────────────────────────────────────────────

    fun drawBoss(c: Canvas, g: Game, b: Boss) {
        // The boss body is drawn first, so the hit flashes below sit on top of it.
        when (b.kind) {
            BossKind.WALL -> wallBoss(c, g, b)
            BossKind.CORE -> coreBoss(c, g, b)
            BossKind.HELICOPTER -> helicopter(c, g, b)
            BossKind.TANK -> tank(c, g, b)
            BossKind.GIANT -> giant(c, g, b)
            BossKind.COLOSSUS -> colossus(c, g, b)
        }
        // Destellos de impacto.
        for (p in b.parts) {
            if (!p.alive) continue
            // The flash covers the part's box around its center and is skipped for destroyed
            // parts.
            if (p.flash > 0f) r(c, p.x - p.w / 2, p.y - p.h / 2, p.w, p.h, 0x99FFFFFF.toInt())
        }
    }

    /** Emblema circular con un trazo en S encima. */
    private fun emblem(c: Canvas, x: Float, y: Float, s: Float) {
        // Every size is scaled by s, so one design serves each boss's size.
        val ring = 0xFF8E0000.toInt()
        circle(c, x, y, s * 9f, ring)
        // Eight balls at 45-degree steps around the ring.
        for (i in 0..7) {       // corona de bolas
            val a = i * PI.toFloat() / 4
            circle(c, x + cos(a) * 9f * s, y + sin(a) * 9f * s, s * 2.4f, ring)
        }
        // Disco interior.
        circle(c, x, y, s * 6.5f, 0xFF111111.toInt())
        // Trazo en S.
        aa.style = Paint.Style.STROKE; aa.strokeWidth = 1.5f * s; aa.color = 0xFFFF1744.toInt()
        // A cubic curve from the lower left to the upper right, then a short straight tail.
        path.reset(); path.moveTo(x - 4f * s, y + 3f * s)
        path.cubicTo(x - 4f * s, y - 2f * s, x + 2f * s, y + 4f * s, x + 2f * s, y - 2f * s)
        path.lineTo(x + 4f * s, y - 4f * s)
        c.drawPath(path, aa); aa.style = Paint.Style.FILL
    }

    private fun wallBoss(c: Canvas, g: Game, b: Boss) {
        val x = b.x; val floorY = g.floorY
        val dying = b.dying
        // Muro blindado (más oscuro y sin emblema al final de la muerte).
        val wrecked = dying && b.dyingTime > 1.2f
        // The wall body runs from y 26 down to 6 units past floorY - 32. Once it is wrecked, it
        // and its bricks use darker colors.
        r(c, x, 26f, 112f, floorY - 32f + 6f, if (wrecked) 0xFF263238.toInt() else 0xFF37474F.toInt())
        // Ten rows of up to seven 16-unit bricks. Odd rows shift 8 units for a staggered bond.
        for (row in 0..9) for (col in 0..6) {
            val px = x + col * 16f + (if (row % 2 == 0) 0f else 8f)
            // On shifted rows, the last brick would pass the wall's 112-unit width and is skipped.
            if (px + 16f > 112f + x) continue
            val py = 32f + row * 16f
            r(c, px + 1, py + 1, 14f, 14f, if (wrecked) 0xFF37474F.toInt() else 0xFF546E7A.toInt())
            r(c, px + 1, py + 1, 14f, 1.2f, 0xFF78909C.toInt())
        }
        // Refuerzos + remaches.
        for (i in 0..3) r(c, x + i * 28f, 20f, 16f, 8f, 0xFF455A64.toInt())
        // Fourteen alternating 4-unit warning blocks across the width at y 112.
        for (i in 0..13) r(c, x + i * 8f, 112f, 4f, 4f, if (i % 2 == 0) 0xFFFFD600.toInt() else 0xFF212121.toInt())
        // The emblem disappears once the wall is wrecked, more than 1.2 s into dying.
        if (!wrecked) emblem(c, x + 56f, 73.6f, 1.6f)
        // Cañones blindados.
        for (p in b.parts) {
            // The core is drawn separately below. The other parts are cannons, shown as a stub
            // when destroyed.
            if (p.core) continue
            r(c, p.x - 2f, p.y - 7f, 12f, 14f, 0xFF263238.toInt())
            if (p.alive) {
                c.save(); c.translate(p.x, p.y); c.rotate((p.angle * 180f / PI).toFloat())
                r(c, 0f, -2.5f, 12f, 5f, 0xFF212121.toInt())
                r(c, 0f, -2.5f, 12f, 1.4f, 0xFF757575.toInt())
                c.restore()
            } else circle(c, p.x, p.y, 4f, 0xFF111111.toInt())
        }
        // Núcleo.
        val cp = b.core
        // The dark column's height is chosen so it reaches from 20 above the core down to the
        // floor.
        r(c, cp.x - 16f, cp.y - 20f, 32f, floorY - cp.y - 20f + 40f, 0xFF263238.toInt())
        r(c, cp.x - 14f, cp.y - 18f, 28f, 36f, 0xFF102027.toInt())
        if (cp.alive) {
            val pulse = sin(g.time * 6f) * 1.5f
            circle(c, cp.x, cp.y, 11f + pulse, 0xFF8E0000.toInt())
            circle(c, cp.x, cp.y, 9f, 0xFFD50000.toInt())
            circle(c, cp.x, cp.y, 5.5f, 0xFFFF5252.toInt())
            circle(c, cp.x - 2.5f, cp.y - 3f, 2.2f, 0xFFFFCDD2.toInt())
            // Rendijas.
            for (i in 0..3) r(c, cp.x - 14f, cp.y - 15f + i * 9f, 4f, 2f, 0xFF455A64.toInt())
        } else circle(c, cp.x, cp.y, 9f, 0xFF000000.toInt())
    }

    /**
     * The tower and its stripes run from y 32 down to the floor.
     */
    private fun coreBoss(c: Canvas, g: Game, b: Boss) {
        val x = b.x
        r(c, x - 4f, 32f, 52f, g.floorY - 32f, 0xFF263238.toInt())
        for (i in 0..9) r(c, x - 2f, 32f + i * 16f + 2, 48f, 1.5f, 0xFF37474F.toInt())
        // Cápsula blindada con tapas que se abren.
        val cp = b.core
        r(c, cp.x - 18f, cp.y - 26f, 40f, 52f, 0xFF37474F.toInt())
        r(c, cp.x - 16f, cp.y - 24f, 36f, 48f, 0xFF101418.toInt())
        if (cp.alive) {
            val open = cp.vulnerable
            val pulse = sin(g.time * 8f)
            circle(c, cp.x, cp.y, 13f, 0xFF4A0000.toInt())
            circle(c, cp.x, cp.y, 11f + pulse, 0xFFD50000.toInt())
            circle(c, cp.x, cp.y, 6f, 0xFFFFEB3B.toInt())
            circle(c, cp.x + 1f, cp.y, 3f, 0xFF111111.toInt())
            // Tapas blindadas.
            val lid = if (open) 4f else 18f
            // Closed lids are 18 tall each, leaving a 12-unit slit over the core. Open lids are 4
            // tall, exposing 40 of the 48 units.
            r(c, cp.x - 16f, cp.y - 24f, 36f, lid, 0xFF607D8B.toInt())
            r(c, cp.x - 16f, cp.y + 24f - lid, 36f, lid, 0xFF607D8B.toInt())
            r(c, cp.x - 16f, cp.y - 24f + lid - 1.5f, 36f, 1.5f, 0xFF90A4AE.toInt())
        } else circle(c, cp.x, cp.y, 10f, 0xFF000000.toInt())
        // Cañones laterales.
        for (p in b.parts) {
            if (p.core) continue
            r(c, p.x - 9f, p.y - 8f, 18f, 16f, 0xFF455A64.toInt())
            r(c, p.x - 9f, p.y - 8f, 18f, 1.5f, 0xFF90A4AE.toInt())
            if (p.alive) {
                circle(c, p.x, p.y, 5f, 0xFF263238.toInt())
                c.save(); c.translate(p.x, p.y); c.rotate((p.angle * 180f / PI).toFloat())
                r(c, 0f, -2f, 11f, 4f, 0xFF111111.toInt())
                c.restore()
                // The gun lights switch every 0.25 s.
                circle(c, p.x, p.y, 1.8f, if ((g.time * 4).toInt() % 2 == 0) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
            } else circle(c, p.x, p.y, 4f, 0xFF000000.toInt())
        }
        // The emblem is drawn last, over the tower.
        emblem(c, x + 24f, 54.4f, 1f)
    }

    private fun helicopter(c: Canvas, g: Game, b: Boss) {
        c.save()
        c.translate(b.x, b.y)
        // While dying, the whole helicopter turns 25 degrees per second of dyingTime.
        if (b.dying) c.rotate(b.dyingTime * 25f)   // gira cayendo
        // Cola.
        r(c, 20f, -6f, 44f, 6f, 0xFF37474F.toInt())
        r(c, 20f, -6f, 44f, 1.5f, 0xFF607D8B.toInt())
        r(c, 58f, -16f, 6f, 12f, 0xFF37474F.toInt())
        // Rotor de cola.
        val tp = g.time * 40f % 2f * 4f
        // tp cycles from 0 to 8, widening the rotor blur leftward from x 61.
        r(c, 61f - tp, -20f, 1.5f + tp, 20f, 0x99B0BEC5.toInt())
        // Cabina.
        oval(c, -42f, -15f, 28f, 13f, 0xFF37474F.toInt())
        oval(c, -40f, -13f, 24f, 2f, 0xFF455A64.toInt())
        oval(c, -42f, -11f, -18f, 6f, 0xFF4FC3F7.toInt())
        oval(c, -38f, -9f, -28f, -3f, 0xFFE1F5FE.toInt())
        // Patines.
        r(c, -30f, 16f, 46f, 2f, 0xFF212121.toInt())
        r(c, -22f, 12f, 2f, 5f, 0xFF212121.toInt())
        r(c, 6f, 12f, 2f, 5f, 0xFF212121.toInt())
        // Panza blindada con luces.
        r(c, -14f, 6f, 22f, 6f, 0xFF263238.toInt())
        for (i in 0..3) circle(c, -11f + i * 5f, 9f, 1.6f, 0xFFFF1744.toInt())
        emblem(c, 4f, -3f, 0.55f)
        // Rotor principal con estela.
        r(c, -3f, -19f, 6f, 5f, 0xFF212121.toInt())
        // The main rotor's half-width swings between 32 and 68, so the blade blur stretches and
        // shrinks.
        val sway = sin(g.time * 50f) * 18f + 50f
        r(c, -sway, -21f, sway * 2, 2f, 0xCC9E9E9E.toInt())
        r(c, -sway * 0.5f, -21.5f, sway, 3f, 0x66FFFFFF)
        c.restore()
    }

    private fun tank(c: Canvas, g: Game, b: Boss) {
        val x = b.x; val gy = g.floorY
        // Orugas con dientes.
        r(c, x - 50f, gy - 12f, 100f, 12f, 0xFF212121.toInt())
        // Seven road wheels 14.5 apart. Each has a dot circling it at 6 rad/s, offset by wheel
        // index.
        for (i in 0..6) {
            val wx = x - 44f + i * 14.5f; val wy = gy - 6f
            circle(c, wx, wy, 5f, 0xFF424242.toInt())
            val a = g.time * 6f + i
            r(c, wx + cos(a) * 3f - 1, wy + sin(a) * 3f - 1, 2f, 2f, 0xFF9E9E9E.toInt())
        }
        // Casco en cuña.
        path.reset(); path.moveTo(x - 54f, gy - 12f); path.lineTo(x - 46f, gy - 32f)
        path.lineTo(x + 48f, gy - 32f); path.lineTo(x + 54f, gy - 12f); path.close()
        // The wedge hull is a filled path over the tracks.
        aa.color = 0xFFCFD8DC.toInt(); c.drawPath(path, aa)
        // Rejillas de ventilación y placa.
        r(c, x - 30f, gy - 30f, 14f, 6f, 0xFF90A4AE.toInt())
        r(c, x + 8f, gy - 26f, 20f, 7f, 0xFF90A4AE.toInt())
        r(c, x - 46f, gy - 32f, 94f, 2f, 0xFFFFFFFF.toInt())
        emblem(c, x + 30f, gy - 21f, 0.6f)
        // Torreta delantera.
        val tr = b.parts[0]
        // The turret is b.parts[0], so the tank boss needs at least one part. The long barrel
        // points left from it.
        r(c, tr.x - 66f, tr.y - 3f, 52f, 6f, 0xFF455A64.toInt())     // cañón largo
        r(c, tr.x - 70f, tr.y - 4f, 6f, 8f, 0xFF263238.toInt())
        if (tr.alive) {
            oval(c, tr.x - 20f, tr.y - 12f, tr.x + 20f, tr.y + 11f, 0xFFB0BEC5.toInt())
            oval(c, tr.x - 16f, tr.y - 10f, tr.x + 14f, tr.y + 2f, 0xFFECEFF1.toInt())
            // The turret light switches every 0.25 s.
            circle(c, tr.x - 6f, tr.y - 2f, 3f, if ((g.time * 4).toInt() % 2 == 0) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
        } else oval(c, tr.x - 18f, tr.y - 6f, tr.x + 18f, tr.y + 11f, 0xFF212121.toInt())
        r(c, x - 64f, gy - 24f, 14f, 3f, 0xFF212121.toInt())
    }

    private fun giant(c: Canvas, g: Game, b: Boss) {
        c.save()
        c.translate(b.x, b.y)
        // The body is drawn facing left and mirrored whenever the player is to the boss's right.
        if (g.player.x > b.x) c.scale(-1f, 1f)
        // Piernas (caminan).
        val step = if (b.onGround && b.vx != 0f) sin(g.time * 8f) * 4f else 0f
        // The legs step only while on the ground and moving horizontally, swinging ±4 units in
        // opposite directions.
        r(c, -12f + step, -24f, 9f, 22f, 0xFF263238.toInt())
        r(c, 3f - step, -24f, 9f, 22f, 0xFF263238.toInt())
        r(c, -14f + step, -4f, 13f, 4f, 0xFF111111.toInt())
        r(c, 1f - step, -4f, 13f, 4f, 0xFF111111.toInt())
        // Torso musculoso.
        r(c, -16f, -52f, 32f, 30f, 0xFF546E7A.toInt())
        r(c, -16f, -52f, 32f, 3f, 0xFF90A4AE.toInt())
        r(c, -10f, -44f, 20f, 14f, 0xFF263238.toInt())
        emblem(c, 0f, -37f, 0.6f)
        // Brazos (uno se alza al atacar).
        oval(c, -24f, -56f, -8f, -44f, 0xFF78909C.toInt())
        oval(c, 8f, -56f, 24f, -44f, 0xFF78909C.toInt())
        // The left fist is raised while attack is under 0.25.
        r(c, -26f, if (b.attack < 0.25f) -62f else -46f, 7f, 18f, 0xFF546E7A.toInt())  // puño arriba/abajo
        r(c, 19f, -46f, 7f, 18f, 0xFF546E7A.toInt())
        // Cabeza con visor y cresta.
        r(c, -7f, -64f, 14f, 12f, 0xFF263238.toInt())
        r(c, -6f, -60f, 12f, 3f, 0xFFFF1744.toInt())
        r(c, -2f, -67f, 4f, 4f, 0xFFC62828.toInt())
        c.restore()
    }

    private fun colossus(c: Canvas, g: Game, b: Boss) {
        val x = b.x; val gy = g.floorY; val cp = b.core
        val metal = 0xFF4A2C6E.toInt()
        // pulse eases between 0 and 1 with time.
        val pulse = (sin(g.time * 3f) * 0.5f + 0.5f)

        // Silueta del cuerpo.
        path.reset(); path.moveTo(x - 60f, gy); path.lineTo(x - 44f, gy - 130f)
        // The body silhouette runs from the floor at x-60 up to a flat top 176 units high, and its
        // right side is vertical.
        path.lineTo(x - 10f, gy - 176f); path.lineTo(x + 64f, gy - 176f); path.lineTo(x + 64f, gy); path.close()
        aa.color = 0xFF2E1A47.toInt(); c.drawPath(path, aa)
        // Eight plates climb 19 units apart, each shifted 3 units right of the one below.
        for (i in 0..7) {
            val yy = gy - 20f - i * 19f
            r(c, x - 50f + i * 3f, yy, 114f, 5f, 0xFF4A2C6E.toInt())
            r(c, x - 50f + i * 3f, yy, 114f, 1.5f, 0xFF7E57C2.toInt())
        }
        // Brillo de los tubos de energía.
        for (i in 0..4) r(c, x - 20f + i * 12f, gy - 160f, 2f, 150f, ((96f * pulse).toInt() + 96).shl(24) or 0x76FF03)

        // Brazos articulados (partes visibles) en los hombros/flancos.
        val armShoulders = listOf(Pair(x - 44f, gy - 92f), Pair(x - 34f, gy - 50f))
        // Non-core parts are paired by index with the two shoulder anchors, so this boss expects
        // no more than two such parts.
        for ((i, p) in b.parts.filter { !it.core }.withIndex()) {
            val (sxA, syA) = armShoulders[i]
            // Articulación robótica: conducto de cables + codo + garra.
            circle(c, sxA, syA, 10f, 0xFF4A2C6E.toInt())
            // Four beads interpolate from the shoulder to the part at 1/5 to 4/5 of the way,
            // forming the cable conduit.
            for (s in 1..4) {
                val fx = sxA + (p.x - sxA) * (s / 5f); val fy = syA + (p.y - syA) * (s / 5f)
                circle(c, fx, fy, 6f - s * 0.4f, 0xFF5E35B1.toInt())
                circle(c, fx, fy, 3f, 0xFF311B92.toInt())
            }
            // A destroyed arm keeps its conduit but shows only a dark stump instead of the claw.
            if (!p.alive) { circle(c, p.x, p.y, 7f, 0xFF1A0E2E.toInt()); continue }
            c.save(); c.translate(p.x, p.y); c.rotate((p.angle * 180f / PI).toFloat())
            circle(c, 0f, 0f, 12f, 0xFF311B92.toInt())
            // Three fingers at -35, 0 and 35 degrees, all wiggling ±10 degrees together.
            for (f in -1..1) {      // garra de tres dedos
                c.save(); c.rotate(f * 35f + sin(g.time * 6f) * 10f)
                r(c, 8f, -2f, 10f, 4f, 0xFFB39DDB.toInt())
                r(c, 16f, -1.5f, 4f, 3f, 0xFFEDE7F6.toInt())
                c.restore()
            }
            circle(c, 0f, 0f, 5f, 0xFFC6FF00.toInt())
            c.restore()
        }

        // Núcleo central en cápsula blindada.
        oval(c, cp.x - 26f, cp.y - 26f, cp.x + 30f, cp.y + 26f, metal)
        oval(c, cp.x - 22f, cp.y - 22f, cp.x + 26f, cp.y + 18f, 0xFF311B92.toInt())
        // The living core's middle ring grows by up to 2 units with pulse. A destroyed core shows
        // a black disc.
        if (cp.alive) {
            circle(c, cp.x, cp.y, 14f, 0xFF1B5E20.toInt())
            circle(c, cp.x, cp.y, 11f + pulse * 2f, 0xFF64DD17.toInt())
            circle(c, cp.x, cp.y, 6f, 0xFFF4FF81.toInt())
            r(c, cp.x - 1.5f, cp.y - 6f, 3f, 12f, 0xFF111111.toInt())
        } else circle(c, cp.x, cp.y, 12f, 0xFF000000.toInt())

        // Placa inferior que baja al final de cada ciclo de ataque.
        val jet = if ((b.attack % 3.2f) > 2.8f) 6f else 0f
        // The plate and its teeth drop 6 units during the last 0.4 s of each 3.2 s attack cycle.
        r(c, cp.x - 18f, cp.y + 16f + jet, 30f, 6f, 0xFF4A2C6E.toInt())
        for (i in 0..4) r(c, cp.x - 16f + i * 6f, cp.y + 14f + jet, 3f, 4f, 0xFFEDE7F6.toInt())
    }

    // ── util aim ────────────────────────────────────────────────────────────

    private fun normalize(a: Float): Float {
        // Adds or subtracts 2π until the angle lies between -PI and PI. For example, 4 becomes
        // about -2.283.
        var r = a
        while (r > PI) r -= 2 * PI.toFloat()
        while (r < -PI) r += 2 * PI.toFloat()
        return r
    }
}
