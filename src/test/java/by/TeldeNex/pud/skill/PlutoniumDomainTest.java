/*
 * Opens the level 1 plutonium domain through casts and commands. It checks what the domain does to
 * its owner and to others nearby, how a recast closes it, and how its cooldown follows a late
 * close or an expiry. Each test stands the host at its own x (0.5, 1000.5, 500.5) and counts
 * domain entities within 1 block, so a domain left by one test is not counted by another. The
 * second test ends by setting the cooldown to 0, since all tests share one static game.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.ability;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationManager;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The domain opens, buffs its owner, strips, hurts and irradiates others, and a recast closes it. */
class PlutoniumDomainTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("plutonium_domain:1").ticks(2).pastEntrance();

    @Test
    void theDomainWorksOnOthersUntilARecastClosesIt() {
        standAt(0.5, 0.5);
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~10");
        // Speed on the zombie gives the domain a beneficial effect to purge.
        host().command("/effect give @e[type=minecraft:zombie] minecraft:speed 60 1");
        // Human stands 5 blocks one way and Builder, in creative, 5 blocks the other; only the
        // survival player should gather radiation.
        ServerPlayer human = join("Human", 5.5, 0.5, GameType.SURVIVAL);
        ServerPlayer creative = join("Builder", -5.5, 0.5, GameType.CREATIVE);
        host().cast("plutonium_domain", 21); // 20 ticks to cast
        assertTrue(host().output().contains("[overlay] Plutonium domain activated"));
        List<Entity> domain = near("pu_dragon:plutonium_domain", 1);
        assertEquals(1, domain.size());
        // 300 ticks within 1, the same length the second test waits for the domain to expire.
        assertEquals(300, player().getEffect(ModEffects.plutoniumDomainHolder()).getDuration(), 1);

        // 40 ticks after opening, one purge cycle has run.
        host().tick(40);
        assertFalse(mob.hasEffect(MobEffects.SPEED)); // beneficial effects are purged every 40 ticks
        assertTrue(mob.hasEffect(ModEffects.radiationHolder()) && mob.getHealth() < 20);
        assertTrue(RadiationManager.getRadiationLevel(human) > 0); // a human's own radiation builds up
        assertEquals(0, RadiationManager.getRadiationLevel(creative));
        assertTrue(player().hasEffect(MobEffects.STRENGTH) && player().hasEffect(MobEffects.RESISTANCE));

        host().tick(20); // past the 60-tick recast throttle
        // Casting again while the domain is open closes it instead of being refused.
        host().cast("plutonium_domain", 21); // the open domain keeps the ability off cooldown
        assertTrue(host().output().contains("[overlay] Plutonium domain cancelled"));
        assertTrue(domain.get(0).isRemoved());
        assertFalse(player().hasEffect(ModEffects.plutoniumDomainHolder()));
        // The entity tag goes along with the holder effect.
        assertFalse(player().entityTags().contains("pu_dragon_domain_active"));
    }

    @Test
    void theDomainsCooldownIsKeptWhenItIsClosedLateOrExpires() {
        // Far from the other tests' spots, so near() finds only this test's domain.
        standAt(1000.5, 0.5);
        host().cast("plutonium_domain", 21);
        host().tick(220); // 11 s in, past the player's periodic cache clear
        // Closing after 220 ticks must still start the cooldown, so the cast right after it is
        // refused.
        host().cast("plutonium_domain", 21);
        assertTrue(host().output().contains("[overlay] Plutonium domain cancelled"));
        host().cast("plutonium_domain", 21);
        assertRefusedOnCooldown();

        // After 600 ticks the cooldown has run out and a cast opens the domain again.
        host().tick(600);
        host().cast("plutonium_domain", 21);
        assertTrue(host().output().contains("[overlay] Plutonium domain activated"));
        host().tick(300); // the level 1 domain lasts 300 ticks
        // After 300 ticks the domain has expired on its own, and the following cast is again
        // refused.
        assertEquals(0, near("pu_dragon:plutonium_domain", 1).size());
        host().cast("plutonium_domain", 21);
        assertRefusedOnCooldown();
        // Clears the cooldown left by the expiry so later tests in the shared game can cast.
        ability("plutonium_domain").setCooldown(0);
    }

    /**
     * Passes only when some output line begins with the cooldown refusal and no activation message
     * was printed; the whole output is the failure message.
     */
    private static void assertRefusedOnCooldown() {
        List<String> out = host().output();
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[overlay] pu_dragon:plutonium_domain is on cooldown")), out.toString());
        assertFalse(out.contains("[overlay] Plutonium domain activated"));
    }

    @Test
    void theHolderEffectAloneOpensAMissingDomain() {
        standAt(500.5, 0.5);
        // 15 seconds of the holder effect with no cast; 21 ticks later exactly one domain entity
        // stands within 1 block.
        host().command("/effect give @s pu_dragon:plutonium_domain 15");
        host().tick(21);
        assertEquals(1, near("pu_dragon:plutonium_domain", 1).size());
    }
}
