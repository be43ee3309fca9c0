#!/bin/bash
# Unpacks the AARs onto the class paths and makes R.java and the resources file with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/resources.stamp
if [ -f $STAMP ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars-main.txt $T/aars-test.txt -newer $STAMP 2>/dev/null)" ]; then
    exit 0
fi
unpack() { # list of AARs, classes folder, AAR folder prefix
    local n=0
    mkdir -p "$2"
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        d=$T/aar/$3$n
        rm -rf "$d"; mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
        done
        [ -d "$d/res" ] && echo "$d/res" >> $T/aar-res.txt
    done
}
rm -f $T/aar-res.txt
unpack $T/aars-main.txt $T/classes m
unpack $T/aars-test.txt $T/test-classes t
RES=""
for r in $(cat $T/aar-res.txt); do RES="$RES -S $r"; done
mkdir -p $T/generated-sources/r
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res $RES $ASSETS \
    -J $T/generated-sources/r \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.mediacompat:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.makeramen.roundedimageview \
    -F $T/resources.ap_
touch $STAMP
