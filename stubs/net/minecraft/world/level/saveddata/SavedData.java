// Stand-in for Minecraft's SavedData: per-level data kept in memory for the server's life (never written, so no dirty flag is kept).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    /** Saved data lives in memory for the server's life and is never written, so the dirty mark is not kept. */
    public void setDirty() { }
}
