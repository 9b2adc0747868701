// Stand-in for Minecraft's KeyboardHandler: routes a key press to the open screen or to the key mappings, posts InputEvent.Key, and keeps the held keys; the clipboard is not kept.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    /** A GLFW key action (InputConstants.PRESS / RELEASE): an open screen gets presses; without one, the bound mappings are set down and clicked. */
    public void keyPress(int action, KeyEvent event) {
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        Screen screen = Minecraft.getInstance().screen;
        if (action == InputConstants.RELEASE) {
            heldKeys.remove(event.key());
            KeyMapping.set(key, false);
        } else {
            heldKeys.add(event.key());
            if (screen != null) {
                screen.keyPressed(event);
            } else {
                KeyMapping.set(key, true);
                KeyMapping.click(key);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key());
    }

    /** Whether the GLFW key is held now. */
    public boolean isKeyDown(int glfwKey) { return heldKeys.contains(glfwKey); }

    /** No system clipboard here; nothing reads the copied text back. */
    public void setClipboard(String text) { }
}
