#!/bin/bash
# Run by Maven in generate-sources: puts each AAR's classes into target/classes, links the app's
# resources with the AARs' through Debian's aapt into target/res.apk, and compiles the R classes.
set -e
cd target
rm -rf aars gen && mkdir -p aars gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -f "$dir/res/values/values.xml" ] || continue
  # aapt v1 knows neither the <id/> shorthand nor android:lStar (API 31).
  sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$dir"/res/values/values.xml
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J gen -F res.apk
javac -nowarn -d classes $(find gen -name '*.java')
