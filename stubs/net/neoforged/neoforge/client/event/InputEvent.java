// Stand-in for NeoForge's InputEvent: Key is posted by the KeyboardHandler after a key press or release was handled.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.input.KeyEvent;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    public static class Key extends InputEvent {
        private final KeyEvent keyEvent;
        private final int action;

        public Key(KeyEvent keyEvent, int action) {
            this.keyEvent = keyEvent;
            this.action = action;
        }

        public int getKey() { return keyEvent.key(); }
        /** GLFW action: 1 press, 0 release, 2 repeat. */
        public int getAction() { return action; }
        public int getModifiers() { return keyEvent.modifiers(); }
    }
}
