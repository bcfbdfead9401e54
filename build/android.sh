#!/usr/bin/env bash
# Build step run by Maven (generate-sources): takes classes.jar and res/ out of each AAR that
# Maven copied to target/aar, links the resources with aapt2 against the framework, writes the
# libraries' R classes and the file through which Robolectric finds the APK and the manifest.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Libraries whose code reads its own resources, in overlay order.
LIBS="core-1.13.1 appcompat-resources-1.7.0 appcompat-1.7.0 play-services-basement-18.1.0"
PACKAGES=androidx.core:androidx.appcompat.resources:androidx.appcompat:com.google.android.gms.common

mkdir -p $T/classes $T/aar/x $T/res $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$T/aar/x/$name" && mkdir -p "$T/aar/x/$name"
  unzip -qo "$aar" 'classes.jar' 'res/*' -d "$T/aar/x/$name" 2>/dev/null || true
  [ -f "$T/aar/x/$name/classes.jar" ] && unzip -qo "$T/aar/x/$name/classes.jar" -x 'META-INF/MANIFEST.MF' -d $T/classes 2>/dev/null
done

# The API 29 framework has no android:lStar.
sed -i '/<attr name="android:lStar"\/>/d' $T/aar/x/core-1.13.1/res/values/values.xml
flats=()
for lib in $LIBS; do
  aapt2 compile --dir $T/aar/x/$lib/res -o $T/res/$lib.zip
  flats+=(-R $T/res/$lib.zip)
done
aapt2 compile --dir src/main/res -o $T/res/app.zip

# The ids that R.java and androidx/viewpager/R.java give stay the ids of the linked resources.
awk '/static final class/ { type = $5 }
     /public static int [a-zA-Z_0-9]+ = [0-9]+;/ && type != "styleable" {
       sub(";", "", $6); printf "com.welrezo.phone:%s/%s = 0x%x\n", type, $4, $6 }' \
  src/main/java/com/welrezo/phone/R.java src/main/java/androidx/viewpager/R.java > $T/res/ids.txt

# The API 29 framework has no android:dataExtractionRules (API 31); the linked manifest goes without.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/res/AndroidManifest.xml
rm -rf $T/generated-sources/r/*
aapt2 link -I $FRAMEWORK --manifest $T/res/AndroidManifest.xml -o $T/app.apk --auto-add-overlay \
  "${flats[@]}" -R $T/res/app.zip --stable-ids $T/res/ids.txt \
  --java $T/generated-sources/r --extra-packages $PACKAGES
# The app's R class is the one in the sources.
rm $T/generated-sources/r/com/welrezo/phone/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welrezo.phone
PROPS
