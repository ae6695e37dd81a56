#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes in the class folder, and links the app's resources
# with theirs (Debian's aapt): R.java for the app and every library package, the resource apk, BuildConfig,
# and Robolectric's test_config.properties.
# Usage: build/aapt.sh <AAR dir> <generated sources dir> <build dir> <class folder>
set -euo pipefail
aars=$1 gen=$2 out=$3 classes=$4
framework=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
mkdir -p "$gen" "$out/test-config/com/android/tools"

for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case $aar in "$aars"/test/*) continue ;; esac
  mkdir -p "$classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done

res=() pkgs=si.peldero.common
for d in "$aars"/*/; do
  [ "$d" = "$aars/test/" ] && continue
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  [ -d "$d/res" ] || continue
  if [ ! -f "$d/.fixed" ]; then
    # aapt 10 rejects three forms that newer tools accept; mend them in the unpacked copy.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    touch "$d/.fixed"
  fi
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M "$manifest" -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$pkgs" -F "$out/resources.apk"

version=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest")
code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$manifest")
mkdir -p "$gen/si/peldero/facility"
cat > "$gen/si/peldero/facility/BuildConfig.java" <<JAVA
package si.peldero.facility;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "si.peldero.facility";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = $code;
  public static final String VERSION_NAME = "$version";
}
JAVA

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.apk")
android_merged_manifest=$(realpath "$manifest")
android_custom_package=si.peldero.facility
PROPS
