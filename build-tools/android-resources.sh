#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes in
# target/classes, and runs Debian's aapt once over the app's and the libraries' resources: it makes
# R for the app and for every library package, and target/resources.ap_ for Robolectric.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
unpacked=$target/aar-unpacked
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$classes" "$gen"

# uCrop's crop screen is built on the old support library: it is rewritten to androidx once.
jetified=$target/aar-jetified
for aar in "$aar_dir"/ucrop-*.aar; do
    out=$jetified/$(basename "$aar")
    if [ ! -f "$out" ]; then
        mkdir -p "$jetified"
        mvn -q -B -f "$base/build-tools/jetifier/pom.xml" dependency:copy-dependencies \
            -DoutputDirectory="$target/jetifier"
        java -cp "$target/jetifier/*" "$base/build-tools/Jetify.java" "$aar" "$out"
    fi
    cmp -s "$out" "$aar" || cp "$out" "$aar"
done

res_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" || [ $? -eq 11 ]; fi
    done
    # The old support library's resources would clash with androidx's: its classes are enough.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $name != support-* ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$classes/META-INF"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/resources.ap_"
cp "$base/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml"

# A self-signed certificate for this machine's names: the stub servers serve it and the JVM that
# runs the app trusts it (surefire's argLine).
keystore=$target/stub-keystore.p12
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=localhost" -ext "SAN=ip:127.0.0.1$(sed -n "s/^127\.0\.0\.1[[:space:]]*//p" "$base/stubs/hosts" | tr " " "\n" | sed "/^$/d;s/^/,dns:/" | tr -d "\n")" \
        -keystore "$keystore" -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null
fi
