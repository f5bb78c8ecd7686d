#!/bin/bash
# Run by exec-maven-plugin in generate-sources (see pom.xml):
#   tools/select-sources.sh <basedir> <target dir> "<excluded paths>"
# Lays target/java-src as a tree of links to src/main/java, less the files that the pom's
# <build.excluded> names (paths below src/main/java, shell globs allowed): the files still out of the build.
set -euo pipefail
BASE=$1; TARGET=$2; EXCLUDED=$3
OUT=$TARGET/java-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -rs "$BASE/src/main/java/." "$OUT/"
cd "$OUT"
set -f
for p in $EXCLUDED; do
  set +f
  for f in $p; do rm -rf "$f"; done
  set -f
done
echo "select-sources.sh: $(find . -name '*.kt' -o -name '*.java' | wc -l) source files in the build"
