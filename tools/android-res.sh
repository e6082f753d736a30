#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks each .aar dependency, puts its
# classes into target/classes and makes R.java for this library and every aar with Debian's aapt.
set -euo pipefail
aar=$1 classes=$2 r=$3 apk=$4 framework=$5
mkdir -p "$classes" "$r"
res=() pkgs=''
for a in "$aar"/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt v1 reads no <id name=".."/> inside values files.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets \
    -S src/main/res "${res[@]}" --extra-packages "${pkgs#:}" -J "$r" -F "$apk"
