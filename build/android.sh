#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here: puts the classes of the
# library AARs on the class path, compiles the resources with aapt into R.java and
# target/resources.ap_ (for Robolectric), and builds the native algorithm library.
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin wrote the AAR lists;
# $1 is the build folder (target by default).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/aar-ids/values $T/generated-sources/r $T/native

unpack() { # $1 = aar, $2 = class output folder
  local name out; name=$(basename "$1" .aar); out=$T/aar/$name
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"; unzip -qo "$1" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$out/res" ]; then
      # aapt 1 spellings of aapt 2 syntax, in these copies only
      find "$out/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
    fi
    touch "$out/.done"
  fi
}

IFS=: read -ra MAIN < $T/aar-main.txt || true
IFS=: read -ra ALL < $T/aar-test.txt || true
for aar in "${MAIN[@]}"; do unpack "$aar" $T/classes; done
for aar in "${ALL[@]}"; do
  [[ " ${MAIN[*]} " == *" $aar "* ]] || unpack "$aar" $T/test-classes
done

res=() pkgs=()
for aar in "${MAIN[@]}"; do
  out=$T/aar/$(basename "$aar" .aar)
  [ -d "$out/res" ] && res+=(-S "$out/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  [ -f "$out/R.txt" ] && [ -s "$out/R.txt" ] && [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
done
# Every library id declared up front: some library layouts use an @id before they declare it.
{ echo '<resources>'
  cat $T/aar/*/R.txt 2>/dev/null | awk '$2 == "id" {print "<item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
  echo '</resources>'; } > $T/aar-ids/values/ids.xml

aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S $T/aar-ids \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.xk.flash
PROPS

if [ -f src/main/c/xkflash_jni.c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/xkflash_jni.c -ljpeg -lm \
    -o $T/native/libxkflash_jni.so
fi
