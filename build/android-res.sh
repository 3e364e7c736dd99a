#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#  - puts every AAR's classes.jar (+ libs/*.jar) content on the class path (target/classes, test-only AARs: target/test-classes)
#  - compiles library + app resources with Debian's aapt2 and links them against the API 29 framework-res.apk
#    plus a stub of the API 30..35 public framework resources (build/android35-stub), producing
#    target/android/resources.apk and R.java for the app package and every library package
#  - merges assets, and writes com/android/tools/test_config.properties for Robolectric
# Needs: bash, perl, a JDK 11+ (java single-file launch, javac), aapt2 + android-framework-res (apt-get install -y aapt android-framework-res)
set -euo pipefail
BASE=$1
T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
A=$T/android
AARS=$T/aars
mkdir -p "$A/compiled" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

stamp=$A/.stamp
if [ -f "$stamp" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$AARS/main-aar" "$AARS/test-aar" "$BASE/build" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  echo "android-res: up to date"; exit 0
fi

# 0. explode the AARs copied by maven-dependency-plugin (it cannot unpack the "aar" type itself)
UNZIP=(java -XX:TieredStopAtLevel=1 "$BASE/build/Unzip.java")
for kind in main test; do
  rm -rf "$AARS/$kind"; mkdir -p "$AARS/$kind"
  files=()
  for f in "$AARS/$kind-aar"/*.aar; do
    [ -f "$f" ] || continue
    [ "$kind" = test ] && [ -f "$AARS/main-aar/$(basename "$f")" ] && continue   # test-only AARs only
    files+=("$f")
  done
  [ ${#files[@]} -gt 0 ] && "${UNZIP[@]}" --each "$AARS/$kind" "${files[@]}"
done
# aapt2 2.19 (Debian) predates <macro> resources (material >= 1.7): inline them, they are pure compile-time aliases
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  if [ -d "$d/res" ] && grep -rlq '<macro ' "$d/res"; then
    perl -0777 -e '
      my %m; my @files = @ARGV;
      for my $f (@files) { open my $h, "<", $f or die; local $/; my $s = <$h>; close $h;
        while ($s =~ m{<macro name="([^"]+)">(.*?)</macro>}sg) { $m{$1} = $2 } }
      for my $f (@files) { open my $h, "<", $f or die; local $/; my $s = <$h>; close $h; my $o = $s;
        $s =~ s{^[ \t]*<macro name="[^"]+">.*?</macro>[ \t]*\n}{}msg;
        for (1..5) { $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : die "unknown macro $1 in $f"}ge }
        if ($s ne $o) { open my $w, ">", $f or die; print $w $s; close $w } }
    ' $(grep -rl -e '<macro ' -e '@macro/' "$d/res")
  fi
done

# 1. classes of AARs (classes.jar + libs/*.jar) straight into the output dirs, which are on every class path
for kind in main test; do
  dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
  jars=("$AARS/$kind"/*/classes.jar "$AARS/$kind"/*/libs/*.jar)
  existing=(); for j in "${jars[@]}"; do [ -f "$j" ] && existing+=("$j"); done
  [ ${#existing[@]} -gt 0 ] && "${UNZIP[@]}" --into "$dest" "${existing[@]}"
done

# 2. framework stub for API 30-35 resources (lStar, system_accent colors, ...)
"$AAPT2" compile --dir "$BASE/build/android35-stub/res" -o "$A/android35-stub.zip"
"$AAPT2" link --manifest "$BASE/build/android35-stub/AndroidManifest.xml" -o "$A/android35-stub.apk" "$A/android35-stub.zip"

# 3. compile resources of each AAR (in parallel) and of the app
libs=()
pkgs=()
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libs+=("$n"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//; s/"//')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
printf '%s\n' "${libs[@]}" | xargs -P "$(nproc)" -I{} sh -c 'd="'"$AARS"'/main/{}"; [ -d "$d" ] || d="'"$AARS"'/test/{}"; "'"$AAPT2"'" compile --dir "$d/res" -o "'"$A"'/compiled/{}.zip"'
rm -f "$A/app.zip"
if [ -d "$BASE/src/main/res" ]; then "$AAPT2" compile --dir "$BASE/src/main/res" -o "$A/app.zip"; fi

# 4. merged assets (libraries first, app last wins)
rm -rf "$A/assets"; mkdir -p "$A/assets"
for d in "$AARS"/main/*/ "$AARS"/test/*/; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"

# 5. link everything; app resources are the last overlay so they win
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | sed 's/package="//; s/"//')
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v -x "$APP_PKG" | paste -sd: -)
rargs=()
for n in "${libs[@]}"; do rargs+=(-R "$A/compiled/$n.zip"); done
[ -f "$A/app.zip" ] && rargs+=(-R "$A/app.zip")
rm -rf "$A/r-java"; mkdir -p "$A/r-java"
"$AAPT2" link -o "$A/resources.apk" -I "$FW" -I "$A/android35-stub.apk" \
  --manifest "$MANIFEST" --min-sdk-version 24 --target-sdk-version 34 \
  --auto-add-overlay --no-version-vectors \
  --java "$A/r-java" --extra-packages "$extra" \
  -A "$A/assets" "${rargs[@]}"
cp "$MANIFEST" "$A/AndroidManifest.xml"

# 6. R.java: the app's R is a Kotlin/Java source (Kotlin code needs it); library R classes are compiled straight away
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
apppath=$(echo "$APP_PKG" | tr . /)
mkdir -p "$T/generated-sources/r/$apppath"
cp "$A/r-java/$apppath/R.java" "$T/generated-sources/r/$apppath/R.java"
find "$A/r-java" -name R.java ! -path "*/$apppath/R.java" > "$A/r-libs.txt"
javac -nowarn -encoding UTF-8 --release 17 -implicit:none -d "$T/classes" @"$A/r-libs.txt"

# 7. Robolectric's build-system hook
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.apk
android_custom_package=$APP_PKG
EOF
touch "$stamp"
echo "android-res: ${#libs[@]} AARs with resources, $(echo "$extra" | tr : '\n' | wc -l) R packages"
