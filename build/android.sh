#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources from pom.xml:
#  - fills BuildConfig from src/main/templates with the stdb.host and stdb.db properties ($1, $2);
#  - unpacks each AAR that maven-dependency-plugin copied to target/aar/{compile,test}: its classes
#    go to target/classes or target/test-classes;
#  - compiles the AARs' and the app's resources with Debian's aapt2 and links them against
#    framework-res.apk into target/android/resources.ap_, with the app's ids from
#    src/main/stable-ids.txt; javac compiles the libraries' R classes (the app keeps its R.java);
#  - writes Robolectric's test_config.properties and the merged test manifest.
set -euo pipefail
T=target; A=$T/android; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A"; mkdir -p "$A/flat" "$A/gen" $T/classes $T/test-classes $T/generated-sources/buildconfig/space/mana/smartbag
sed -e "s|@STDB_HOST@|$1|" -e "s|@STDB_DB@|$2|" src/main/templates/BuildConfig.java \
  > $T/generated-sources/buildconfig/space/mana/smartbag/BuildConfig.java

pkgs=(); flats=(); activities=""
for scope in compile test; do
  out=$T/classes; [[ $scope == test ]] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [[ -e $aar ]] || continue
    d=$A/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [[ -e $jar ]] && unzip -qo "$jar" -d $out; done
    if [[ $scope == test ]]; then
      # Their activities (ComponentActivity for Compose tests), with no theme from an unlinked AAR.
      activities+=$(perl -0777 -ne 's/\s+android:theme="[^"]*"//g; print "$1\n" while /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/sg' "$d/AndroidManifest.xml")
      continue
    fi
    if [[ -d $d/res ]]; then
      # framework-res.apk is API 29: keep androidx.core's android:lStar (API 31) as a local attr.
      { grep -rlZ 'android:lStar' "$d/res" || true; } | xargs -0r sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' -e 's| android:lStar="[^"]*"||'
      aapt2 compile --dir "$d/res" -o "$A/flat/$(basename "$d").flat.zip"; flats+=("$A/flat/$(basename "$d").flat.zip")
    fi
    [[ -f $d/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt2 compile --dir src/main/res -o "$A/flat/app.flat.zip"
aapt2 link -o "$A/resources.ap_" -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  $(printf -- '-R %s ' "${flats[@]}") -R "$A/flat/app.flat.zip" --stable-ids src/main/stable-ids.txt \
  --java "$A/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is src/main/java's R.java: its ids must be the linked ones.
for id in $(grep -o '0x7f[0-9a-f]*' src/main/java/space/mana/smartbag/R.java); do
  grep -q "$id" "$A/gen/space/mana/smartbag/R.java" || { echo "R.java id $id not in the linked resources" >&2; exit 1; }
done
rm "$A/gen/space/mana/smartbag/R.java"
javac -nowarn -d $T/classes $(find "$A/gen" -name R.java)

sed "s|</application>|$(echo "$activities" | tr -d '\n' | sed 's/[&|]/\\&/g')</application>|" src/main/AndroidManifest.xml > "$A/AndroidManifest-test.xml"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$A/AndroidManifest-test.xml
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=space.mana.smartbag
P
