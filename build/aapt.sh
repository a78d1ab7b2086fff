#!/usr/bin/env bash
# Compiles the app's res and every AAR's res with Debian's aapt (v1) into one resources apk, generates R for the AAR packages,
# unpacks the AAR classes into target/classes and writes Robolectric's test_config.properties.
set -euo pipefail
BASE=$1; TARGET=$2
AAR=$TARGET/aar; WORK=$TARGET/aapt; GEN=$TARGET/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/res" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
# maven-dependency-plugin:copy put every AAR at target/aar/<artifactId>.aar; unzip each to target/aar/<artifactId>/
for f in "$AAR"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
done
# androidx.test:monitor is for the tests (Robolectric) only
(cd "$TARGET/test-classes" && jar xf "$AAR/monitor/classes.jar" && rm -rf META-INF/MANIFEST.MF)
# the AARs in pom.xml order: dependents before dependencies (first -S wins)
aars=$(sed -n 's|.*<artifactId>\([^<]*\)</artifactId><version>[^<]*</version><type>aar</type>.*|\1|p' "$BASE/pom.xml" | grep -vx monitor)
sargs=(-S "$BASE/src/main/res"); pkgs=()
for a in $aars; do
  d=$AAR/$a
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # AAR classes go straight into target/classes: the only class path entry Maven lets
  # a build step fill without a dependency (system-scope deps are resolved before any plugin runs)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [[ -f "$j" ]] && (cd "$TARGET/classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  if [[ -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then
    cp -r "$d/res" "$WORK/res/$a"
    sargs+=(-S "$WORK/res/$a")
  fi
  # an R class is needed for every AAR whose R.txt is non-empty
  if [[ -s "$d/R.txt" ]]; then pkgs+=("$pkg"); fi
done
aapt dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z_0-9]+' | sed 's|.*/||' > "$WORK/fw-attrs.txt"
python3 "$BASE/build/filter_res.py" "$WORK/res" "$BASE/src/main/res/values/public.xml" "$WORK/fw-attrs.txt"
sargs=("${sargs[0]}" "${sargs[1]}" -S "$WORK/res/_typepins" "${sargs[@]:2}")
# assets: AAR assets, then the app's own on top (aapt v1 takes a single -A)
mkdir -p "$WORK/assets"
for a in $aars; do [[ -d "$AAR/$a/assets" ]] && cp -r "$AAR/$a/assets/." "$WORK/assets/"; done
[[ -d "$BASE/src/main/assets" ]] && cp -r "$BASE/src/main/assets/." "$WORK/assets/"
first=${pkgs[0]}
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${sargs[@]}" -A "$WORK/assets" \
  --min-sdk-version 21 --target-sdk-version 29 \
  -J "$GEN" --custom-package "$first" \
  -F "$TARGET/resources.ap_"
# R for the other library packages: tiny subclasses of the full R (JVM field resolution walks
# superclasses, so library bytecode's getstatic androidx/core/R$styleable.X resolves).
python3 - "$GEN" "$first" "${pkgs[@]:1}" <<'PY'
import os, re, sys
gen, base, others = sys.argv[1], sys.argv[2], sys.argv[3:]
bf = os.path.join(gen, base.replace('.', '/'), 'R.java')
src = open(bf).read()
types = re.findall(r'public static final class (\w+) \{', src)
open(bf, 'w').write(src.replace('public static final class ', 'public static class '))
for p in others:
    d = os.path.join(gen, p.replace('.', '/')); os.makedirs(d, exist_ok=True)
    body = ''.join(f'  public static final class {t} extends {base}.R.{t} {{ private {t}() {{}} }}\n' for t in types)
    open(os.path.join(d, 'R.java'), 'w').write(f'package {p};\n\npublic final class R {{\n  private R() {{}}\n{body}}}\n')
print(f'R: full {base}.R ({len(types)} types) + {len(others)} subclass stubs')
PY
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=de.dalrerex.sdk.ui
P
