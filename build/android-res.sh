#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): starts target/classes anew from the AARs'
# classes.jar files, links the app's and the AARs' resources with Debian's aapt2 (R.java for every
# package, and the resource apk), and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/generated-sources/r" "$t/aar-res" "$t/aar-classes"
stamp=$t/aars/.prepared
# Unpacked anew when an AAR is newer than the last unpacking or not unpacked yet (a new dependency
# keeps its repository date, which can be older).
notyet=$(for f in "$t"/aar-files/*.aar; do [ -d "$t/aars/$(basename "$f" .aar)" ] || echo "$f"; done)
if [ ! -f "$stamp" ] || [ -n "$notyet" ] || [ -n "$(find "$t/aar-files" -name "*.aar" -newer "$stamp" | head -1)" ]; then
  for f in "$t"/aar-files/*.aar; do
    n=$(basename "$f" .aar); d=$t/aars/$n
    mkdir -p "$d" && (cd "$d" && unzip -qo "$f")
    [ -f "$d/classes.jar" ] && (cd "$t/aar-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    # Kotlin finds a library's top-level functions (e.g. core-ktx's) through its .kotlin_module,
    # ServiceLoader a library's services (e.g. logback-android's SLF4J provider) through META-INF/services.
    [ -f "$d/classes.jar" ] && (cd "$t/aar-classes" && unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' 'META-INF/services/*' 2>/dev/null || true)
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
# Each build starts from the AARs' classes alone, so no class of a file now left out lingers.
rm -rf "$t/classes"; cp -r "$t/aar-classes" "$t/classes"; mkdir -p "$t/classes/com/android/tools"
# aapt2 links (it keeps every id src/main/res/values/public.xml fixes, of any type): each
# resource folder is compiled to flat files, then the libraries and last the app are overlaid.
# This aapt2 (Android 10) predates the manifest's <queries>: its validation only warns.
flat=$t/aapt2-flat; mkdir -p "$flat"
args=(); pkgs=()
for r in "$t"/aar-res/*/; do
  n=$(basename "$r"); pkgs+=("$(cat "$t/aar-res/$n.pkg")")
  [ -f "$flat/$n.zip" ] && [ "$flat/$n.zip" -nt "$stamp" ] || aapt2 compile --dir "$r" -o "$flat/$n.zip"
  args+=(-R "$flat/$n.zip")
done
rm -f "$flat/app.zip"; aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}"):com.fentavio.peltedor:resources
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt2 link -o "$t/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --warn-manifest-validation --auto-add-overlay \
  --java "$t/generated-sources/r" --extra-packages "$extra" "${args[@]}" -R "$flat/app.zip" 2>&1 | grep -v "generated id 'android:id/" >&2 || true
[ -f "$t/resources.ap_" ] && [ "$t/resources.ap_" -nt "$flat/app.zip" ]
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=il.co.eltevik.lupagroupa
P
