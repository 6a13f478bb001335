/*
 * Stand-in start: does the part of the mod loader, the game and the companion mod that the mod
 * needs, and no more. boot() applies the mod's mixins with the real Mixin library (every class
 * the JVM loads after it goes through Mixin's transformer), opens the default OpenAL device and
 * makes a context current as the game's sound engine does, then constructs the @Mod class as the
 * loader does. main() then reads one command a line from standard input (see README.md) and
 * prints what comes back; the end of input exits.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import com.gabe.veritycartesia.tts.SpeechPlayback;
import com.gabe.veritycartesia.tts.WavPlayer;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;
import varmite.verity.client.audio.MicrophoneRecorder;
import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.AI.VerityLocalTTS;

public class StandInGame {

    /** The config that the mod jar's manifest names under MixinConfigs. */
    static final String MIXIN_CONFIG = "smileyopenal.mixins.json";
    /** The class that the loader finds by its @Mod annotation. */
    static final String MOD_CLASS = "com.norritro.smileyopenal.SmileyOpenAL";

    private static boolean booted;

    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        applyMixins();
        openSound();
        loadMod();
    }

    private static void applyMixins() {
        MixinBootstrap.init();
        Mixins.addConfiguration(MIXIN_CONFIG);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        ClassLoader appLoader = StandInGame.class.getClassLoader();
        Instrumentation instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                // The JDK's classes come from other loaders; Mixin and its ASM are left alone.
                if (loader != appLoader || className == null || redefined != null
                        || className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/")) {
                    return null;
                }
                try {
                    String name = className.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("[StandInGame] Mixin failed on " + className + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    /** As the game's sound engine does at its start; without a device the game goes on silent. */
    private static void openSound() {
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            System.out.println("[StandInGame] No OpenAL device; sound is off.");
            return;
        }
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        System.out.println("[StandInGame] OpenAL device: " + ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
    }

    /** Constructs the mod class once its @Mod id matches the modId in META-INF/mods.toml. */
    private static void loadMod() throws Exception {
        String modsToml;
        try (InputStream in = StandInGame.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            modsToml = new String(in.readAllBytes());
        }
        Matcher modId = Pattern.compile("(?m)^modId=\"([^\"]+)\"").matcher(modsToml);
        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (!modId.find() || mod == null || !mod.value().equals(modId.group(1))) {
            throw new IllegalStateException("mods.toml names no mod with the id of " + MOD_CLASS);
        }
        modClass.getDeclaredConstructor().newInstance();
    }

    /**
     * The Mods list's Config button: the registered factory, called with the current screen (a
     * stand-in Mods list) as parent. Returns that parent.
     */
    public static Screen openConfigScreen() {
        Screen parent = new Screen(Component.m_237113_("Mods")) {
        };
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(parent);
        ConfigScreenHandler.ConfigScreenFactory factory =
                ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        mc.m_91152_(factory.screenFunction().apply(mc, mc.screen));
        return parent;
    }

    /** Renders the current screen and returns what it drew, top to bottom. */
    public static List<GuiGraphics.Text> drawn() {
        GuiGraphics g = new GuiGraphics();
        Screen screen = Minecraft.m_91087_().screen;
        if (screen != null) {
            screen.m_88315_(g, 0, 0, 0.0F);
        }
        g.texts.sort(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x));
        return g.texts;
    }

    // ---- the commands ----

    private static final List<Thread> workers = new ArrayList<>();
    /** Made at the first command that needs it: a class of the companion mod loads after boot(). */
    private static MicrophoneRecorder recorder;

    public static void main(String[] args) throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        for (Thread worker : workers) {
            worker.join();
        }
        System.exit(0);
    }

    private static void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        Minecraft mc = Minecraft.m_91087_();
        switch (words[0]) {
            case "screen" -> {
                openConfigScreen();
                printScreen();
            }
            case "click" -> {
                if (mc.screen == null || !mc.screen.press(rest)) {
                    System.out.println("no button: " + rest);
                }
                printScreen();
            }
            case "key" -> {
                if (mc.screen != null) {
                    mc.screen.m_7933_(Integer.parseInt(words[1]), 0, 0);
                }
                printScreen();
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(words[1]));
                printScreen();
            }
            case "record" -> {
                recorder().startRecording();
                printRecorder();
            }
            case "stop" -> {
                System.out.println("stop: " + recorder().stopRecording().length + " bytes");
                printRecorder();
            }
            case "say" -> worker("say", () -> "returned " + VerityLocalTTS.generateSpeech(rest).length + " bytes");
            case "cloud" -> {
                long speechId = SpeechPlayback.next();
                worker("cloud", () -> {
                    WavPlayer.playAudioStream(AudioSystem.getAudioInputStream(new File(rest)), null, null, 0, speechId);
                    return "returned";
                });
            }
            case "cloudpcm" -> {
                int bits = Integer.parseInt(words[4]);
                AudioFormat format = new AudioFormat(Float.parseFloat(words[2]), bits,
                        Integer.parseInt(words[3]), bits > 8, words[5].equals("big"));
                long speechId = SpeechPlayback.next();
                worker("cloudpcm", () -> {
                    try (InputStream pcm = new FileInputStream(words[1])) {
                        WavPlayer.playPcmStream(pcm, format, null, null, 0, speechId);
                    }
                    return "returned";
                });
            }
            case "cancel" -> {
                AiAPI.cancelCurrentSpeech = words[1].equals("on");
                System.out.println("cancelCurrentSpeech: " + AiAPI.cancelCurrentSpeech);
            }
            case "next" -> System.out.println("current speech id: " + SpeechPlayback.next());
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private interface Job {
        String call() throws Exception;
    }

    /** Runs a call on a thread of its own, as the companion mod does, and says how long it took. */
    private static void worker(String name, Job job) {
        Thread thread = new Thread(() -> {
            long start = System.nanoTime();
            String result;
            try {
                result = job.call();
            } catch (Exception e) {
                result = "failed: " + e;
            }
            System.out.println(name + ": " + result + " after " + (System.nanoTime() - start) / 1_000_000 + " ms");
        }, "StandInGame-" + name);
        workers.add(thread);
        thread.start();
    }

    private static MicrophoneRecorder recorder() {
        if (recorder == null) {
            recorder = new MicrophoneRecorder();
        }
        return recorder;
    }

    private static void printRecorder() {
        System.out.printf("recording: %s, level: %.2f%n", recorder.isRecording(), recorder.getAudioLevel());
    }

    private static void printScreen() {
        Screen screen = Minecraft.m_91087_().screen;
        StringBuilder out = new StringBuilder("screen: " + (screen == null ? "none" : screen.title.getString()));
        for (GuiGraphics.Text text : drawn()) {
            out.append(String.format("%n  y=%-3d #%06X  %s", text.y(), text.color(), text.text()));
        }
        System.out.println(out);
    }
}
