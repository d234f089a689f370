#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the output folders, res for aapt) and makes R
# and the resource apk that Robolectric loads. Usage: build/aar.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
work=$target/aar-unpacked

unpack() { # $1 = main|test, $2 = folder the classes go to
  mkdir -p "$2"
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$1/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=.../> in values nor android:lStar
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
          -e '/<attr name="android:lStar"/d' {} +
      fi
      touch "$dir/.done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S src/main/res)
packages=()
for dir in "$work"/main/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar; give it the value of ColorStateListItem_lStar
for r in $(grep -rl 'ColorStateListItem_lStar' "$gen"); do
  value=$(sed -n -E 's/.*int ColorStateListItem_lStar\s*=\s*([0-9]+);.*/\1/p' "$r" | head -1)
  grep -q ColorStateListItem_android_lStar "$r" || sed -i -E \
    "s/(public static final int ColorStateListItem_lStar\s*=\s*[0-9]+;)/\1\n        public static final int ColorStateListItem_android_lStar = $value;/" "$r"
done
