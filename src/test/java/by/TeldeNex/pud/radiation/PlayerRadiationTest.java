/*
 * Each test drives the player Dev through console commands such as /pud radiation, /pud config and
 * /setblock, advances the host by ticks, and then reads the radiation level, effect amplifiers,
 * health or client-side state. Every test shares one world and one player, so the @AfterEach
 * method restores them: it discards nearby mobs and dropped items in every level and clears the
 * blocks tests place. It also empties the inventory, returns the player to survival, resets
 * radiation and difficulty 1, removes effects, heals the player, and waits out damage immunity.
 */
package by.TeldeNex.pud.radiation;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.phase;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.radiation;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.RadiationNoiseOverlay;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.registry.ModItems;
import by.TeldeNex.pud.registry.ModParticles;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The radiation of a human player and the radiation world's environment, driven from the console and by ticks. */
class PlayerRadiationTest {
    @RegisterExtension static final TestGame game = TestGame.as("none").noNaturalRadiation();

    @AfterEach
    void clean() {
        ServerPlayer p = player();
        // The box around the origin is searched in every level, the radiation world included, so a
        // zombie or dropped crystal from one test cannot irradiate the player or be hurt in the
        // next.
        for (ServerLevel level : host().server().getAllLevels())
            for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(-64, -64, -64, 64, 320, 64), e -> !(e instanceof Player))) e.discard();
        // These are the four spots, relative to the player, where tests place ore or water.
        for (String at : List.of("~1 ~ ~", "~-1 ~ ~", "~ ~ ~1", "~ ~ ~")) host().command("/setblock " + at + " minecraft:air");
        clearInventory();
        p.setGameMode(GameType.SURVIVAL);
        host().command("/pud radiation reset Dev");
        host().command("/pud config set radiation_difficulty 1");
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        // Without this wait, the one point of damage that the next test expects from setting level
        // 90 could be swallowed by immunity left over from this test.
        host().tick(25); // damage immunity runs out
    }

    private static void clearInventory() {
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) player().getInventory().setItem(i, ItemStack.EMPTY);
    }

    /**
     * Returns -1 for an absent effect, so amplifier lists can tell "absent" apart from amplifier
     * 0, the effect's first level.
     */
    private static int amp(LivingEntity e, Holder<MobEffect> effect) {
        MobEffectInstance i = e.getEffect(effect);
        return i == null ? -1 : i.getAmplifier();
    }

    /**
     * Looks the enchantment up by key in the level's registry; getOrThrow fails the test if the
     * name is not registered.
     */
    private static Holder<Enchantment> enchantment(String name) {
        return player().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Pu_Dragon.res(name)));
    }

    @Test
    void aUraniumOreBesideThePlayerRaisesTheLevelAndTheClientShowsIt() {
        phase(10);
        host().command("/pud radiation reset Dev"); // the once-a-second update now runs 10 ticks after the exposure scan
        host().command("/setblock ~1 ~ ~ pu_dragon:uranium_ore");
        host().tick(10);
        // The ore sits one block away: 0.5 x (1 - 1/3) = 0.333, which prints as 0.33.
        assertTrue(host().command("/pud radiation check").contains("Blocks: 0.33")); // 0.5 x (1 - 1/3) at one block
        assertEquals(7, radiation()); // exposure scan: round(33 x 0.2)
        host().tick(10);
        assertEquals(8, radiation()); // the update: inflow 33 > 5, growth capped at 1
        assertTrue(host().hud().contains("☢ Radiation: 8/100")); // the HUD reads the client cache
        assertEquals(8, host().localPlayer().getPersistentData().getIntOr("pu_dragon_radiation_level", -1));
        // The strength is a fraction: 15 / 100 = 0.15.
        assertEquals(0.15f, RadiationNoiseOverlay.getStrength(), 1e-6); // level < 10: only the radiation effect's 15
    }

    @Test
    void carriedItemsCountAndDroppedOnesTooButOnlyInTheExposureScan() {
        phase(10);
        host().command("/pud radiation reset Dev");
        host().command("/pud give Dev pu_dragon:radiation_ingot"); // value 10
        host().tick(10);
        // A carried item counts at 0.6 of its value, against 0.2 for a block.
        assertEquals(6, radiation()); // round(10 x 0.6)
        host().tick(10);
        assertEquals(7, radiation());

        clearInventory();
        host().command("/pud radiation reset Dev");
        ServerPlayer p = player();
        // Two blocks away: out of pickup reach, a third of its 18 counts.
        p.level().addFreshEntity(new ItemEntity(p.level(), p.getX() + 2, p.getY(), p.getZ(), new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get())));
        host().tick(10);
        // The crystal's 18 is divided by three for the distance, giving 6, and 6 x 0.25 = 1.5
        // rounds up to 2.
        assertEquals(2, radiation()); // round(6 x 0.25)
        host().tick(10);
        assertEquals(1, radiation()); // the update counts no dropped items: inflow 0, decay 1
    }

    @Test
    void theLevelDecaysWithoutInflowTwiceAsFastInWater() {
        host().command("/pud radiation set Dev 50");
        host().tick(20);
        // Without inflow the level loses 1 per 20 ticks, 50 to 49; in water it loses 2, 49 to 47.
        assertEquals(49, radiation());
        host().command("/setblock ~ ~ ~ minecraft:water");
        host().tick(20);
        assertEquals(47, radiation());
    }

    @Test
    void debuffsAndDamageFollowTheLevel() {
        ServerPlayer p = player();
        float full = p.getHealth();
        host().command("/pud radiation set Dev 50");
        // At 50 the order is radiation amplifier 2, nausea 1, weakness 0 and slowness 0, with no
        // mining fatigue and no blindness; the health check then shows that no damage is dealt at
        // this level.
        assertEquals(List.of(2, 1, 0, 0, -1, -1), List.of(amp(p, ModEffects.radiationHolder()), amp(p, MobEffects.NAUSEA),
                amp(p, MobEffects.WEAKNESS), amp(p, MobEffects.SLOWNESS), amp(p, MobEffects.MINING_FATIGUE), amp(p, MobEffects.BLINDNESS)));
        assertEquals(full, p.getHealth());
        host().command("/pud radiation set Dev 90");
        assertEquals(List.of(4, 2, 2, 2, 2, 0), List.of(amp(p, ModEffects.radiationHolder()), amp(p, MobEffects.NAUSEA),
                amp(p, MobEffects.WEAKNESS), amp(p, MobEffects.SLOWNESS), amp(p, MobEffects.MINING_FATIGUE), amp(p, MobEffects.BLINDNESS)));
        assertEquals(full - 1.0f, p.getHealth(), 1e-5); // (90 - 80) / 10
        host().command("/pud radiation set Dev 0");
        assertEquals(-1, amp(p, MobEffects.NAUSEA));
        assertEquals(-1, amp(p, ModEffects.radiationHolder()));
        // Poison comes from a plain /effect command, so it tests that clearing at level 0 removes
        // only the mod's own effects.
        host().command("/effect give @s minecraft:poison 30");
        host().tick(40);
        assertEquals(0, amp(p, MobEffects.POISON), "at level 0 an effect from elsewhere stays");
    }

    @Test
    void difficultyPresetsScaleTheRadiationDamage() {
        ServerPlayer p = player();
        host().command("/pud config set radiation_difficulty 0");
        float before = p.getHealth();
        host().command("/pud radiation set Dev 90");
        // Damage at 90 is 1.0 on the default preset, as in the test above, so here it is 1.0 x 0.5
        // = 0.5.
        assertEquals(before - 0.5f, p.getHealth(), 1e-5); // casual: damage x 0.5
        // These 25 ticks let damage immunity end, so the second hit is not absorbed.
        host().tick(25);
        host().command("/pud config set radiation_difficulty 3");
        before = p.getHealth();
        host().command("/pud radiation set Dev 90");
        assertEquals(before - 2.0f, p.getHealth(), 1e-5); // hardcore: damage x 2
    }

    @Test
    void aFullSetOfRadiationProtectionBlocksTheInflowAndSpeedsTheDecay() {
        for (String slot : List.of("head", "chest", "legs", "feet")) // anything worn counts; the stand-in has no armour items
            host().command("/item replace entity @s armor." + slot + " with pu_dragon:radiation_meter[enchantments={\"pu_dragon:radiation_protection\":4}]");
        host().tick(40); // the protection is recomputed every 40 ticks
        List<String> check = host().command("/pud radiation check");
        assertTrue(check.contains("Radiation protection: 100.0%"), check.toString());
        host().command("/pud radiation set Dev 30");
        host().command("/setblock ~1 ~ ~ pu_dragon:uranium_ore");
        host().tick(20);
        // Decay worked through: 0.05 x 1.5 = 0.075; x 2 = 0.15; x 20 ticks = 3, so 30 falls to 27.
        // The ore adds nothing because protection is 100%.
        assertEquals(27, radiation()); // no inflow; decay 0.05 x (1 + 0.5 boost) x (1 + 1 protection) x 20
    }

    @Test
    void inTheRadiationWorldTheBaseRaisesTheLevelAndHurtsMobsAround() {
        // The finally block brings the player back, so later tests do not start in the radiation
        // world.
        host().command("/pud teleport");
        try {
            LivingEntity zombie = summon("minecraft:zombie", "~1 ~ ~");
            float before = zombie.getHealth();
            host().command("/pud radiation reset Dev");
            host().tick(20);
            // After a reset, one 20-tick cycle of the world's base radiation gives level 1.
            assertEquals(1, radiation());
            assertEquals(before - 0.25f, zombie.getHealth(), 1e-5); // base 5 / 20, every 20 ticks
        } finally {
            host().command("/pud teleport overworld");
        }
    }

    @Test
    void aPlayerAbove80HurtsMobsAroundWithTheBlocksNearButACreativePlayerIsNotHurt() {
        ServerPlayer p = player();
        p.setGameMode(GameType.CREATIVE);
        // Three ore blocks surround the player; the zombie stands two blocks away.
        for (String at : List.of("~1 ~ ~", "~-1 ~ ~", "~ ~ ~1")) host().command("/setblock " + at + " pu_dragon:uranium_ore");
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        float before = zombie.getHealth(), own = p.getHealth();
        host().command("/pud radiation set Dev 90");
        host().tick(20);
        // The player's own health must not change, because creative mode exempts it.
        assertEquals(before - 1.0f / 3, zombie.getHealth(), 1e-4); // 3 x 0.333 at the player, 1/3 of it 2 blocks away
        assertEquals(own, p.getHealth());
    }

    @Test
    void carriedItemsIrradiateMobsAroundAndTheEffectStacks() {
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        host().command("/pud give Dev pu_dragon:radiation_ingot");
        // The effect is polled for up to 40 ticks rather than waited on for a fixed time.
        assertTrue(tickUntil(40, () -> zombie.hasEffect(ModEffects.radiationHolder())));
        assertEquals(0, amp(zombie, ModEffects.radiationHolder()));
        // The expected duration is 60 + 2 x 40 = 140, less the one tick already run, giving 139.
        assertEquals(139, zombie.getEffect(ModEffects.radiationHolder()).getDuration()); // 60 + level 2 x 40, one tick ago
        host().tick(40);
        // A second exposure 40 ticks later raises the amplifier from 0 to 1, showing the effect
        // stacks.
        assertEquals(1, amp(zombie, ModEffects.radiationHolder()));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void aRadiationWeaponAddsThreePerLevelToThePlayerItHitsOrIsHitBy() {
        ServerPlayer p = player();
        LivingEntity zombie = summon("minecraft:zombie", "~1 ~ ~");
        ItemStack sword = new ItemStack(ModItems.RADIATION_METER.get());
        sword.enchant(enchantment("radiation"), 2);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, sword);
        // The player hits the zombie, which holds a Radiation II weapon, so the player gains 3 x 2
        // = 6.
        host().attack(zombie);
        assertEquals(6, radiation());
        // The zombie's own attack on the player adds another 6, so both directions of a hit count.
        p.hurtServer(p.level(), p.damageSources().mobAttack(zombie), 1.0f);
        assertEquals(12, radiation());
    }

    @Test
    void theClientShowsGlowAroundADroppedRadioactiveItem() {
        ServerPlayer p = player();
        Level client = host().minecraft().level;
        // Only particle calls made after this snapshot count, so particles from earlier tests
        // cannot pass the check.
        int before = client.particleCalls;
        p.level().addFreshEntity(new ItemEntity(p.level(), p.getX() + 4, p.getY(), p.getZ(), new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get())));
        host().tick(100); // five scans, four tries at one half each
        assertTrue(client.particleCalls > before);
        assertEquals(ModParticles.RADIATION_GLOW.get(), client.lastParticle);
    }
}
