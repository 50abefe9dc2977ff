#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar (classes into
# target/classes), builds target/app.apk (resources and assets) with Debian's aapt, writes the
# library R classes to target/gen, and makes the stub server's certificate (see stubs/).
set -e
cap=node_modules/@capacitor/android/capacitor/src/main; t=target; rm -rf $t/aars $t/gen $t/stub.p12; mkdir -p $t/aars $t/gen
S="-S src/main/res -S $cap/res"; P=
for f in $t/aar/*.aar; do
  d=$t/aars/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # aapt v1 knows no <id name=.../> and API 29 has no android:lStar.
  [ -d $d/res ] && S="$S -S $d/res" && find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /"android:lStar"/d' {} +
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $S -A src/main/assets -A $cap/assets --custom-package com.getcapacitor.android --extra-packages ${P#:} -m -J $t/gen -F $t/app.apk
# androidx.core's compiled code reads this field; it stands for the app attribute lStar.
find $t/gen -name R.java -exec sed -i 's/\(int ColorStateListItem_lStar = \)\([0-9]*\);/\1\2, ColorStateListItem_android_lStar = \2;/' {} +
keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA -validity 30 -dname CN=stub -ext SAN=dns:api.bilibili.com,dns:passport.bilibili.com,dns:www.bilibili.com 2>/dev/null
