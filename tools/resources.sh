#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and compiles the app's resources with
# Debian's aapt into target/resources.ap_, the R classes of the AndroidX packages and
# Robolectric's test_config.properties. The committed R.java files stay the app's R classes;
# the build fails where aapt gave one of their resources another id.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads ids declared as <item type="id"/>, not as aapt2's <id/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --extra-packages "$extra" --output-text-symbols $t -F $t/resources.ap_
rm -f $t/generated-sources/aapt/com/zalroria/songsdav/R.java $t/generated-sources/aapt/miveren/hlibs/R.java

python3 - "$t/R.txt" src/main/java/com/zalroria/songsdav/R.java src/main/java/miveren/hlibs/R.java <<'PY'
import re, sys
built = {}
for line in open(sys.argv[1]):
    kind, type_, name, value = line.split(None, 3)
    if kind == "int":
        built[(type_, name)] = int(value, 16)
bad = []
for path in sys.argv[2:]:
    type_ = None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            type_ = m.group(1)
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        if m and (type_, m.group(1)) in built:
            want = int(m.group(2), 0)
            if built[(type_, m.group(1))] != want:
                bad.append(f"{path}: {type_}.{m.group(1)} is {want:#x}, aapt gave {built[(type_, m.group(1))]:#x}")
if bad:
    sys.exit("\n".join(bad))
PY

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.zalroria.songsdav
PROPS
