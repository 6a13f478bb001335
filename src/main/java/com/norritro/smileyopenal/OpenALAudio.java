/*
 * Records microphone audio into an in-memory 16-bit mono buffer and plays PCM back through OpenAL.
 * startCapture opens a capture device and starts a daemon thread running captureLoop, which drains
 * available samples, applies SmileyConfig.micGain, appends little-endian bytes to captureStream
 * and updates audioLevel. stopCapture clears the recording flag, waits for that thread, closes the
 * device and returns the bytes. The capture fields are static and shared between the caller and
 * the recorder thread, so stopCapture only returns data after a successful startCapture. Every
 * playback entry point converts its input to mono floats and ends in playMonoFloat, which blocks
 * until the source stops; the mic test and test tone run these paths on their own daemon threads,
 * guarded by testBusy and reporting through testStatus.
 */
package com.norritro.smileyopenal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

/**
 * OpenAL helper used by the Smiley OpenAL mod.
 *
 * Recording:  opens the microphone through ALC_EXT_CAPTURE and returns 16-bit mono PCM.
 * Playback:   plays float PCM through a single OpenAL source.
 */
public final class OpenALAudio {

    /**
     * Only static members; the class is never instantiated.
     */
    private OpenALAudio() {
    }

    // ---- constants ------------------------------------------------------------------------

    /** PCM sample rate used for both recording and playback. */
    public static final int SAMPLE_RATE = 16_000;

    // ---- recording state --------------------------------------------------------------------

    private static long                        captureDevice = 0L;
    /**
     * Written under the class lock by startCapture and stopCapture, and read without the lock by
     * the recorder thread and the UI; clearing it is what ends captureLoop.
     */
    private static volatile boolean            recording     = false;
    private static Thread                      captureThread = null;
    /**
     * A new stream is made on each startCapture, so every recording starts empty; only the
     * recorder thread writes to it while recording is true.
     */
    private static ByteArrayOutputStream       captureStream = null;

    /** Smoothed 0..1 loudness of the most recent mic input, for the config screen meter. */
    private static volatile double audioLevel = 0.0D;

    // ---- recording --------------------------------------------------------------------------

    /** @return whether this system’s OpenAL build supports microphone capture. */
    public static boolean canCapture() {
        // Queried with a 0 device handle, so it asks about the OpenAL implementation rather than
        // an opened device.
        return ALC10.alcIsExtensionPresent(0L, "ALC_EXT_CAPTURE");
    }

    /** opens the default microphone and starts pulling PCM on a background thread. */
    public static synchronized void startCapture() {
        // Calls made while a recording runs are ignored, so the existing stream and thread stay in
        // place.
        if (recording) {
            return;
        }
        if (!canCapture()) {
            System.err.println("[Smiley OpenAL] ALC_EXT_CAPTURE not supported on this system!");
            return;
        }

        // pick the default input device if we can
        String deviceName = null;
        // Without enumeration, deviceName stays null, which asks OpenAL for its default capture
        // device; with enumeration, the first listed capture device is used.
        if (ALC10.alcIsExtensionPresent(0L, "ALC_ENUMERATION_EXT")) {
            List<String> devices = ALUtil.getStringList(0L, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            if (devices != null && !devices.isEmpty()) {
                deviceName = devices.get(0);
            }
        }

        // The last argument is the capture buffer size in samples: SAMPLE_RATE samples is one
        // second at 16 kHz, which captureLoop must drain before it fills.
        captureDevice = ALC11.alcCaptureOpenDevice(deviceName, SAMPLE_RATE, AL10.AL_FORMAT_MONO16, SAMPLE_RATE);
        // If the named device will not open, retry once with the default device before giving up.
        if (captureDevice == 0L && deviceName != null) {
            captureDevice = ALC11.alcCaptureOpenDevice((String) null, SAMPLE_RATE, AL10.AL_FORMAT_MONO16, SAMPLE_RATE);
        }
        if (captureDevice == 0L) {
            System.err.println("[Smiley OpenAL] Failed to open OpenAL capture device.");
            return;
        }

        // The device is started before recording is set and the thread is launched, so captureLoop
        // never polls a device that is not yet capturing.
        ALC11.alcCaptureStart(captureDevice);

        recording = true;
        audioLevel = 0.0D;
        captureStream = new ByteArrayOutputStream();
        captureThread = new Thread(OpenALAudio::captureLoop, "SmileyOpenAL-Recorder");
        // Daemon, so a recording left running does not keep the JVM alive.
        captureThread.setDaemon(true);
        captureThread.start();

        System.out.println("[Smiley OpenAL] Microphone opened. Recording...");
    }

    private static void captureLoop() {
        // At most 1024 samples are moved per pass; anything left over stays in the device buffer
        // for the next pass.
        short[] buffer = new short[1024];
        while (recording) {
            // grab whatever is available since last loop
            int available = ALC10.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
            // Nothing buffered yet, so poll again after 5 ms instead of spinning.
            if (available <= 0) {
                sleep(5);
                continue;
            }
            int toRead = Math.min(available, buffer.length);
            ALC11.alcCaptureSamples(captureDevice, buffer, toRead);

            long sumSquares = 0L;
            // Gain is read once per block, so a change takes effect on the next pass.
            float gain = SmileyConfig.micGain;
            for (int i = 0; i < toRead; i++) {
                short sample = buffer[i];
                // At exactly 1.0, samples pass through untouched; otherwise, for example, 20000 at
                // gain 2.0 becomes 40000 and is clamped to 32767.
                if (gain != 1.0f) {
                    int boosted = Math.round(sample * gain);
                    sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, boosted));
                }
                // Squares use the gained sample, so the meter reflects what is actually stored.
                sumSquares += (long) sample * sample;
                // Low byte first, then high byte: the little-endian layout that playMono16le reads
                // back.
                captureStream.write(sample & 0xFF);
                captureStream.write((sample >> 8) & 0xFF);
            }

            // smooth a simple RMS level so the config screen has something to show
            if (toRead > 0) {
                double rms = Math.sqrt((double) sumSquares / toRead);
                // Scaled so a quarter of full scale already reads 1.0: an RMS of 8192 gives about
                // 1.0, and an RMS of 2048 gives about 0.25.
                double normalized = Math.min(1.0D, rms / Short.MAX_VALUE * 4.0D);
                // An even blend of the old and new levels; silent blocks after a level of 0.8 give
                // 0.4, then 0.2.
                audioLevel = audioLevel * 0.5D + normalized * 0.5D;
            }
        }
    }

    /** stops recording and returns the PCM bytes captured since {@link #startCapture()}. */
    public static synchronized byte[] stopCapture() {
        if (!recording) {
            // Returns an empty array, never null, so callers only need to check its length.
            return new byte[0];
        }
        // Clearing the flag first makes captureLoop leave at its next check.
        recording = false;

        if (captureThread != null && captureThread.isAlive()) {
            try {
                // Gives the recorder up to 500 ms to exit before the device is closed below.
                captureThread.join(500L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag; shutdown still continues.
                Thread.currentThread().interrupt();
            }
        }
        // Cleared once the recorder has left, so a block still under way cannot set it again.
        audioLevel = 0.0D;

        if (captureDevice != 0L) {
            ALC11.alcCaptureStop(captureDevice);
            ALC11.alcCaptureCloseDevice(captureDevice);
            // Reset to 0 so later calls see no open device.
            captureDevice = 0L;
        }

        // The stream itself is left in place; the next startCapture replaces it.
        byte[] result = captureStream != null ? captureStream.toByteArray() : new byte[0];
        System.out.println("[Smiley OpenAL] Recording stopped. Captured " + result.length + " bytes.");
        return result;
    }

    public static boolean isRecording() {
        return recording;
    }

    /** @return smoothed 0..1 loudness of the most recent mic input. */
    public static double getAudioLevel() {
        return audioLevel;
    }

    // ---- playback ---------------------------------------------------------------------------

    /**
     * Plays mono float PCM in [-1, 1] at {@code sampleRate} Hz through a single OpenAL source.
     *
     * @param samples       the audio
     * @param sampleRate    Hz
     * @param volume        multiplier, 1.0 is unchanged
     * @param stopRequested checked while playing; return true to stop early. may be null
     * @return true once playback finished (or was stopped), false if no OpenAL context is current
     */
    public static boolean playMonoFloat(float[] samples, int sampleRate, float volume, BooleanSupplier stopRequested) {
        // Playback uses whatever OpenAL context is current; this class never creates one.
        long context = ALC10.alcGetCurrentContext();
        if (context == 0L) {
            System.err.println("[Smiley OpenAL] No OpenAL context available for playback.");
            return false;
        }
        long device = ALC10.alcGetContextsDevice(context);
        // Builds ALC and AL capabilities for that device and binds them to the calling thread, so
        // the AL10 calls below also work on worker threads such as the test threads.
        AL.setCurrentThread(AL.createCapabilities(ALC.createCapabilities(device)));

        // convert to 16-bit PCM
        short[] pcm = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Volume is applied before clipping: a sample of 0.6 at volume 2.0 becomes 1.2, is
            // clipped to 1.0 and stored as 32767.
            float scaled = Math.max(-1.0F, Math.min(1.0F, samples[i] * volume));
            pcm[i] = (short) (scaled * Short.MAX_VALUE);
        }

        // One source and one buffer per call; the finally block releases both on every exit path.
        int source = AL10.alGenSources();
        int buffer = AL10.alGenBuffers();
        try {
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, pcm, sampleRate);
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
            AL10.alSourcePlay(source);

            // Blocks the caller, checking the source state and stopRequested every 20 ms until
            // playback ends.
            while (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                if (stopRequested != null && stopRequested.getAsBoolean()) {
                    AL10.alSourceStop(source);
                    return true;
                }
                sleep(20);
            }
            return true;
        } finally {
            // The buffer is detached from the source first, because OpenAL will not delete a
            // buffer that is still attached to a source.
            AL10.alSourcei(source, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffer);
        }
    }

    /** plays little-endian 16-bit mono PCM. */
    public static boolean playMono16le(byte[] pcm16le, int sampleRate, float volume, BooleanSupplier stopRequested) {
        // Fewer than two bytes cannot hold a single sample.
        if (pcm16le == null || pcm16le.length < 2) {
            return false;
        }
        // An odd trailing byte is dropped.
        int sampleCount = pcm16le.length / 2;
        float[] samples = new float[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            int lo = pcm16le[i * 2] & 0xFF;
            // hi keeps its sign while lo is masked, so the bytes (0x00, 0x80) give -32768, which
            // maps to -1.0, and (0xFF, 0x7F) give 32767, about 0.99997.
            int hi = pcm16le[i * 2 + 1];
            short value = (short) (lo | (hi << 8));
            samples[i] = value / 32768.0F;
        }
        return playMonoFloat(samples, sampleRate, volume, stopRequested);
    }

    /**
     * plays raw 8- or 16-bit PCM by down-mixing to mono float and handing it
     * straight to OpenAL.
     */
    public static boolean playPcm(byte[] data, int sampleRate, int channels, int sampleSizeBits,
                                  boolean bigEndian, float volume, BooleanSupplier stopRequested) {
        if (data == null || data.length == 0) {
            return false;
        }
        // Channel counts below 1 are treated as mono, and sample sizes under 8 bits as one byte.
        int numChannels = Math.max(1, channels);
        int bytesPerSample = Math.max(1, sampleSizeBits / 8);
        int frameSize = bytesPerSample * numChannels;
        // Partial frames at the end are ignored: stereo 16-bit audio has a frameSize of 4, so 10
        // bytes give 2 frames.
        int frameCount = data.length / frameSize;
        if (frameCount <= 0) {
            return false;
        }

        float[] samples = new float[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            int offset = frame * frameSize;
            float sum = 0.0F;
            for (int ch = 0; ch < numChannels; ch++) {
                int sampleOffset = offset + ch * bytesPerSample;
                float value;
                // Sizes above 16 bits still read only the first two bytes of each sample.
                if (bytesPerSample >= 2) {
                    int lo;
                    int hi;
                    if (bigEndian) {
                        hi = data[sampleOffset];
                        lo = data[sampleOffset + 1] & 0xFF;
                    } else {
                        lo = data[sampleOffset] & 0xFF;
                        hi = data[sampleOffset + 1];
                    }
                    value = ((short) (lo | (hi << 8))) / 32768.0F;
                } else {
                    // 8-bit samples are unsigned and centred on 128: byte 0 gives -1.0, 128 gives
                    // 0, and 255 gives about 0.99.
                    value = ((data[sampleOffset] & 0xFF) - 128) / 128.0F;
                }
                sum += value;
            }
            // Channels are averaged, so a full-scale left channel with a silent right channel
            // plays at half level.
            samples[frame] = sum / numChannels;
        }
        return playMonoFloat(samples, sampleRate, volume, stopRequested);
    }

    // ---- mic test (runs in the config screen) --------------------------------------------

    /** status text of the last mic test or test tone, shown on the config screen. */
    private static volatile String testStatus = "";
    /**
     * Shared by the mic test and the test tone so only one runs at a time; it is set on the
     * calling thread and cleared in the worker's finally block.
     */
    private static volatile boolean testBusy  = false;

    public static String getTestStatus() {
        return testStatus;
    }

    public static boolean isTestBusy() {
        return testBusy;
    }

    /** records for {@code seconds} then plays the result back through the speaker with the voice volume applied. */
    public static void startMicTest(final int seconds) {
        // Refuses to start while another test is running or a recording is already active.
        if (testBusy || recording) {
            return;
        }
        testBusy = true;
        Thread t = new Thread(() -> {
            try {
                testStatus = "Recording... speak now";
                startCapture();
                // startCapture reports failure only by leaving recording false.
                if (!recording) {
                    testStatus = "Failed: could not open microphone";
                    return;
                }
                long end = System.currentTimeMillis() + seconds * 1000L;
                // Ends early if something else stops the recording before the time is up.
                while (System.currentTimeMillis() < end && recording) {
                    sleep(50);
                }
                byte[] pcm = stopCapture();
                if (pcm.length < 2) {
                    testStatus = "Failed: no audio captured";
                    return;
                }
                testStatus = "Playing back...";
                // Plays at the recorded 16 kHz with no stop supplier, so playback always runs to
                // the end.
                boolean ok = playMono16le(pcm, SAMPLE_RATE, SmileyConfig.voiceVolume, null);
                testStatus = ok ? "Done. If you heard yourself, the microphone works." : "Recorded fine, but playback failed (no audio device).";
            } catch (Throwable throwable) {
                testStatus = "Failed: " + throwable;
            } finally {
                testBusy = false;
            }
        }, "SmileyOpenAL-MicTest");
        t.setDaemon(true);
        t.start();
    }

    /** plays a one-second 440 Hz test tone so the user can check the playback volume. */
    public static void playTestTone(final float volume) {
        // Checks only testBusy, not whether a recording is active.
        if (testBusy) {
            return;
        }
        testBusy = true;
        Thread t = new Thread(() -> {
            try {
                testStatus = "Playing test tone...";
                // n is both the sample count and the sample rate, so the tone lasts one second and
                // sin(2π·440·i/n) is a 440 Hz wave.
                int n = 22050;
                float[] tone = new float[n];
                for (int i = 0; i < n; i++) {
                    // Linear fade-in and fade-out over the first and last 10 percent (2205
                    // samples): at i = 1000 the envelope is about 0.45, and in the middle it is
                    // 1.0; the peak amplitude is 0.35.
                    double env = Math.min(1.0D, Math.min(i, n - i) / (n * 0.10D));
                    tone[i] = (float) (Math.sin(2.0D * Math.PI * 440.0D * i / n) * 0.35D * env);
                }
                boolean ok = playMonoFloat(tone, n, volume, null);
                testStatus = ok ? "Tone finished." : "Failed: no audio device.";
            } catch (Throwable throwable) {
                testStatus = "Failed: " + throwable;
            } finally {
                testBusy = false;
            }
        }, "SmileyOpenAL-Tone");
        t.setDaemon(true);
        t.start();
    }

    // ---- utils ------------------------------------------------------------------------------

    /** reads a stream fully into a byte array. */
    public static byte[] readAll(InputStream in) throws IOException {
        // Reads in 8 KB chunks until the end of the stream; the stream is not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An interrupt ends the sleep early and sets the interrupt flag again instead of throwing.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
