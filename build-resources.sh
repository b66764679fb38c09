#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the AndroidX AARs' classes on the class paths, packages the
# manifest and every res/ folder with Debian's aapt into target/resources.ap_ for Robolectric,
# compiles the libraries' R classes and fails when aapt's ids differ from the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

stamp=$(cat "$target/aar-main.txt" "$target/aar-test.txt" src/main/AndroidManifest.xml "$0" \
    $(find src/main/res -type f | sort) | sha1sum | cut -d' ' -f1)
[ "$(cat "$target/resources.stamp" 2>/dev/null)" = "$stamp" ] && exit 0

rm -rf "$target/classes" "$target/test-classes" "$target/aar" "$target/gen" "$target/resources.ap_"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/gen"
top=$(pwd)
res_args=()
packages=()

# unpack AAR DIR: its classes.jar and libs/*.jar go into DIR.
unpack() {
    local aar=$1 into=$2 dir
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && return 1
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "$top/$jar")
    done
    rm -rf "$into/META-INF/MANIFEST.MF"
    return 0
}

IFS=: read -r -a main_aars < "$target/aar-main.txt" || true
IFS=: read -r -a test_aars < "$target/aar-test.txt" || true
for aar in "${main_aars[@]}"; do
    unpack "$aar" "$target/classes" || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "${test_aars[@]}"; do
    unpack "$aar" "$target/test-classes" || true
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    -J "$target/gen" --extra-packages "$extra" -F "$target/resources.ap_"

# Each name in both R classes must carry the committed id.
ids() {
    awk '/ class [a-z]+ *\{/ { for (i = 1; i < NF; i++) if ($i == "class") type = $(i + 1) }
        match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
            s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, a, "="); print type "/" a[1], a[2] }' "$1" | LC_ALL=C sort
}
differ=$(LC_ALL=C join <(ids src/main/java/cyveto/app/R.java) <(ids "$target/gen/cyveto/app/R.java") | awk '$2 != $3')
if [ -n "$differ" ]; then
    echo "aapt gave other ids than the committed R.java (name committed aapt):" >&2
    echo "$differ" >&2
    exit 1
fi
rm "$target/gen/cyveto/app/R.java"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$target/resources.ap_
android_custom_package=cyveto.app
EOF
echo "$stamp" > "$target/resources.stamp"
