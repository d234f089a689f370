#!/usr/bin/env bash
# Installs the Debian packages the build, the tests and the start need, when they are missing.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v python3 >/dev/null || need+=(python3)
command -v unzip >/dev/null || need+=(unzip)
command -v gcc >/dev/null || need+=(gcc)
# jni.h for the serial_port stand-in comes with the JDK's headless package
javac_bin=$(readlink -f "$(command -v javac)" 2>/dev/null || true)
[ -f "${javac_bin%/bin/javac}/include/jni.h" ] || need+=(openjdk-17-jdk-headless)
[ -x /usr/sbin/mosquitto ] || need+=(mosquitto)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
