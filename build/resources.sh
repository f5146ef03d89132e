#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin would do.
# 1. AAR classes onto the class path (target/classes); 2. library R classes from their R.txt;
# 3. the app's resources, with the res/ of the play-services and firebase libraries, through aapt:
# R classes and the resource APK that Robolectric reads; 4. BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $GEN $T/aarx

# 1. classes.jar and libs/*.jar of every AAR
for aar in $T/aars/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aarx/$name
    [ -f "$dir/.unpacked" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    case $name in play-services-*|firebase-*) unzip -q -o "$aar" 'res/*' -d "$dir" 2>/dev/null || true ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || true
    done
    touch "$dir/.unpacked"
done

# 2. library R classes: one id per type and name across the libraries whose res/ aapt does not compile
# (package 0x7e, apart from the app's 0x7f); those with a res/ get their R class from aapt in step 3
LIBRES=; LIBPKGS=
for dir in $T/aarx/*; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ]; then LIBRES="$LIBRES -S $dir/res"; LIBPKGS="$LIBPKGS:$pkg"; continue; fi
    echo "$pkg $dir/R.txt"
done > $T/aarx/packages.txt
awk -v gen=$GEN '
    FNR == 1 && FILENAME != ARGV[1] { }
    NR == FNR { pkgs[++np] = $1; files[np] = $2; next }
    END {
        ntype = 0
        for (i = 1; i <= np; i++) {
            f = files[i]
            while ((getline line < f) > 0) {
                split(line, w, " ")
                if (w[1] == "int" && w[2] != "styleable" && !((w[2] SUBSEP w[3]) in id)) {
                    if (!(w[2] in typeno)) { typeno[w[2]] = ++ntype; count[w[2]] = 0 }
                    id[w[2], w[3]] = sprintf("0x7e%02x%04x", typeno[w[2]], count[w[2]]++)
                }
            }
            close(f)
        }
        for (i = 1; i <= np; i++) {
            f = files[i]; pkg = pkgs[i]
            path = gen "/" pkg; gsub(/\./, "/", path)
            system("mkdir -p " path)
            out = path "/R.java"
            delete body; delete arr; delete idx; nt = 0
            while ((getline line < f) > 0) {
                split(line, w, " ")
                if (w[1] == "int[]") { arr[w[3]] = line; continue }
                if (w[2] == "styleable") { idx[w[3]] = w[4] }
                t = w[2]
                if (!(t in body)) { order[++nt] = t; body[t] = "" }
                v = (t == "styleable") ? w[4] : id[t, w[3]]
                body[t] = body[t] "        public static int " w[3] " = " v ";\n"
            }
            close(f)
            for (a in arr) {
                n = split(arr[a], w, /[{},]/)
                vals = ""; k = 0
                for (j = 2; j < n; j++) {
                    v = w[j]; gsub(/ /, "", v)
                    if (v == "") continue
                    if (v == "0x0") {
                        for (s in idx) if (idx[s] == k && index(s, a "_") == 1) { an = substr(s, length(a) + 2); if ((("attr" SUBSEP an) in id)) v = id["attr", an] }
                    }
                    vals = vals (vals == "" ? "" : ", ") v; k++
                }
                if (!("styleable" in body)) { order[++nt] = "styleable"; body["styleable"] = "" }
                body["styleable"] = body["styleable"] "        public static int[] " a " = { " vals " };\n"
            }
            printf "package %s;\n\npublic final class R {\n", pkg > out
            for (j = 1; j <= nt; j++) printf "    public static final class %s {\n%s    }\n", order[j], body[order[j]] > out
            printf "}\n" > out
            close(out)
            delete order
        }
    }' $T/aarx/packages.txt

# 3. the app's resources, then the res/ of the play-services and firebase libraries (their R classes too)
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $LIBRES -A src/main/assets \
    -I $FRAMEWORK -J $GEN --extra-packages com.valtetor.sudoku:com.valtetor.soodexlibrary$LIBPKGS \
    -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valtetor.futoshiki
EOF

# 4. BuildConfig
mkdir -p $GEN/com/valtetor/sudoku
cat > $GEN/com/valtetor/sudoku/BuildConfig.java <<EOF
package com.valtetor.sudoku;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean SHOP_ENABLED = true;
}
EOF
