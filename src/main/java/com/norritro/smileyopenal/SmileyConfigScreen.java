/*
 * Builds a settings screen with three cycling value buttons, two test buttons, a reset button and
 * a done button, stacked in one centred column. Each value click steps the matching SmileyConfig
 * field and saves it, then replaces this screen with a fresh instance, whose setup reloads the
 * file and rebuilds the labels. The render method fills a backdrop and draws the title and hint,
 * the last test status from OpenALAudio and, while recording, a text level meter polled every
 * frame. Leaving through Done or ESC saves and returns to the parent screen.
 */
package com.norritro.smileyopenal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * In-game settings screen (opened from Mods -> Smiley OpenAL -> Config).
 *
 * Lets the user:
 *   - change the Verity voice volume,
 *   - change the cloud voice volume,
 *   - change the microphone gain,
 *   - play a test tone (checks playback volume),
 *   - test the microphone (records three seconds and plays them back).
 *
 * Every change is a single click on a cycling button, and settings are
 * saved to disk immediately so the values survive the next launch.
 */
public class SmileyConfigScreen extends Screen {

    private static final int STEP_SMALL = 1;

    /**
     * Screen to return to on Done or ESC; it is passed on to every rebuilt copy.
     */
    private final Screen parent;

    private Button voiceButton;
    private Button cloudButton;
    private Button micButton;

    public SmileyConfigScreen(Screen parent) {
        super(Component.m_237113_("Smiley OpenAL"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Reloads from disk every time the screen is built, which is why each change is saved
        // before the rebuild.
        SmileyConfig.load();

        int centerX = this.f_96543_ / 2;
        // The column starts at a sixth of the height but no higher than y = 40; with top at 40,
        // the rows fall at 40, 64 and 88, the tests at 120 and 144, reset at 176 and Done at 200.
        int top = Math.max(40, this.f_96544_ / 6);
        int buttonWidth = 220;
        int buttonHeight = 20;
        int spacing = 24;

        this.voiceButton = this.m_142416_(Button.m_253074_(voiceLabel(), b -> {
            // save must run before refreshLabels, because the rebuilt screen loads from disk and
            // would otherwise show the older stored value.
            SmileyConfig.voiceVolume = cycle(SmileyConfig.voiceVolume);
            SmileyConfig.save();
            refreshLabels();
        }).m_252987_(centerX - buttonWidth / 2, top, buttonWidth, buttonHeight).m_253136_());

        this.cloudButton = this.m_142416_(Button.m_253074_(cloudLabel(), b -> {
            SmileyConfig.cloudVoiceVolume = cycle(SmileyConfig.cloudVoiceVolume);
            SmileyConfig.save();
            refreshLabels();
        }).m_252987_(centerX - buttonWidth / 2, top + spacing, buttonWidth, buttonHeight).m_253136_());

        this.micButton = this.m_142416_(Button.m_253074_(micLabel(), b -> {
            SmileyConfig.micGain = cycle(SmileyConfig.micGain);
            SmileyConfig.save();
            refreshLabels();
        }).m_252987_(centerX - buttonWidth / 2, top + spacing * 2, buttonWidth, buttonHeight).m_253136_());

        int row = top + spacing * 2 + 32;
        // The tone uses the voice volume, so it previews the Verity voice setting.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Play test sound"),
                b -> OpenALAudio.playTestTone(SmileyConfig.voiceVolume))
                .m_252987_(centerX - buttonWidth / 2, row, buttonWidth, buttonHeight).m_253136_());

        // The status line and the level meter below show this test's progress.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Test microphone (3s)"),
                b -> OpenALAudio.startMicTest(3))
                .m_252987_(centerX - buttonWidth / 2, row + spacing, buttonWidth, buttonHeight).m_253136_());

        row += spacing * 2 + 8;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset to defaults"), b -> {
            // Mirrors the field initializers in SmileyConfig.
            SmileyConfig.voiceVolume = 2.0f;
            SmileyConfig.cloudVoiceVolume = 4.0f;
            SmileyConfig.micGain = 1.0f;
            SmileyConfig.save();
            refreshLabels();
        }).m_252987_(centerX - buttonWidth / 2, row, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> {
            SmileyConfig.save();
            Minecraft.m_91087_().m_91152_(this.parent);
        }).m_252987_(centerX - buttonWidth / 2, row + spacing, buttonWidth, buttonHeight).m_253136_());
    }

    /** cycles 0.5x .. 10x: 0.5x steps below 4x, 1x steps above, wrapping back to 0.5x. */
    private static float cycle(float current) {
        // For example, 3.5 goes to 4.0, 4.0 goes to 5.0, and 10.0 goes to 11.0, which wraps to
        // 0.5; a loaded 9.7 goes to 10.7 and also wraps.
        float next = current + (current < 4.0f ? 0.5f : 1.0f);
        if (next > SmileyConfig.MAX_VOLUME) {
            next = SmileyConfig.MIN_VOLUME;
        }
        return SmileyConfig.clamp(next);
    }

    private static String fmt(float value) {
        return String.format("%.1fx", value);
    }

    private Component voiceLabel() {
        return Component.m_237113_("Verity voice volume: " + fmt(SmileyConfig.voiceVolume));
    }

    private Component cloudLabel() {
        return Component.m_237113_("Cloud voice volume: " + fmt(SmileyConfig.cloudVoiceVolume));
    }

    private Component micLabel() {
        return Component.m_237113_("Microphone sensitivity: " + fmt(SmileyConfig.micGain));
    }

    private void refreshLabels() {
        // rebuild so the cycle buttons show the new value
        Minecraft.m_91087_().m_91152_(new SmileyConfigScreen(this.parent));
    }

    // ---- rendering --------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0101010);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        Minecraft mc = Minecraft.m_91087_();
        int cx = this.f_96543_ / 2;

        String title = "Smiley OpenAL";
        g.m_280056_(mc.f_91062_, title, cx - mc.f_91062_.m_92895_(title) / 2, 16, 0xFFFFFF, true);

        String hint = "Click a value to change it. Higher = louder.";
        g.m_280056_(mc.f_91062_, hint, cx - mc.f_91062_.m_92895_(hint) / 2, 28, 0xA0A0A0, false);

        // test status line
        String status = OpenALAudio.getTestStatus();
        if (status != null && !status.isEmpty()) {
            // Only messages starting with "Failed" get the error colour; all others, including the
            // mic test's playback-failure note, use the success colour.
            int color = status.startsWith("Failed") ? 0xFF6060 : 0x80FF80;
            g.m_280056_(mc.f_91062_, status, cx - mc.f_91062_.m_92895_(status) / 2, this.f_96544_ - 40, color, false);
        }

        // mic meter while recording
        if (OpenALAudio.isRecording()) {
            String bar = "Level: " + bar(OpenALAudio.getAudioLevel());
            g.m_280056_(mc.f_91062_, bar, cx - mc.f_91062_.m_92895_(bar) / 2, this.f_96544_ - 28, 0xFFFF80, false);
        }
    }

    private static String bar(double level) {
        // The level is clamped to 0..1 and rounded to 20 cells: 0.37 gives 7 filled cells and 13
        // empty ones.
        int cells = (int) Math.round(Math.max(0.0, Math.min(1.0, level)) * 20);
        StringBuilder sb = new StringBuilder(22);
        for (int i = 0; i < 20; i++) {
            sb.append(i < cells ? '|' : '.');
        }
        return sb.toString();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESC saves and returns to the parent, the same as Done, and is consumed so the default
        // handling does not also run.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            SmileyConfig.save();
            Minecraft.m_91087_().m_91152_(this.parent);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
