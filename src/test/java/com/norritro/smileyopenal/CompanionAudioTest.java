/*
 * Checks that the companion mod's microphone recorder, local voice and cloud-voice player, as the
 * mod's mixins patch them, go through OpenAL. Recordings are decoded and measured for peak and
 * frequency. Voice calls are timed with Jobs.millis, because each call is expected to block for as
 * long as its audio plays. Cancelling, either through AiAPI.cancelCurrentSpeech or by making a
 * newer SpeechPlayback id current, is expected to cut playback short. The static gain and cancel
 * flag are shared state, so @AfterEach puts them back.
 */
package com.norritro.smileyopenal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import com.gabe.veritycartesia.tts.SpeechPlayback;
import com.gabe.veritycartesia.tts.WavPlayer;
import com.k2fsa.sherpa.onnx.OfflineTts;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import varmite.verity.client.audio.MicrophoneRecorder;
import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.AI.VerityLocalTTS;

/** The companion mod's recorder and voices, patched by the mod's mixins. */
class CompanionAudioTest {

    /**
     * Both fields are static and outlive a test, so a raised gain or a left-on cancel flag would
     * otherwise change every later test in the JVM.
     */
    @AfterEach
    void reset() {
        SmileyConfig.micGain = 1.0f;
        AiAPI.cancelCurrentSpeech = false;
    }

    /** Records until the stand-in microphone's sine comes through, and returns the samples. */
    private static short[] record() throws Exception {
        MicrophoneRecorder recorder = new MicrophoneRecorder();
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        // Polls until the level shows the sine has arrived, up to 5 s, then records 300 ms more.
        Jobs.await(() -> recorder.getAudioLevel() > 0.5, 5000);
        Thread.sleep(300);
        byte[] pcm = recorder.stopRecording();
        assertFalse(recorder.isRecording());
        // A stopped recorder is expected to report a level of exactly zero.
        assertEquals(0.0, recorder.getAudioLevel());
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian signed 16-bit: the low byte is masked to 0..255 and the sign-extended
            // high byte is shifted up. For example, 0x00 then 0x40 gives 16384. An odd trailing
            // byte is dropped by the halving above.
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }

    /** Sine PCM in the given format. */
    private static byte[] pcm(AudioFormat format, double seconds) {
        // Truncates: 22050 Hz for 1.0 s gives 22050 frames. The frame size covers every channel,
        // so 16-bit stereo at 16000 Hz for 1.0 s needs 64000 bytes.
        int frames = (int) (format.getSampleRate() * seconds);
        int bytes = format.getSampleSizeInBits() / 8;
        byte[] out = new byte[frames * format.getFrameSize()];
        for (int i = 0, at = 0; i < frames; i++) {
            // A 330 Hz sine at 0.3 of full scale, peaking near 9830. Each channel gets the same
            // value.
            int value = (int) (Math.sin(2 * Math.PI * 330 * i / format.getSampleRate()) * 0.3 * 32767);
            for (int ch = 0; ch < format.getChannels(); ch++, at += bytes) {
                if (bytes == 1) {
                    // 8-bit samples are unsigned: the high byte is shifted up by 128, so 0 becomes
                    // 128 and 9830 becomes 38 + 128 = 166.
                    out[at] = (byte) ((value >> 8) + 128);
                } else {
                    // The low byte goes first for little-endian and second for big-endian.
                    out[at + (format.isBigEndian() ? 1 : 0)] = (byte) value;
                    out[at + (format.isBigEndian() ? 0 : 1)] = (byte) (value >> 8);
                }
            }
        }
        return out;
    }

    private static long playPcmStream(AudioFormat format, double seconds, long speechId) throws Exception {
        return Jobs.millis(() -> WavPlayer.playPcmStream(new ByteArrayInputStream(pcm(format, seconds)), format,
                null, null, 0, speechId));
    }

    /** Runs the call on a thread of its own, as the companion mod does, and stops it after 300 ms. */
    private static long stoppedAfter300ms(Jobs.Call call, Runnable stop) throws Exception {
        // A one-element array lets the thread hand back its time. It stays -1 if the call threw or
        // never finished within the join.
        long[] ms = {-1};
        Thread speaker = new Thread(() -> {
            try {
                ms[0] = Jobs.millis(call);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        speaker.start();
        Thread.sleep(300);
        stop.run();
        // The 10 s limit keeps a call that ignores the stop from hanging the test. The assertion
        // below then fails it instead.
        speaker.join(10000);
        assertTrue(ms[0] >= 0, "the call failed or did not return");
        return ms[0];
    }

    @Test
    void theRecorderCapturesSixteenKilohertzMonoThroughOpenAL() throws Exception {
        short[] samples = record();
        int peak = 0;
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
            crossings += (samples[i - 1] < 0) != (samples[i] < 0) ? 1 : 0;
        }
        // The expected peak is half of full scale.
        assertEquals(16384, peak, 300);
        // Two zero crossings make one cycle, over samples/16000 seconds. For example, 880
        // crossings in 16000 samples give 440 Hz. A capture at any other rate would miss this.
        assertEquals(440.0, crossings / 2.0 / (samples.length / 16000.0), 25.0);
    }

    @Test
    void micGainScalesTheCapturedSamplesAndClipsAtFullScale() throws Exception {
        // The half-scale sine times 3 is clipped wherever |sin| >= 2/3: a little over half the samples.
        SmileyConfig.micGain = 3.0f;
        short[] samples = record();
        int top = 0;
        int bottom = 0;
        for (short sample : samples) {
            top += sample == Short.MAX_VALUE ? 1 : 0;
            bottom += sample == Short.MIN_VALUE ? 1 : 0;
        }
        // The fraction of a cycle where |sin| >= 2/3 is 1 - 2·asin(2/3)/π ≈ 1 - 0.465 = 0.535.
        assertEquals(0.535, (top + bottom) / (double) samples.length, 0.05);
        assertEquals(top, bottom, samples.length / 20.0);
    }

    @Test
    void localSpeechIsPlayedThroughOpenALAndTheCallerGetsNothing() throws Exception {
        byte[][] returned = new byte[1][];
        long ms = Jobs.millis(() -> returned[0] = VerityLocalTTS.generateSpeech("hello there friend"));
        // An empty array is expected back; the at least 550 ms means the call blocked while the
        // voice played.
        assertEquals(0, returned[0].length);
        assertTrue(ms >= 550, ms + " ms");
    }

    @Test
    void localSpeechPlaysAtTheEnginesSampleRate() throws Exception {
        Field engine = VerityLocalTTS.class.getDeclaredField("ttsEngine");
        engine.setAccessible(true);
        // Puts an engine reporting 8000 Hz into the private static field. The expected length
        // holds only if playback uses that rate.
        engine.set(null, new OfflineTts(8000));
        try {
            long ms = Jobs.millis(() -> VerityLocalTTS.generateSpeech("one two three four five"));
            assertTrue(ms >= 950, ms + " ms");
        } finally {
            // Put back whether or not the assertion passed, so later tests see the field as
            // before.
            engine.set(null, null);
        }
    }

    @Test
    void cloudVoicePlaysEachSampleLayoutThroughOpenAL() throws Exception {
        AudioFormat wav = new AudioFormat(16000, 16, 2, true, false);
        // One id, made current once and used by all three calls, so none of them is stale.
        long speechId = SpeechPlayback.next();
        long ms = Jobs.millis(() -> WavPlayer.playAudioStream(
                new AudioInputStream(new ByteArrayInputStream(pcm(wav, 1.0)), wav, 16000), null, null, 0, speechId));
        assertTrue(ms >= 950, "stream " + ms + " ms");

        // 8-bit unsigned mono and, below, big-endian stereo; each must play nearly its full
        // second.
        ms = playPcmStream(new AudioFormat(22050, 8, 1, false, false), 1.0, speechId);
        assertTrue(ms >= 950, "8-bit " + ms + " ms");
        ms = playPcmStream(new AudioFormat(16000, 16, 2, true, true), 1.0, speechId);
        assertTrue(ms >= 950, "big-endian " + ms + " ms");
    }

    @Test
    void speechStopsEarlyWhenCancelledOrNoLongerCurrent() throws Exception {
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        long ms = stoppedAfter300ms(() -> VerityLocalTTS.generateSpeech("a b c d e f g h i j k l m n o"),
                () -> AiAPI.cancelCurrentSpeech = true);
        assertTrue(ms < 1500, "local voice, cancelled: " + ms + " ms");
        ms = stoppedAfter300ms(() -> playPcmStream(format, 3.0, SpeechPlayback.next()),
                () -> AiAPI.cancelCurrentSpeech = true);
        assertTrue(ms < 1500, "cloud voice, cancelled: " + ms + " ms");
        // Cleared so that the next case is stopped only by its id going stale.
        AiAPI.cancelCurrentSpeech = false;
        ms = stoppedAfter300ms(() -> playPcmStream(format, 3.0, SpeechPlayback.next()), SpeechPlayback::next);
        assertTrue(ms < 1500, "cloud voice, no longer current: " + ms + " ms");

        // Set before the call starts, so the voice is expected to return almost at once.
        // @AfterEach clears it.
        AiAPI.cancelCurrentSpeech = true;
        ms = Jobs.millis(() -> VerityLocalTTS.generateSpeech("a b c d e f g h i j k l m n o"));
        assertTrue(ms < 300, "local voice, already cancelled: " + ms + " ms");
    }

    @Test
    void inputTooShortForASampleOrAFrameIsNotPlayed() {
        // 1 byte is less than one 16-bit sample, 3 bytes less than one 4-byte stereo frame, and 0
        // bytes is nothing at all; each is expected to be refused with false.
        assertFalse(OpenALAudio.playMono16le(new byte[1], 22050, 1.0f, null));
        assertFalse(OpenALAudio.playPcm(new byte[3], 16000, 2, 16, false, 1.0f, null));
        assertFalse(OpenALAudio.playPcm(new byte[0], 16000, 1, 8, false, 1.0f, null));
    }
}
