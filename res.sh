#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar into target/classes, makes R and the resources apk
# with Debian's aapt, and tells Robolectric where they are.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
packages=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/*.aar; do
  dir=$t/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  # The library's code reads its ids from its own R class.
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    # Android 10's aapt knows the older form of an id item and no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  $t/resources.apk "$PWD/src/main/AndroidManifest.xml" pellevan.saykit \
  > $t/test-classes/com/android/tools/test_config.properties
