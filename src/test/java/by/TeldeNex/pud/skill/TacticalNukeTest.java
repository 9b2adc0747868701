package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.entities;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.network.TargetSelectPayload;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import java.io.IOException;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S6 with X8 and E13: the tactical nuke gets ready, is fired from the client, flies to the chosen target and detonates. */
class TacticalNukeTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "tactical_nuke:1");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void theMissileFliesToTheChosenTargetAndDetonates() {
        LivingEntity target = summon(host, "minecraft:zombie", "~40 ~ ~40"); // off the line the player looks along (+z)
        ClientPacketDistributor.sendToServer(new TargetSelectPayload(target.getUUID(), 0xFFFF4444, 64)); // the target-scan screen's pick
        host.command("/effect give @s pu_dragon:tactical_nuke 1");
        host.tick(2);
        assertTrue(host.output().contains("Tactical nuke ready. Target: " + target.getName().getString()));

        host.player().setYRot(-45); // the player turns to the target: the client's remote view steers the missile by the player's look
        host.player().setXRot(1);
        host.attack(null); // the left click while ready fires
        host.tick(1);
        List<Entity> missile = entities(host, "pu_dragon:tactical_nuke_arrow");
        assertEquals(1, missile.size());
        double start = missile.get(0).distanceTo(target);
        host.tick(5);
        assertTrue(missile.get(0).distanceTo(target) < start - 5, "the missile closes in");
        for (int i = 0; i < 200 && !missile.get(0).isRemoved(); i++) host.tick(1);
        assertTrue(missile.get(0).isRemoved());
        assertTrue(target.isDeadOrDying());
        assertTrue(host.player().isAlive());
        assertTrue(SkillRig.is(host, 40, 55, 40, Blocks.AIR)); // the crater under the target
        assertTrue(RadiationWorldData.get(host.player().level()).getChunkRadiation(new BlockPos(40, 64, 40)) > 0); // fallout
    }
}
