// Stand-in for Minecraft's Advancement: optional display info and the names of its criteria (all must be met).
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display, List<String> criteria) {
}
