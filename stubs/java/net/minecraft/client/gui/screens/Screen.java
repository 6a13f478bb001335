/*
 * Stand-in for the game's screen: a title, a size, and the widgets that its setup adds. Building
 * clears the widgets and runs the setup; rendering draws them; a button is pressed by its label.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {

    public final Component title;
    public int f_96543_;
    public int f_96544_;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        buttons.clear();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends Button> T m_142416_(T button) {
        buttons.add(button);
        return button;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Button button : buttons) {
            button.render(g);
        }
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** @return whether a button whose label starts with the prefix was there to press. */
    public boolean press(String labelPrefix) {
        for (Button button : new ArrayList<>(buttons)) {
            if (button.message.getString().startsWith(labelPrefix)) {
                button.press();
                return true;
            }
        }
        return false;
    }
}
