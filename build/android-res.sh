#!/usr/bin/env bash
# Android resources for the Maven build. Unpacks the AARs that Maven copied into target/aar,
# puts their classes where javac and Robolectric see them, and runs Debian's aapt over the app's
# and every AAR's resources: R for the app and for each library package, and resources.ap_, which
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r \
    $t/generated-test-resources/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        dest=$t/classes
        case $(basename "$dir") in monitor-*) dest=$t/test-classes ;; esac
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$dest"
        fi
        # aapt 1 knows ids only as <item type="id">, not the newer <id> tag.
        find "$dir" -path '*/res/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mellenia.dating
PROPS
