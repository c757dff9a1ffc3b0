#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes into
# target/classes and makes R classes and target/app.ap_ with Debian's aapt. $1: Capacitor's src/main.
set -eu
cap=$1
out=target/aar
mkdir -p target/classes target/generated-sources/r
res=() packages=com.getcapacitor.android
for aar in "$out"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither <id name=".."/> nor the API 31 attr android:lStar.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -J target/generated-sources/r -F target/app.ap_ --extra-packages "$packages"
