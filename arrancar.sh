#!/usr/bin/env bash
# Arranca el juego (MainActivity bajo Robolectric) en tiempo real.
# Entrada estándar: un renglón con teclas (LEFT RIGHT UP DOWN JUMP FIRE START, o BACK) las deja
# apretadas hasta el próximo renglón de teclas (uno vacío las suelta); un número espera esos
# segundos; "TOCAR texto" toca la vista visible con ese texto (o el campo vacío con esa pista),
# "ESCRIBIR texto" lo escribe en el campo con foco (o el primero vacío) y "PERMISO sí"/"PERMISO no"
# contesta el último permiso pedido. Sigue las actividades que se abren (la sala en línea...); las
# de fuera del juego se imprimen, y la imagen compartida queda en target/compartido.png
# (o -Dcompartido=ARCHIVO). La pantalla de la actividad de arriba queda en target/pantalla.png
# (o -Dpantalla=ARCHIVO).
# Uso: printf '2\nSTART\n1\nRIGHT FIRE\n3\n' | ./arrancar.sh [-Dpantalla=/tmp/p.png]
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
# las mismas banderas que el argLine de surefire (pom.xml); sin target/stubs/hosts igual arranca
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=target/stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stubs/confianza.p12 -Djavax.net.ssl.trustStorePassword=comando \
  "$@" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore com.example.comando.Arranque
