#!/bin/sh
# Makes a player release APK for the update server stand-in, not production code: package
# info.syvolix.player with the given version, built by Debian's aapt and signed by Debian's
# apksigner with a test release key (made once as release.p12 beside the test CA; it is not the
# player's key). Usage: release-apk.sh OUT.apk VERSION_CODE VERSION_NAME [TEST_CA_DIR]
set -e
out=$1 code=$2 name=$3 ca=${4:-target/test-ca}
mkdir -p "$ca"
[ -f "$ca/release.p12" ] || keytool -genkeypair -keystore "$ca/release.p12" -storepass changeit -keypass changeit \
    -alias release -dname "CN=SYVOLIX test release" -keyalg EC -validity 3650 2>/dev/null
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="info.syvolix.player">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34" />
    <application android:label="SYVOLIX Player" />
</manifest>
XML
aapt package -f --version-code "$code" --version-name "$name" -M "$work/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$work/release.apk"
apksigner sign --ks "$ca/release.p12" --ks-pass pass:changeit --v4-signing-enabled false \
    --out "$out" "$work/release.apk"
