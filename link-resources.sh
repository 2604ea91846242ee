#!/usr/bin/env bash
# Run by Maven: fetches the AARs, whose POMs Maven can't follow, unzips their classes into
# target/classes, and links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/app.ap_, with an R class for each library.
set -e
cd "$(dirname "$0")"
for aar in androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 androidx.core:core:1.15.0 \
  androidx.activity:activity:1.9.2 androidx.fragment:fragment:1.8.4 androidx.coordinatorlayout:coordinatorlayout:1.2.0 \
  androidx.customview:customview:1.1.0 androidx.drawerlayout:drawerlayout:1.0.0 androidx.vectordrawable:vectordrawable:1.1.0 \
  androidx.webkit:webkit:1.12.1 androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2 \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.savedstate:savedstate:1.2.1 \
  androidx.arch.core:core-runtime:2.2.0 org.apache.cordova:framework:10.1.1 \
  androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0; do
  IFS=: read -r group name version <<< "$aar"
  [ -f target/aar/$name-$version.aar ] ||
    mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$aar:aar -DoutputDirectory=target/aar
done
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d target/classes; done
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # aapt 1 knows neither the API 31 attribute nor the <id> tag of newer AARs.
  [ -f "$dir/res/values/values.xml" ] && sed -i -e '/"android:lStar"/d' -e 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
rm -rf target/assets && mkdir -p target/assets target/generated-sources/r
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -F target/app.ap_ \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
