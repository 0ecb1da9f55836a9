#!/usr/bin/env bash
# Run by the Maven build (initialize phase), from the project folder, with the framework-res.apk
# that Debian's aapt links against. It unpacks the AARs that maven-dependency-plugin copied to
# target/aar, rewrites the aapt2-only syntax in their resources for aapt 10, compiles the app's
# and the libraries' resources into target/resources.ap_ (read by Robolectric) with the
# libraries' R classes, moves anim to the type id that R.java gives it, and writes the class
# path of the AARs' jars for the compiler and surefire.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
unpacked=$target/aar-unpacked

mkdir -p "$unpacked"
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir" -x 'res/*-v3[0-9]/*' 'jni/*' 2>/dev/null
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
done

# Resources: the app's first (they win), then each library's; a library with resources gets its
# own R class through --extra-packages. Skipped while the resource apk is newer than its inputs.
if [ ! -f "$target/resources.ap_" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml \
        tools -newer "$target/resources.ap_" -print -quit)" ]; then
    res_args=(-S src/main/res)
    packages=()
    for dir in "$unpacked"/*/; do
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    rm -rf "$target/aapt-r" "$target/aapt-app-r"
    mkdir -p "$target/aapt-r" "$target/aapt-app-r"
    aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
        -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets "${res_args[@]}" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J "$target/aapt-r" -F "$target/resources.ap_"

    # aapt's copy of the app's R is kept only to be compared with src/main/java's R.java.
    mv "$target/aapt-r/com/norsavex/livechatvideo/R.java" "$target/aapt-app-r/R.java"
    java tools/ResTypeSwap.java "$target/resources.ap_" "$target/aapt-r" "$target/aapt-app-r"
fi

mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norsavex.livechatvideo
EOF

jars=$(find "$unpacked" -path '*/classes.jar' -o -path '*/libs/*.jar' | sort)
echo -n "$jars" | tr '\n' ':' > "$target/aar-classpath.txt"
echo -n "$jars" | tr '\n' ',' > "$target/aar-classpath-list.txt"
