// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement id, granted criterion by criterion; completing one that announces is told to every player in chat.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Identifier, AdvancementProgress> progress = new HashMap<>();
    private final ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value().criteria()));
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Completing an advancement here only announces it; the game also grants the advancement's
        // rewards and announces only while the announceAdvancements game rule is on.
        if (!wasDone && p.isDone()) advancement.value().display().filter(DisplayInfo::shouldAnnounceChat).ifPresent(this::announce);
        return true;
    }

    private void announce(DisplayInfo d) {
        String done = switch (d.frame()) {
            case "challenge" -> " has completed the challenge [";
            case "goal" -> " has reached the goal [";
            default -> " has made the advancement [";
        };
        Component text = Component.literal(player.getName().getString() + done).append(d.getTitle()).append("]");
        for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(text);
    }
}
