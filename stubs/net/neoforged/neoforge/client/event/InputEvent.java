// Stand-in for NeoForge's InputEvent: Key is posted by the KeyboardHandler after a key press or release was handled; InteractionKeyMappingTriggered before the attack key acts (cancelable).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    /** A key was pressed or released (its listeners read the keyboard state themselves). */
    public static class Key extends InputEvent {
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final KeyMapping keyMapping;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping) { this.keyMapping = keyMapping; }

        public boolean isAttack() { return keyMapping == Minecraft.getInstance().options.keyAttack; }
        /** No arm swing is drawn here, so the choice is not kept. */
        public void setSwingHand(boolean swingHand) { }
    }
}
