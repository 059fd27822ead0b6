#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res for aapt),
# then builds the resource apk and the libraries' R classes with Debian's aapt.
set -euo pipefail
target=target
aars=$target/aars
work=$target/aar
stamp=$work/.done
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -newer "$stamp" -name '*.aar')" ]; then
  rm -rf "$work" && mkdir -p "$work" "$target/classes"
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$target/classes" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    fi
  done
  touch "$stamp"
fi
args=()
packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
out=$target/generated-sources/r
rm -rf "$out" && mkdir -p "$out"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${args[@]}" -J "$out" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/notes.apk"
# The committed R.java stays the app's R; public.xml keeps aapt's ids equal to it.
rm -f "$out/io/github/quatetix/notes/R.java"
core=$out/androidx/core/R.java
if [ -f "$core" ]; then
  value=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core")
  sed -i "s/\(public static final int ColorStateListItem_lStar=$value;\)/\1 public static final int ColorStateListItem_android_lStar=$value;/" "$core"
fi
