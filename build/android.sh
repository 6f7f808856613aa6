#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the classes of each AAR that Maven copied to
# target/aar-files on the class path (in target/classes), and has Debian's aapt build the R classes
# and the resource APK that Robolectric reads (binary resources), from src/main/res and the AARs' res.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target; aars=$t/aar; mkdir -p $t/classes $aars $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=com.velneto.payment
for f in $t/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $t/classes; done
    # aapt (v1) reads <item type="id"> only, and no format on the framework's own attributes
    for x in "$d"/res/values*/*.xml; do sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g
      s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$x"; done
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.valdator.solapp
P
