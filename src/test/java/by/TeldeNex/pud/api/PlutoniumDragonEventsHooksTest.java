/*
 * Drives the public hooks of PlutoniumDragonEvents and watches the running radiation system
 * change: added blocks and items in the scans, custom effects on each radiation change, and
 * per-entity immunity, multiplier and resistance for the effect's damage. With natural radiation
 * generation off, only what the tests add counts.
 */
package by.TeldeNex.pud.api;

import static by.TeldeNex.pud.TestGame.asHuman;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The public hooks of PlutoniumDragonEvents change what the running radiation system does. */
class PlutoniumDragonEventsHooksTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().noNaturalRadiation();
    @Test
    void addedBlocksAndCompatItemsCountInTheScans() {
        ServerPlayer player = player();
        BlockPos feet = player.blockPosition();
        // Vanilla gold ore placed two blocks east of the player's feet.
        host().command(String.format("/setblock %d %d %d minecraft:gold_ore", feet.getX() + 2, feet.getY(), feet.getZ()));
        // Fifty books in slot 9, so each radiation point per item adds 50 to the inventory scan.
        player.getInventory().setItem(9, new ItemStack(Items.ENCHANTED_BOOK, 50));
        // The chunk's stored value is removed before each scan window, here and again after the
        // hooks are added.
        RadiationWorldData.get(host().server().overworld()).removeChunkRadiation(feet);
        host().tick(10); // scans are reused for 10 ticks
        // Before registration, neither the ore nor the books count.
        assertEquals(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(player));
        assertEquals(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));

        PlutoniumDragonEvents.addRadioactiveBlock(Blocks.GOLD_ORE);
        PlutoniumDragonEvents.registerCompatRadiationItem(Items.ENCHANTED_BOOK, 0); // raised to the minimum of 1
        RadiationWorldData.get(host().server().overworld()).removeChunkRadiation(feet);
        host().tick(10);
        assertTrue(PlutoniumDragonEvents.scanBlockRadiationForPlayer(player) > 0);
        // 50 books at 1 point each give 50.
        assertEquals(50, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));
        assertEquals(1, PuDragonApi.radiation().getItemRadiation(Items.ENCHANTED_BOOK));
        assertTrue(PlutoniumDragonEvents.isRadioactiveItem(Items.ENCHANTED_BOOK));
        // The block set returned is read-only.
        assertThrows(UnsupportedOperationException.class, () -> PlutoniumDragonEvents.getRadioactiveBlocks().add(Blocks.STONE));
    }

    @Test
    void customEffectsRunOnEachRadiationApplicationEvenWhenAnotherFails() {
        ServerPlayer player = player();
        List<Integer> seen = new ArrayList<>();
        BiConsumer<Player, Integer> failing = (p, level) -> { throw new IllegalStateException("add-on fault"); };
        BiConsumer<Player, Integer> recording = (p, level) -> { if (p == player) seen.add(level); };
        // The failing effect is added first, so the recording one runs after an effect that
        // throws.
        PlutoniumDragonEvents.addCustomRadiationEffect(failing);
        PlutoniumDragonEvents.addCustomRadiationEffect(recording);
        try {
            asHuman(() -> {
                // Set to 30 and then raised by 15 to 45; the recording effect is removed before
                // the set to 10, so only 30 and 45 are seen.
                PuDragonApi.radiation().setRadiation(player, 30);
                PuDragonApi.radiation().addRadiation(player, 15);
                PlutoniumDragonEvents.removeCustomRadiationEffect(recording);
                PuDragonApi.radiation().setRadiation(player, 10);
            });
        } finally {
            // Removed in finally so the throwing effect cannot reach other tests.
            PlutoniumDragonEvents.removeCustomRadiationEffect(failing);
        }
        assertEquals(List.of(30, 45), seen);
    }

    @Test
    void entitySettingsScaleOrStopTheRadiationEffectsDamage() {
        ServerLevel level = host().server().overworld();
        List<LivingEntity> mobs = new ArrayList<>();
        for (EntityType<?> type : List.of(EntityType.ZOMBIE, EntityType.PIG, EntityType.COW)) {
            LivingEntity e = (LivingEntity) type.create(level, EntitySpawnReason.COMMAND);
            // Spaced 5 blocks apart, at 5, 10 and 15 blocks from the player.
            e.setPos(player().getX() + 5 * mobs.size() + 5, player().getY(), player().getZ());
            level.addFreshEntity(e);
            // 400 ticks at amplifier 0 outlasts both 40-tick windows below.
            e.addEffect(new MobEffectInstance(ModEffects.radiationHolder(), 400, 0));
            mobs.add(e);
        }
        PlutoniumDragonEvents.setEntityRadiationImmune(EntityType.ZOMBIE, true);
        PlutoniumDragonEvents.setEntityRadiationDamageMultiplier(EntityType.PIG, 3f);
        PlutoniumDragonEvents.setEntityRadiationResistance(EntityType.PIG, 0.5f);
        float[] before = health(mobs);
        host().tick(40);
        float[] lost = lost(before, health(mobs));
        assertEquals(0f, lost[0]);
        assertTrue(lost[2] > 0, "cow lost " + lost[2]);
        // The pig's multiplier of 3 together with a resistance of 0.5 gives 1.5 times what the cow
        // loses.
        assertEquals(1.5f * lost[2], lost[1], 1e-4);

        // A reload drops what add-ons set: the zombie is hurt again and the pig like the cow.
        PlutoniumDragonEvents.reloadEntityRadiationConfig();
        // Health is read again so the second window is measured on its own.
        before = health(mobs);
        host().tick(40);
        lost = lost(before, health(mobs));
        assertEquals(lost[2], lost[0], 1e-4);
        assertEquals(lost[2], lost[1], 1e-4);
    }

    /**
     * Takes a snapshot of each mob's health, in list order.
     */
    private static float[] health(List<LivingEntity> mobs) {
        float[] h = new float[mobs.size()];
        for (int i = 0; i < h.length; i++) h[i] = mobs.get(i).getHealth();
        return h;
    }

    /**
     * Health lost per mob between two snapshots; a positive value means damage.
     */
    private static float[] lost(float[] before, float[] after) {
        float[] d = new float[before.length];
        for (int i = 0; i < d.length; i++) d[i] = before[i] - after[i];
        return d;
    }
}
