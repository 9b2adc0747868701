// Stand-in for Minecraft's DisplayInfo: title, description, frame (task, goal, challenge) and whether completing it is announced in chat.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component title, Component description, String frame, boolean shouldAnnounceChat) {
    public Component getTitle() { return title; }
}
