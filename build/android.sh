#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run from the project root at generate-sources:
# unpacks the support library AARs (classes into target/classes, test AARs into target/test-classes),
# links every res folder with Debian's aapt into R.java and a resource APK for Robolectric, and makes
# the certificate that the stub servers under stubs/ present for the app's HTTPS host names.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stubs
res=() packages=()
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $(basename "$aar") in
    monitor-*|espresso-*) classes=$T/test-classes ;;
    *) classes=$T/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welsafen.wififinder
PROPS
if [ ! -f $T/stubs/truststore.p12 ]; then
  keytool -genkeypair -keystore $T/stubs/keystore.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wifi-app.example \
    -ext SAN=dns:wifi-app.example,dns:wifi-app.provider.example,dns:localhost
  keytool -exportcert -keystore $T/stubs/keystore.p12 -storepass changeit -alias stub -file $T/stubs/stub.crt
  keytool -importcert -noprompt -keystore $T/stubs/truststore.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -file $T/stubs/stub.crt
fi
