#!/usr/bin/env bash
# Build step that pom.xml runs in place of Android's Gradle plugin.
#   main: unpacks each AAR's classes into target/classes, then compiles the app's resources and the
#         AARs' with Debian's aapt into target/app-res.apk (which Robolectric loads) and an R class
#         for each library package in target/generated-sources/r.
#   test: unpacks the classes of the AARs that only the tests use into target/test-classes.
set -euo pipefail
scope=$1
t=target
out=$t/classes
[ "$scope" = test ] && out=$t/test-classes
mkdir -p "$out"
res=()
packages=()
for aar in "$t/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    if unzip -l "$aar" classes.jar > /dev/null; then
        unzip -p "$aar" classes.jar > "$t/classes.jar"
        unzip -qo "$t/classes.jar" -d "$out"
    fi
    [ "$scope" = main ] || continue
    dir=$t/aar-res/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" AndroidManifest.xml 'res/*' -d "$dir" 2> /dev/null || [ $? = 11 ]  # 11: no res/
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows the id tag only in its long form
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
rm -f "$t/classes.jar"
[ "$scope" = main ] || exit 0

# The app's own R.java is committed, and so is androidx.fragment's: aapt writes the app's R under
# androidx.appcompat and leaves androidx.fragment out.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx -e androidx.appcompat -e androidx.fragment | paste -sd:)
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$extra" \
    -F "$t/app-res.apk"
