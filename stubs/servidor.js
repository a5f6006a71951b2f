/*
 * Sustituto local de los tres servidores de Comando Cóndor, en un solo proceso HTTPS en
 * 127.0.0.1:443 que reparte por la cabecera Host:
 *   juegos.example    -> juegos.js (cuenta, amigos, salas, progreso, Facebook y el WebSocket de sala)
 *   licencias.example -> licencias.js (validación de licencias: siempre rechaza)
 *   updates.example   -> actualizaciones.js (version.json y el APK que nombra)
 * El certificado (hecho por arrancar.sh en esta máquina) se lee de target/stubs/ o de $CONDOR_STUBS.
 */
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const juegos = require('./juegos');
const licencias = require('./licencias');
const actualizaciones = require('./actualizaciones');

const dir = process.env.CONDOR_STUBS || path.join(__dirname, '..', 'target', 'stubs');
const puerto = Number(process.env.CONDOR_PUERTO || 443);
const sitios = { 'juegos.example': juegos, 'licencias.example': licencias, 'updates.example': actualizaciones };
const sitio = (req) => sitios[String(req.headers.host || '').split(':')[0].toLowerCase()];

const servidor = https.createServer({
  key: fs.readFileSync(path.join(dir, 'clave.pem')),
  cert: fs.readFileSync(path.join(dir, 'certificado.pem')),
}, (req, res) => {
  const s = sitio(req);
  if (!s) { res.writeHead(404, { 'Content-Type': 'application/json' }); return res.end('{"detail":"Sitio desconocido"}'); }
  let cuerpo = '';
  req.setEncoding('utf8');
  req.on('data', (c) => { cuerpo += c; });
  req.on('end', () => s.atender(req, res, cuerpo));
});

servidor.on('upgrade', (req, socket, cabeza) => {
  const s = sitio(req);
  if (s && s.mejorar) s.mejorar(req, socket, cabeza); else socket.destroy();
});

servidor.listen(puerto, '127.0.0.1', () => console.log(`sustitutos en https://127.0.0.1:${puerto}`));
