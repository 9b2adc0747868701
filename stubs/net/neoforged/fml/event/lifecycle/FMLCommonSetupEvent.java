// Stand-in for NeoForge's FMLCommonSetupEvent: mod-bus setup event posted after registration.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
