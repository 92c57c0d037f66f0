#!/bin/sh
# Build target/resources.ap_ + R.java (app package and every AAR package) with Debian's aapt,
# after writing the build record src/main/assets/cfs-build.json (commit, branch, dirty) from git.
set -e
cd "$(dirname "$0")/.."
mkdir -p src/main/assets
commit=$(git rev-parse HEAD 2>/dev/null || echo unknown)
branch=$(git rev-parse --abbrev-ref HEAD 2>/dev/null || echo unknown)
dirty=false; [ -z "$(git status --porcelain 2>/dev/null)" ] || dirty=true
printf '{"commit":"%s","branch":"%s","dirty":%s}\n' "$commit" "$branch" "$dirty" > src/main/assets/cfs-build.json
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/generated-sources/r
SARGS="-S src/main/res"; PKGS=""
for d in target/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    n=$(basename "$d"); rm -rf "target/aar-res/$n"; mkdir -p target/aar-res; cp -r "${d}res" "target/aar-res/$n"
    # aapt v1 does not know <id name="x"/> (aapt2 syntax): rewrite to <item type="id">
    find "target/aar-res/$n" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    # framework-res of Debian's aapt is API 29: drop attrs it lacks (android:lStar is API 31)
    find "target/aar-res/$n" -path '*values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
    SARGS="$SARGS -S target/aar-res/$n"; PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -A src/main/assets $SARGS -I "$FW" \
  -F target/resources.ap_ -J target/generated-sources/r --custom-package org.fensarex.mobile \
  --extra-packages "${PKGS#:}" --min-sdk-version 24 --target-sdk-version 35
