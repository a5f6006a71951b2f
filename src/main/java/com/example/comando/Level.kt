/*
 * Holds one level as a row-major byte grid of w by h tiles, each 16 pixels square, plus lists of
 * spawns, bridges and runner zones. The builder methods (fill, ground, ledge, water, acid, bridge,
 * e, pod, sensor, runners) write into these, while tile, tileAt, stopsBullets, standable and
 * surfaceRow read them.
 */
package com.example.comando

class Level(val index: Int, val def: LevelDef, val w: Int, val h: Int) {
    val vertical get() = def.vertical
    val pixelW get() = w * 16f
    val pixelH get() = h * 16f
    val tiles = ByteArray(w * h)
    val spawns = ArrayList<Spawn>()
    val bridges = ArrayList<Bridge>()
    val runnerZones = ArrayList<IntRange>()
    var startX = 48f; var startY = 0f; var bossWall = Int.MAX_VALUE  // first tile column where solid tiles no longer stop bullets

    /**
     * Columns outside the grid read as 1 and rows outside it read as 0. For example, with w = 10,
     * tile (3, 2) reads index 2*10+3 = 23.
     */
    fun tile(tx: Int, ty: Int): Int =
        if (tx < 0 || tx >= w) 1 else if (ty < 0 || ty >= h) 0 else tiles[ty * w + tx].toInt()

    fun set(tx: Int, ty: Int, t: Int) {
        if (tx in 0 until w && ty in 0 until h) tiles[ty * w + tx] = t.toByte()
    }

    /**
     * floorDiv sends x = -5 to column -1, which reads as 1, instead of column 0.
     */
    fun tileAt(x: Float, y: Float) = tile(Math.floorDiv(x.toInt(), 16), Math.floorDiv(y.toInt(), 16))

    fun stopsBullets(x: Float, y: Float): Boolean {
        val tx = Math.floorDiv(x.toInt(), 16)
        // Only tiles equal to 1 in columns below bossWall block bullets, and out-of-grid columns
        // never do.
        return tx in 0 until bossWall && tile(tx, Math.floorDiv(y.toInt(), 16)) == 1
    }

    fun standable(tx: Int, ty: Int): Boolean {
        // A tile is standable if it is not 0 or 5 and the tile above it is 0. For water (3), the
        // tile above only has to be something other than water. Row 0 is never standable.
        if (ty <= 0) return false
        val t = tile(tx, ty)
        if (t == 0 || t == 5) return false
        if (t == 3) return tile(tx, ty - 1) != 3 // only the top row of water
        return tile(tx, ty - 1) == 0
    }

    fun fill(x0: Int, x1: Int, y0: Int, y1: Int, t: Int) {
        // Both ranges are inclusive, and set silently drops cells outside the grid.
        for (x in x0..x1) for (y in y0..y1) set(x, y, t)
    }

    /**
     * ground fills with 1 from row top down to the last row, water fills the last two rows, and
     * acid fills only the last.
     */
    fun ground(x0: Int, len: Int, top: Int) = fill(x0, x0 + len - 1, top, h - 1, 1)
    fun ledge(x0: Int, len: Int, row: Int) = fill(x0, x0 + len - 1, row, row, 2)
    fun water(x0: Int, len: Int) = fill(x0, x0 + len - 1, h - 2, h - 1, 3)
    fun acid(x0: Int, len: Int) = fill(x0, x0 + len - 1, h - 1, h - 1, 5)
    fun bridge(x0: Int, len: Int, row: Int) {
        fill(x0, x0 + len - 1, row, row, 4)
        bridges.add(Bridge(x0, x0 + len - 1, row))
    }

    // Content DSL: tile coordinates, spawn x centered in the tile.
    fun e(kind: EnemyKind, tx: Int, row: Int, arg: Int = 0) {
        // The x value is the tile's horizontal centre and the y value is the top of the row.
        spawns.add(Spawn(kind, tx * 16f + 8f, row * 16f, arg))
    }

    /**
     * Unlike e, the x value is the tile's left edge, and y is always 64.
     */
    fun pod(tx: Int, weapon: Weapon) = spawns.add(Spawn(EnemyKind.POD, tx * 16f, 64f, weapon.ordinal))
    fun sensor(tx: Int, row: Int, weapon: Weapon) = e(EnemyKind.SENSOR, tx, row, weapon.ordinal)
    fun runners(from: Int, to: Int) {
        runnerZones.add(from..to)
    }

    /** First standable tile in a column, scanning down from `fromRow`. */
    fun surfaceRow(tx: Int, fromRow: Int = 0): Int {
        for (ty in fromRow until h) if (standable(tx, ty)) return ty
        // Returns -1 when no row from fromRow down is standable.
        return -1
    }
}
