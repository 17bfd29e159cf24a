#!/usr/bin/env bash
# Joins the classes of the androidx AARs (and their libs/*.jar) into this module's classes, the test-only
# AARs into test-libs, then runs Debian's aapt once over the app's and every library's res/ to write the
# R classes (one shared id table) and the resource APK that Robolectric reads (test_config.properties).
set -euo pipefail
out=$1 main=$2
fw=/usr/share/android-framework-res/framework-res.apk
work=$out/aar-work gen=$out/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$out/classes" "$out/test-libs/com/android/tools" "$work/x" "$gen"
res_args=() packages=()
unpack() { # file dest
    local f=$1 dest=$2 name d
    name=$(basename "$f")
    case $f in
        *.jar) unzip -qo "$f" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true ;;
        *.aar)
            d=$work/x/${name%.aar}
            unzip -qo "$f" -d "$d"
            [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
            for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
            if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
                # aapt2 writes <id name="x"/>; aapt (v1) wants <item type="id" name="x"/>.
                find "$d/res" -path '*values*' -name '*.xml' -exec \
                    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
                res_args+=(-S "$d/res")
                packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            fi ;;
    esac
}
for f in "$out"/aars/*; do unpack "$f" "$out/classes"; done
for f in "$out"/test-aars/*; do unpack "$f" "$out/test-libs"; done

# androidx.core's values use android:lStar (API 31), which the framework-res here lacks.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$fw" -F "$work/lstar.apk" 2>&1 | { grep -v -e "beyond type entryCount" -e "entry count inconsistent" || true; }

aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$fw" -I "$work/lstar.apk" \
    -S "$main/res" "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$out/resources.apk" 2>&1 | { grep -v -e "beyond type entryCount" -e "entry count inconsistent" || true; }

cat > "$out/test-libs/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd "$main" && pwd)/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=cn.prilezo.ycmusics
PROPS
