#!/usr/bin/env bash
# BASLATMA: derler ve oyunun rolunu oynayan Emek99Baslat'i (vekil) ayri bir JVM'de calistirir;
# surefire standart girdiyi aktarmadigi icin java dogrudan cagrilir.
# Kullanim: bash stubs/baslat.sh [-Ddil=en] [-Dguncelleme.adres=URL | -Dguncelleme.klasor=KLASOR]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/sinif-yolu.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED "$@" \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/sinif-yolu.txt)" \
    com.obratec.metin2.vekil.Emek99Baslat
