#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes where javac and the tests find them (target/classes), and makes R and the
# resource package with Debian's aapt. Robolectric finds that package through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../target"
libs=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then libs+=(-S "$dir/res"); fi
done
main=../src/main
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M $main/AndroidManifest.xml -S $main/res "${libs[@]}" -A $main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar:com.mikepenz.iconics.core
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd $main && pwd)/AndroidManifest.xml
android_custom_package=com.peltanex.tethering
END
