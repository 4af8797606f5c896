#!/bin/sh
# Downloads and starts a self-signed Mac app. The site task fills in the three values below.
set -e
mac_amd64_zip_url=""
mac_aarch64_zip_url=""
app_name=""

if [ "$(uname -m)" = "arm64" ]; then url="$mac_aarch64_zip_url"; else url="$mac_amd64_zip_url"; fi
if [ -z "$url" ]; then url="$mac_amd64_zip_url"; fi
if [ -z "$url" ]; then echo "$app_name isn't available for this Mac." >&2; exit 1; fi

dest="$HOME/Applications"
mkdir -p "$dest"
tmp="$(mktemp -d)"
echo "Downloading $app_name ..."
curl -fL --progress-bar -o "$tmp/app.zip" "$url"
rm -rf "$dest/$app_name.app"
ditto -x -k "$tmp/app.zip" "$dest"
rm -rf "$tmp"
# The app isn't signed by an identity Gatekeeper knows, so the download quarantine would stop it from opening.
xattr -dr com.apple.quarantine "$dest/$app_name.app" 2>/dev/null || true
open "$dest/$app_name.app"
