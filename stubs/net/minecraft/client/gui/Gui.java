// Stand-in for Minecraft's Gui (in-game HUD): the ordered HUD layers (vanilla ones draw nothing), the overlay message with its 60-tick display time, and the chat history as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    /** HUD layers in draw order; RegisterGuiLayersEvent inserts the mod's layers here. */
    public final List<Map.Entry<Identifier, GuiLayer>> layers = new ArrayList<>();
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage;
    private int overlayMessageTime;

    public Gui() {
        layers.add(Map.entry(VanillaGuiLayers.EXPERIENCE_LEVEL, (g, d) -> { }));
    }

    /** Draws every layer in order, unless the HUD is hidden (F1). */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (Minecraft.getInstance().options.hideGui) return;
        for (Map.Entry<Identifier, GuiLayer> e : layers) e.getValue().render(graphics, deltaTracker);
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored here. The game cycles the message's colour when it is true.
        overlayMessage = message;
        overlayMessageTime = 60;
    }

    /** The overlay message while it is still shown, else null. */
    public Component getOverlayMessage() { return overlayMessageTime > 0 ? overlayMessage : null; }

    public void addChatMessage(Component message) { chat.add(message); }
    public List<Component> getChatMessages() { return Collections.unmodifiableList(chat); }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }
}
