/*
 * Plays the speech that the local engine synthesizes through OpenAL instead of letting the caller
 * play it, by hooking the return of generateSpeech. It reads the 16-bit mono PCM that was produced
 * and plays it at SmileyConfig.voiceVolume, using AiAPI.cancelCurrentSpeech as the stop check. It
 * then hands back an empty array.
 */
package com.norritro.smileyopenal.mixin;

import com.norritro.smileyopenal.OpenALAudio;
import com.norritro.smileyopenal.SmileyConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.AI.AiAPI;

@Mixin(targets = "varmite.verity.entity.AI.VerityLocalTTS", remap = false)
public class VerityLocalTTSMixin {

    @Shadow(remap = false)
    private static OfflineTts ttsEngine;

    /**
     * Plays the synthesized PCM (16-bit mono at the engine's sample rate) through OpenAL
     * and replaces the returned audio with an empty array.
     */
    @Inject(method = "generateSpeech", at = @At("RETURN"), cancellable = true, remap = false)
    private static void smiley$playViaOpenAL(String text, CallbackInfoReturnable<byte[]> cir) {
        byte[] pcm = cir.getReturnValue();
        // Fewer than two bytes cannot hold one 16-bit sample, so such a result, like null, is
        // returned unchanged.
        if (pcm == null || pcm.length < 2) {
            return;
        }

        // Falls back to 22050 Hz when the shadowed engine is still null.
        int sampleRate = ttsEngine != null ? ttsEngine.getSampleRate() : 22050;

        try {
            OpenALAudio.playMono16le(pcm, sampleRate, SmileyConfig.voiceVolume,
                    () -> AiAPI.cancelCurrentSpeech);
        } catch (Throwable t) {
            System.err.println("[Smiley OpenAL] TTS playback failed:");
            t.printStackTrace();
        }

        // This runs after the try block, so the caller gets an empty array even when OpenAL
        // playback threw, and the original audio is dropped either way.
        cir.setReturnValue(new byte[0]);
    }
}
