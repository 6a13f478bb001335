/*
 * Stand-in for the companion mod's microphone recorder. The mod's mixin replaces all four methods,
 * so these bodies only say that the original recorder ran.
 */
package varmite.verity.client.audio;

public class MicrophoneRecorder {

    public void startRecording() {
        throw new IllegalStateException("the original recorder ran");
    }

    public byte[] stopRecording() {
        throw new IllegalStateException("the original recorder ran");
    }

    public boolean isRecording() {
        throw new IllegalStateException("the original recorder ran");
    }

    public double getAudioLevel() {
        throw new IllegalStateException("the original recorder ran");
    }
}
