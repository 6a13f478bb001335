#!/usr/bin/env bash
# Stand-in speaker and microphone: starts a PulseAudio server (Debian's pulseaudio) when none is
# running, with a null sink as the default output and a steady 440 Hz sine source as the default
# input, so that the OpenAL Soft bundled with LWJGL can open a playback and a capture device.
set -euo pipefail
if ! pactl info >/dev/null 2>&1; then
  pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n \
    --load="module-native-protocol-unix" \
    --load="module-null-sink sink_name=speaker" \
    --load="module-sine-source source_name=microphone rate=16000 frequency=440"
  for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
pactl set-default-sink speaker
pactl set-default-source microphone
echo "stand-in audio devices: $(pactl get-default-sink) / $(pactl get-default-source)"
