/*
 * Stand-in for the game's font: a fixed-width font, 6 pixels a character, 9 high.
 */
package net.minecraft.client.gui;

public class Font {

    public int m_92895_(String text) {
        return text.length() * 6;
    }
}
