#!/usr/bin/env bash
# Type-checks the given Java files (also those the pom keeps out of the build) against the build's class path
# and prints javac's errors for those files only. Run `mvn -q compile` once first (it makes R and unpacks the AARs).
set -uo pipefail
cd "$(dirname "$0")/.."
cp_file=target/check.classpath
[ -f "$cp_file" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$cp_file" >/dev/null 2>&1
out=$(mktemp -d)
javac -proc:none -Xmaxerrs 100000 -nowarn -d "$out" -cp "target/classes:$(cat "$cp_file")" \
  -sourcepath "src/main/java:stubs/src/main/java:target/generated-sources/r" "$@" 2>&1 \
  | awk -v files="$*" 'BEGIN{n=split(files,f," ")} /^[^ ].*\.java:[0-9]+: /{keep=0; for(i=1;i<=n;i++) if(index($0,f[i])==1) keep=1} keep'
rm -rf "$out"
