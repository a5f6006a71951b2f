/*
 * Sustituto del servidor del juego (juegos.example), hecho a partir de lo que mandan y leen
 * Cuenta.kt, Red.kt, EnLinea.kt, EnLineaActivity.kt, LogrosActivity.kt y FacebookActivity.kt:
 *  - POST JSON en /api/centinela/condor/...: cuenta, apodo, avatar, amigos, invitaciones, búsqueda,
 *    salas abiertas, progreso, compra ("completo", siempre sin pagar) y entrada con Facebook
 *    (GET /fb/entrar manda el navegador de vuelta a comandocondor://facebook?c=CÓDIGO).
 *    Errores: {"detail": "..."}; 401 si el token no es de ninguna cuenta.
 *  - WebSocket /servicio/sala/ws?v=&token=&sala=&lic=: partida rápida ("" o "RAPIDA"), sala privada
 *    ("NUEVA") y unirse por código; "estado", "nivel", "empezar"/"empieza", "voz" entre amigos,
 *    "termina", "sale", "error"; los binarios pasan al compañero.
 * Todo vive en memoria: se pierde al parar el proceso.
 */
'use strict';
const crypto = require('crypto');
const { WebSocketServer } = require('ws');
const { VERSION } = require('./actualizaciones');

const BASE = '/api/centinela/condor';
const VERSION_MIN = 24;      // v más viejo que este recibe "actualiza"
const NIVEL_MAX = 10;        // 11 misiones (0..10); con un jugador de versión gratis, solo la 0
const ESPERA = 10;           // cuenta atrás de la partida rápida, en segundos
const EN_LINEA_MS = 30000;   // visto en /yo hace menos de esto = en línea (el sondeo es de 5 s o 12 s)

const cuentas = new Map();   // token -> cuenta
const porCodigo = new Map(); // código de amigo -> cuenta
const salas = new Map();     // código de sala -> sala
const canjes = new Map();    // código "c" de Facebook -> token ("" = cuenta nueva)
let numeroFb = 0;

const letras = (n, abc) => Array.from(crypto.randomBytes(n), (b) => abc[b % abc.length]).join('');
function codigoNuevo(n, usados) {
  let c;
  do c = letras(n, 'ABCDEFGHJKLMNPQRSTUVWXYZ'); while (usados.has(c));
  return c;
}

function crearCuenta(apodo) {
  const c = {
    token: crypto.randomBytes(24).toString('hex'), codigo: codigoNuevo(6, porCodigo), apodo, avatar: '',
    amigos: new Set(), solicitudes: new Set(), avisos: [], invitaciones: [], visto: 0, jugando: false,
    nivel: 0, record: 0, bajas: 0, logros: new Set(), facebook: '',
  };
  cuentas.set(c.token, c);
  porCodigo.set(c.codigo, c);
  return c;
}

const enLinea = (c) => Date.now() - c.visto < EN_LINEA_MS;
const apodoValido = (a) => typeof a === 'string' && a.trim().length >= 3 && a.trim().length <= 16;

class Falla extends Error { constructor(codigo, detalle) { super(detalle); this.codigo = codigo; } }

function otro(yo, codigo) {
  const c = porCodigo.get(String(codigo || '').toUpperCase().replace(/-/g, ''));
  if (!c) throw new Falla(404, 'No hay ningún jugador con ese código');
  if (c === yo) throw new Falla(400, 'Ese es tu propio código');
  return c;
}

function hacerAmigos(a, b) {
  a.amigos.add(b.codigo); b.amigos.add(a.codigo);
  a.solicitudes.delete(b.codigo); b.solicitudes.delete(a.codigo);
}

// Rutas POST: reciben la cuenta del token (salvo las marcadas sin cuenta) y el cuerpo.
const rutas = {
  '/yo': (yo, p) => {
    yo.visto = Date.now();
    yo.jugando = p.jugando === 1;
    // Las invitaciones valen mientras la sala siga esperando a alguien.
    yo.invitaciones = yo.invitaciones.filter((i) => { const s = salas.get(i.mesa); return s && s.jugadores.length < 2; });
    const avisos = yo.avisos; yo.avisos = [];
    return {
      apodo: yo.apodo, codigo: yo.codigo, avatar: yo.avatar, avisos,
      amigos: [...yo.amigos].map((k) => porCodigo.get(k)).map((a) => ({
        codigo: a.codigo, apodo: a.apodo, avatar: a.avatar, enLinea: enLinea(a) ? 1 : 0, jugando: enLinea(a) && a.jugando ? 1 : 0,
      })),
      solicitudes: [...yo.solicitudes].map((k) => porCodigo.get(k)).map((a) => ({ codigo: a.codigo, apodo: a.apodo, avatar: a.avatar })),
      salas: yo.invitaciones,
    };
  },
  '/apodo': (yo, p) => {
    if (!apodoValido(p.apodo)) throw new Falla(400, 'El nombre debe tener de 3 a 16 letras o números');
    yo.apodo = p.apodo.trim();
    return { apodo: yo.apodo };
  },
  '/avatar': (yo, p) => { yo.avatar = String(p.avatar || ''); return { avatar: yo.avatar }; },
  '/amigos/agregar': (yo, p) => {
    const a = otro(yo, p.codigo);
    if (yo.amigos.has(a.codigo)) throw new Falla(400, 'Ya son amigos');
    // Si el otro ya me lo había pedido, quedan amigos de una vez.
    if (yo.solicitudes.has(a.codigo)) { hacerAmigos(yo, a); a.avisos.push({ texto: `${yo.apodo} aceptó tu solicitud de amistad` }); }
    else a.solicitudes.add(yo.codigo);
    return {};
  },
  '/amigos/aceptar': (yo, p) => {
    const a = otro(yo, p.codigo);
    if (!yo.solicitudes.has(a.codigo)) throw new Falla(404, 'No hay solicitud de ese jugador');
    hacerAmigos(yo, a);
    a.avisos.push({ texto: `${yo.apodo} aceptó tu solicitud de amistad` });
    return {};
  },
  '/amigos/rechazar': (yo, p) => { yo.solicitudes.delete(otro(yo, p.codigo).codigo); return {}; },
  '/amigos/quitar': (yo, p) => {
    const a = otro(yo, p.codigo);
    yo.amigos.delete(a.codigo); a.amigos.delete(yo.codigo);
    return {};
  },
  '/invitar': (yo, p) => {
    const a = otro(yo, p.codigo);
    if (!yo.amigos.has(a.codigo)) throw new Falla(403, 'Solo puedes invitar a tus amigos');
    const s = salas.get(String(p.mesa || ''));
    if (!s || !s.jugadores.some((j) => j.cuenta === yo)) throw new Falla(404, 'Esa sala ya no existe');
    if (!a.invitaciones.some((i) => i.mesa === s.codigo)) a.invitaciones.push({ mesa: s.codigo, apodo: yo.apodo });
    return {};
  },
  '/jugadores': (yo, p) => {
    const t = String(p.buscar || '').trim().toLowerCase();
    if (t.length < 2) throw new Falla(400, 'Escribe al menos 2 letras');
    const jugadores = [...cuentas.values()].filter((c) => c !== yo && c.apodo.toLowerCase().includes(t)).slice(0, 20)
      .map((c) => ({ codigo: c.codigo, apodo: c.apodo, avatar: c.avatar, enLinea: enLinea(c) ? 1 : 0, enviada: c.solicitudes.has(yo.codigo) ? 1 : 0 }));
    return { jugadores };
  },
  '/salas': (yo) => ({
    // Salas esperando a un segundo jugador; las privadas solo las ven los amigos del anfitrión.
    salas: [...salas.values()].filter((s) => s.fase === 'sala' && s.jugadores.length === 1).map((s) => ({ s, a: s.jugadores[0].cuenta }))
      .filter(({ s, a }) => a !== yo && (!s.privada || yo.amigos.has(a.codigo)))
      .map(({ s, a }) => ({ sala: s.codigo, anfitrion: a.apodo, privada: s.privada ? 1 : 0, amigo: yo.amigos.has(a.codigo) ? 1 : 0, nivel: s.nivel + 1 })),   // el número que lee el jugador
  }),
  '/completo': () => ({ completo: 0 }),
  '/progreso': (yo, p) => {
    yo.nivel = Math.max(yo.nivel, Number(p.nivel) || 0);
    yo.record = Math.max(yo.record, Number(p.record) || 0);
    yo.bajas = Math.max(yo.bajas, Number(p.bajas) || 0);
    for (const l of Array.isArray(p.logros) ? p.logros : []) yo.logros.add(String(l));
    return { nivel: yo.nivel, record: yo.record, bajas: yo.bajas, logros: [...yo.logros], facebook: yo.facebook };
  },
  '/fb/desvincular': (yo) => { yo.facebook = ''; return {}; },
};

// Rutas POST que no llevan token.
const libres = {
  '/cuenta': (p) => {
    if (!apodoValido(p.apodo)) throw new Falla(400, 'El nombre debe tener de 3 a 16 letras o números');
    const c = crearCuenta(p.apodo.trim());
    return { token: c.token, codigo: c.codigo, apodo: c.apodo, avatar: c.avatar };
  },
  '/fb/estado': () => ({ activo: 1 }),
  '/fb/canjear': (p) => {
    const c = String(p.c || '');
    if (!canjes.has(c)) throw new Falla(400, 'El código de Facebook no vale o ya se usó');
    const token = canjes.get(c);
    canjes.delete(c);
    // Sin cuenta previa, entrar con Facebook crea una.
    const cu = cuentas.get(token) || crearCuenta('Soldado ' + String(++numeroFb).padStart(3, '0'));
    if (!cu.facebook) cu.facebook = 'Usuario de Facebook ' + (cu.codigo);
    return { token: cu.token, codigo: cu.codigo, apodo: cu.apodo, avatar: cu.avatar, facebook: cu.facebook };
  },
};

function responder(res, codigo, obj) {
  res.writeHead(codigo, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

exports.atender = (req, res, cuerpo) => {
  const url = new URL(req.url, 'https://juegos.example');
  const ruta = url.pathname.startsWith(BASE + '/') ? url.pathname.slice(BASE.length) : '';
  try {
    if (req.method === 'GET' && ruta === '/fb/entrar') {
      // Hace de página de Facebook: da un código de un solo uso y vuelve a la app.
      const token = url.searchParams.get('token') || '';
      if (token && !cuentas.has(token)) throw new Falla(401, 'Cuenta desconocida');
      const c = codigoNuevo(12, canjes);
      canjes.set(c, token);
      res.writeHead(302, { Location: 'comandocondor://facebook?c=' + c });
      return res.end();
    }
    if (req.method !== 'POST' || !(ruta in rutas || ruta in libres)) throw new Falla(404, 'No existe');
    let p;
    try { p = JSON.parse(cuerpo || '{}'); } catch (_) { throw new Falla(400, 'JSON inválido'); }
    if (ruta in libres) return responder(res, 200, libres[ruta](p));
    const yo = cuentas.get(String(p.token || ''));
    if (!yo) throw new Falla(401, 'Cuenta desconocida');
    responder(res, 200, rutas[ruta](yo, p));
  } catch (e) {
    if (!(e instanceof Falla)) console.error(e);
    responder(res, e.codigo || 500, { detail: e.message });
  }
};

// === Salas por WebSocket ========================================================================

const wss = new WebSocketServer({ noServer: true });
const enviar = (j, m) => { if (j.ws.readyState === 1) j.ws.send(JSON.stringify(m)); };
const nivelMax = (s) => (s.jugadores.some((j) => !j.lic) ? 0 : NIVEL_MAX);

function mandarEstado(s) {
  s.nivel = Math.min(s.nivel, nivelMax(s));
  s.jugadores.forEach((j, yo) => enviar(j, {
    t: 'estado', fase: s.fase, sala: s.codigo, privada: s.privada ? 1 : 0, yo, nivel: s.nivel, nivelMax: nivelMax(s),
    espera: s.espera, nombres: s.jugadores.map((x) => x.cuenta.apodo), codigos: s.jugadores.map((x) => x.cuenta.codigo),
  }));
}

function empezar(s) {
  clearInterval(s.reloj); s.reloj = null; s.espera = 0;
  s.fase = 'juego';
  s.jugadores.forEach((j) => enviar(j, { t: 'empieza', nivel: s.nivel }));
  mandarEstado(s);
}

// Partida rápida con dos jugadores: cuenta atrás en "espera" y arranca sola.
function cuentaAtras(s) {
  s.espera = ESPERA;
  mandarEstado(s);
  s.reloj = setInterval(() => { if (--s.espera <= 0) empezar(s); else mandarEstado(s); }, 1000);
}

function nuevaSala(privada) {
  const s = { codigo: codigoNuevo(4, salas), privada, fase: 'sala', nivel: 0, espera: 0, jugadores: [], reloj: null };
  salas.set(s.codigo, s);
  return s;
}

function salir(s, j) {
  const i = s.jugadores.indexOf(j);
  if (i < 0) return;
  s.jugadores.splice(i, 1);
  clearInterval(s.reloj); s.reloj = null; s.espera = 0;
  if (!s.jugadores.length) return salas.delete(s.codigo);
  s.fase = 'sala';
  s.jugadores.forEach((x) => enviar(x, { t: 'sale', anfitrion: i === 0 ? 1 : 0 }));
  mandarEstado(s);
}

function alMensaje(s, j, datos, binario) {
  const yo = s.jugadores.indexOf(j);
  if (yo < 0) return;
  const comp = s.jugadores[1 - yo];
  if (binario) { if (comp && comp.ws.readyState === 1) comp.ws.send(datos, { binary: true }); return; }
  let m;
  try { m = JSON.parse(datos.toString()); } catch (_) { return; }
  if (m.t === 'nivel' && yo === 0 && s.fase === 'sala') {
    s.nivel = Math.max(0, Math.min(nivelMax(s), Number(m.n) || 0));
    mandarEstado(s);
  } else if (m.t === 'empezar' && yo === 0 && s.fase === 'sala') {
    if (!comp) return enviar(j, { t: 'error', m: 'Falta tu compañero para empezar' });
    empezar(s);
  } else if (m.t === 'termina' && s.fase === 'juego') {
    s.fase = 'sala';
    mandarEstado(s);
  } else if (m.t === 'voz' && comp && j.cuenta.amigos.has(comp.cuenta.codigo)) {
    enviar(comp, { t: 'voz', c: j.cuenta.codigo, d: String(m.d || '') });
  }
}

function conectar(ws, req) {
  const q = new URL(req.url, 'https://juegos.example').searchParams;
  const fallar = (m, extra) => { ws.send(JSON.stringify({ t: 'error', m, salir: 1, ...extra })); ws.close(1000, 'error'); };
  if (Number(q.get('v')) < VERSION_MIN) {
    ws.send(JSON.stringify({ t: 'actualiza', nombre: VERSION.versionName }));
    return fallar('Actualiza el juego para jugar en línea');
  }
  const cuenta = cuentas.get(q.get('token') || '');
  if (!cuenta) return fallar('Tu cuenta ya no existe: elige tu nombre de nuevo', { cuenta: 1 });
  cuenta.visto = Date.now();
  const pedida = String(q.get('sala') || '').trim().toUpperCase();
  let s;
  if (pedida === '' || pedida === 'RAPIDA') {
    s = [...salas.values()].find((x) => !x.privada && x.fase === 'sala' && x.jugadores.length === 1 && x.jugadores[0].cuenta !== cuenta)
      || nuevaSala(false);
  } else if (pedida === 'NUEVA') {
    s = nuevaSala(true);
  } else {
    s = salas.get(pedida);
    if (!s) return fallar(`La sala ${pedida} no existe`);
  }
  // Reconexión de la misma cuenta: toma su lugar sin avisar "sale".
  let j = s.jugadores.find((x) => x.cuenta === cuenta);
  if (j) { const viejo = j.ws; j.ws = ws; j.lic = q.get('lic') === '1'; viejo.terminate(); }
  else {
    if (s.jugadores.length >= 2) return fallar(`La sala ${pedida} está llena`);
    j = { ws, cuenta, lic: q.get('lic') === '1' };
    s.jugadores.push(j);
  }
  ws.on('message', (datos, binario) => alMensaje(s, j, datos, binario));
  ws.on('close', () => { if (j.ws === ws) salir(s, j); });
  if (!s.privada && s.jugadores.length === 2 && s.fase === 'sala' && !s.reloj) cuentaAtras(s);
  else mandarEstado(s);
}

exports.mejorar = (req, socket, cabeza) => {
  if (new URL(req.url, 'https://juegos.example').pathname !== '/servicio/sala/ws') return socket.destroy();
  wss.handleUpgrade(req, socket, cabeza, (ws) => conectar(ws, req));
};
