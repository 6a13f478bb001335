/*
 * Checks that SmileyConfig reads config/smileyopenal.properties, and checks the config screen
 * reached through StandInGame's Mods-list path. It covers the texts the screen draws, value
 * buttons that step, save and rebuild, reset, and leaving by Done or Escape. @BeforeEach writes
 * the defaults 2.0, 4.0 and 1.0 to the file, but the static fields change only when load or the
 * screen sets them.
 */
package com.norritro.smileyopenal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lwjgl.glfw.GLFW;
import standin.StandInGame;

/** Settings on disk and the config screen. */
class ConfigScreenTest {

    /**
     * Listed as voice, cloud, mic, so one assertion compares all three.
     */
    private static List<Float> values() {
        return List.of(SmileyConfig.voiceVolume, SmileyConfig.cloudVoiceVolume, SmileyConfig.micGain);
    }

    @BeforeEach
    void defaults() throws Exception {
        Jobs.writeConfig("voiceVolume=2.0\ncloudVoiceVolume=4.0\nmicGain=1.0\n");
    }

    @Test
    void settingsAreReadBackAtTheNextStart() throws Exception {
        Jobs.writeConfig("voiceVolume=3.5\ncloudVoiceVolume=7.0\nmicGain=0.5\n");
        SmileyConfig.load();
        assertEquals(List.of(3.5f, 7.0f, 0.5f), values());
    }

    @Test
    void loadClampsValuesAndKeepsTheOldOneForMissingOrBrokenKeys() throws Exception {
        Jobs.writeConfig("voiceVolume=0.2\ncloudVoiceVolume=25\nmicGain=1.5\n");
        SmileyConfig.load();
        // Expected clamping: 0.2 is raised to the 0.5 floor, 25 is cut to the 10.0 ceiling, and
        // 1.5 is kept.
        assertEquals(List.of(0.5f, 10.0f, 1.5f), values());

        // "loud" does not parse, cloudVoiceVolume is empty and micGain is absent. The values from
        // the load just above must therefore survive.
        Jobs.writeConfig("voiceVolume=loud\ncloudVoiceVolume=\n");
        SmileyConfig.load();
        assertEquals(List.of(0.5f, 10.0f, 1.5f), values());
    }

    @Test
    void theScreenShowsTitleHintValuesAndButtons() {
        Jobs.openScreen();
        assertEquals(List.of("Smiley OpenAL", "Click a value to change it. Higher = louder.",
                "Verity voice volume: 2.0x", "Cloud voice volume: 4.0x", "Microphone sensitivity: 1.0x",
                "Play test sound", "Test microphone (3s)", "Reset to defaults", "Done"),
                Jobs.texts().subList(0, 9));
        // drawn() sorts by y, then x, so index 1 is the line under the title.
        assertEquals(0xA0A0A0, StandInGame.drawn().get(1).color());
    }

    @ParameterizedTest
    @CsvSource({"Verity voice volume, voiceVolume=2.5", "Cloud voice volume, cloudVoiceVolume=5.0",
            "Microphone sensitivity, micGain=1.5"})
    void aClickStepsTheValueSavesItAndShowsIt(String label, String saved) throws Exception {
        Jobs.openScreen();
        Screen before = Jobs.current();
        Jobs.click(label);
        assertTrue(Jobs.config().contains(saved), Jobs.config());
        // A new instance shows the screen is rebuilt after a click, not relabelled in place.
        assertNotSame(before, Jobs.current());
        // For example, "Cloud voice volume" with "cloudVoiceVolume=5.0" expects the text "Cloud
        // voice volume: 5.0x".
        assertTrue(Jobs.texts().contains(label + ": " + saved.split("=")[1] + "x"), Jobs.texts().toString());
    }

    @Test
    void theCycleStepsByHalfBelowFourByOneFromFourAndWrapsPastTen() throws Exception {
        Jobs.writeConfig("voiceVolume=3.5\ncloudVoiceVolume=10.0\nmicGain=9.7\n");
        Jobs.openScreen();
        // Expected trace: Verity 3.5 → 4.0 (half step) → 5.0 (whole step); Cloud 10.0 wraps to
        // 0.5; Microphone 9.7 → 10.7 is past ten and wraps to 0.5.
        Jobs.click("Verity");
        Jobs.click("Verity");
        Jobs.click("Cloud");
        Jobs.click("Microphone");
        assertEquals(List.of("Verity voice volume: 5.0x", "Cloud voice volume: 0.5x", "Microphone sensitivity: 0.5x"),
                Jobs.texts().subList(2, 5));
    }

    @Test
    void resetShowsAndSavesTheDefaults() throws Exception {
        Jobs.writeConfig("voiceVolume=6.0\ncloudVoiceVolume=1.0\nmicGain=3.0\n");
        Jobs.openScreen();
        Jobs.click("Reset to defaults");
        assertEquals(List.of("Verity voice volume: 2.0x", "Cloud voice volume: 4.0x", "Microphone sensitivity: 1.0x"),
                Jobs.texts().subList(2, 5));
        // A value the file does not hold, so load must read 2.0 back, proving that reset saved.
        SmileyConfig.voiceVolume = 9.0f;
        SmileyConfig.load();
        assertEquals(List.of(2.0f, 4.0f, 1.0f), values());
    }

    @Test
    void doneAndEscapeSaveAndReturnToTheParent() throws Exception {
        Screen parent = Jobs.openScreen();
        // Set directly rather than by a click, so the file shows 3.0 only if Done itself saves.
        SmileyConfig.micGain = 3.0f;
        Jobs.click("Done");
        assertSame(parent, Jobs.current());
        assertTrue(Jobs.config().contains("micGain=3.0"), Jobs.config());

        parent = Jobs.openScreen();
        SmileyConfig.micGain = 4.0f;
        // m_7933_ is the key handler; Escape is expected to be consumed and to return true.
        assertTrue(Jobs.current().m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertSame(parent, Jobs.current());
        assertTrue(Jobs.config().contains("micGain=4.0"), Jobs.config());
    }
}
