package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.near;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.effect.ModEffects;
import java.io.IOException;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S8 with X5 and E8: targets ahead are pinned and hurt, the field appears, and sneaking lets them go. */
class GravityCompressionTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "gravity_compression:3");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void mobsAheadArePinnedAndHurtCreativePlayersAreNotAndSneakingReleases() {
        LivingEntity mob = summon(host, "minecraft:zombie", "~ ~ ~10"), behind = summon(host, "minecraft:zombie", "~ ~ ~-4");
        ServerPlayer creative = SkillRig.join(host, "Builder", 1.5, 8.5, GameType.CREATIVE);
        host.command("/tag @s add pu_dragon_gravity_compression");
        host.tick(2);
        assertTrue(host.player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertTrue(mob.isNoGravity());
        assertFalse(creative.isNoGravity()); // level 3 holds up to 3 targets, but never a creative player
        host.tick(80);
        assertEquals(255, mob.getEffect(MobEffects.SLOWNESS).getAmplifier());
        assertTrue(mob.getHealth() <= 17, "1 damage every 20 ticks: " + mob.getHealth());
        assertFalse(near(host, "pu_dragon:gravity_field", 2).isEmpty()); // every 80 ticks at the holder
        assertTrue(behind.distanceTo(host.player()) < 2.1, "the field draws in what is around it"); // halfway each tick

        host.key("key.sneak");
        host.tick(1);
        assertTrue(host.output().contains("[overlay] Gravity compression released"));
        assertFalse(host.player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertFalse(mob.isNoGravity());
    }
}
