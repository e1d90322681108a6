#!/bin/sh
# Run by Maven with every resolved AAR: unpacks their classes into target/classes, builds the app's and
# their resources into target/res.apk with aapt2, and compiles the R classes.
set -e
rm -rf target/aar target/gen && mkdir -p target/aar target/classes target/gen
aapt2 compile --dir src/main/res -o target/aar/app.zip
libs= packages=
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Debian's framework-res is API 29 and lacks android:attr/lStar.
  find "$dir/res" -name '*.xml' -exec sed -i '/lStar/d' {} +
  aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
  libs="$libs -R $dir/res.zip"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt2 link -o target/res.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java target/gen --auto-add-overlay \
  --extra-packages "${packages#:}" target/aar/app.zip $libs
javac -nowarn -d target/classes $(find target/gen -name R.java)
