// Stand-in for NeoForge's RenderLevelStageEvent: only named by files kept out of the build; no members.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    public static class Stage {
    }
}
