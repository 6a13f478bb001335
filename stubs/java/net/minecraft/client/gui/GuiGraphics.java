/*
 * Stand-in for the game's renderer: there is nothing to paint on, so fills are dropped and each
 * drawn text is kept with its position and colour, for the start to print what a screen shows.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {

    public record Text(String text, int x, int y, int color) {
    }

    public final List<Text> texts = new ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, x, y, color & 0xFFFFFF));
        return x + font.m_92895_(text);
    }
}
