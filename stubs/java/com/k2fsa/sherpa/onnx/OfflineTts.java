/*
 * Stand-in for sherpa-onnx's offline speech engine, which no registry here serves: only the
 * sample rate that its voice is generated at.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTts {

    private final int sampleRate;

    public OfflineTts(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
