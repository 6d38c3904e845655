#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts each unpacked AAR's classes.jar into
# target/classes, links the app's and the AARs' resources with Debian's aapt (R.java for every
# package, and the resource apk), and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"
stamp=$t/aars/.prepared
if [ ! -f "$stamp" ]; then
  for f in "$t"/aar-files/*.aar; do
    n=$(basename "$f" .aar); d=$t/aars/$n
    mkdir -p "$d" && (cd "$d" && unzip -qo "$f")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      rm -rf "$t/aar-res/$n"; cp -r "$d/res" "$t/aar-res/$n"
      for v in "$t/aar-res/$n"/values/values.xml; do
        [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' "$v"
      done
      find "$t/aar-res/$n" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$t/aar-res/$n.pkg"
    fi
  done
  touch "$stamp"
fi
args=(); pkgs=()
for r in "$t"/aar-res/*/; do
  n=$(basename "$r"); args+=(-S "$r"); pkgs+=("$(cat "$t/aar-res/$n.pkg")")
done
extra=$(IFS=:; echo "${pkgs[*]}"):com.fentavio.peltedor:resources
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=il.co.eltevik.lupagroupa
P
