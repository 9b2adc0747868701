/*
 * Puts bedrock at 3 63 0, sets off /pud nuke, and checks that the blast clears the blocks beside
 * and below it while the bedrock stays.
 */
package by.TeldeNex.pud.util;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The guard that the blast paths ask keeps unbreakable blocks standing. */
class BlockGuardTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    @Test
    void aNuclearBlastCarvesTheGroundButLeavesBedrockStanding() {
        Level level = level();
        BlockPos bedrock = new BlockPos(3, 63, 0), beside = new BlockPos(4, 63, 0), below = new BlockPos(3, 62, 0);
        host().command("/setblock 3 63 0 minecraft:bedrock");
        host().command("/pud nuke");
        // Both neighbours turning to air within 200 ticks shows the crater reached the bedrock's
        // spot, so the bedrock still standing is not just a block the blast missed.
        assertTrue(tickUntil(200, () -> level.getBlockState(beside).isAir() && level.getBlockState(below).isAir())); // the crater took the ground around it
        assertTrue(level.getBlockState(bedrock).is(Blocks.BEDROCK));
    }
}
