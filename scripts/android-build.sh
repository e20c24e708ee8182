#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied, makes R and the
# resource apk with Debian's aapt, writes Robolectric's test config and builds the native
# facedetection stand-in from stubs/.
set -euo pipefail
target=$1
rdir=$2
work=$target/aar
rm -rf "$work" "$rdir"
mkdir -p "$work" "$rdir" "$target/classes" "$target/test-classes" "$target/native"

unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

# aapt v1 rejects a few newer forms in the libraries' resources: rewrite them.
res_args=()
for res in "$work"/*/res; do
  [ -d "$res" ] || continue
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$res")
done

# R for each library package whose classes read their own R (cardview's R is in src/main/java).
packages=$(for jar in "$work"/*/classes.jar; do unzip -p "$jar" '*.class' | grep -aoE '([a-z0-9_]+/)+R\$[a-z]+' || true; done \
  | sed -E 's#/R\$[a-z]+$##' | sort -u | grep -v -x -e 'android' -e 'androidx/cardview' -e 'com/ralrinor/cameraapi' | tr / . | paste -sd: -)

aapt package -f -m --auto-add-overlay --max-res-version 30 \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$rdir" --extra-packages "$packages" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
CONF

# libfacedetection.so: the stand-in of stubs/facedetection, linked to OpenCV's own Java natives so
# that loading it also resolves them.
opencv_java=$(ls /usr/lib/jni/libopencv_java*.so | head -n 1)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -O2 -shared -fPIC -o "$target/native/libfacedetection.so" stubs/facedetection/facedetection.cpp \
  -I"$java_home/include" -I"$java_home/include/linux" $(pkg-config --cflags opencv4) \
  -Wl,--no-as-needed "$opencv_java" -lopencv_objdetect -lopencv_imgproc -lopencv_core
