#!/usr/bin/env bash
# Maven's part of the Android build (run at generate-sources, from the project folder):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes), makes R for the app and every library with Debian's aapt, packs
# the resources that Robolectric reads, and makes the certificate and hosts file that point a
# test run at the stand-in servers of stubs/server.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/classes"; fi
    if [ -d "$dir/res" ]; then
      # This aapt knows neither <id name="x"/> nor the API 31 attribute android:lStar.
      grep -rlE '<id name=|android:lStar' "$dir/res" | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' || true
    fi
    touch "$dir.done"
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF

# backup.example and license.example are this machine for a test run, with a certificate for both.
printf '127.0.0.1 backup.example\n127.0.0.1 license.example\n' > "$T/stub-hosts"
if [ ! -f "$T/stub-trust.p12" ]; then
  keytool -genkeypair -keystore "$T/stub-key.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backup.example \
    -ext SAN=dns:backup.example,dns:license.example 2>/dev/null
  keytool -exportcert -keystore "$T/stub-key.p12" -storepass changeit -alias stub -file "$T/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$T/stub.crt" 2>/dev/null
fi
