// Stand-in for FTB Chunks' claimed chunk: the id of the team that holds it.
package dev.ftb.mods.ftbchunks.api;

import java.util.UUID;

public final class ClaimedChunk {
    private final UUID teamId;

    ClaimedChunk(UUID teamId) { this.teamId = teamId; }

    public UUID getTeamId() { return teamId; }
}
