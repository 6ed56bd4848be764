#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that the dependency plugin
# copied into $1, puts their classes into $2 (the class output folder), and lets Debian's aapt
# make R (into $3) and the resource package $4 from the app's resources and the AARs'.
# $5 is the framework's resource package.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
mkdir -p "$classes" "$rdir" "$aars/res"
extra=() pkgs=
for a in "$aars"/*.aar; do
  n=$(basename "$a" .aar)
  unzip -p "$a" classes.jar > "$aars/$n.jar"
  unzip -qo "$aars/$n.jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? = 11 ]  # 11: nothing but META-INF
  if unzip -l "$a" 'res/*' > /dev/null 2>&1; then
    rm -rf "$aars/res/$n"
    unzip -qo "$a" 'res/*' -d "$aars/res/$n"
    extra+=(-S "$aars/res/$n/res")
    pkg=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    pkgs=${pkgs:+$pkgs:}$pkg
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml \
  -S src/main/res "${extra[@]}" ${pkgs:+--extra-packages "$pkgs"} "${assets[@]}" \
  -I "$framework" -F "$apk"
