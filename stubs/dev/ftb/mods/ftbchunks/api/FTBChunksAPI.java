// Stand-in for FTB Chunks' API entry: api() answers the one API, whose getManager() holds the claims.
package dev.ftb.mods.ftbchunks.api;

public final class FTBChunksAPI {
    private static final FTBChunksAPI API = new FTBChunksAPI();
    private final ClaimedChunkManager manager = new ClaimedChunkManager();

    private FTBChunksAPI() {}

    public static FTBChunksAPI api() { return API; }

    public ClaimedChunkManager getManager() { return manager; }
}
