/*
 * Runs StandInGame.main in a separate JVM with this test's class path, in a folder of its own.
 * Commands are fed on standard input, and the combined output is returned. The two tests check
 * that the first start writes the defaults and registers the screen, and that without an audio
 * device the test buttons report the failure.
 */
package com.norritro.smileyopenal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Loading the mod, and a machine without sound: the stand-in start in its own JVM and a fresh folder. */
class StartTest {

    private static String start(String folder, Map<String, String> env, String commands) throws Exception {
        Path dir = Files.createDirectories(Path.of(folder));
        // Removed so that each run is a first start.
        Files.deleteIfExists(dir.resolve(Jobs.CONFIG));
        // The property permits a JVM to attach to itself, which ByteBuddyAgent.install in boot()
        // relies on.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.attach.allowAttachSelf=true", "-cp", System.getProperty("java.class.path"),
                "standin.StandInGame").directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process game = builder.start();
        // Closing standard input ends the command loop, and main then waits for its workers and
        // exits.
        try (OutputStream in = game.getOutputStream()) {
            in.write(commands.getBytes());
        }
        // The whole output is read before waiting, so the child is never blocked on a full pipe.
        String out = new String(game.getInputStream().readAllBytes());
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        // The output is attached so that a failing exit shows what the game printed.
        assertEquals(0, game.exitValue(), out);
        return out;
    }

    @Test
    void theFirstStartWritesTheDefaultsAndRegistersTheConfigScreen() throws Exception {
        String out = start("first-start", Map.of(), "screen\n");
        assertTrue(out.contains("[Smiley OpenAL] Loaded - routing Verity audio through OpenAL."), out);
        assertTrue(out.contains("Verity voice volume: 2.0x"), out);
        String config = Files.readString(Path.of("first-start").resolve(Jobs.CONFIG));
        assertTrue(config.contains("voiceVolume=2.0") && config.contains("cloudVoiceVolume=4.0")
                && config.contains("micGain=1.0"), config);
    }

    @Test
    void withoutAudioDevicesTheTestButtonsSayWhatFailed() throws Exception {
        // ALSOFT_DRIVERS=none leaves OpenAL Soft with no backend, so there is no device to open.
        String out = start("no-sound", Map.of("ALSOFT_DRIVERS", "none"),
                "screen\nclick Play\nwait 500\nclick Test\nwait 500\n");
        // Matches printScreen's format: colour in hex, then two spaces and the text.
        assertTrue(out.contains("#FF6060  Failed: no audio device."), out);
        assertTrue(out.contains("#FF6060  Failed: could not open microphone"), out);
    }
}
