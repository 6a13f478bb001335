/*
 * Stand-in for the companion mod's local voice: instead of a speech engine it makes 16-bit
 * little-endian mono PCM with a short tone for each word of the text, at the engine's sample
 * rate, or 22050 Hz while no engine is loaded.
 */
package varmite.verity.entity.AI;

import com.k2fsa.sherpa.onnx.OfflineTts;

public class VerityLocalTTS {

    public static final double SECONDS_PER_WORD = 0.2;

    private static OfflineTts ttsEngine;

    public static byte[] generateSpeech(String text) {
        String trimmed = text.trim();
        String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        int rate = ttsEngine != null ? ttsEngine.getSampleRate() : 22050;
        int perWord = (int) (rate * SECONDS_PER_WORD);
        byte[] pcm = new byte[words.length * perWord * 2];
        for (int w = 0; w < words.length; w++) {
            double frequency = 200.0 + 30.0 * (words[w].length() % 10);
            for (int i = 0; i < perWord; i++) {
                short sample = (short) (Math.sin(2.0 * Math.PI * frequency * i / rate) * 0.3 * 32767);
                int at = (w * perWord + i) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }
}
