#!/usr/bin/env bash
# Unzips the AARs that Maven copied into the build directory's aars (their classes onto the class paths, their
# res beside ours), copies the machine's DejaVu fonts in as the app's two fonts, and builds R and
# resources.ap_ with Debian's aapt.
# Usage: bash build-resources.sh <framework-res.apk> <build directory>
set -e
t=$2
mkdir -p $t/classes $t/test-classes $t/aar-res $t/aar-tmp $t/generated-sources/r
unpack() {
    for a in $t/aars/$1/*.aar; do
        rm -f $t/aar-tmp/classes.jar
        unzip -qo -d $t/aar-tmp "$a" classes.jar
        unzip -qo -d "$2" $t/aar-tmp/classes.jar
    done
}
unpack main $t/classes
unpack test $t/test-classes
mkdir -p $t/assets/fonts
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $t/assets/fonts/font_general.ttf
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf $t/assets/fonts/font_splash.ttf
res=() pkgs=()
for a in $t/aars/main/*.aar; do
    n=$(basename "$a" .aar)
    if unzip -l "$a" 'res/*' >/dev/null 2>&1; then
        unzip -qo -d "$t/aar-res/$n" "$a" 'res/*' AndroidManifest.xml
        res+=(-S "$t/aar-res/$n/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$t/aar-res/$n/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
    -I "$1" -J $t/generated-sources/r -F $t/resources.ap_
