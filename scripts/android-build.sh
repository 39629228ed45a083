#!/usr/bin/env bash
# Android side of the build, run by Maven in generate-sources:
# AAR classes, dictionaries, R and the resource apk (Debian's aapt), and the native library afkjni.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets $T/native

# classes of the AARs: androidx.core and play-services-tasks for the app, androidx.test:monitor for Robolectric
unzip -qo -d $T/aar/core $T/aar/core.aar classes.jar && unzip -qo -d $T/classes $T/aar/core/classes.jar
unzip -qo -d $T/aar/tasks $T/aar/play-services-tasks.aar classes.jar && unzip -qo -d $T/classes $T/aar/tasks/classes.jar
unzip -qo -d $T/aar/monitor $T/aar/monitor.aar classes.jar && unzip -qo -d $T/test-classes $T/aar/monitor/classes.jar

# assets, with the dictionaries: one lowercase a-z word a line, sorted, accents folded
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
words() { LC_ALL=C.UTF-8 iconv -f UTF-8 -t ASCII//TRANSLIT "$1" | grep -x "[a-z]\+" | LC_ALL=C sort -u; }
words /usr/share/dict/american-english > $T/assets/enable.tx.gif
words /usr/share/dict/dutch > $T/assets/dutch.tx.gif
words /usr/share/dict/french > $T/assets/french.tx.gif

# R and the resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk

# native library afkjni for the JVM that runs the tests
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libafkjni.so src/main/c/afkjni.c
