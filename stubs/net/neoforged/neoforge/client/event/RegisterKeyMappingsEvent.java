// Stand-in for NeoForge's RegisterKeyMappingsEvent: adds key mappings to the Options' list and registers their categories.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public void register(KeyMapping mapping) {
        options.keyMappings.removeIf(m -> m.getName().equals(mapping.getName())); // a repeated load replaces its mappings
        options.keyMappings.add(mapping);
    }

    public void registerCategory(KeyMapping.Category category) { KeyMapping.Category.register(category); }
}
