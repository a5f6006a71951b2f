/*
 * Sustituto del servidor de licencias (licencias.example), el que llama Licensing.activate:
 * POST /api/licencia/validar {correo, licencia, dispositivo, producto}. Siempre rechaza:
 * {valida:false, estado, mensaje}; nunca firma un token. GET /comando es la página de compra
 * (Licensing.purchaseUrl), que aquí solo dice que no se vende.
 */
'use strict';

function responder(res, codigo, obj) {
  res.writeHead(codigo, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

exports.atender = (req, res, cuerpo) => {
  const ruta = req.url.split('?')[0];
  if (req.method === 'GET' && ruta === '/comando') {
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    return res.end('<h1>Comando Cóndor</h1><p>Sustituto local: aquí no se vende la versión completa.</p>');
  }
  if (req.method !== 'POST' || ruta !== '/api/licencia/validar') return responder(res, 404, { detail: 'No existe' });
  let p;
  try { p = JSON.parse(cuerpo); } catch (_) { return responder(res, 400, { valida: false, estado: 'PETICION_INVALIDA', mensaje: 'Petición inválida.' }); }
  if (!p.correo || !p.licencia || !p.dispositivo) {
    return responder(res, 200, { valida: false, estado: 'DATOS_INCOMPLETOS', mensaje: 'Faltan el correo, la licencia o el dispositivo.' });
  }
  responder(res, 200, { valida: false, estado: 'NO_ENCONTRADA', mensaje: 'La licencia ' + p.licencia + ' no existe o no es de ese correo.' });
};
