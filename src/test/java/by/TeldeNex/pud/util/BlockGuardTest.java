package by.TeldeNex.pud.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.Test;

/** Issue 5: the guard that the blast paths ask keeps unbreakable blocks standing. */
class BlockGuardTest {
    @Test
    void aNuclearBlastCarvesTheGroundButLeavesBedrockStanding() {
        StandInHost host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 4, "pu_dragon:plutonium_dragon", Map.of()));
        try {
            Level level = host.player().level();
            BlockPos bedrock = new BlockPos(3, 63, 0), beside = new BlockPos(4, 63, 0), below = new BlockPos(3, 62, 0);
            host.command("/setblock 3 63 0 minecraft:bedrock");
            host.command("/pud nuke");
            for (int i = 0; i < 200 && !(level.getBlockState(beside).isAir() && level.getBlockState(below).isAir()); i++) host.tick(1);
            assertTrue(level.getBlockState(beside).isAir() && level.getBlockState(below).isAir()); // the crater took the ground around it
            assertTrue(level.getBlockState(bedrock).is(Blocks.BEDROCK));
        } finally {
            host.stop();
        }
    }
}
