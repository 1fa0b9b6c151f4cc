#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes and
# runs aapt once over the app's and the libraries' res/: R classes in target/r and the resource apk
# that Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J $T/r -F $T/resources.apk
echo "android_resource_apk=$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
