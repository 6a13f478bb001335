/*
 * Takes over both of WavPlayer's playback entry points at their start. Each one reads the whole
 * stream into a byte array and plays it through OpenAL with the sample rate, channel count, bit
 * depth and byte order from its AudioFormat, at SmileyConfig.cloudVoiceVolume. Both pass a check
 * built from smiley$cancelled with that call's speechId, then cancel the original method so it
 * plays nothing.
 */
package com.norritro.smileyopenal.mixin;

import com.norritro.smileyopenal.OpenALAudio;
import com.norritro.smileyopenal.SmileyConfig;
import com.gabe.veritycartesia.tts.SpeechPlayback;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.custom.VerityEntity;

/**
 * Intercepts Verity's Better Voice playback so it is played through OpenAL directly at
 * {@link SmileyConfig#cloudVoiceVolume}, cancelling the original playback.
 */
@Mixin(targets = "com.gabe.veritycartesia.tts.WavPlayer", remap = false)
public class WavPlayerMixin {

    /**
     * Streaming path: the {@link AudioFormat} is taken from the stream itself.
     */
    @Inject(method = "playAudioStream", at = @At("HEAD"), cancellable = true, remap = false)
    private static void smiley$playAudioStream(AudioInputStream stream, Player entity,
            VerityEntity bloon, Integer segmentIndex, long speechId, CallbackInfo ci) {
        try {
            // The format is taken from the stream before readAll consumes it, while playPcmStream
            // receives its format as a separate argument.
            AudioFormat fmt = stream.getFormat();
            byte[] pcm = OpenALAudio.readAll(stream);
            // The float rate is cast to int, which truncates any fraction, so 22050.0f becomes
            // 22050.
            OpenALAudio.playPcm(
                    pcm,
                    (int) fmt.getSampleRate(),
                    fmt.getChannels(),
                    fmt.getSampleSizeInBits(),
                    fmt.isBigEndian(),
                    SmileyConfig.cloudVoiceVolume,
                    () -> smiley$cancelled(speechId));
        } catch (Throwable t) {
            System.err.println("[Smiley OpenAL] Better Voice playback (stream) failed:");
            t.printStackTrace();
        }
        // This runs outside the try block, so the original playback is skipped even when reading
        // or OpenAL playback failed, and the voice then stays silent.
        ci.cancel();
    }

    @Inject(method = "playPcmStream", at = @At("HEAD"), cancellable = true, remap = false)
    private static void smiley$playPcmStream(InputStream pcmStream,
            AudioFormat audioFormat, Player entity, VerityEntity bloon,
            Integer segmentIndex, long speechId, CallbackInfo ci) {
        try {
            // The raw PCM stream carries no format of its own, so the audioFormat argument
            // describes every value passed to playPcm.
            byte[] pcm = OpenALAudio.readAll(pcmStream);
            OpenALAudio.playPcm(
                    pcm,
                    (int) audioFormat.getSampleRate(),
                    audioFormat.getChannels(),
                    audioFormat.getSampleSizeInBits(),
                    audioFormat.isBigEndian(),
                    SmileyConfig.cloudVoiceVolume,
                    () -> smiley$cancelled(speechId));
        } catch (Throwable t) {
            System.err.println("[Smiley OpenAL] Better Voice playback (pcm) failed:");
            t.printStackTrace();
        }
        // As in playAudioStream, the original method is cancelled whether or not playback
        // succeeded.
        ci.cancel();
    }

    /**
     * Cancellation: a voice is cut if its speechId is no longer current
     * or AiAPI.cancelCurrentSpeech is set.
     */
    private static boolean smiley$cancelled(long speechId) {
        try {
            // A speech whose id is no longer current is cut at once. If this lookup throws, the
            // decision falls to the AiAPI flag instead.
            if (!SpeechPlayback.isCurrent(speechId)) {
                return true;
            }
        } catch (Throwable ignored) {
            // fall through to the AiAPI check
        }

        try {
            return AiAPI.cancelCurrentSpeech;
        } catch (Throwable ignored) {
            // If reading the flag throws, the method reports not cancelled, so playback continues.
            return false;
        }
    }
}
