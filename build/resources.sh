#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the androidx AARs that Maven copied to target/aars
# (their classes.jar into target/classes, test ones into target/test-classes), then links the
# app's resources with theirs through Debian's aapt: the R classes into
# target/generated-sources/r, the resource package into target/app.ap_, and Robolectric's
# test_config.properties onto the test class path.
set -e
t=$PWD/target; res=(); pkgs=()
rm -rf "$t/aars/x"; mkdir -p "$t/aars/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for a in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  d=$t/aars/x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$a" in */test/*) out=$t/test-classes;; *) out=$t/classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the short form <id name="x"/> in values files; <item type="id"> is the same.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=joon.pat_puppy\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
