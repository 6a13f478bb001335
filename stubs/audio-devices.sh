#!/usr/bin/env bash
# Stand-in speaker and microphone: starts a PulseAudio server (Debian's pulseaudio) when none is
# running, so that the OpenAL Soft bundled with LWJGL opens real playback and capture devices.
# The speaker is a null sink. The microphone is the monitor of a second null sink that a 440 Hz
# sine at half scale plays into: PulseAudio's sine source hands out two seconds at a time, which
# overruns the one-second capture buffer that the mod asks OpenAL for, and OpenAL Soft 1.21 then
# captures nothing more.
set -euo pipefail
if ! pactl info >/dev/null 2>&1; then
  pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n --log-level=error \
    --load="module-native-protocol-unix" \
    --load="module-null-sink sink_name=speaker" \
    --load="module-null-sink sink_name=microphone rate=16000 channels=1" \
    --load="module-sine sink=microphone frequency=440"
  for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
pactl set-default-sink speaker
pactl set-default-source microphone.monitor
echo "stand-in audio devices: $(pactl get-default-sink) / $(pactl get-default-source)"
