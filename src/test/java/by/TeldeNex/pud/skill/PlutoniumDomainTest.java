package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.near;
import static by.TeldeNex.pud.skill.SkillRig.standAt;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationManager;
import java.io.IOException;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S9 with X10 and E10: the domain opens, buffs its owner, strips, hurts and irradiates others, and a recast closes it. */
class PlutoniumDomainTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "plutonium_domain:1");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void theDomainWorksOnOthersUntilARecastClosesIt() {
        standAt(host, 0.5, 0.5);
        LivingEntity mob = summon(host, "minecraft:zombie", "~ ~ ~10");
        host.command("/effect give @e[type=minecraft:zombie] minecraft:speed 60 1");
        ServerPlayer human = SkillRig.join(host, "Human", 5.5, 0.5, GameType.SURVIVAL);
        ServerPlayer creative = SkillRig.join(host, "Builder", -5.5, 0.5, GameType.CREATIVE);
        host.command("/tag @s add pu_dragon_plutonium_domain");
        host.tick(1);
        assertTrue(host.output().contains("[overlay] Plutonium domain activated"));
        List<Entity> domain = near(host, "pu_dragon:plutonium_domain", 1);
        assertEquals(1, domain.size());
        assertEquals(300, host.player().getEffect(ModEffects.plutoniumDomainHolder()).getDuration(), 1);

        host.tick(40);
        assertFalse(mob.hasEffect(MobEffects.SPEED)); // beneficial effects are purged every 40 ticks
        assertTrue(mob.hasEffect(ModEffects.radiationHolder()) && mob.getHealth() < 20);
        assertTrue(RadiationManager.getRadiationLevel(human) > 0); // a human's own radiation builds up
        assertEquals(0, RadiationManager.getRadiationLevel(creative));
        assertTrue(host.player().hasEffect(MobEffects.STRENGTH) && host.player().hasEffect(MobEffects.RESISTANCE));

        host.tick(20); // past the 60-tick recast throttle
        host.command("/tag @s add pu_dragon_plutonium_domain");
        host.tick(1);
        assertTrue(host.output().contains("[overlay] Plutonium domain cancelled"));
        assertTrue(domain.get(0).isRemoved());
        assertFalse(host.player().hasEffect(ModEffects.plutoniumDomainHolder()));
        assertFalse(host.player().entityTags().contains("pu_dragon_domain_active"));
    }

    @Test
    void theHolderEffectAloneOpensAMissingDomain() {
        standAt(host, 500.5, 0.5);
        host.command("/effect give @s pu_dragon:plutonium_domain 15");
        host.tick(21);
        assertEquals(1, near(host, "pu_dragon:plutonium_domain", 1).size());
    }
}
