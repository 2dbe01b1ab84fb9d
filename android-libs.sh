#!/bin/sh
# Puts the AndroidX libraries of android-libs.txt (group version artifact..., .jar = plain jar, else AAR)
# into target/classes and builds the resource table and every R class with Debian's aapt.
set -e
T=$PWD/target L=$PWD/target/libs
mkdir -p $L $T/classes $T/r
deps=$(while read g v a; do for x in $a; do t=aar; case $x in *.jar) t=jar x=${x%.jar};; esac
  echo "<dependency><groupId>$g</groupId><artifactId>$x</artifactId><version>$v</version><type>$t</type>"\
"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done; done < android-libs.txt)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>\
<dependencies>$deps</dependencies></project>" > $T/libs.xml
mvn -B -q -f $T/libs.xml dependency:copy-dependencies -DoutputDirectory=$L
res= pkgs=
for f in $L/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ -d $d/res ] || continue
  find $d/res -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res="$res -S $d/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
for j in $L/*.jar; do unzip -qo $j -d $T/classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/r $res --extra-packages ${pkgs#:}
javac -nowarn -d $T/classes $(find $T/r -name R.java)
