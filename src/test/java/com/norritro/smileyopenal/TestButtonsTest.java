/*
 * Clicks the config screen's test buttons and follows their progress by polling the status and
 * meter rows, with OpenALAudio.isTestBusy telling when a test has ended. Both buttons are expected
 * to refuse to start while a test or an outside recording is running.
 */
package com.norritro.smileyopenal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import varmite.verity.client.audio.MicrophoneRecorder;

/** The config screen's test buttons, on the stand-in speaker and microphone. */
class TestButtonsTest {

    @BeforeEach
    void openScreen() {
        // Each test starts on a freshly built config screen.
        Jobs.openScreen();
    }

    @Test
    void playTestSoundPlaysAOneSecondToneAndSaysWhenItIsDone() throws Exception {
        long ms = Jobs.millis(() -> {
            Jobs.click("Play test sound");
            Jobs.await(() -> Jobs.status().equals("Playing test tone..."), 1000);
            Jobs.await(() -> Jobs.status().equals("Tone finished."), 6000);
        });
        // Expected to take at least 900 ms in total, for a one-second tone.
        assertTrue(ms >= 900, ms + " ms");
    }

    @Test
    void theMicrophoneTestRecordsShowsTheLevelAndPlaysTheRecordingBack() throws Exception {
        List<String> statuses = new ArrayList<>();
        Set<String> meters = new HashSet<>();
        long ms = Jobs.millis(() -> {
            Jobs.click("Test microphone (3s)");
            Jobs.await(() -> {
                String status = Jobs.status();
                // Records each change of status, skipping repeats, and every non-empty meter text
                // until no test is busy.
                if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) {
                    statuses.add(status);
                }
                if (!Jobs.meter().isEmpty()) {
                    meters.add(Jobs.meter());
                }
                return !OpenALAudio.isTestBusy();
            }, 10000);
        });
        assertEquals(List.of("Recording... speak now", "Playing back...",
                "Done. If you heard yourself, the microphone works."),
                statuses.subList(statuses.indexOf("Recording... speak now"), statuses.size()));
        // At least two distinct readings mean the level moved while recording.
        assertTrue(meters.size() >= 2 && meters.stream().allMatch(m -> m.startsWith("Level: ")), meters.toString());
        // At least the 3 s of recording.
        assertTrue(ms >= 3000, ms + " ms");
    }

    @Test
    void aTestIsRefusedWhileAnotherTestOrARecordingRuns() throws Exception {
        MicrophoneRecorder recorder = new MicrophoneRecorder();
        recorder.startRecording();
        Jobs.click("Test microphone (3s)");
        // A recording running outside the screen is expected to keep the microphone test from
        // starting.
        assertFalse(OpenALAudio.isTestBusy());
        recorder.stopRecording();

        Jobs.click("Play test sound");
        // With the tone playing, this click is expected to be ignored, so the tone's own status is
        // the last one.
        Jobs.click("Test microphone (3s)");
        Jobs.await(() -> !OpenALAudio.isTestBusy(), 6000);
        assertEquals("Tone finished.", Jobs.status());

        Jobs.click("Test microphone (3s)");
        Jobs.await(() -> Jobs.status().equals("Recording... speak now"), 1000);
        // The reverse case: the tone is refused while the microphone test runs.
        Jobs.click("Play test sound");
        Thread.sleep(200);
        assertEquals("Recording... speak now", Jobs.status());
        Jobs.await(() -> !OpenALAudio.isTestBusy(), 10000);
        assertTrue(Jobs.status().startsWith("Done."), Jobs.status());
    }
}
