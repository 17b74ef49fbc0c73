#!/usr/bin/env bash
# Run by Maven before the Kotlin compile: puts the classes of the AARs in target/aar into
# target/classes, and makes R (compiled into target/classes) and target/resources.apk with
# Debian's aapt from the app's resources and the AARs'.
set -e
cd target
rm -rf aar-unpacked r
mkdir -p classes r aar-unpacked
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # This aapt is older than the AARs: it takes <item type="id"> for <id> and knows no lStar.
    grep -rlE '<id |lStar' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"#<item type="id" name="\1"#; /lStar/d'
    res+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk
javac -d classes $(find r -name R.java)
