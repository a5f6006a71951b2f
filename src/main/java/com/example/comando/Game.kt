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
    var lives = 3
    var continues = 3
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

    init {
        maxLevel = savedLevel
        levelIndex = requestedLevel
    }

    /** Un paso del juego de [dt] segundos con la entrada [input]. */
    fun update(dt: Float, input: Input) {
        time += dt
    }

    /** Botón de atrás: false cuando la actividad debe cerrarse. */
    fun back(): Boolean = state != State.TITLE

    /** Entradas del menú de la pantalla actual (vacía si no hay menú). */
    fun menu(): List<String> = emptyList()

    /** Elige la entrada [i] del menú actual (toque o START). */
    fun elegir(i: Int) {}

    // ---------- servicios comunes para Enemigos y Jefes ----------

    /** Soldados que cuentan ahora: el propio y, en línea, el compañero. */
    fun jugadores(): List<Player> = if (coop != null) listOf(player, companero) else listOf(player)

    /** El soldado vivo más cercano a (x, y), o el propio si no hay ninguno vivo. */
    fun objetivo(x: Float, y: Float): Player =
        jugadores().filter { !it.dead }.minByOrNull { Math.abs(it.x - x) + Math.abs(it.cy - y) } ?: player

    fun sound(s: Sound) { sounds.add(s); coop?.sonidosNuevos?.add(s) }

    fun addFx(f: Fx) { fx.add(f); coop?.fxNuevos?.add(f) }

    /** Explosión con humo y, si es grande, sacudida. */
    fun explode(x: Float, y: Float, big: Boolean = false) {
        addFx(Fx(x, y, if (big) FxKind.BIG_EXPLOSION else FxKind.EXPLOSION))
        sound(if (big) Sound.BIG_EXPLOSION else Sound.EXPLOSION)
        if (big) shake = maxOf(shake, 0.4f)
    }

    fun addScore(n: Int) { score += n; if (score > hiScore) hiScore = score }

    /** Bala enemiga. */
    fun enemyShot(x: Float, y: Float, vx: Float, vy: Float, kind: BulletKind = BulletKind.ENEMY) {
        bullets.add(Bullet(x, y, vx, vy, kind, false))
    }

    /** Deja caer un arma en (x, y). */
    fun dropItem(w: Weapon, x: Float, y: Float) {
        val it = Item(w, x, y); it.vy = -120f; items.add(it)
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
        if (p.dead || p.shield > 0f || p.invuln > 0f || p.diving) return false
        p.dead = true; p.deadTime = 0f; p.vy = -200f
        sound(Sound.PLAYER_DIE)
        return true
    }

    /** Caja de choque de un enemigo: izquierda, arriba, derecha, abajo. */
    fun enemyBox(e: Enemy): FloatArray = enemigos.box(e)

    /** Lo llama [Jefes] cuando el jefe termina de morir: misión cumplida. */
    fun levelCleared() {}

    // ---------- partida en línea ----------

    /** El huésped recibe del anfitrión el nivel y el estado. */
    fun aplicarNivelRemoto(n: Int, s: State) {
        if (n != levelIndex) { levelIndex = n; level = Levels.create(n) }
        state = s
    }

    fun musicaRemota(m: Music) { music = m }

    fun ponerJefe(b: Boss?) { boss = b }
}
