/*
 * Stand-in for the game's client (Minecraft 1.20.1), which is not to be had here: one instance,
 * its font and the current screen. Setting a screen builds it at a fixed window size, as the game
 * does with its GUI-scaled window (854x480 at GUI scale 2).
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {

    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font f_91062_ = new Font();

    /** The screen on display; null when the game shows none. */
    public volatile Screen screen;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(WIDTH, HEIGHT);
        }
    }
}
