/*
 * Helpers the tests share. They write and read the config file, open the config screen the
 * Mods-list way and read the current screen, and press buttons by label prefix. They also read the
 * drawn texts, including two rows at fixed offsets from the bottom that serve as status and level
 * meter, and they time calls and poll for conditions.
 */
package com.norritro.smileyopenal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import standin.StandInGame;

/** What the tests share: the config file, the screen and what it shows, and timing. */
final class Jobs {

    /**
     * Relative, so it resolves against the working directory; StartTest resolves it against its
     * own folders instead.
     */
    static final Path CONFIG = Path.of("config", "smileyopenal.properties");

    private Jobs() {
    }

    static void writeConfig(String properties) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        // Replaces the whole file, so keys left out are absent rather than kept.
        Files.writeString(CONFIG, properties);
    }

    static String config() throws IOException {
        return Files.readString(CONFIG);
    }

    static Screen openScreen() {
        return StandInGame.openConfigScreen();
    }

    static Screen current() {
        return Minecraft.m_91087_().screen;
    }

    static void click(String label) {
        // Matching is by prefix, and the first button added wins, so "Verity" alone is enough.
        if (!current().press(label)) {
            throw new AssertionError("no button " + label);
        }
    }

    static List<String> texts() {
        return StandInGame.drawn().stream().map(GuiGraphics.Text::text).toList();
    }

    /** The text the screen draws on the given row, or "" where it draws none. */
    static String row(int y) {
        // With texts sorted by y, then x, this is the leftmost text on that row.
        return StandInGame.drawn().stream().filter(t -> t.y() == y).map(GuiGraphics.Text::text)
                .findFirst().orElse("");
    }

    static String status() {
        // 240 - 40 gives row 200; the meter below is at 212.
        return row(Minecraft.HEIGHT - 40);
    }

    static String meter() {
        return row(Minecraft.HEIGHT - 28);
    }

    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so one already true returns at once. A
        // timeout may overshoot by up to one 20 ms sleep.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    interface Call {
        void run() throws Exception;
    }

    static long millis(Call call) throws Exception {
        long start = System.nanoTime();
        call.run();
        // Elapsed time truncated to whole milliseconds.
        return (System.nanoTime() - start) / 1_000_000;
    }
}
