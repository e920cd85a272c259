#!/bin/bash
# Unpacks the copied AARs (classes.jar and res/), joins their classes into one jar,
# and runs Debian's aapt over the app's resources and theirs: the resource APK that
# Robolectric loads, and R.java for the app and for every library package.
set -e
out=$1
root=$(cd .. && pwd)
rm -rf "$out/unpacked" "$out/classes" "$out/generated-sources"
mkdir -p "$out/unpacked" "$out/classes" "$out/generated-sources/r" "$out/test-config/com/android/tools"
res_dirs=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
done
(cd "$out/classes" && jar cf "$out/aar-classes.jar" .)
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/app.ap_" -J "$out/generated-sources/r" \
    --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.customview:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.extensions:androidx.loader:com.google.android.material:androidx.preference:androidx.recyclerview:androidx.transition:androidx.vectordrawable:androidx.vectordrawable.animated:androidx.viewpager:androidx.viewpager2
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.galsavel.myflight
PROPS
