/*
 * Replaces the recording behaviour of the targeted recorder class with OpenALAudio. Each of its
 * four methods is injected at its head and cancelled, so the recorder's own bodies never run:
 * start and stop drive OpenAL capture, and the recording flag and audio level come from
 * OpenALAudio too.
 */
package com.norritro.smileyopenal.mixin;

import com.norritro.smileyopenal.OpenALAudio;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is given as a literal class-name string with remapping off, so the name must match
 * the runtime class exactly.
 */
@Mixin(
        targets = {"varmite.verity.client.audio.MicrophoneRecorder"},
        remap = false
)
public class MicrophoneRecorderMixin {
    @Inject(
            method = {"startRecording"},
            at = {@At("HEAD")},
            cancellable = true,
            remap = false
    )
    private void smiley$startRecording(CallbackInfo ci) {
        OpenALAudio.startCapture();
        // Cancelling stops the recorder's own start logic from running alongside OpenAL capture.
        ci.cancel();
    }

    @Inject(
            method = {"stopRecording"},
            at = {@At("HEAD")},
            cancellable = true,
            remap = false
    )
    private void smiley$stopRecording(CallbackInfoReturnable<byte[]> cir) {
        // Setting a return value cancels the original method, so the recorded bytes come only from
        // OpenALAudio.
        cir.setReturnValue(OpenALAudio.stopCapture());
    }

    @Inject(
            method = {"isRecording"},
            at = {@At("HEAD")},
            cancellable = true,
            remap = false
    )
    private void smiley$isRecording(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(OpenALAudio.isRecording());
    }

    @Inject(
            method = {"getAudioLevel"},
            at = {@At("HEAD")},
            cancellable = true,
            remap = false
    )
    private void smiley$getAudioLevel(CallbackInfoReturnable<Double> cir) {
        cir.setReturnValue(OpenALAudio.getAudioLevel());
    }
}
