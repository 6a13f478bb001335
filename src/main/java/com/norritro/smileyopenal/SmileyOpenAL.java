/*
 * Mod entry point: the constructor loads the saved settings, then registers a config screen
 * factory with Forge so the Mods list can open SmileyConfigScreen with the current screen as its
 * parent.
 */
package com.norritro.smileyopenal;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

/**
 * Smiley OpenAL entry point.
 *
 * Loads the audio settings and exposes a config screen in the Mods menu so the
 * user can change voice, cloud-voice and microphone volume.
 */
@Mod(SmileyOpenAL.MODID)
public class SmileyOpenAL {

    public static final String MODID = "smileyopenal";

    public SmileyOpenAL() {
        SmileyConfig.load();
        registerConfigScreen();

        System.out.println("[Smiley OpenAL] Loaded - routing Verity audio through OpenAL.");
    }

    /** puts us in the Mods menu "Config" button via Forge’s ConfigScreenHandler extension point. */
    private static void registerConfigScreen() {
        // Any failure here is only logged, so mod construction still completes without a config
        // screen.
        try {
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SmileyConfigScreen(parent)));
        } catch (Throwable throwable) {
            System.out.println("[Smiley OpenAL] Config screen not available on this side: " + throwable);
        }
    }
}
