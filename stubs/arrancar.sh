#!/usr/bin/env bash
# Arranca los sustitutos de los servidores (servidor.js) en 127.0.0.1:443 y prepara en
# target/stubs/ lo que apunta la JVM a ellos: certificado propio (SAN de los tres nombres),
# almacén de confianza PKCS12 (clave "comando") y archivo hosts. Se puede llamar varias veces.
set -euo pipefail
raiz="$(cd "$(dirname "$0")/.." && pwd)"
dir="$raiz/target/stubs"
mkdir -p "$dir"
cd "$dir"

if [ ! -s certificado.pem ] || [ ! -s clave.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout clave.pem -out certificado.pem \
    -subj "/CN=juegos.example" \
    -addext "subjectAltName=DNS:juegos.example,DNS:licencias.example,DNS:updates.example" 2>/dev/null
  rm -f confianza.p12
fi
if [ ! -s confianza.p12 ]; then
  keytool -importcert -noprompt -alias condor-stubs -file certificado.pem \
    -keystore confianza.p12 -storetype PKCS12 -storepass comando >/dev/null 2>&1
fi
printf '127.0.0.1 juegos.example\n127.0.0.1 licencias.example\n127.0.0.1 updates.example\n' > hosts

escucha() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if escucha; then
  # Otro proceso ya escucha: sirve si es el nuestro (o uno con el mismo certificado).
  if [ -s pid ] && kill -0 "$(cat pid)" 2>/dev/null; then exit 0; fi
  echo "arrancar.sh: 127.0.0.1:443 ya está ocupado; si es el sustituto de otra copia, su certificado no es el de $dir" >&2
  exit 0
fi

if [ ! -d "$raiz/stubs/node_modules/ws" ]; then
  (cd "$raiz/stubs" && npm install --no-audit --no-fund --loglevel=error)
fi
CONDOR_STUBS="$dir" setsid nohup node "$raiz/stubs/servidor.js" >servidor.log 2>&1 </dev/null &
echo $! > pid
for _ in $(seq 1 100); do
  if escucha; then exit 0; fi
  kill -0 "$(cat pid)" 2>/dev/null || break
  sleep 0.1
done
echo "arrancar.sh: el sustituto no arrancó; mira $dir/servidor.log" >&2
cat servidor.log >&2
exit 1
