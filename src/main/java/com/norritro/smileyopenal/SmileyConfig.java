/*
 * Holds three multipliers in static volatile fields and stores them in a properties file under a
 * relative config directory. load replaces each field only when its key is present and parses, and
 * writes the defaults out when the file is absent; save always writes all three fields. Both
 * methods catch and log every error, so a bad or unwritable file never reaches the caller. They
 * share the file field, which whichever runs first sets.
 */
package com.norritro.smileyopenal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Persists the audio tweaks to {@code config/smileyopenal.properties}.
 *
 * Everything here is plain floats read by the recorder/player on their worker threads, so the
 * fields are volatile and writes are simple.
 *
 * All three values are unitless multipliers:
 *
 * • {@link #voiceVolume}      – local Verity voice playback (OpenAL path).
 * • {@link #cloudVoiceVolume} – cloud voice volume.
 * • {@link #micGain}          – microphone input gain applied to the captured PCM.
 *
 * 1.0 = unchanged. Values are kept between 0.5x and 10x.
 */
public final class SmileyConfig {

    /**
     * These initializers are the defaults; the screen's reset button repeats the same three
     * numbers, so change both together.
     */
    public static volatile float voiceVolume      = 2.0f; // x times; how loud Verity's voice plays back locally
    public static volatile float cloudVoiceVolume = 4.0f; // x times; cloud voice volume
    public static volatile float micGain          = 1.0f; // x mic input

    /**
     * The range is enforced by clamp on values read from disk and by the screen's cycle.
     */
    public static final float MIN_VOLUME = 0.5f;
    public static final float MAX_VOLUME = 10.0f;

    /**
     * The path is relative to the working directory.
     */
    private static File file;

    private SmileyConfig() {
    }

    /** loads settings from disk, falling back to defaults for anything missing or invalid. */
    public static void load() {
        try {
            file = new File("config", "smileyopenal.properties");
            // On first run, write the defaults so there is a file to edit.
            if (!file.exists()) {
                save();
                return;
            }

            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
            }

            // Each current value is the fallback, so a missing or broken key leaves that field
            // unchanged.
            voiceVolume = read(properties, "voiceVolume", voiceVolume);
            cloudVoiceVolume = read(properties, "cloudVoiceVolume", cloudVoiceVolume);
            micGain = read(properties, "micGain", micGain);
        } catch (Throwable throwable) {
            System.err.println("[Smiley OpenAL] Could not load config, using defaults: " + throwable);
        }
    }

    /** persists the current settings to disk. */
    public static void save() {
        try {
            if (file == null) {
                file = new File("config", "smileyopenal.properties");
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }

            Properties properties = new Properties();
            properties.setProperty("voiceVolume", Float.toString(voiceVolume));
            properties.setProperty("cloudVoiceVolume", Float.toString(cloudVoiceVolume));
            properties.setProperty("micGain", Float.toString(micGain));
            try (FileOutputStream output = new FileOutputStream(file)) {
                properties.store(output, "Smiley OpenAL settings. Volumes are multipliers (1.0 = unchanged).");
            }
        } catch (Throwable throwable) {
            System.err.println("[Smiley OpenAL] Could not save config: " + throwable);
        }
    }

    private static float read(Properties properties, String key, float fallback) {
        try {
            String raw = properties.getProperty(key);
            if (raw == null) return fallback;
            // Parsed values are clamped: 0.2 becomes 0.5 and 25 becomes 10.
            return clamp(Float.parseFloat(raw.trim()));
        } catch (Throwable throwable) {
            return fallback;
        }
    }

    public static float clamp(float value) {
        if (value < MIN_VOLUME) return MIN_VOLUME;
        if (value > MAX_VOLUME) return MAX_VOLUME;
        return value;
    }
}
