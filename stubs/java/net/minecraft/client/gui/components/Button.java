/*
 * Stand-in for the game's button: a label, bounds and a press action, built the game's way.
 * It draws its label centred in white, and the start presses it by its label.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {

    public interface OnPress {
        void onPress(Button button);
    }

    public final Component message;
    private final OnPress onPress;
    private final int x, y, width, height;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void press() {
        onPress.onPress(this);
    }

    /**
     * Unlike Minecraft's button, this draws no background and always draws the label white; the
     * game's button greys the label when inactive.
     */
    public void render(GuiGraphics g) {
        String label = message.getString();
        int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(label);
        g.m_280056_(Minecraft.m_91087_().f_91062_, label, x + (width - textWidth) / 2, y + (height - 8) / 2, 0xFFFFFF, true);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
