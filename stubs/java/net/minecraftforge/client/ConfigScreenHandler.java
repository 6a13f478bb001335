/*
 * Stand-in for the mod loader's (Forge's) config screen extension point: the Mods list's Config
 * button calls the factory with the game and the current screen.
 */
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
