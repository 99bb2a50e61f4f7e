#!/usr/bin/env bash
# Run by Maven in the initialize phase, after the AARs were copied to target/aar (and test-only ones
# to target/aar-test): unzips them and patches their res/ for aapt v1, puts their classes on the class
# path, links the resources with aapt against Debian's framework-res.apk (R.java, resources.ap_) and
# writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "${1:?usage: android-res.sh <project dir> <app package>}"
APP_PKG="${2:?app package}"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
T="$PWD/target"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  if [ ! -d "${a%.aar}" ] || [ "$a" -nt "${a%.aar}" ]; then
    rm -rf "${a%.aar}"; unzip -q -o "$a" -d "${a%.aar}"
    # aapt2-era XML that aapt v1 rejects; res/*-v30+ need API 31 framework resources
    if [ -d "${a%.aar}/res" ]; then
      find "${a%.aar}/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
      find "${a%.aar}/res" -maxdepth 1 -type d -regex '.*-v3[0-9]+.*' -exec rm -rf {} +
      find "${a%.aar}/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
done

unpack_classes() { # <aar dir root> <destination>
  local d j
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
  done
  return 0
}
unpack_classes "$T/aar" "$T/classes"
unpack_classes "$T/aar-test" "$T/test-aar-classes"

# -S order is precedence: the app, then material, appcompat and the rest
RES=(-S src/main/res)
PKGS=()
for d in $(ls -d "$T"/aar/*.material-*/ 2>/dev/null) $(ls -d "$T"/aar/*.appcompat-*/ 2>/dev/null) $(ls -d "$T"/aar/*/ | grep -v -e '\.material-' -e '\.appcompat-'); do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOT
