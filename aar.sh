#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin listed in
# target/aar/*.txt (their classes into target/classes, test-only ones into target/test-classes) and
# makes every R class and the resources apk that Robolectric reads with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
res=()
n=0
for aar in $(tr ':' ' ' < aar/test.txt); do
    n=$((n + 1))
    rm -rf "aar/$n" && unzip -qo "$aar" -d "aar/$n"
    out=classes
    grep -qF "$aar" aar/main.txt || out=test-classes
    for jar in "aar/$n"/classes.jar "aar/$n"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    done
    [ -z "$(ls -A "aar/$n/res" 2>/dev/null)" ] || res+=(-S "aar/$n/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.design:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.mediacompat \
    -J generated-sources/r -F resources.ap_
