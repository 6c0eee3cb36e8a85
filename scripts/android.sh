#!/usr/bin/env bash
# The Android side of the Maven build (called by pom.xml's antrun steps).
#   unpack AAR_DIR CLASSES TEST_CLASSES   each AAR's classes onto the class path, its res/ kept
#   res BASEDIR AAR_DIR OUT TEST_CLASSES  aapt: the resource package, R.java, Robolectric's config
set -euo pipefail
case "$1" in
unpack)
    aar=$2; classes=$3; test_classes=$4
    cd "$aar"; rm -rf x; mkdir -p x "$classes" "$test_classes"
    for a in *.aar; do
        n=${a%.aar}; mkdir -p "x/$n"; unzip -q -o "$a" -d "x/$n"
        if [ -f "x/$n/classes.jar" ]; then
            unzip -q -o "x/$n/classes.jar" -x 'META-INF/*' -d "$classes"
            # Kotlin finds top-level functions (lifecycleScope) through the jars' .kotlin_module files
            unzip -q -o "x/$n/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
        fi
    done
    # aapt (Android 10's) knows no <id name=".."/> tag: write it the older way
    find x -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
    for a in test/*.aar; do
        unzip -q -o -p "$a" classes.jar > test/classes.jar
        unzip -q -o test/classes.jar -x 'META-INF/*' -d "$test_classes"
    done
    ;;
res)
    base=$2; aar=$3; out=$4; test_classes=$5
    here=$(cd "$(dirname "$0")" && pwd)
    rm -rf "$out"; mkdir -p "$out/gen"; libs=(); pkgs=()
    # aapt gets attr as type 1 (see restypes.py), and the package is swapped back after
    cp -r "$base/src/main/res" "$out/main"
    python3 "$here/restypes.py" public "$base/src/main/res/values/public.xml" "$out/main/values/public.xml"
    for d in "$aar"/x/*; do
        [ -d "$d/res" ] && libs+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # these packages' R.java are given in src/main/java with fixed ids
        case $p in androidx.recyclerview|androidx.lifecycle.runtime|com.mitato.downloader) continue;; esac
        [ -s "$d/R.txt" ] && pkgs+=("$p")
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
        -S "$out/main" "${libs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$extra" -J "$out/gen" -F "$out/resources.ap_"
    python3 "$here/restypes.py" apk "$out/resources.ap_"
    python3 "$here/restypes.py" java "$out/gen"
    cp "$base/src/main/AndroidManifest.xml" "$out/"
    mkdir -p "$test_classes/com/android/tools"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garnevik.app\n' \
        "$out/AndroidManifest.xml" "$out/resources.ap_" > "$test_classes/com/android/tools/test_config.properties"
    ;;
esac
