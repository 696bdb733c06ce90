#!/usr/bin/env bash
# Called by exec-maven-plugin in the generate-sources phase (see pom.xml).
#
#   build-android-res.sh <basedir> <buildDir> <javaHome> <appPackage> [manifest] [resDir] [assetsDir]
#   (manifest, resDir, assetsDir default to <basedir>/src/main/AndroidManifest.xml, <basedir>/src/main/res,
#    <basedir>/src/main/assets; the pom passes them from android.manifest, android.resDir, android.assetsDir)
#
# Inputs written earlier in the build by maven-dependency-plugin:build-classpath:
#   <buildDir>/android/aars-main.txt   AAR files of the compile scope (':'-separated, Maven order)
#   <buildDir>/android/aars-test.txt   AAR files of the test scope (superset of the above)
#
# What it does:
#   1. explodes every AAR into <buildDir>/android/aars/<name>/
#   2. copies the classes of main AARs (classes.jar + libs/*.jar) into <buildDir>/classes
#      and those of test-only AARs into <buildDir>/test-classes, so that kotlinc, javac
#      and surefire see them through Maven's normal class path
#   3. compiles the app's res/ plus every main AAR's res/ with Debian's aapt (v1) against
#      Debian's framework-res.apk into <buildDir>/android/resources.ap_
#   4. generates non-final R.java for the app package and for every AAR package
#      (--extra-packages) into <buildDir>/generated-sources/aapt
#   5. writes com/android/tools/test_config.properties into <buildDir>/test-classes,
#      which Robolectric reads to find the manifest and the resource apk
set -euo pipefail

BASEDIR=$1
OUT=$2
JAVA_HOME_ARG=$3
APP_PACKAGE=$4
MANIFEST=${5:-$BASEDIR/src/main/AndroidManifest.xml}
RES_DIR=${6:-$BASEDIR/src/main/res}
ASSETS_DIR=${7:-$BASEDIR/src/main/assets}

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR="$JAVA_HOME_ARG/bin/jar"
[ -x "$JAR" ] || JAR=jar

need_tools() { ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; }
if need_tools && [ "${AAPT_AUTO_INSTALL:-1}" = 1 ] && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
  echo "aapt/framework-res.apk missing: apt-get install aapt android-framework-res" >&2
  apt-get update -q >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >&2
fi
if need_tools; then
  echo "ERROR: needs Debian's aapt and framework-res.apk: apt-get install aapt android-framework-res" >&2
  exit 1
fi

ANDROID_OUT=$OUT/android
EXPLODED=$ANDROID_OUT/aars
GEN=$OUT/generated-sources/aapt
CLASSES=$OUT/classes
TEST_CLASSES=$OUT/test-classes
mkdir -p "$EXPLODED" "$CLASSES" "$TEST_CLASSES"

read_list() { # prints one file per line
  [ -f "$1" ] || return 0
  tr ':' '\n' < "$1" | sed '/^$/d'
}

explode() { # $1 = aar file; prints exploded dir
  local aar=$1 dir
  # prefix with a hash of the full path: artifactId-version alone may clash across groups
  dir=$EXPLODED/$(printf '%s' "$aar" | md5sum | cut -c1-8)-$(basename "$aar" .aar)
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$aar")
    touch "$dir/.stamp"
  fi
  echo "$dir"
}

copy_classes() { # $1 = exploded dir, $2 = destination classes dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && "$JAR" xf "$j")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

manifest_package() { # $1 = AndroidManifest.xml (text)
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

mapfile -t MAIN_AARS < <(read_list "$ANDROID_OUT/aars-main.txt")
mapfile -t TEST_AARS < <(read_list "$ANDROID_OUT/aars-test.txt")

RES_ARGS=()
PACKAGES=()
for aar in "${MAIN_AARS[@]}"; do
  dir=$(explode "$aar")
  copy_classes "$dir" "$CLASSES"
  # the old com.android.support libraries redeclare androidx core's attrs in other formats: their
  # classes get R from the androidx resources of the same names, so their res/ is left out
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$aar" != */com/android/support/* ]]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # a library's classes read its own (non-final) R fields; R.txt lists what it uses
  if [ -s "$dir/R.txt" ] || [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
  fi
done

# test-only AARs (e.g. androidx.test:monitor brought by Robolectric): classes only
for aar in "${TEST_AARS[@]}"; do
  case " ${MAIN_AARS[*]-} " in *" $aar "*) continue ;; esac
  dir=$(explode "$aar")
  copy_classes "$dir" "$TEST_CLASSES"
done

EXTRA=""
if [ ${#PACKAGES[@]} -gt 0 ]; then
  EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | awk '!seen[$0]++' | paste -sd: -)
fi

ASSET_ARGS=()
[ -d "$ASSETS_DIR" ] && ASSET_ARGS=(-A "$ASSETS_DIR")

rm -rf "$GEN"; mkdir -p "$GEN"
# -S order = precedence: the app first, then libraries in Maven's dependency order.
"$AAPT" package -f --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" \
  -S "$RES_DIR" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -F "$ANDROID_OUT/resources.ap_" \
  -m -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$ANDROID_OUT"

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$ANDROID_OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "aapt: $((${#RES_ARGS[@]} / 2)) library res dirs, R classes for $APP_PACKAGE${EXTRA:+:$EXTRA}"
