#!/bin/sh
# Maven generate-sources step. Args: <app package> <target dir>. Run from the project dir.
# Needs Debian's aapt (v1) + android-framework-res (API 29 framework-res.apk).
# maven-dependency-plugin copied the AARs to <target>/aars/{compile,test}/NAME.aar.
set -eu
PKG=$1; T=$(cd "$2" && pwd); BASE=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

# 1. unzip each AAR to target/aar/<scope>/<name>; its classes.jar (+ libs/*.jar) goes to
#    target/classes (compile scope) or target/test-classes (test scope: androidx.test:monitor ...)
rm -rf "$T/aar"; mkdir -p "$T/classes" "$T/test-classes"
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  done
done
# drop the jars' META-INF files, but keep *.kotlin_module: without them kotlinc cannot see the top-level
# (extension) functions of Kotlin AARs, e.g. material-dialogs' listItems()/getActionButton()
for m in "$T/classes/META-INF" "$T/test-classes/META-INF"; do
  if [ -d "$m" ]; then find "$m" -type f ! -name '*.kotlin_module' -delete; fi
done

# 2. library res dirs + packages; patch what aapt v1 cannot parse in aapt2-era AARs:
#  - 'Attribute "android:alpha" has already been defined' (format on an android: attr; constraintlayout 2.x)
#  - 'Found tag id where item is expected' (<id name=.../> in values; savedstate 1.1, lifecycle 2.3)
#  - 'No resource found ... @id/x' (forward id references in layouts; material 1.3+)
RES=""; PKGS=":com.yalantis.pulltomakesoup"
for d in "$T"/aar/compile/*; do
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's#<id name="([^"]*)" */?>(</id>)?#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done

# 3. aapt: R.java for the app and for every library package (same ids), plus the resource APK
G=$T/generated-sources/r; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -I $FW \
  -J "$G" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"

# 4. BuildConfig (AGP would generate it)
vc=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
vn=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
cat > "$G/$(echo "$PKG" | tr . /)/BuildConfig.java" <<EOJ
package $PKG;
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = ${vc:-1};
  public static final String VERSION_NAME = "${vn:-1.0}";
}
EOJ

# 5. Robolectric's build-system config (AGP writes it for includeAndroidResources=true)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOP
