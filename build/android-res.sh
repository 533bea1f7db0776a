#!/bin/bash
# Unpacks the AAR dependencies onto the class paths and links the app's and the libraries' resources
# with aapt into target/resources.ap_ and the R classes (BUILD-NOTES.md: "AARs, resources and R").
set -euo pipefail
base=$1; target=$2
aapt_bin=$(command -v aapt) || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/android-res.stamp
newest=$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/java/com/obvifen/app/R.java" "$target/aars" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ] && [ -d "$target/classes/androidx" ]; then exit 0; fi

res_dirs=(); main_pkgs=(); test_pkgs=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar); dir=$target/aar/$scope/$name
    [ $scope = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      staged=$target/aar-res/$name; rm -rf "$staged"; mkdir -p "$staged"; cp -r "$dir/res/." "$staged/"
      # aapt v1 knows neither the short <id name=".."/> form nor API 31+ attributes of framework-res 29.
      find "$staged" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_dirs+=(-S "$staged")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ $scope = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
  done
done

# The app's resources, with public.xml made from R.java so that the resource apk keeps its ids.
app_res=$target/app-res; rm -rf "$app_res"; mkdir -p "$app_res"; cp -r "$base/src/main/res/." "$app_res/"
python3 - "$base/src/main/java/com/obvifen/app/R.java" "$app_res/values/public.xml" <<'PY'
import re, sys
src = open(sys.argv[1]).read(); out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', body):
        out.append(f'    <public type="{kind}" name="{name.replace("_", ".") if kind == "style" else name}" id="{value}"/>')
open(sys.argv[2], 'w').write('\n'.join(out + ['</resources>', '']))
PY
mkdir -p "$target/aapt"; manifest=$target/aapt/AndroidManifest.xml
# framework-res 29 has no "specialUse" foreground service type; the resource apk does not need it.
sed -e "/android:foregroundServiceType=/d" "$base/src/main/AndroidManifest.xml" > "$manifest"

gen=$target/generated-sources/r; tgen=$target/generated-test-sources/r
rm -rf "$gen" "$tgen"; mkdir -p "$gen" "$tgen"
extra=$(IFS=:; echo "${main_pkgs[*]}:${test_pkgs[*]}")
"$aapt_bin" package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  -S "$app_res" "${res_dirs[@]}" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/obvifen/app/R.java"
for pkg in "${test_pkgs[@]}"; do
  p=${pkg//.//}; mkdir -p "$tgen/$p"; mv "$gen/$p/R.java" "$tgen/$p/R.java"
done
rm -f "$target/classes/module-info.class" "$target/test-classes/module-info.class"
touch "$stamp"
