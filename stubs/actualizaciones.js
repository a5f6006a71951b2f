/*
 * Sustituto del servidor de actualizaciones (updates.example), el que lee Updater:
 * GET /apk/version.json -> {versionCode, versionName, url, tamano, sha256} con una versión más
 * nueva que la de la app (24), y GET del APK que nombra. El "APK" son bytes hechos al arrancar
 * (no es instalable); su SHA-256 y su tamaño se calculan de esos mismos bytes.
 */
'use strict';
const crypto = require('crypto');

const VERSION = { versionCode: 25, versionName: '2.21' };
const ruta = `/apk/ComandoCondor-${VERSION.versionName}.apk`;
const apk = crypto.randomBytes(300 * 1024);
const huella = crypto.createHash('sha256').update(apk).digest('hex');

exports.VERSION = VERSION;
exports.atender = (req, res) => {
  const r = req.url.split('?')[0];
  if (req.method === 'GET' && r === '/apk/version.json') {
    res.writeHead(200, { 'Content-Type': 'application/json', 'Cache-Control': 'no-store' });
    return res.end(JSON.stringify({ ...VERSION, url: 'https://updates.example' + ruta, tamano: apk.length, sha256: huella }));
  }
  if (req.method === 'GET' && r === ruta) {
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': apk.length });
    return res.end(apk);
  }
  res.writeHead(404, { 'Content-Type': 'application/json' });
  res.end('{"detail":"No existe"}');
};
