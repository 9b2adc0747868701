package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.near;
import static by.TeldeNex.pud.skill.SkillRig.standAt;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.effect.ModEffects;
import java.io.IOException;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S10 with X7 and E9: the decay nova leaves its zone and crater; the zone withers and slows what stands in it. */
class DecayNovaTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "decay_nova:1");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void theNovaLeavesACraterAndAZoneThatDecaysWhatIsInside() {
        standAt(host, 0.5, 0.5);
        LivingEntity mob = summon(host, "minecraft:zombie", "~ ~ ~5");
        host.command("/tag @s add pu_dragon_spawn_decay_zone");
        host.tick(2);
        assertEquals(1, near(host, "pu_dragon:decay_zone", 1).size());
        assertTrue(SkillRig.is(host, 0, 63, 0, Blocks.AIR) && SkillRig.is(host, 0, 63, 12, Blocks.GRASS_BLOCK), "an 11-block crater");
        host.tick(40);
        assertTrue(mob.hasEffect(MobEffects.WITHER) && mob.hasEffect(MobEffects.SLOWNESS));
        assertTrue(mob.getHealth() < 20);
    }

    @Test
    void theEffectFiresOnceAndLeavesAZone() {
        standAt(host, 300.5, 0.5);
        host.command("/effect give @s pu_dragon:decay_nova 5");
        host.tick(2);
        assertEquals(1, near(host, "pu_dragon:decay_zone", 1).size());
        assertFalse(host.player().hasEffect(ModEffects.decayNovaHolder()));
    }
}
