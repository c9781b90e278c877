#!/usr/bin/env bash
# Android build steps that Maven has no plugin for on this machine: unpacks the AARs that
# maven-dependency-plugin copied, generates R with Debian's aapt and builds the JNI libraries.
# Usage: android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/jni" "$target/aar-res"

res_args=()
packages=()
# unpack dir DEST: each AAR's classes.jar and libs/*.jar into DEST, its res/ kept for aapt
unpack() {
    for aar in $(find "$target/aars/$1" -name '*.aar' | sort); do
        name=$(basename "$aar" .aar)
        [ "$1" = test ] && [ -d "$target/aar-res/$name" ] && continue
        work="$target/aar-res/$name"
        rm -rf "$work" && mkdir -p "$work"
        (cd "$work" && unzip -qo "$aar")
        for jar in "$work"/classes.jar "$work"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && unzip -qo "$jar")
        done
        if [ "$1" = main ] && [ -d "$work/res" ]; then
            res_args+=(-S "$work/res")
            if [ -s "$work/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}${packages:+:}com.Virax.MiniVisioval")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

# The JNI libraries, for the machine this runs on
gst_flags=$(pkg-config --cflags --libs gstreamer-1.0 gstreamer-video-1.0)
jni_flags="-I$java_home/include -I$java_home/include/linux"
cc() { gcc -shared -fPIC -O2 -Wall -o "$target/jni/lib$1.so" "${@:2}" $jni_flags $gst_flags -lpthread; }
cc gstreamer_android "$base/stubs/gstreamer_android.c"
cc Rocam4LiveView "$base/src/main/jni/Rocam4LiveView.c" "$base/src/main/jni/glue.c" -I"$base/src/main/jni"
cc PreviewActivity "$base/src/main/jni/PreviewActivity.c" "$base/src/main/jni/glue.c" -I"$base/src/main/jni"
