#!/bin/bash
# Build step run by Maven (antrun, generate-sources): puts each AAR's classes on the class path,
# packages the app's resources with Debian's aapt into target/resources.ap_ for Robolectric, makes
# the R classes of the AAR libraries, and packages the sample skins of stubs/skins into APKs.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -e
target=$1
framework=$2
cd "$(dirname "$0")/.."
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/skins"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $(basename "$aar") in
        monitor*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
        rm -rf "$classes/META-INF"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" -m -J "$gen" ${extra:+--extra-packages "$extra"}
# core/R.java and core/Manifest.java, written by hand, stay the app's only ones
rm -f "$gen"/com/velnenor/runtimeskinning/core/*.java
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.velnenor.runtimeskinning.core
PROPS
# the sample skins, and the test data of src/test/apk
keystore=$target/skins.keystore
# the signing certificate, and two more keys (a debug name, a short validity), for the
# developer-signature test
for key in "skins CN=skins 10000" "debug CN=Skins_Debug_Signer,O=Velnenor 10000" "short CN=short 365"; do
    set -- $key
    [ -f "$target/skins/$1.cer" ] && continue
    keytool -list -keystore "$keystore" -storepass skinskey -alias "$1" > /dev/null 2>&1 || keytool \
        -genkeypair -keystore "$keystore" -storepass skinskey -keypass skinskey -alias "$1" -dname "$2" \
        -keyalg RSA -validity "$3" 2> /dev/null
    keytool -exportcert -keystore "$keystore" -storepass skinskey -alias "$1" \
        -file "$target/skins/$1.cer" > /dev/null 2>&1
done
# packages and signs (the verifier reads the digests of installed packages) one APK:
# <source dir> <apk> [assets dir, whose .apk files are stored uncompressed as the platform reads them]
pack() {
    aapt package -f -M "$1/AndroidManifest.xml" -S "$1/res" ${3:+-A "$3" -0 apk} -I "$framework" \
        -F "$2"
    jarsigner -keystore "$keystore" -storepass skinskey "$2" skins > /dev/null
}
for skin in stubs/skins/*/ src/test/apk/*/; do
    [ -f "$skin/AndroidManifest.xml" ] || continue
    name=$(basename "$skin")
    assets=
    [ -d "$skin/assets" ] && assets=$skin/assets
    if [ -d "$skin/overlay" ]; then
        # the skin's overlay on "android", in its assets/android.apk
        assets=$target/overlays/$name
        mkdir -p "$assets"
        aapt package -f -M "$skin/overlay/AndroidManifest.xml" -S "$skin/overlay/res" -I "$framework" \
            -F "$assets/android.apk"
    fi
    pack "$skin" "$target/skins/$name.apk" "$assets"
done
# the red skin with each overlay of the verifier's test data in place of its own
for overlay in "$target"/skins/verify_*.apk; do
    name=red_$(basename "$overlay" .apk)
    mkdir -p "$target/overlays/$name"
    cp "$overlay" "$target/overlays/$name/android.apk"
    pack stubs/skins/red "$target/skins/$name.apk" "$target/overlays/$name"
done
