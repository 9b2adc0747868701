package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.entities;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.is;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.network.TargetSelectPayload;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The tactical nuke gets ready, is fired from the client, flies to the chosen target and detonates. */
class TacticalNukeTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("tactical_nuke:1").ticks(2).pastEntrance();

    @Test
    void theMissileFliesToTheChosenTargetAndDetonates() {
        // The target is at +40 x and +40 z, so the player has to turn to face it.
        LivingEntity target = summon("minecraft:zombie", "~40 ~ ~40"); // off the line the player looks along (+z)
        // The pick is sent before the cast, as the target-scan screen would send it.
        ClientPacketDistributor.sendToServer(new TargetSelectPayload(target.getUUID(), 0xFFFF4444, 64)); // the target-scan screen's pick
        host().cast("tactical_nuke", 20); // 20 ticks to cast
        host().tick(2);
        assertTrue(host().output().contains("Tactical nuke ready. Target: " + target.getName().getString()));

        // A yaw of -45 faces between +x and +z, straight at the target.
        player().setYRot(-45); // the player turns to the target: the client's remote view steers the missile by the player's look
        // A pitch of 1 looks slightly downward.
        player().setXRot(1);
        host().attack(null); // the left click while ready fires
        host().tick(1);
        List<Entity> missile = entities("pu_dragon:tactical_nuke_arrow");
        assertEquals(1, missile.size());
        double start = missile.get(0).distanceTo(target);
        host().tick(5);
        // The missile closes more than 5 blocks in 5 ticks.
        assertTrue(missile.get(0).distanceTo(target) < start - 5, "the missile closes in");
        assertTrue(tickUntil(200, () -> missile.get(0).isRemoved()));
        assertTrue(target.isDeadOrDying());
        assertTrue(player().isAlive());
        // y 55 is below the ground, so the air there shows the crater.
        assertTrue(is(40, 55, 40, Blocks.AIR)); // the crater under the target
        // The target's chunk is left with radiation.
        assertTrue(RadiationWorldData.get(player().level()).getChunkRadiation(new BlockPos(40, 64, 40)) > 0); // fallout
    }
}
