#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class path, res for aapt) and makes R in every package
# that reads it, with the linked resources for Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/aar
rm -rf "$out" target/generated-sources/r && mkdir -p "$out" target/classes/com/android/tools target/generated-sources/r
res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=elletra.taxidriver:elletra.economk.viewer
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$out/$name"
  unzip -qo "$aar" -d "$out/$name"
  if [ -f "$out/$name/classes.jar" ]; then unzip -qo "$out/$name/classes.jar" -d target/classes; fi
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    # aapt1 knows <item type="id"> but not the newer <id> tag
    # and the framework it links against (API 29) has no android:lStar
    find "$out/$name/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$out/$name/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J target/generated-sources/r --extra-packages "$packages" -F target/resources.ap_
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=elletra.taxidriver.viewer
PROPS
# The dispatch stand-in's TLS key (stubs/), made here on this machine; the JVM that runs the app trusts it
# (javax.net.ssl.trustStore in surefire's argLine and in the start command).
if [ ! -f target/stand-in.p12 ]; then
  keytool -genkeypair -keystore target/stand-in.p12 -storetype PKCS12 -storepass standin -keypass standin \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost
fi
