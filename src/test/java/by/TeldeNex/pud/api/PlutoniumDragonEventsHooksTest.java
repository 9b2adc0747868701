package by.TeldeNex.pud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A8: the public hooks of PlutoniumDragonEvents change what the running radiation system does. */
class PlutoniumDragonEventsHooksTest {
    private static StandInHost host;

    @BeforeAll
    static void start() {
        host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 4, "pu_dragon:plutonium_dragon", Map.of()));
        RadiationJsonConfig.setGenerationEnabled(false); // no natural radiation chunks or ore around the player
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void addedBlocksAndCompatItemsCountInTheScans() {
        ServerPlayer player = host.player();
        BlockPos feet = player.blockPosition();
        host.command(String.format("/setblock %d %d %d minecraft:gold_ore", feet.getX() + 2, feet.getY(), feet.getZ()));
        player.getInventory().setItem(9, new ItemStack(Items.ENCHANTED_BOOK, 50));
        RadiationWorldData.get(host.server().overworld()).removeChunkRadiation(feet);
        host.tick(10); // scans are reused for 10 ticks
        assertEquals(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(player));
        assertEquals(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));

        PlutoniumDragonEvents.addRadioactiveBlock(Blocks.GOLD_ORE);
        PlutoniumDragonEvents.registerCompatRadiationItem(Items.ENCHANTED_BOOK, 0); // raised to the minimum of 1
        RadiationWorldData.get(host.server().overworld()).removeChunkRadiation(feet);
        host.tick(10);
        assertTrue(PlutoniumDragonEvents.scanBlockRadiationForPlayer(player) > 0);
        assertEquals(50, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));
        assertEquals(1, PuDragonApi.radiation().getItemRadiation(Items.ENCHANTED_BOOK));
        assertTrue(PlutoniumDragonEvents.isRadioactiveItem(Items.ENCHANTED_BOOK));
        assertThrows(UnsupportedOperationException.class, () -> PlutoniumDragonEvents.getRadioactiveBlocks().add(Blocks.STONE));
    }

    @Test
    void customEffectsRunOnEachRadiationApplicationEvenWhenAnotherFails() {
        ServerPlayer player = host.player();
        DragonStateHandler state = DragonStateProvider.getData(player);
        Holder<DragonSpecies> dragon = state.species();
        List<Integer> seen = new ArrayList<>();
        BiConsumer<Player, Integer> failing = (p, level) -> { throw new IllegalStateException("add-on fault"); };
        BiConsumer<Player, Integer> recording = (p, level) -> { if (p == player) seen.add(level); };
        PlutoniumDragonEvents.addCustomRadiationEffect(failing);
        PlutoniumDragonEvents.addCustomRadiationEffect(recording);
        state.setSpecies(player, null);
        try {
            PuDragonApi.radiation().setRadiation(player, 30);
            PuDragonApi.radiation().addRadiation(player, 15);
            PlutoniumDragonEvents.removeCustomRadiationEffect(recording);
            PuDragonApi.radiation().setRadiation(player, 10);
        } finally {
            state.setSpecies(player, dragon);
            PlutoniumDragonEvents.removeCustomRadiationEffect(failing);
        }
        assertEquals(List.of(30, 45), seen);
    }

    @Test
    void entitySettingsScaleOrStopTheRadiationEffectsDamage() {
        ServerLevel level = host.server().overworld();
        List<LivingEntity> mobs = new ArrayList<>();
        for (EntityType<?> type : List.of(EntityType.ZOMBIE, EntityType.PIG, EntityType.COW)) {
            LivingEntity e = (LivingEntity) type.create(level, EntitySpawnReason.COMMAND);
            e.setPos(host.player().getX() + 5 * mobs.size() + 5, host.player().getY(), host.player().getZ());
            level.addFreshEntity(e);
            e.addEffect(new MobEffectInstance(ModEffects.radiationHolder(), 400, 0));
            mobs.add(e);
        }
        PlutoniumDragonEvents.setEntityRadiationImmune(EntityType.ZOMBIE, true);
        PlutoniumDragonEvents.setEntityRadiationDamageMultiplier(EntityType.PIG, 3f);
        PlutoniumDragonEvents.setEntityRadiationResistance(EntityType.PIG, 0.5f);
        float[] before = health(mobs);
        host.tick(40);
        float[] lost = lost(before, health(mobs));
        assertEquals(0f, lost[0]);
        assertTrue(lost[2] > 0, "cow lost " + lost[2]);
        assertEquals(1.5f * lost[2], lost[1], 1e-4);

        // A reload drops what add-ons set: the zombie is hurt again and the pig like the cow.
        PlutoniumDragonEvents.reloadEntityRadiationConfig();
        before = health(mobs);
        host.tick(40);
        lost = lost(before, health(mobs));
        assertEquals(lost[2], lost[0], 1e-4);
        assertEquals(lost[2], lost[1], 1e-4);
    }

    private static float[] health(List<LivingEntity> mobs) {
        float[] h = new float[mobs.size()];
        for (int i = 0; i < h.length; i++) h[i] = mobs.get(i).getHealth();
        return h;
    }

    private static float[] lost(float[] before, float[] after) {
        float[] d = new float[before.length];
        for (int i = 0; i < d.length; i++) d[i] = before[i] - after[i];
        return d;
    }
}
