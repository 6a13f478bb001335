#!/usr/bin/env bash
# Stand-in start: starts the stand-in audio devices, builds the mod with its stand-ins, and runs
# the stand-in game in run/ (its working directory, where config/ is written), one command a line
# from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/audio-devices.sh >&2
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p run
cd run
exec java -Djdk.attach.allowAttachSelf=true -cp "../target/classes:$(cat ../target/classpath.txt)" standin.StandInGame
