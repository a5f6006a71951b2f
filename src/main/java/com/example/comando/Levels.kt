/*
 * Builds the campaign's eleven levels. `defs` holds each level's title, region, briefing, theme,
 * music and boss kind, and `create` turns an index into a `Level` by calling one generator per
 * stage. Each generator allocates a `Level` with its def and size, lays terrain with ground,
 * ledge, water, fill and acid calls, places enemies and pickups with e, pod and sensor, and may
 * set `bossWall` and runners. Most stages are hand-placed coordinates or a fixed cycle of
 * segments; the waterfall uses a seeded `Random`, so its layout repeats on every run.
 */
package com.example.comando

import kotlin.random.Random

object Levels {

    // ancho de la cascada (nivel vertical)
    const val FALL_W = 34

    /**
     * The order matters: `create`'s index, the index each generator passes to `Level` and its
     * `defs[...]` lookup must agree, so inserting or reordering an entry shifts every later stage.
     * Only the third entry passes vertical = true.
     */
    val defs = listOf(
        LevelDef("Selva del Chocó", "Chocó",
            "La Legión Sombra se esconde en la selva más lluviosa del mundo. Cruza el río y derriba la muralla de su base.",
            Theme.JUNGLE, Music.JUNGLE, BossKind.WALL),
        LevelDef("Búnker de la Sierra Nevada", "Magdalena",
            "Dentro de la montaña hay un búnker con barreras eléctricas. Destruye el núcleo que lo controla.",
            Theme.BASE, Music.BASE, BossKind.CORE),
        LevelDef("Salto del Tequendama", "Cundinamarca",
            "Escala la cascada de 157 metros esquivando las rocas. Arriba espera el helicóptero artillado.",
            Theme.WATERFALL, Music.WATERFALL, BossKind.HELICOPTER, vertical = true),
        LevelDef("Cañón del Chicamocha", "Santander",
            "La Legión levantó una fortaleza al fondo del cañón. Avanza entre las rocas y rompe su muralla.",
            Theme.CANYON, Music.JUNGLE, BossKind.WALL),
        LevelDef("Nevado del Ruiz", "Caldas y Tolima",
            "Frío, nieve y granadas. Sube por el páramo entre frailejones hasta el tanque blindado.",
            Theme.SNOW, Music.SNOW, BossKind.TANK),
        LevelDef("Hidroeléctrica de Guatapé", "Antioquia",
            "La Legión tomó la represa. Esquiva los chorros de fuego y vence al gigante acorazado.",
            Theme.ENERGY, Music.BASE, BossKind.GIANT),
        LevelDef("Hangar del Desierto de la Tatacoa", "Huila",
            "Bajo la arena roja del desierto hay un hangar secreto lleno de prensas, barreras y torretas.",
            Theme.HANGAR, Music.HANGAR, BossKind.CORE),
        LevelDef("Laboratorio del Cerro Machín", "Tolima",
            "Bajo el volcán está el laboratorio de la Legión y su arma final: El Coloso.",
            Theme.LAB, Music.LAB, BossKind.COLOSSUS),
        LevelDef("Caño Cristales", "Meta",
            "Lo que queda de la Legión huyó a los Llanos. Cruza el río de cinco colores bajo fuego cruzado y detén su tanque pesado.",
            Theme.JUNGLE, Music.JUNGLE, BossKind.TANK),
        LevelDef("Base naval de Gorgona", "Cauca",
            "En la isla de Gorgona la Legión arma su flota. Prensas, fuego y barreras en cada pasillo, y un gigante más fuerte que el primero.",
            Theme.BASE, Music.HANGAR, BossKind.GIANT),
        LevelDef("Fortaleza de Ciudad Perdida", "Magdalena",
            "La última fortaleza de la Legión, escondida en la Sierra Nevada. Ácido, mutantes y el Coloso definitivo. No hay vuelta atrás.",
            Theme.LAB, Music.LAB, BossKind.COLOSSUS)
    )

    /**
     * Computed from `defs` on each read; 11 with the current list.
     */
    val COUNT get() = defs.size

    /**
     * Indices 0 to 9 each map to their own generator. Every other value, including 10, negatives
     * or anything past `COUNT`, falls through to `fortaleza`. A new `Level` is built on each call.
     */
    fun create(i: Int): Level {
        val lv = when (i) {
            0 -> jungle()
            // Búnker and hangar share one generator and differ only by index and length (190 vs
            // 200 columns).
            1 -> base(1, 190)
            2 -> waterfall()
            3 -> canyon()
            4 -> snow()
            5 -> energy()
            6 -> base(6, 200)
            7 -> lab()
            8 -> llanos()
            9 -> gorgona()
            else -> fortaleza()
        }
        // Levels not flagged vertical get their start height from surfaceRow(3) times 16, the same
        // scale waterfall uses for `startX` and `startY`. The vertical stage keeps the value its
        // generator set.
        if (!lv.vertical) lv.startY = lv.surfaceRow(3) * 16f
        return lv
    }

    // ---------------- generadores de terreno ----------------

    private fun jungle(): Level {
        // 214 columns by 15 rows. The x arguments chain end to end: ground 0–24 (25 wide), water
        // from 25 for 4, then ground again from 29.
        val lv = Level(0, defs[0], 214, 15)
        lv.ground(0, 25, 12)
        lv.ledge(6, 9, 8); lv.ledge(11, 6, 5)
        lv.e(EnemyKind.RIFLEMAN, 14, 5)
        lv.water(25, 4)
        lv.ground(29, 9, 12); lv.ledge(31, 7, 9); lv.pod(30, Weapon.MACHINE)
        lv.e(EnemyKind.RIFLEMAN, 36, 9)
        // The bridge spans the same 12 columns as the water, at row 10 above the row-12 ground.
        lv.ground(38, 3, 10); lv.water(41, 12); lv.bridge(41, 12, 10)
        lv.ground(53, 3, 12); lv.ground(56, 7, 10); lv.e(EnemyKind.SNIPER, 59, 10)
        lv.ground(63, 13, 12); lv.sensor(66, 12, Weapon.SPREAD)
        lv.e(EnemyKind.TURRET, 72, 12); lv.ledge(68, 8, 8); lv.e(EnemyKind.RIFLEMAN, 74, 8)
        lv.water(76, 17)
        lv.ledge(79, 6, 9); lv.ledge(87, 6, 9)          // plataformas sobre el agua
        lv.e(EnemyKind.RIFLEMAN, 83, 9)
        lv.ground(93, 18, 12); lv.ledge(95, 11, 9); lv.ledge(100, 9, 6)
        lv.pod(96, Weapon.LASER); lv.e(EnemyKind.RIFLEMAN, 104, 6)
        lv.e(EnemyKind.SNIPER, 106, 12)
        lv.ground(108, 3, 10); lv.water(111, 12); lv.bridge(111, 12, 10)
        lv.ground(123, 3, 12); lv.ground(126, 5, 10)
        lv.ground(131, 20, 12); lv.e(EnemyKind.TURRET, 135, 12)
        lv.sensor(140, 12, Weapon.FIRE); lv.ledge(142, 8, 8); lv.e(EnemyKind.RIFLEMAN, 147, 8)
        lv.e(EnemyKind.TURRET, 149, 12)
        lv.ground(153, 5, 12); lv.ground(161, 6, 11)
        lv.ledge(150, 4, 9); lv.ledge(158, 3, 9)
        lv.ground(169, 45, 12); lv.ledge(171, 8, 9); lv.pod(170, Weapon.RAPID)
        lv.e(EnemyKind.SNIPER, 176, 12); lv.ledge(180, 6, 8); lv.e(EnemyKind.RIFLEMAN, 183, 8)
        // The boss wall fills the last 7 columns (207 to 213) from row 2 to row 11, and `bossWall`
        // records its first column.
        lv.fill(lv.w - 7, lv.w - 1, 2, 11, 1); lv.bossWall = lv.w - 7
        lv.runners(0, 190)
        return lv
    }

    /** Búnker / Hangar: pasillo techado con el muro del jefe al final.
     *  El hangar (índice 6) usa otra lista de armas y prensas en lugar de granaderos y torretas. */
    private fun base(idx: Int, length: Int): Level {
        val lv = Level(idx, defs[idx], length, 15)
        // Variant 1 is only the hangar, index 6. It swaps grenadier ledges and floor turrets for
        // presses and uses the first weapon list.
        val variant = if (idx == 6) 1 else 0
        // Rows 0–1 across the whole width form a ceiling. The row-2 turrets with the extra 1
        // argument sit just under it.
        lv.fill(0, lv.w - 1, 0, 1, 1)
        lv.ground(0, lv.w, 12)
        val weapons = if (variant == 1)
            listOf(Weapon.SPREAD, Weapon.LASER, Weapon.RAPID, Weapon.SHIELD, Weapon.FIRE)
        else
            listOf(Weapon.MACHINE, Weapon.SPREAD, Weapon.RAPID, Weapon.LASER, Weapon.SHIELD)
        // x is the next free column and n counts segments. The four segment kinds cycle by n % 4
        // and advance x by 17, 18, 19 and 18 columns, 72 per cycle.
        var x = 14; var n = 0
        // The loop stops once x reaches w - 40. For length 190 the limit is 150: x runs 14, 31,
        // 49, 68, 86, 103, 121, 140 and ends at 158 after eight segments. For 200 the limit of 160
        // allows a ninth segment ending at 175.
        while (x < lv.w - 40) {
            when (n % 4) {
                0 -> { lv.ledge(x, 9, 8); lv.e(EnemyKind.RIFLEMAN, x + 6, 8); lv.e(EnemyKind.BARRIER, x + 12, 12); lv.e(EnemyKind.TURRET, x + 3, 2, 1); x += 17 }
                // The sensor weapon is weapons[(n / 4) % size], so it changes once per full cycle.
                // In the búnker, n = 1 gives `MACHINE` and n = 5 gives `SPREAD`.
                1 -> { lv.sensor(x + 2, 12, weapons[(n / 4) % weapons.size]); if (variant == 1) { lv.e(EnemyKind.PRESS, x + 7, 2); lv.e(EnemyKind.PRESS, x + 11, 2) } else { lv.ledge(x + 5, 6, 9); lv.e(EnemyKind.GRENADIER, x + 9, 9) }; lv.e(EnemyKind.RIFLEMAN, x + 14, 12); x += 18 }
                // Two fills make a step: 4 columns over rows 10–11, then 4 taller over rows 8–11,
                // with a turret on top at row 8.
                2 -> { lv.fill(x, x + 3, 10, 11, 1); lv.fill(x + 4, x + 7, 8, 11, 1)
                       lv.e(EnemyKind.TURRET, x + 6, 8); lv.ledge(x + 9, 5, 7); lv.e(EnemyKind.SNIPER, x + 11, 7)
                       lv.e(EnemyKind.BARRIER, x + 15, 12); x += 19 }
                else -> { lv.pod(x, weapons[(n / 4 + 2) % weapons.size]); lv.ledge(x + 2, 5, 9); lv.ledge(x + 8, 5, 6)
                          lv.e(EnemyKind.RIFLEMAN, x + 10, 6); if (variant == 1) lv.e(EnemyKind.PRESS, x + 14, 2) else lv.e(EnemyKind.TURRET, x + 14, 12); x += 18 }
            }
            n++
        }
        // The boss wall covers the last 3 columns, rows 2–11.
        lv.fill(lv.w - 3, lv.w - 1, 2, 11, 1); lv.bossWall = lv.w - 3
        lv.runners(0, lv.w - 36)
        return lv
    }

    /** Salto del Tequendama: sube la cascada apilando plataformas y esquivando rocas. */
    private fun waterfall(): Level {
        // 34 columns by 140 rows.
        val w = FALL_W; val h = 140
        val lv = Level(2, defs[2], w, h)
        lv.fill(0, 1, 0, h - 1, 1)                 // paredes de roca
        lv.fill(w - 2, w - 1, 0, h - 1, 1)
        // The floor is row 138. `startY` uses the same row times 16, and `startX` 128 is column 8
        // times 16.
        lv.ground(0, w, h - 2)
        lv.startX = 128f
        lv.startY = (h - 2) * 16f
        // A fixed seed, so the platform layout and the spawn schedule below are identical on every
        // run.
        val rnd = Random(1957)
        // y is the next platform row, climbing 3 rows per step from 135. px and pw hold the
        // previous platform's left column and width; they start as if a 9-wide platform sat at
        // column 5. step counts platforms.
        var y = h - 5; var px = 5; var pw = 9; var step = 0
        val weapons = listOf(Weapon.MACHINE, Weapon.SPREAD, Weapon.FIRE, Weapon.LASER, Weapon.RAPID)
        // Runs for y = 135, 132, …, 15: 41 platforms, steps 0 to 40.
        while (y >= 15) {
            // New platform width is 6 to 9.
            val pwid = 6 + rnd.nextInt(4)
            // las plataformas se encadenan encima de la anterior para que sea subible
            val lo = (px + 3 - pwid).coerceAtLeast(2)
            // lo and hiX bound the new left edge so it overlaps the previous platform by at least
            // 3 columns: the right end px + pwid stays at or past old px + 3, and the left edge
            // stays at or before the old right end minus 3. Example: px 5, pw 9, pwid 7 gives lo =
            // max(1, 2) = 2 and hiX = min(11, 25) = 11.
            val hiX = (px + pw - 3).coerceAtMost(w - 2 - pwid)
            // If hiX < lo, the range is forced to 1, so nextInt(1) returns 0 and px = lo.
            px = lo + rnd.nextInt((hiX - lo + 1).coerceAtLeast(1))
            // Keeps the platform between column 2 and the right wall at column 32, since px ≤ 32 -
            // pwid.
            px = px.coerceIn(2, w - 2 - pwid)
            lv.ledge(px, pwid, y)
            val cx = px + pwid / 2
            // The niche goes on the side away from the platform's centre. A centre left of column
            // 17 puts a 3-wide ledge at 29–31, just inside the right wall; otherwise it goes at
            // 2–4.
            val side = if (cx < w / 2) w - 5 else 2            // nicho en el lado opuesto
            // Spawns follow fixed step schedules: rifleman niche at step % 3 == 2, turret at % 4
            // == 1, rock drop at % 5 == 3, pod at % 7 == 4 and sniper at % 6 == 5. Several can
            // land on one platform; step 11, for example, gets both a rifleman and a pod.
            if (step % 3 == 2) {
                lv.ledge(side, 3, y - 1)
                lv.e(EnemyKind.RIFLEMAN, side + 1, y - 1)
            }
            // The turret side comes from px rather than the centre: column 30 when px is left of
            // 17, else column 3.
            if (step % 4 == 1) lv.e(EnemyKind.TURRET, if (px < w / 2) w - 4 else 3, y)
            // The rock drop is placed 12 rows above the platform, over its centre.
            if (step % 5 == 3) lv.e(EnemyKind.ROCK_DROP, px + pwid / 2, y - 12)
            // The pod is added directly as a `Spawn` in scaled coordinates: x 64, and 40 above the
            // platform row times 16. It carries the weapon ordinal, with step / 7 walking the
            // list: steps 4, 11, 18, 25, 32, 39 give `MACHINE`, `SPREAD`, `FIRE`, `LASER`,
            // `RAPID`, `MACHINE`.
            if (step % 7 == 4) lv.spawns.add(Spawn(EnemyKind.POD, 64f, y * 16f - 40f, weapons[(step / 7) % weapons.size].ordinal))
            if (step % 6 == 5) lv.e(EnemyKind.SNIPER, px + 1, y)
            // pw takes this platform's width so the next step's overlap bounds measure against it.
            y -= 3; step++; pw = pwid
        }
        // The summit ledge spans columns 2 to 31 at row 13, two rows above the last platform at
        // row 15.
        lv.ledge(2, w - 4, 13)          // plataforma de la cima
        return lv
    }

    private fun canyon(): Level {
        // 224 by 15, hand-placed. The ground spans leave open gaps at 83–85 and 90–92 on either
        // side of the row-11 step at 86.
        val lv = Level(3, defs[3], 224, 15)
        lv.ground(0, 18, 12)
        lv.e(EnemyKind.RIFLEMAN, 15, 12)
        lv.ground(18, 6, 10); lv.ground(24, 6, 8); lv.e(EnemyKind.CANNON, 28, 8)
        lv.ground(30, 8, 10); lv.pod(26, Weapon.SPREAD)
        lv.ground(41, 10, 11); lv.ledge(43, 6, 7); lv.e(EnemyKind.GRENADIER, 47, 7)
        lv.ground(53, 14, 12); lv.e(EnemyKind.TURRET, 58, 12); lv.sensor(62, 12, Weapon.MACHINE)
        lv.ledge(56, 8, 9); lv.e(EnemyKind.SNIPER, 64, 12)
        lv.ground(67, 5, 10); lv.ground(72, 5, 8); lv.e(EnemyKind.CANNON, 75, 8)
        lv.ground(77, 6, 10)
        lv.ground(86, 4, 11)                        // salto sobre el barranco
        lv.ground(93, 20, 12); lv.ledge(95, 7, 9); lv.ledge(101, 7, 6)
        lv.e(EnemyKind.RIFLEMAN, 99, 9); lv.e(EnemyKind.GRENADIER, 106, 6)
        lv.pod(100, Weapon.FIRE); lv.e(EnemyKind.TURRET, 111, 12)
        lv.ground(113, 4, 10); lv.ground(119, 3, 9); lv.ground(124, 3, 10)
        lv.ground(129, 18, 12); lv.sensor(132, 12, Weapon.LASER); lv.e(EnemyKind.CANNON, 140, 12)
        lv.ledge(136, 8, 8); lv.e(EnemyKind.RIFLEMAN, 142, 8)
        lv.ground(147, 6, 10); lv.e(EnemyKind.SNIPER, 151, 10)
        lv.ground(155, 6, 11)
        lv.ground(163, 61, 12); lv.pod(166, Weapon.RAPID); lv.ledge(168, 6, 9)
        lv.e(EnemyKind.GRENADIER, 172, 9); lv.e(EnemyKind.TURRET, 178, 12)
        lv.ledge(182, 7, 8); lv.e(EnemyKind.RIFLEMAN, 186, 8)
        // The boss wall covers columns 217–223.
        lv.fill(lv.w - 7, lv.w - 1, 2, 11, 1); lv.bossWall = lv.w - 7
        lv.runners(0, 196)
        return lv
    }

    private fun snow(): Level {
        // 226 by 15. No fill and no `bossWall` are set here, unlike jungle and canyon.
        val lv = Level(4, defs[4], 226, 15)
        lv.ground(0, 30, 12)
        lv.ledge(8, 8, 9); lv.e(EnemyKind.GRENADIER, 13, 9); lv.pod(14, Weapon.MACHINE)
        lv.e(EnemyKind.RIFLEMAN, 24, 12)
        lv.ground(33, 12, 11); lv.ledge(36, 6, 7); lv.e(EnemyKind.GRENADIER, 40, 7)
        lv.ground(48, 8, 12); lv.e(EnemyKind.CANNON, 54, 12)
        lv.ground(58, 10, 10); lv.sensor(61, 10, Weapon.SPREAD); lv.e(EnemyKind.SNIPER, 66, 10)
        lv.ground(70, 14, 12); lv.ledge(72, 10, 8); lv.e(EnemyKind.GRENADIER, 79, 8)
        lv.e(EnemyKind.TURRET, 82, 12)
        lv.ground(87, 4, 11); lv.ground(94, 4, 10)
        lv.ground(101, 22, 12); lv.pod(102, Weapon.LASER); lv.ledge(104, 6, 9); lv.ledge(111, 6, 6)
        lv.e(EnemyKind.RIFLEMAN, 108, 9); lv.e(EnemyKind.GRENADIER, 114, 6)
        lv.e(EnemyKind.CANNON, 121, 12)
        lv.ground(126, 6, 11)
        lv.ground(135, 18, 12); lv.sensor(138, 12, Weapon.FIRE); lv.ledge(142, 9, 8)
        lv.e(EnemyKind.GRENADIER, 148, 8); lv.e(EnemyKind.TURRET, 151, 12)
        // The last stretch runs from 162 to the right edge (162 + 64 = 226).
        lv.ground(156, 4, 10); lv.ground(162, 64, 12); lv.pod(164, Weapon.RAPID)
        lv.e(EnemyKind.SNIPER, 170, 12); lv.ledge(173, 7, 9); lv.e(EnemyKind.GRENADIER, 178, 9)
        lv.e(EnemyKind.CANNON, 184, 12)
        lv.runners(0, 196)
        return lv
    }

    private fun energy(): Level {
        // 206 by 15, with a one-row ceiling at row 0.
        val lv = Level(5, defs[5], 206, 15)
        lv.fill(0, lv.w - 1, 0, 0, 1)
        lv.ground(0, lv.w, 12)
        val weapons = listOf(Weapon.SPREAD, Weapon.MACHINE, Weapon.LASER, Weapon.RAPID, Weapon.FIRE, Weapon.SHIELD)
        // Segments cycle by n % 3 and advance 15, 16 and 18 columns. With the limit of 166, x runs
        // 12, 27, 43, 61, 76, 92, 110, 125, 141, 159 and ends at 174 after ten segments.
        var x = 12; var n = 0
        while (x < lv.w - 40) {
            when (n % 3) {
                0 -> { lv.e(EnemyKind.FLAME, x + 2, 12); lv.e(EnemyKind.FLAME, x + 6, 12)
                       lv.ledge(x, 9, 8); lv.e(EnemyKind.RIFLEMAN, x + 7, 8)
                       // Sensor weapon (n / 3) % 6: n = 0, 3, 6, 9 give `SPREAD`, `MACHINE`,
                       // `LASER`, `RAPID`.
                       lv.sensor(x + 11, 12, weapons[(n / 3) % weapons.size]); x += 15 }
                1 -> { lv.fill(x, x + 2, 10, 11, 1)               // albercas de ácido como foso
                       // Writes 0 over rows 12–13 at x+3 to x+5, after the full-width ground call
                       // at row 12, to open the 3-column pool that acid then marks.
                       lv.fill(x + 3, x + 5, 12, 13, 0); lv.acid(x + 3, 3)
                       lv.fill(x + 6, x + 8, 10, 11, 1)
                       lv.e(EnemyKind.TURRET, x + 7, 10)
                       lv.e(EnemyKind.FLAME, x + 12, 12)
                       // The pod weapon is offset by 2: n = 1, 4, 7 give `LASER`, `RAPID`, `FIRE`.
                       lv.pod(x, weapons[(n / 3 + 2) % weapons.size]); x += 16 }
                else -> { lv.ledge(x, 5, 9); lv.ledge(x + 6, 6, 6); lv.e(EnemyKind.GRENADIER, x + 9, 6)
                          lv.e(EnemyKind.SNIPER, x + 3, 9); lv.e(EnemyKind.FLAME, x + 13, 12)
                          lv.e(EnemyKind.CANNON, x + 15, 12); x += 18 }
            }
            n++
        }
        lv.runners(0, lv.w - 36)
        return lv
    }

    private fun lab(): Level {
        // 210 by 15, with a two-row ceiling.
        val lv = Level(7, defs[7], 210, 15)
        lv.fill(0, lv.w - 1, 0, 1, 1)
        lv.ground(0, lv.w, 12)
        val weapons = listOf(Weapon.SPREAD, Weapon.LASER, Weapon.FIRE, Weapon.MACHINE, Weapon.RAPID, Weapon.SHIELD)
        var x = 12; var n = 0
        // The limit is w - 44 = 166. Segments advance 14, 14 and 19: x runs 12, 26, 40, 59, 73,
        // 87, 106, 120, 134, 153 and ends at 167.
        while (x < lv.w - 44) {
            when (n % 3) {
                0 -> { lv.e(EnemyKind.NEST, x + 6, 12); lv.ledge(x + 1, 5, 9)
                       lv.sensor(x + 10, 12, weapons[(n / 3) % weapons.size]); x += 14 }
                // A 7-column pool at x+2 to x+8 with two 2-wide stepping ledges over it, at rows
                // 10 and 9.
                1 -> { lv.fill(x + 2, x + 8, 12, 13, 0); lv.acid(x + 2, 7)
                       lv.ledge(x + 3, 2, 10); lv.ledge(x + 6, 2, 9)
                       // The pod weapon is offset by 3: n = 1, 4, 7 give `MACHINE`, `RAPID`,
                       // `SHIELD`.
                       lv.e(EnemyKind.NEST, x + 4, 2, 1); lv.pod(x, weapons[(n / 3 + 3) % weapons.size])
                       lv.e(EnemyKind.TURRET, x + 11, 12); x += 14 }
                else -> { lv.ledge(x, 6, 8); lv.ledge(x + 7, 6, 5)
                          lv.e(EnemyKind.LARVA, x + 4, 8); lv.e(EnemyKind.RIFLEMAN, x + 10, 5)
                          lv.e(EnemyKind.BARRIER, x + 15, 12); lv.e(EnemyKind.NEST, x + 17, 2, 1); x += 19 }
            }
            n++
        }
        // The boss wall covers columns 206–209.
        lv.fill(lv.w - 4, lv.w - 1, 2, 11, 1); lv.bossWall = lv.w - 4
        lv.runners(0, lv.w - 40)
        return lv
    }

    // ---------------- post-Coloso ----------------

    /** Caño Cristales: puentes, llanuras, plataformas y ríos en un ciclo de cuatro tramos. */
    private fun llanos(): Level {
        // 262 by 15. Columns 0–19 are a fixed opening before the cycle starts at 20.
        val lv = Level(8, defs[8], 262, 15)
        lv.ground(0, 20, 12)
        lv.ledge(6, 7, 9); lv.e(EnemyKind.RIFLEMAN, 10, 9)
        lv.e(EnemyKind.SNIPER, 16, 12); lv.pod(8, Weapon.MACHINE)
        var x = 20; var n = 0
        val weapons = listOf(Weapon.SPREAD, Weapon.LASER, Weapon.FIRE, Weapon.RAPID, Weapon.SHIELD, Weapon.MACHINE)
        // The limit is w - 90 = 172. Segments advance 25, 18, 20 and 21: x runs 20, 45, 63, 83,
        // 104, 129, 147, 167 and ends at 188.
        while (x < lv.w - 90) {
            // Here the weapon changes every segment, and only cases 1 and 2 use it: n = 1, 2, 5, 6
            // get `LASER`, `FIRE`, `MACHINE`, `SPREAD`.
            val wp = weapons[n % weapons.size]
            when (n % 4) {
                // Ground 3 wide, then water for 12 from x+3 with a bridge over the same span, then
                // ground again at x+15 where the water ends.
                0 -> { lv.ground(x, 3, 10); lv.water(x + 3, 12); lv.bridge(x + 3, 12, 10); lv.ground(x + 15, 3, 12)
                       lv.ground(x + 18, 7, 10); lv.e(EnemyKind.SNIPER, x + 20, 10)
                       lv.e(EnemyKind.GRENADIER, x + 23, 10); x += 25 }
                1 -> { lv.ground(x, 18, 12); lv.ledge(x + 2, 7, 9); lv.ledge(x + 9, 7, 6)
                       lv.sensor(x + 1, 12, wp); lv.e(EnemyKind.RIFLEMAN, x + 5, 9)
                       lv.e(EnemyKind.GRENADIER, x + 13, 6); lv.e(EnemyKind.CANNON, x + 11, 12)
                       lv.e(EnemyKind.TURRET, x + 16, 12); x += 18 }
                2 -> { lv.ground(x, 5, 12); lv.ledge(x + 5, 3, 9); lv.ground(x + 8, 5, 11); lv.ledge(x + 13, 3, 9)
                       lv.ground(x + 16, 4, 12); lv.pod(x + 6, wp); lv.e(EnemyKind.RIFLEMAN, x + 10, 11)
                       lv.e(EnemyKind.SNIPER, x + 18, 12); x += 20 }
                else -> { lv.water(x, 17)                            // río de cinco colores
                          lv.ledge(x + 3, 6, 9); lv.ledge(x + 11, 6, 9)
                          lv.e(EnemyKind.RIFLEMAN, x + 7, 9); lv.e(EnemyKind.GRENADIER, x + 14, 9)
                          lv.ground(x + 17, 4, 12); lv.e(EnemyKind.TURRET, x + 19, 12); x += 21 }
            }
            n++
        }
        // The final ground runs from wherever the loop stopped to the right edge, 188 to 261 with
        // the current values.
        lv.ground(x, lv.w - x, 12); lv.ledge(x + 4, 6, 9)
        lv.e(EnemyKind.GRENADIER, x + 8, 9); lv.e(EnemyKind.CANNON, x + 14, 12)
        lv.runners(0, lv.w - 60)
        return lv
    }

    /** Base naval de Gorgona: torretas, prensas, fuego y barreras. */
    private fun gorgona(): Level {
        // 232 by 15, with a two-row ceiling.
        val lv = Level(9, defs[9], 232, 15)
        lv.fill(0, lv.w - 1, 0, 1, 1)
        lv.ground(0, lv.w, 12)
        val weapons = listOf(Weapon.SPREAD, Weapon.LASER, Weapon.RAPID, Weapon.SHIELD, Weapon.FIRE, Weapon.MACHINE)
        var x = 12; var n = 0
        // The limit is 188. Segments advance 18, 18, 20 and 18: x runs 12, 30, 48, 68, 86, 104,
        // 122, 142, 160, 178 and ends at 196 after ten segments.
        while (x < lv.w - 44) {
            // The weapon changes every segment and is used only by the sensor in case 1 and the
            // pod in case 3: n = 1, 3, 5, 7, 9 get `LASER`, `SHIELD`, `MACHINE`, `LASER`,
            // `SHIELD`.
            val wp = weapons[n % weapons.size]
            when (n % 4) {
                0 -> { lv.ledge(x, 9, 8); lv.e(EnemyKind.GRENADIER, x + 2, 8); lv.e(EnemyKind.RIFLEMAN, x + 6, 8)
                       lv.e(EnemyKind.TURRET, x + 3, 2, 1); lv.e(EnemyKind.BARRIER, x + 12, 12)
                       lv.e(EnemyKind.FLAME, x + 15, 12); x += 18 }
                // Three presses at x+6, x+9 and x+12 under the ceiling, with a row-2 turret
                // between them at x+10.
                1 -> { lv.sensor(x + 2, 12, wp); lv.e(EnemyKind.PRESS, x + 6, 2); lv.e(EnemyKind.PRESS, x + 9, 2)
                       lv.e(EnemyKind.PRESS, x + 12, 2); lv.e(EnemyKind.TURRET, x + 10, 2, 1)
                       lv.e(EnemyKind.RIFLEMAN, x + 15, 12); x += 18 }
                2 -> { lv.fill(x, x + 3, 10, 11, 1); lv.fill(x + 4, x + 7, 8, 11, 1)
                       lv.e(EnemyKind.TURRET, x + 6, 8); lv.ledge(x + 9, 5, 7); lv.e(EnemyKind.SNIPER, x + 11, 7)
                       lv.e(EnemyKind.BARRIER, x + 15, 12); lv.e(EnemyKind.FLAME, x + 17, 12); x += 20 }
                else -> { lv.fill(x, x + 2, 10, 11, 1); lv.fill(x + 3, x + 5, 12, 13, 0); lv.acid(x + 3, 3)
                          lv.fill(x + 6, x + 8, 10, 11, 1); lv.pod(x, wp)
                          lv.e(EnemyKind.TURRET, x + 7, 10); lv.e(EnemyKind.FLAME, x + 12, 12)
                          lv.e(EnemyKind.GRENADIER, x + 15, 12); x += 18 }
            }
            n++
        }
        lv.runners(0, lv.w - 36)
        return lv
    }

    /** Fortaleza de Ciudad Perdida: la última base, con el muro del jefe al final. */
    private fun fortaleza(): Level {
        // 240 by 15, with a two-row ceiling.
        val lv = Level(10, defs[10], 240, 15)
        lv.fill(0, lv.w - 1, 0, 1, 1)
        lv.ground(0, lv.w, 12)
        val weapons = listOf(Weapon.LASER, Weapon.SPREAD, Weapon.FIRE, Weapon.SHIELD, Weapon.MACHINE, Weapon.RAPID)
        var x = 12; var n = 0
        // The limit is 192. Segments advance 16, 15, 20 and 18, and x ends at 201 after eleven
        // segments (…, 166, 181, 201).
        while (x < lv.w - 48) {
            val wp = weapons[n % weapons.size]
            when (n % 4) {
                0 -> { lv.ledge(x + 1, 5, 9); lv.e(EnemyKind.RIFLEMAN, x + 3, 9); lv.e(EnemyKind.NEST, x + 6, 12)
                       lv.sensor(x + 10, 12, wp); lv.e(EnemyKind.FLAME, x + 13, 12); x += 16 }
                // A 7-column acid pool at x+2 to x+8, with the same stepping ledges and hanging
                // nest as lab's pool segment.
                1 -> { lv.fill(x + 2, x + 8, 12, 13, 0); lv.acid(x + 2, 7); lv.ledge(x + 3, 2, 10); lv.ledge(x + 6, 2, 9)
                       lv.e(EnemyKind.NEST, x + 4, 2, 1); lv.pod(x, wp); lv.e(EnemyKind.TURRET, x + 11, 12)
                       lv.e(EnemyKind.LARVA, x + 12, 12); x += 15 }
                2 -> { lv.ledge(x, 6, 8); lv.ledge(x + 7, 6, 5)
                       lv.e(EnemyKind.GRENADIER, x + 2, 8); lv.e(EnemyKind.LARVA, x + 4, 8); lv.e(EnemyKind.RIFLEMAN, x + 10, 5)
                       lv.e(EnemyKind.PRESS, x + 13, 2); lv.e(EnemyKind.BARRIER, x + 15, 12)
                       lv.e(EnemyKind.NEST, x + 17, 2, 1); x += 20 }
                else -> { lv.fill(x, x + 2, 10, 11, 1); lv.fill(x + 3, x + 6, 12, 13, 0); lv.acid(x + 3, 4)
                          lv.ledge(x + 4, 2, 9); lv.fill(x + 7, x + 9, 10, 11, 1)
                          lv.e(EnemyKind.TURRET, x + 5, 2, 1); lv.e(EnemyKind.TURRET, x + 8, 10)
                          lv.e(EnemyKind.FLAME, x + 12, 12); lv.e(EnemyKind.SNIPER, x + 15, 12); x += 18 }
            }
            n++
        }
        // The boss wall covers columns 236–239.
        lv.fill(lv.w - 4, lv.w - 1, 2, 11, 1); lv.bossWall = lv.w - 4
        lv.runners(0, lv.w - 40)
        return lv
    }
}
