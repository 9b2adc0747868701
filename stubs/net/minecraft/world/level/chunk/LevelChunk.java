// Stand-in for Minecraft's LevelChunk: a 16-wide column of sections that IS the level's block storage there (Level reads and writes through it), plus data attachments.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    /** A freshly generated chunk: each section gets the level's flat layer profile for its height. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            BlockState[] layers = new BlockState[16];
            int baseY = level.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) layers[y] = level.generatedStateAt(baseY + y);
            sections[i] = new LevelChunkSection(layers);
        }
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getSectionIndex(int y) { return level.getSectionIndex(y); }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    public void removeBlockEntity(BlockPos p) { level.removeBlockEntity(p); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(pos); }

    /** Light is not simulated; sections changed directly need nothing rebuilt. */
    public void initializeLightSources() {}
    /** Nothing is written to disk here, so there is no save flag to set. */
    public void markUnsaved() {}

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) { synchronized (attachments) { return (T) attachments.computeIfAbsent(type, t -> t.createDefault()); } }
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { synchronized (attachments) { return (T) attachments.put(type, value); } }
}
