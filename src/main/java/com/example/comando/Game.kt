package com.example.comando

/**
 * El juego: estado, nivel, soldados, enemigos, balas, ítems, jefe, efectos, marcador y logros.
 * Lo mueve [GameView] con [update]; los enemigos viven en [Enemigos] y los jefes en [Jefes].
 */
class Game(requestedLevel: Int = 0, savedLevel: Int = 0) {

    /** Lo que el juego le pide a la pantalla (y ésta a la actividad). */
    enum class Pedido { COMPRA, LOGROS, SALA, MICROFONO }

    var state = State.TITLE
    var levelIndex = 0
    var level: Level = Levels.create(0)
    var time = 0f
    var camX = 0f
    var camY = 0f
    /** Alto del piso bajo el jefe (y del mundo, en píxeles). */
    var floorY = 192f
    /** Tamaño de la vista en unidades del mundo; lo fija GameView según la pantalla. */
    var viewW = 400f
    var viewH = 240f

    var score = 0
    var hiScore = 0
    var lives = VIDAS
    var continues = CONTINUES
    var shake = 0f
    var flash = 0f
    var music = Music.TITLE
    var menuIndex = 0

    val player = Player()
    val companero = Player()
    val enemies = ArrayList<Enemy>()
    val bullets = ArrayList<Bullet>()
    val items = ArrayList<Item>()
    var boss: Boss? = null
    val fx = ArrayList<Fx>()
    /** Sonidos por tocar: GameView los toca y vacía la lista. */
    val sounds = ArrayList<Sound>()
    val gemas = ArrayList<Gema>()
    var gemasTotal = 0

    /** Índice de la misión más alta a la que se puede entrar. */
    var maxLevel = 0
    var bajasTotal = 0
    val logros = HashSet<String>()
    val logrosRecuperados = HashSet<String>()
    val armasVistas = HashSet<Weapon>()
    var licensed = false

    /** Partida en línea en curso; null jugando solo. */
    var coop: Coop? = null

    var alPedir: (Pedido) -> Unit = {}
    var alProgreso: (Int) -> Unit = {}
    var alLogros: (List<String>) -> Unit = {}

    val enemigos = Enemigos(this)
    val jefes = Jefes(this)

    /** Segundos en la pantalla actual (intro, misión cumplida, fin, game over). */
    var stateTime = 0f
    /** En el título: true mientras se muestra la lista de misiones. */
    var eligiendo = false
    /** Se perdió una vida en la misión en curso (logro "intocable"). */
    var perdioVida = false
    private var proximaVida = VIDA_EXTRA
    private var limpiarEntrada = false
    private val caja = FloatArray(4)

    init {
        maxLevel = savedLevel
        levelIndex = requestedLevel
        level = Levels.create(requestedLevel)
        // Una misión pedida desde afuera empieza por su intro; la licencia se mira al empezar a jugar.
        if (requestedLevel > 0) prepararMision(requestedLevel)
    }

    /** Un paso del juego de [dt] segundos con la entrada [input]. */
    fun update(dt: Float, input: Input) {
        time += dt
        stateTime += dt
        if (limpiarEntrada) { input.clearPresses(); limpiarEntrada = false }
        shake = maxOf(0f, shake - dt); flash = maxOf(0f, flash - dt)
        val c = coop
        if (c != null) recibirCoop(c, dt)
        if (c != null && coop === c && c.enlace.problema.isNotEmpty()) frenada(input)
        else if (c != null && coop === c && !c.anfitrion) invitado(c, dt, input)
        else when (state) {
            State.TITLE -> { music = Music.TITLE; input.consumeTap(); navegar(input) }
            State.INTRO -> if (input.consumeStartPress() || input.consumeTap() || stateTime > INTRO_TIEMPO) empezarAJugar()
            State.PLAYING -> jugar(dt, input)
            State.PAUSED -> { input.consumeTap(); if (input.consumePauseRequest()) reanudar() else navegar(input) }
            State.GAME_OVER -> { music = Music.NONE; input.consumeTap(); navegar(input) }
            State.LEVEL_CLEAR -> {
                moverFx(dt)
                if ((stateTime > 0.6f && (input.consumeStartPress() || input.consumeTap())) || stateTime > CLEAR_TIEMPO) siguienteMision()
            }
            State.ENDING -> {
                music = Music.ENDING; moverFx(dt)
                if (stateTime > 2f && (input.consumeStartPress() || input.consumeTap())) alTitulo()
            }
        }
        coop?.let { if (it.enlace.problema.isEmpty()) enviarCoop(it, dt) }
    }

    /** Botón de atrás: false cuando la actividad debe cerrarse. */
    fun back(): Boolean {
        when (state) {
            State.TITLE -> { if (!eligiendo) return false; eligiendo = false; menuIndex = 1 }
            State.PLAYING -> pausar()
            State.PAUSED -> reanudar()
            else -> alTitulo()
        }
        return true
    }

    /** Entradas del menú de la pantalla actual (vacía si no hay menú). */
    fun menu(): List<String> = opciones().map { it.first }

    /** Elige la entrada [i] del menú actual (toque o START). */
    fun elegir(i: Int) {
        val o = opciones().getOrNull(i) ?: return
        menuIndex = i
        sound(Sound.SELECT)
        o.second()
    }

    /** Entradas del menú con su acción, según la pantalla. */
    private fun opciones(): List<Pair<String, () -> Unit>> = when (state) {
        State.TITLE -> if (eligiendo) {
            (0..maxLevel.coerceIn(0, Levels.COUNT - 1)).map { i ->
                "${i + 1}. ${Levels.defs[i].name}" + (if (i > 0 && !licensed) " (bloqueada)" else "") to { nuevaPartida(i) }
            } + ("Volver" to { eligiendo = false; menuIndex = 1 })
        } else listOfNotNull(
            "Jugar" to { nuevaPartida(0) },
            "Elegir misión" to { eligiendo = true; menuIndex = maxLevel.coerceIn(0, Levels.COUNT - 1) },
            "En línea" to { alPedir(Pedido.SALA) },
            "Logros" to { alPedir(Pedido.LOGROS) },
            if (!licensed) "Versión completa" to { alPedir(Pedido.COMPRA) } else null
        )
        State.PAUSED -> listOfNotNull(
            "Continuar" to { reanudar() },
            "Logros" to { alPedir(Pedido.LOGROS) },
            if (coop != null) (if (EnLinea.voz?.microfono == true) "Micrófono: sí" else "Micrófono: no") to { alPedir(Pedido.MICROFONO) } else null,
            "Salir al título" to { coop?.enlace?.abandonar(); coop = null; alTitulo() }
        )
        State.GAME_OVER -> listOfNotNull(
            if (continues > 0) "Continuar ($continues)" to { continuar() } else null,
            "Salir al título" to { alTitulo() }
        )
        else -> emptyList()
    }

    private fun navegar(input: Input) {
        val n = menu().size
        if (n == 0) return
        menuIndex = menuIndex.coerceIn(0, n - 1)
        if (input.consumeUpPress()) { menuIndex = (menuIndex + n - 1) % n; sound(Sound.SELECT) }
        if (input.consumeDownPress()) { menuIndex = (menuIndex + 1) % n; sound(Sound.SELECT) }
        if (input.consumeStartPress()) elegir(menuIndex)
    }

    // ---------- flujo ----------

    private fun cambiar(s: State) { state = s; stateTime = 0f; menuIndex = 0; limpiarEntrada = true }

    fun alTitulo() {
        cambiar(State.TITLE); eligiendo = false; music = Music.TITLE; boss = null
        // Fin de la partida en línea: el anfitrión manda el título para que el huésped también salga.
        coop?.let { c -> if (c.anfitrion) c.enlace.enviar(c.mundo(this)); c.enlace.terminar(); coop = null }
    }

    /** Partida nueva desde la misión [i]: marcador, vidas y continues frescos. */
    private fun nuevaPartida(i: Int) {
        if (!permitida(i)) return
        score = 0; lives = VIDAS; continues = CONTINUES; proximaVida = VIDA_EXTRA
        player.weapon = Weapon.NORMAL; player.rapid = false; player.shield = 0f
        prepararMision(i)
    }

    /** La versión gratuita sólo juega la misión 1: las demás piden la compra y vuelven al título. */
    private fun permitida(i: Int): Boolean {
        if (i == 0 || licensed) return true
        alPedir(Pedido.COMPRA)
        alTitulo()
        return false
    }

    /** Arma el nivel [i] y muestra su intro. */
    private fun prepararMision(i: Int) {
        levelIndex = i
        level = Levels.create(i)
        enemies.clear(); bullets.clear(); items.clear(); fx.clear(); gemas.clear(); boss = null
        floorY = 192f
        player.reset(level.startX, level.startY)
        player.invuln = 0f; player.dropTimer = 0f; player.onGround = true
        camX = 0f; camY = 0f
        if (level.vertical) { camY = maxOf(0f, level.pixelH - viewH); camX = ((player.x - viewW / 2).coerceIn(0f, maxOf(0f, level.pixelW - viewW))) }
        ponerGemas()
        enemigos.reset(); jefes.reset()
        perdioVida = false
        cambiar(State.INTRO)
        music = level.def.music
    }

    /** Una gema sobre el centro de cada saliente de 5 o más fichas. */
    private fun ponerGemas() {
        for (ty in 1 until level.h) {
            var tx = 0
            while (tx < level.w) {
                if (level.tile(tx, ty) != 2) { tx++; continue }
                val x0 = tx
                while (tx < level.w && level.tile(tx, ty) == 2) tx++
                if (tx - x0 >= 5) gemas.add(Gema((x0 + tx) * 8f, ty * 16f - 20f))
            }
        }
    }

    private fun empezarAJugar() {
        if (!permitida(levelIndex)) return
        cambiar(State.PLAYING)
        music = level.def.music
    }

    private fun pausar() { coop?.let { if (!it.anfitrion) it.pausaLocal = true }; cambiar(State.PAUSED); sound(Sound.PAUSE) }

    private fun reanudar() {
        val c = coop
        if (c != null && !c.anfitrion) { c.pausaLocal = false; cambiar(c.estadoAnfitrion) } else cambiar(State.PLAYING)
    }

    private fun continuar() {
        if (coop?.anfitrion == false) return   // en línea continúa el anfitrión
        continues--
        score = 0; lives = VIDAS; proximaVida = VIDA_EXTRA
        player.weapon = Weapon.NORMAL; player.rapid = false; player.shield = 0f
        prepararMision(levelIndex)
    }

    private fun siguienteMision() {
        if (levelIndex == 7 || levelIndex >= Levels.COUNT - 1) { cambiar(State.ENDING); music = Music.ENDING; return }
        val n = levelIndex + 1
        if (permitida(n)) prepararMision(n)
    }

    // ---------- la misión en juego ----------

    private fun jugar(dt: Float, input: Input) {
        if (input.consumeStartPress() || input.consumePauseRequest()) { pausar(); return }
        input.consumeTap()
        moverSoldado(player, dt, input)
        moverCamara()
        puentes(dt)
        moverBalas(dt)
        moverItems(dt)
        gemas.removeAll { gm ->
            gm.t += dt
            val toca = jugadores().any { p -> !p.dead && Math.abs(gm.x - p.x) < 11f && gm.y > p.y - 38f && gm.y < p.y + 6f }
            if (toca) { gemasTotal++; addScore(PUNTOS_GEMA); sound(Sound.GEMA); addFx(Fx(gm.x, gm.y, FxKind.SPARK)) }
            toca
        }
        moverFx(dt)
        enemigos.update(dt)
        jefes.update(dt)
        enemies.removeAll { !it.alive }
        if (state != State.PLAYING) return
        music = if (boss.let { it != null && !it.dying }) Music.BOSS else level.def.music
        if (player.dead && player.deadTime > REAPARECER) {
            if (lives > 0) reaparecer() else if (coop == null || companero.dead) { cambiar(State.GAME_OVER); music = Music.NONE; sound(Sound.GAME_OVER) }
        }
        revisarLogros(-1)
    }

    /** El soldado según la entrada: marcha, salto, puntería, cuerpo a tierra, agua y disparo. */
    private fun moverSoldado(p: Player, dt: Float, input: Input) {
        p.shotTime += dt; p.landTime += dt; p.fireCooldown -= dt
        if (p.invuln > 0f) p.invuln = maxOf(0f, p.invuln - dt)
        if (p.shield > 0f) p.shield = maxOf(0f, p.shield - dt)
        if (p.dropTimer > 0f) p.dropTimer -= dt
        if (p.dead) {
            p.deadTime += dt; p.prone = false; p.diving = false; p.jumping = false
            if (p.onGround) p.vx = 0f
            mover(p, dt)
            return
        }
        val dx = input.dirX; val dy = input.dirY
        if (input.consumePronePress() && p.onGround && !p.inWater) p.proneLock = !p.proneLock
        if (input.consumeJumpPress()) p.jumpBuffer = BUFFER_SALTO else p.jumpBuffer = maxOf(0f, p.jumpBuffer - dt)
        if (p.onGround) p.coyote = COYOTE else p.coyote = maxOf(0f, p.coyote - dt)
        if (!p.onGround || p.inWater) p.proneLock = false
        p.diving = p.inWater && p.onGround && dy > 0
        p.prone = p.onGround && !p.inWater && (p.proneLock || (dy > 0 && dx == 0))
        // bajar de un saliente (abajo + salto) o saltar
        if (p.jumpBuffer > 0f && p.onGround && (dy > 0 || p.proneLock) && p.groundTile == 2) {
            p.dropTimer = 0.3f; p.y += 1f; p.onGround = false
            p.jumpBuffer = 0f; p.coyote = 0f; p.prone = false; p.proneLock = false
        } else if (p.jumpBuffer > 0f && p.coyote > 0f && !p.diving) {
            p.vy = SALTO; p.jumping = true; p.onGround = false; p.inWater = false
            p.jumpBuffer = 0f; p.coyote = 0f; p.prone = false; p.proneLock = false; p.airTime = 0f
        }
        if (dx != 0) p.facing = dx
        val vel = when {
            p.prone -> if (p.proneLock) REPTAR else 0f
            input.touchAim -> 0f
            p.inWater -> VADEAR
            else -> MARCHA
        }
        p.vx = dx * vel
        when {
            dx == 0 && dy < 0 -> { p.aimX = 0; p.aimY = -1 }
            dx == 0 && dy > 0 && !p.onGround -> { p.aimX = 0; p.aimY = 1 }
            dx != 0 -> { p.aimX = dx; p.aimY = if (p.prone) 0 else dy }
            else -> { p.aimX = p.facing; p.aimY = 0 }
        }
        val enSuelo = p.onGround
        mover(p, dt, ledges = p.dropTimer <= 0f, wade = VADO)
        if (p.onGround) {
            if (!enSuelo && p.airTime > 0.12f) p.landTime = 0f
            if (!enSuelo && p.inWater) { addFx(Fx(p.x, p.y - VADO, FxKind.SPLASH)); sound(Sound.SPLASH) }
            p.jumping = false; p.airTime = 0f
            if (p.vx != 0f) p.walkTime += dt
        } else p.airTime += dt
        if (!level.vertical) p.x = p.x.coerceIn(camX + 6f, maxOf(camX + 6f, camX + viewW - 6f))
        // caer del nivel o tocar ácido
        val fuera = if (level.vertical) p.y > camY + viewH + 40f else p.y > level.pixelH + 24f
        if (fuera || level.tileAt(p.x, p.y - 1f) == 5) { morir(p); return }
        if ((input.fireHeld || input.consumeFirePress()) && p.fireCooldown <= 0f && !p.diving) disparar(p)
    }

    /**
     * Mueve un cuerpo con gravedad contra las fichas: muros (1) de lado, techo (1) al subir, y al
     * caer se apoya en lo que Level.standable permita (salientes sólo si [ledges]; en el agua
     * se hunde [wade] píxeles). Deja onGround, inWater, groundTile y hitWall al día.
     */
    fun mover(b: Body, dt: Float, ledges: Boolean = true, wade: Float = 0f) {
        b.vy = minOf(b.vy + GRAVEDAD * dt, CAIDA_MAX)
        b.hitWall = false
        if (b.vx != 0f) {
            val nx = b.x + b.vx * dt
            val borde = if (b.vx > 0f) nx + b.w / 2 else nx - b.w / 2
            val tx = Math.floor(borde / 16.0).toInt()
            if (muro(tx, b.y - b.h + 2f, b.y - 3f)) {
                b.hitWall = true
                b.x = if (b.vx > 0f) tx * 16f - b.w / 2 - 0.01f else (tx + 1) * 16f + b.w / 2 + 0.01f
            } else b.x = nx
        }
        var y1 = b.y + b.vy * dt
        b.onGround = false; b.inWater = false
        if (b.vy >= 0f) {
            val s = suelo(b.x, b.w / 2 - 1f, b.y, y1, ledges, wade)
            if (!s.isNaN()) {
                y1 = s; b.vy = 0f; b.onGround = true; b.groundTile = tileSuelo; b.inWater = tileSuelo == 3
            }
        } else {
            val ty = Math.floor((y1 - b.h) / 16.0).toInt()
            for (cx in floatArrayOf(b.x - b.w / 2 + 1f, b.x + b.w / 2 - 1f)) {
                if (ty >= 0 && level.tile(Math.floor(cx / 16.0).toInt(), ty) == 1) { y1 = (ty + 1) * 16f + b.h; b.vy = 0f }
            }
        }
        b.y = y1
    }

    private fun muro(tx: Int, yTop: Float, yBot: Float): Boolean {
        for (ty in Math.floor(yTop / 16.0).toInt()..Math.floor(yBot / 16.0).toInt()) if (level.tile(tx, ty) == 1) return true
        return false
    }

    private var tileSuelo = 0

    /** Altura de apoyo que cruzan los pies al bajar de y0 a y1 (NaN si ninguna). */
    private fun suelo(x: Float, half: Float, y0: Float, y1: Float, ledges: Boolean, wade: Float): Float {
        var mejor = Float.NaN
        for (cx in floatArrayOf(x - half, x + half)) {
            val tx = Math.floor(cx / 16.0).toInt()
            for (ty in Math.floor(y0 / 16.0).toInt() - 1..Math.floor(y1 / 16.0).toInt() + 1) {
                if (!level.standable(tx, ty)) continue
                val t = level.tile(tx, ty)
                if (t == 2 && !ledges) continue
                val top = ty * 16f + if (t == 3) wade else 0f
                if (y0 <= top + 0.01f && y1 >= top && (mejor.isNaN() || top < mejor)) { mejor = top; tileSuelo = t }
            }
        }
        return mejor
    }

    /** La cámara sigue al soldado y nunca vuelve atrás (en la cascada sube). */
    private fun moverCamara() {
        val p = if (player.dead && coop != null && !companero.dead) companero else player
        val maxX = maxOf(0f, level.pixelW - viewW)
        if (level.vertical) {
            if (!p.dead) {
                camX = (p.x - viewW / 2).coerceIn(0f, maxX)
                val obj = if (p.onGround && p.y < viewH) maxOf(0f, camY - 2f) else p.y - viewH * 0.6f   // en la cima sube hasta arriba
                if (obj < camY) camY = obj
            }
            camY = camY.coerceIn(0f, maxOf(0f, level.pixelH - viewH))
        } else {
            if (!p.dead) { val obj = p.x - viewW * 0.4f; if (obj > camX) camX = obj }
            camX = camX.coerceIn(0f, maxX)
            camY = 0f
        }
    }

    /** Los puentes pisados estallan ficha a ficha. */
    private fun puentes(dt: Float) {
        for (br in level.bridges) {
            if (!br.triggered) {
                val tx = Math.floor(player.x / 16.0).toInt()
                val c2 = companero   // el compañero no trae groundTile: se mira la ficha bajo sus pies
                val otro = coop != null && !c2.dead && c2.onGround && level.tileAt(c2.x, c2.y + 1f) == 4 && Math.floor(c2.x / 16.0).toInt() in br.x0..br.x1
                if (otro || (!player.dead && player.onGround && player.groundTile == 4 && tx in br.x0..br.x1)) { br.triggered = true; br.timer = 0.15f }
                continue
            }
            if (br.next > br.x1) continue
            br.timer -= dt
            if (br.timer <= 0f) {
                level.set(br.next, br.row, 0)
                explode(br.next * 16f + 8f, br.row * 16f + 8f)
                sound(Sound.BRIDGE)
                br.next++; br.timer = PUENTE_PASO
            }
        }
    }

    /** Dispara el arma del soldado [p] según su puntería y la mejora de la misión. */
    private fun disparar(p: Player) {
        val m = Mejora(levelIndex + 1)
        val rap = if (p.rapid) 0.6f else 1f
        val (kind, vel, cad, dano) = when (p.weapon) {
            Weapon.MACHINE -> Quad(BulletKind.MACHINE, 330f, 0.09f, 1)
            Weapon.SPREAD -> Quad(BulletKind.SPREAD, 260f, 0.32f, 1)
            Weapon.LASER -> Quad(BulletKind.LASER, 440f, 0.40f, 3)
            Weapon.FIRE -> Quad(BulletKind.FIRE, 200f, 0.20f, 2)
            else -> Quad(BulletKind.RIFLE, 300f, 0.30f, 1)
        }
        p.fireCooldown = cad * m.cadencia * rap
        p.shotTime = 0f
        var ax = p.aimX.toFloat(); var ay = p.aimY.toFloat()
        if (p.inWater && ay > 0f) ay = 0f
        if (ax == 0f && ay == 0f) ax = p.facing.toFloat()
        val ang = Math.atan2(ay.toDouble(), ax.toDouble())
        val ox = if (p.prone) p.x + p.facing * 14f else p.x + ax * 10f
        val oy = when {
            p.prone -> p.y - 5f
            ax == 0f -> p.y - if (ay < 0f) 36f else 8f
            else -> p.y - 21f + ay * 8f + (if (p.inWater) 3f else 0f)
        }
        val v = vel * m.velocidad * (if (p.rapid) 1.15f else 1f)
        val angulos = if (kind == BulletKind.SPREAD) (-m.abanico..m.abanico).map { ang + it * 0.13 } else listOf(ang)
        val canones = if (kind == BulletKind.SPREAD || kind == BulletKind.FIRE) 1 else m.canones
        // En línea, owner 1 = balas del huésped (las suyas en su equipo, las de su soldado en el anfitrión).
        val cp = coop
        val owner = if (cp != null && cp.anfitrion != (p === player)) 1 else 0
        for (a in angulos) for (k in 0 until canones) {
            val off = (k - (canones - 1) / 2f) * 5f
            val c = Math.cos(a).toFloat(); val s = Math.sin(a).toFloat()
            val b = Bullet(ox - s * off, oy + c * off, c * v, s * v, kind, true, dano + m.dano)
            if (kind == BulletKind.LASER || kind == BulletKind.FIRE) b.pierced = HashSet()
            b.owner = owner
            bullets.add(b)
        }
        val son = when (kind) {
            BulletKind.MACHINE -> Sound.MACHINE; BulletKind.SPREAD -> Sound.SPREAD
            BulletKind.LASER -> Sound.LASER; BulletKind.FIRE -> Sound.FIRE; else -> Sound.SHOT
        }
        // el disparo del compañero ya sonó en su equipo: aquí se oye sin reenviarlo
        if (p === player) { sound(son); avisar(Coop.EV_DISPARO) } else sounds.add(son)
    }

    private data class Quad(val kind: BulletKind, val vel: Float, val cad: Float, val dano: Int)

    /** Balas: amigas contra enemigos y jefe, enemigas contra los soldados; muros y borde de la vista. */
    private fun moverBalas(dt: Float) {
        val local = coop?.anfitrion != false   // en el huésped los golpes y explosiones los decide el anfitrión
        for (i in 0 until bullets.size) {
            val b = bullets[i]
            if (!b.alive) continue
            b.ox = b.x; b.oy = b.y; b.t += dt
            if (b.kind == BulletKind.BOMB) b.vy += GRAVEDAD_BOMBA * dt
            b.x += b.vx * dt; b.y += b.vy * dt
            val pared = level.stopsBullets(b.x, b.y)
            if (!b.free && !pared) b.free = true
            if (b.friendly) {
                if (local && (enemigos.golpear(b) || jefes.golpear(b))) { if (!b.alive) continue }
                if (b.kind == BulletKind.FIRE && b.t > 0.6f) b.alive = false
            } else {
                for (p in jugadores()) {
                    if (p.dead || !b.alive) continue
                    p.hitbox(caja)
                    val r = b.radius
                    if (b.x + r > caja[0] && b.x - r < caja[2] && b.y + r > caja[1] && b.y - r < caja[3]) {
                        if (p.shield > 0f || hurtPlayer(p)) b.alive = false
                    }
                }
                if (b.alive && b.free && (b.kind == BulletKind.GRENADE || b.kind == BulletKind.BOMB) && level.tileAt(b.x, b.y).let { it == 1 || it == 2 || it == 4 }) {
                    b.alive = false; if (local) explode(b.x, b.y)
                }
            }
            if (b.alive && b.free && pared) { b.alive = false; if (local) addFx(Fx(b.x, b.y, FxKind.SPARK)) }
            if (b.x < camX - 32f || b.x > camX + viewW + 32f || b.y < camY - 64f || b.y > camY + viewH + 32f) b.alive = false
        }
        bullets.removeAll { !it.alive }
    }

    /** Ítems: saltan, caen, se posan y se recogen al tocarlos. */
    private fun moverItems(dt: Float) {
        player.hitbox(caja)
        items.removeAll {
            it.t += dt
            mover(it, dt)
            val toca = !player.dead && it.right > caja[0] && it.left < caja[2] && it.y > caja[1] && it.top < caja[3]
            if (toca) { recoger(player, it.weapon); avisar(Coop.EV_ARMA, it.weapon.ordinal) }
            toca || it.y > level.pixelH + 32f || (!level.vertical && it.right < camX - 32f)
        }
    }

    /** El soldado [p] recoge el arma o ayuda [w]. */
    fun recoger(p: Player, w: Weapon) {
        when (w) {
            Weapon.RAPID -> p.rapid = true
            Weapon.SHIELD -> p.shield = ESCUDO + Mejora(levelIndex + 1).extra
            else -> p.weapon = w
        }
        armasVistas.add(w)
        addScore(PUNTOS_ARMA)
        sound(Sound.POWERUP)
    }

    private fun moverFx(dt: Float) {
        fx.removeAll { f ->
            f.t += dt; f.x += f.vx * dt; f.y += f.vy * dt
            if (f.kind == FxKind.DEBRIS) f.vy += GRAVEDAD * dt
            f.t >= f.life
        }
    }

    /** Muerte del soldado propio: una vida menos, sin arma especial. */
    private fun morir(p: Player) {
        if (p.dead) return
        p.dead = true; p.deadTime = 0f; p.vy = -200f; p.vx = -p.facing * 40f
        p.prone = false; p.proneLock = false; p.diving = false; p.jumping = false; p.onGround = false
        if (p === player) {
            p.weapon = Weapon.NORMAL; p.rapid = false; p.shield = 0f
            lives = maxOf(0, lives - 1); perdioVida = true
            avisar(Coop.EV_MUERTE)
        }
        sound(Sound.PLAYER_DIE)
    }

    /** Vuelve a poner al soldado en un lugar firme cerca de la cámara, invulnerable un rato. */
    private fun reaparecer() {
        val p = player
        val (x, y) = lugarSeguro()
        p.reset(x, y)
        p.onGround = true; p.invuln = INVULNERABLE; p.dropTimer = 0f
        p.fireCooldown = 0f; p.shotTime = 9f; p.airTime = 0f
    }

    /** Primer sitio firme (ni agua, ni ácido, ni puente) dentro de la vista. */
    fun lugarSeguro(): Pair<Float, Float> {
        val firme = { tx: Int, ty: Int -> level.standable(tx, ty) && level.tile(tx, ty).let { it == 1 || it == 2 } && level.tile(tx, ty - 2) == 0 }
        if (level.vertical) {
            val fondo = Math.floor((camY + viewH) / 16.0).toInt() - 1
            val cx = level.w / 2
            for (ty in fondo downTo Math.floor(camY / 16.0).toInt() + 4)
                for (d in 0 until level.w) { val tx = cx + if (d % 2 == 0) d / 2 else -(d / 2 + 1); if (firme(tx, ty)) return tx * 16f + 8f to ty * 16f }
        } else {
            val t0 = Math.floor((camX + 40f) / 16.0).toInt(); val t1 = Math.floor((camX + viewW - 40f) / 16.0).toInt()
            for (tx in t0..t1) {
                val ty = level.surfaceRow(tx, 2)
                if (ty > 0 && firme(tx, ty) && firme(tx + 1, ty)) return tx * 16f + 16f to ty * 16f
            }
        }
        return level.startX to level.startY
    }

    /** Otorga los logros cuyas condiciones se cumplen; [cumplida] = misión recién completada o -1. */
    private fun revisarLogros(cumplida: Int) {
        val ids = ArrayList<String>()
        if (cumplida >= 0) {
            when (cumplida) { 0 -> ids.add("mision_1"); 3 -> ids.add("mision_4"); 7 -> ids.add("campana"); 10 -> ids.add("contraataque") }
            if (!perdioVida) ids.add("intocable")
            if (coop != null) ids.add("en_equipo")
        }
        if (score >= 50_000) ids.add("puntos_50k")
        if (score >= 200_000) ids.add("puntos_200k")
        if (bajasTotal >= 100) ids.add("bajas_100")
        if (bajasTotal >= 1000) ids.add("bajas_1000")
        if (Weapon.entries.all { it == Weapon.NORMAL || it in armasVistas }) ids.add("arsenal")
        val nuevos = ids.filter { it !in logros }
        if (nuevos.isEmpty()) return
        logros.addAll(nuevos)
        val avisar = nuevos.filter { it !in logrosRecuperados }
        if (avisar.isNotEmpty()) alLogros(avisar)
    }

    // ---------- servicios comunes para Enemigos y Jefes ----------

    /** Soldados que cuentan ahora: el propio y, en línea, el compañero. */
    fun jugadores(): List<Player> = if (coop != null) listOf(player, companero) else listOf(player)

    /** El soldado vivo más cercano a (x, y), o el propio si no hay ninguno vivo. */
    fun objetivo(x: Float, y: Float): Player =
        jugadores().filter { !it.dead }.minByOrNull { Math.abs(it.x - x) + Math.abs(it.cy - y) } ?: player

    fun sound(s: Sound) { sounds.add(s); coop?.let { if (it.anfitrion) it.sonidosNuevos.add(s) } }

    fun addFx(f: Fx) { fx.add(f); coop?.let { if (it.anfitrion) it.fxNuevos.add(f) } }

    /** Explosión con humo y, si es grande, sacudida. */
    fun explode(x: Float, y: Float, big: Boolean = false) {
        addFx(Fx(x, y, if (big) FxKind.BIG_EXPLOSION else FxKind.EXPLOSION))
        sound(if (big) Sound.BIG_EXPLOSION else Sound.EXPLOSION)
        if (big) shake = maxOf(shake, 0.4f)
    }

    fun addScore(n: Int) {
        score += n; if (score > hiScore) hiScore = score
        while (score >= proximaVida) { proximaVida += VIDA_EXTRA; lives = minOf(lives + 1, 99); sound(Sound.ONE_UP) }
    }

    /** Bala enemiga. */
    fun enemyShot(x: Float, y: Float, vx: Float, vy: Float, kind: BulletKind = BulletKind.ENEMY) {
        bullets.add(Bullet(x, y, vx, vy, kind, false))
    }

    /** Deja caer un arma en (x, y). */
    fun dropItem(w: Weapon, x: Float, y: Float) {
        val item = Item(w, x, y); item.vy = -120f; items.add(item)
    }

    /** Un enemigo vencido: puntos, cuenta de bajas, explosión. */
    fun enemyKilled(e: Enemy, points: Int) {
        e.alive = false
        addScore(points)
        bajasTotal++
        sound(Sound.ENEMY_DIE)
        addFx(Fx(e.x, e.cy, FxKind.EXPLOSION))
    }

    /** Mata al soldado [p] salvo escudo, invulnerabilidad o buceo. Devuelve si murió. */
    fun hurtPlayer(p: Player): Boolean {
        if (coop != null && p === companero) return false   // su muerte la decide su propio equipo
        if (p.dead || p.shield > 0f || p.invuln > 0f || p.diving) return false
        morir(p)
        return true
    }

    /** Caja de choque de un enemigo: izquierda, arriba, derecha, abajo. */
    fun enemyBox(e: Enemy): FloatArray = enemigos.box(e)

    /** Lo llama [Jefes] cuando el jefe termina de morir: misión cumplida. */
    fun levelCleared() {
        if (state != State.PLAYING) return
        cambiar(State.LEVEL_CLEAR)
        music = Music.NONE
        sound(Sound.LEVEL_CLEAR)
        cumplida()
    }

    /** Progreso y logros de la misión recién cumplida (en línea también en el huésped). */
    private fun cumplida() {
        val antes = maxLevel
        maxLevel = maxOf(maxLevel, minOf(levelIndex + 1, Levels.COUNT - 1))
        if (maxLevel != antes) alProgreso(maxLevel)
        revisarLogros(levelIndex)
    }

    // ---------- partida en línea ----------

    /**
     * Empieza la misión [n] para dos con [c]: los dos soldados en juego. El anfitrión corre el
     * nivel y manda el mundo; el huésped lo sigue y mueve sólo su soldado.
     */
    fun empezarCoop(c: Coop, n: Int) {
        if (!permitida(n)) { c.enlace.abandonar(); return }
        coop = c
        nuevaPartida(n)
        companero.reset(level.startX, level.startY)
        companero.weapon = Weapon.NORMAL; companero.rapid = false; companero.shield = 0f
        c.pausaLocal = false; c.silencio = 0f; c.envio = 0f
    }

    /** Aviso de la partida en línea para la pantalla; vacío mientras todo va bien. */
    fun problemaCoop(): String {
        val c = coop ?: return ""
        val m = c.enlace.problema.ifEmpty {
            if (c.silencio > Coop.SIN_RESPUESTA) "Sin respuesta de ${c.enlace.companero.ifEmpty { "tu compañero" }}" else ""
        }
        return if (m.isEmpty()) "" else "$m (pausa para salir)"
    }

    /** Partida en línea frenada por [Enlace.problema]: nada se mueve ni cambia de papel; se sale por la pausa. */
    private fun frenada(input: Input) {
        input.consumeTap()
        when (state) {
            State.PAUSED -> if (input.consumePauseRequest()) reanudar() else navegar(input)
            State.GAME_OVER -> navegar(input)
            else -> if (input.consumeStartPress() || input.consumePauseRequest()) pausar()
        }
    }

    /** Lee lo que llegó del compañero: el anfitrión su soldado y sus eventos, el huésped el mundo. */
    private fun recibirCoop(c: Coop, dt: Float) {
        c.silencio += dt; c.desdeMundo += dt
        while (coop === c) {
            val d = c.enlace.recibir() ?: break
            if (d.isEmpty()) continue
            c.silencio = 0f; c.companeroPresente = true
            val r = Coop.Lector(d)
            when (r.u().toByte()) {
                Coop.MUNDO -> if (!c.anfitrion) {
                    c.aplicarMundo(this, d)
                    if (c.estadoAnfitrion == State.TITLE) alTitulo()   // el anfitrión terminó la partida
                }
                Coop.SOLDADO -> if (c.anfitrion) c.leerSoldado(r, companero, suave = true)
                Coop.EVENTO -> if (c.anfitrion) eventoCoop(c, r)
            }
        }
        // lo recibido se dibuja deslizándose hasta su sitio
        val k = maxOf(0f, 1f - dt * 10f)
        companero.dibX *= k; companero.dibY *= k
        for (e in enemies) { e.dibX *= k; e.dibY *= k }
        boss?.let { it.dibX *= k; it.dibY *= k }
    }

    /** En el anfitrión: disparo, muerte o arma tomada del soldado del huésped. */
    private fun eventoCoop(c: Coop, r: Coop.Lector) {
        val tipo = r.u(); val a = r.u()
        if (r.b.hasRemaining()) c.leerSoldado(r, companero, suave = true)
        val p = companero
        when (tipo) {
            Coop.EV_DISPARO -> disparar(p)
            Coop.EV_MUERTE -> { p.dead = true; lives = maxOf(0, lives - 1); perdioVida = true; sounds.add(Sound.PLAYER_DIE) }
            Coop.EV_ARMA -> {
                val w = Weapon.entries.getOrNull(a) ?: return
                val item = items.filter { it.weapon == w && Math.abs(it.x - p.x) < 40f && Math.abs(it.y - p.y) < 48f }
                    .minByOrNull { Math.abs(it.x - p.x) } ?: return
                items.remove(item); addScore(PUNTOS_ARMA)
            }
        }
    }

    /** El huésped: sigue el mundo del anfitrión y mueve su soldado, sus balas y lo que ve. */
    private fun invitado(c: Coop, dt: Float, input: Input) {
        if (c.pausaLocal) { input.consumeTap(); if (input.consumePauseRequest()) reanudar() else navegar(input); return }
        when (state) {
            State.PLAYING -> {
                if (input.consumeStartPress() || input.consumePauseRequest()) { pausar(); return }
                input.consumeTap()
                // cámara: sigue con su velocidad estimada entre mensajes y se acerca a la del anfitrión
                if (c.recibioMundo && c.desdeMundo < 0.25f) {
                    camX += c.camVelX * dt; camY += c.camVelY * dt
                    val a = minOf(1f, dt * 4f)
                    camX += (c.camUltX + c.camVelX * c.desdeMundo - camX) * a
                    camY += (c.camUltY + c.camVelY * c.desdeMundo - camY) * a
                }
                moverSoldado(player, dt, input)
                moverBalas(dt)
                moverItems(dt)
                for (gm in gemas) gm.t += dt
                moverFx(dt)
                tocarInvitado()
                if (companero.dead) perdioVida = true
                if (player.dead && player.deadTime > REAPARECER && lives > 0) reaparecer()
                revisarLogros(-1)
            }
            State.GAME_OVER -> { input.consumeTap(); navegar(input) }
            State.LEVEL_CLEAR -> moverFx(dt)
            State.ENDING -> { moverFx(dt); if (stateTime > 2f && (input.consumeStartPress() || input.consumeTap())) alTitulo() }
            else -> { input.consumeTap(); if (input.consumePauseRequest()) pausar() }
        }
    }

    /** En el huésped: lo que ve daña a su soldado, y sus balas se detienen en lo que tocan (el daño lo pone el anfitrión). */
    private fun tocarInvitado() {
        val j = boss
        player.hitbox(caja)
        val cruza = { l: Float, t: Float, r: Float, b: Float -> caja[0] < r && caja[2] > l && caja[1] < b && caja[3] > t }
        if (enemies.any { it.alive && it.harmful && enemyBox(it).let { k -> cruza(k[0], k[1], k[2], k[3]) } }) hurtPlayer(player)
        if (j != null && j.parts.any { it.alive && it.harmful && cruza(it.x - it.w / 2, it.y - it.h / 2, it.x + it.w / 2, it.y + it.h / 2) }) hurtPlayer(player)
        for (b in bullets) {
            if (!b.alive || b.owner != 1 || b.kind == BulletKind.LASER || b.kind == BulletKind.FIRE) continue
            val pega = enemies.any { e -> e.alive && e.kind != EnemyKind.ROCK_DROP && e.kind != EnemyKind.BARRIER &&
                    enemyBox(e).let { k -> b.x > k[0] && b.x < k[2] && b.y > k[1] && b.y < k[3] } } ||
                (j != null && j.entered && !j.dying && j.parts.any { it.alive && it.contains(b.x, b.y, b.radius) })
            if (pega) b.alive = false
        }
        bullets.removeAll { !it.alive }
    }

    /** Cada [Coop.INTERVALO]: el anfitrión manda el mundo, el huésped su soldado. */
    private fun enviarCoop(c: Coop, dt: Float) {
        c.envio += dt
        if (c.envio < Coop.INTERVALO) return
        c.envio = minOf(c.envio - Coop.INTERVALO, Coop.INTERVALO)
        c.enlace.enviar(if (c.anfitrion) c.mundo(this) else c.soldado(player))
    }

    /** En el huésped: cuenta al anfitrión un evento de su soldado. */
    private fun avisar(tipo: Int, a: Int = 0) {
        val c = coop ?: return
        if (!c.anfitrion) c.enlace.enviar(c.evento(tipo, a, player))
    }

    /** El huésped recibe del anfitrión el nivel y el estado. */
    fun aplicarNivelRemoto(n: Int, s: State) {
        val c = coop
        // misión nueva (otra, o la misma otra vez tras continuar): se arma aquí también
        val otraVez = c != null && s == State.INTRO && c.estadoAnfitrion != State.INTRO
        if (c != null && n != levelIndex && !permitida(n)) return   // la versión gratuita no sigue a la misión 2
        if (n != levelIndex || otraVez) { if (c != null) prepararMision(n) else { levelIndex = n; level = Levels.create(n) } }
        if (c != null && s == State.LEVEL_CLEAR && c.estadoAnfitrion != State.LEVEL_CLEAR) cumplida()
        val antes = state
        state = if (c?.pausaLocal == true) State.PAUSED else s
        if (state != antes) stateTime = 0f
    }

    fun musicaRemota(m: Music) { music = m }

    fun ponerJefe(b: Boss?) { boss = b }

    companion object {
        const val GRAVEDAD = 760f          // px/s²
        const val GRAVEDAD_BOMBA = 500f    // bombas del helicóptero (las granadas las curva Enemigos)
        const val CAIDA_MAX = 420f
        const val SALTO = -335f            // velocidad inicial del salto (~74 px de alto)
        const val MARCHA = 85f
        const val VADEAR = 60f
        const val REPTAR = 30f
        const val VADO = Sprites.SURFACE   // cuánto se hunden los pies en la fila de arriba del agua
        const val COYOTE = 0.1f
        const val BUFFER_SALTO = 0.12f
        const val INVULNERABLE = 2.5f
        const val REAPARECER = 1.5f        // segundos muerto antes de reaparecer o del game over
        const val ESCUDO = 12f
        const val PUENTE_PASO = 0.22f
        const val VIDAS = 3
        const val CONTINUES = 3
        const val VIDA_EXTRA = 20_000
        const val PUNTOS_GEMA = 200
        const val PUNTOS_ARMA = 100
        const val INTRO_TIEMPO = 5f
        const val CLEAR_TIEMPO = 4f
    }
}
