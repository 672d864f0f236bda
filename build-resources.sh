#!/bin/sh
# Run by Maven at generate-sources, after the AARs were copied to target/aars: unpacks each AAR,
# puts its classes on the class paths, makes R and target/resources.ap_ with Debian's aapt from
# src/main/res and the AARs' res, and tells Robolectric where the manifest and resources are.
set -e
cd target
res="-S ../src/main/res"
packages=""
for aar in aars/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p generated-sources/aapt test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/aapt \
    -F resources.ap_ --extra-packages "${packages#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.dev7.dvpn\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
