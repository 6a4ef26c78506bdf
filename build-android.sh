#!/bin/sh
# The part of an Android build that Maven has no plugin for, run by pom.xml before compiling:
# Capacitor from npm, the AARs' classes and resources unpacked, and Debian's aapt linking the
# resources (target/resources.ap_, read by Robolectric) and writing the library R classes.
set -e
cd "$(dirname "$0")"
T=$(pwd)/target
CAP=node_modules/@capacitor/android/capacitor/src/main
npm ci --no-audit --no-fund
for aar in "$T"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    # Robolectric's androidx.test AARs serve the tests only.
    case $(basename "$d") in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -f "$d/classes.jar" ] && mkdir -p "$out" && (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
done
mkdir -p "$T/generated-sources/aapt"
# aapt v1 links against API 29, which has no foregroundServiceType "specialUse" (API 34): it gets a
# copy without it. Robolectric reads the manifest itself (src/test/resources/com/android/tools).
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$T/AndroidManifest.xml" -S src/main/res -S "$CAP/res" \
    -S "$T/aar/appcompat-1.3.1/res" -S "$T/aar/appcompat-resources-1.3.1/res" -S "$T/aar/core-1.6.0/res" \
    -S "$T/aar/fragment-1.3.6/res" -S "$T/aar/coordinatorlayout-1.1.0/res" \
    --custom-package com.getcapacitor.android \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_" -A "$CAP/assets"
