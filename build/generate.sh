#!/usr/bin/env bash
# generate-sources: ActionBarSherlock's classes and res from its .aar, the proto classes (protoc),
# R and the packaged resources that Robolectric reads (aapt). Argument: the build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
gen=$out/generated-sources

rm -rf "$out/abs" && mkdir -p "$out/abs" "$out/classes"
unzip -q -o "$out/aar/actionbarsherlock.aar" -d "$out/abs"
unzip -q -o "$out/abs/classes.jar" -d "$out/classes"
rm -rf "$out/monitor" && mkdir -p "$out/monitor" "$out/test-classes"
unzip -q -o "$out/aar/monitor.aar" classes.jar -d "$out/monitor"
unzip -q -o "$out/monitor/classes.jar" -d "$out/test-classes"

rm -rf "$gen/proto" && mkdir -p "$gen/proto"
protoc --java_out="$gen/proto" -I src/main/proto src/main/proto/*.proto

# The PDF renderer's jar that DotsDepend copies from assets/libs/ (R.array.extra_jars): only a
# manifest, as the renderer class (stubs/pdflib) is compiled into the app and found through the
# jar loader's parent.
rm -rf "$out/assets" && mkdir -p "$out/assets/libs"
jar cfm "$out/assets/libs/pdflib.jar" /dev/null

rm -rf "$gen/r" && mkdir -p "$gen/r"
aapt package -f -m --auto-add-overlay -J "$gen/r" \
  --extra-packages com.google.apps.dots.android.dotslib:com.actionbarsherlock \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$out/abs/res" -A src/main/assets -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

# Robolectric's default (binary) resource mode reads the packaged resources named here.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
PROPS
