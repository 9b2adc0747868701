// Stand-in for NeoForge's RegisterGuiLayersEvent: inserts mod HUD layers into the Gui's ordered layer list (draw order).
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<Map.Entry<Identifier, GuiLayer>> layers;

    /** {@code layers} is the list that is drawn, first to last (see Gui.layers). */
    public RegisterGuiLayersEvent(List<Map.Entry<Identifier, GuiLayer>> layers) { this.layers = layers; }

    /** Adds {@code layer} right after (drawn over) the layer {@code other}; a layer of the same id (a repeated load) is replaced. */
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        layers.removeIf(e -> e.getKey().equals(id));
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(other)) {
                layers.add(i + 1, Map.entry(id, layer));
                return;
            }
        }
        throw new IllegalArgumentException("No GUI layer " + other + " to register " + id + " above");
    }
}
