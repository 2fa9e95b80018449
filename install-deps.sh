#!/usr/bin/env bash
# One-time machine setup (needs root): Debian's aapt 1, framework-res.apk (for aapt -I), unzip.
set -euo pipefail
PKGS=(aapt android-framework-res unzip)
export DEBIAN_FRONTEND=noninteractive
apt-get install -y "${PKGS[@]}" || { apt-get update && apt-get install -y "${PKGS[@]}"; }
