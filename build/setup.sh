#!/usr/bin/env bash
# Installs what the build needs beside Maven, once: Debian's aapt and framework resources, and React
# Native's Android package (its Maven repository) from the npm registry into node_modules/.
set -euo pipefail
cd "$(dirname "$0")/.."
sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  $sudo apt-get update -q
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q aapt android-framework-res
fi
if [ ! -d node_modules/react-native/android ]; then
  mkdir -p node_modules/react-native
  tgz=$(npm pack react-native@0.70.15 --silent)
  tar xzf "$tgz" -C node_modules/react-native --strip-components=1 package/android
  rm -f "$tgz"
fi
