#!/bin/sh
# Does what the Android build does with the AARs and resources, for the Maven build (run by
# maven-antrun in generate-sources, from the project root): unpacks the AARs that
# dependency:copy-dependencies put in target/aar, merges their classes into target/classes, has
# Debian's aapt make the R classes and the resource apk, and tells Robolectric where they are.
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for aar in "$T"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
        done
    fi
done
rm -rf "$T/classes/META-INF"

# first -S wins for plain values: the app's, then the support library's, then the others;
# androidx.coordinatorlayout's attrs clash with design 25.3.1's, so its res is left out
res="-S src/main/res"
packages=""
for dir in $(ls -d "$T"/aar/com.android.support.*/ | sort) $(ls -d "$T"/aar/*/ | grep -v '/com.android.support.' | sort); do
    [ -d "$dir/res" ] && case "$dir" in *androidx.coordinatorlayout*) ;; *) res="$res -S $dir/res" ;; esac
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
done

if [ ! -f "$T/resources.ap_" ] || [ -n "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$T/resources.ap_" | head -1)" ]; then
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk $res \
        -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$packages"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evsania.hemm.app
EOF
