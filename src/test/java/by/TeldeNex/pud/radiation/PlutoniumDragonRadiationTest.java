package by.TeldeNex.pud.radiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.client.RadiationNoiseOverlay;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.util.TrueDamage;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plutonium dragon's side of radiation: its own gain and buffs (R1), its immunity (R12), its hits (R11) and their decay on a player (R6). */
class PlutoniumDragonRadiationTest {
    private static RadiationHost game;

    @BeforeAll
    static void start() {
        // Natural chunks only when a test turns them on: then exactly 3, without mixed radioactive blocks near the dragon.
        RadiationHost.write("config/pu_dragon/radiation_config.json", "{\"generation_enabled\": false, \"max_overworld_radiation\": 3,"
                + " \"high_radiation_rarity\": 1, \"scan_interval_ticks\": 20, \"mixed_block_chance\": 0}");
        game = RadiationHost.start("pu_dragon:plutonium_dragon", Map.of("radiation_breath", 2));
    }

    @AfterAll
    static void stop() { game.host.stop(); }

    private static LivingEntity zombie() {
        game.run("/summon minecraft:zombie ~2 ~ ~");
        return game.player().level().getEntitiesOfClass(LivingEntity.class, game.player().getBoundingBox().inflate(8),
                e -> e.getType().toString().equals("minecraft:zombie")).get(0);
    }

    @Test
    void theDragonGainsFromAnOreTakesBuffsNotDebuffsAndCannotBeLowered() {
        ServerPlayer p = game.player();
        assertTrue(game.tickUntil(4000, () -> game.level() == 0));
        game.run("/pud radiation set Dev 0"); // clears the carried fraction
        game.run("/setblock ~1 ~ ~ pu_dragon:uranium_ore");
        try {
            assertTrue(game.tickUntil(20, () -> game.level() > 0));
            assertEquals(2, game.level()); // 33 x 0.08 = 2.64: 2 now, 0.64 carried
            assertEquals(1, p.getEffect(MobEffects.STRENGTH).getAmplifier()); // buffs by the source, 33 / 20
            assertEquals(0, p.getEffect(MobEffects.REGENERATION).getAmplifier());
            assertNull(p.getEffect(MobEffects.ABSORPTION));
            assertEquals(0.18f, RadiationNoiseOverlay.getStrength(), 1e-6); // a dragon's noise never goes below 18
            game.tick(20);
            assertEquals(5, game.level());

            game.run("/pud radiation set Dev 0");
            game.run("/pud radiation reset Dev");
            assertEquals(5, game.level());
            float health = p.getHealth();
            game.run("/pud radiation set Dev 95");
            assertEquals(95, game.level());
            assertNull(p.getEffect(MobEffects.NAUSEA));
            assertNull(p.getEffect(ModEffects.radiationHolder()));
            assertEquals(health, p.getHealth());
        } finally {
            game.run("/setblock ~1 ~ ~ minecraft:air");
        }
    }

    @Test
    void inARadiationChunkTheDragonRefusesDebuffsAndFireNeverHurtsIt() {
        ServerPlayer p = game.player();
        game.run("/pud radiation config generation_enabled true");
        try {
            assertTrue(game.tickUntil(40, () -> RadiationChunkHandler.isPlayerInRadiationChunk(p)));
            game.host.output();
            assertEquals(List.of("Unable to apply this effect (target is either immune to effects, or has something stronger)"),
                    game.run("/effect give @s minecraft:weakness"));
            float health = p.getHealth();
            p.hurtServer((ServerLevel) p.level(), p.damageSources().onFire(), 4.0f);
            assertEquals(health, p.getHealth());
        } finally {
            game.run("/pud radiation config generation_enabled false");
            for (int i = 0; i < 3; i++) game.run("/pud radiation decay_chunks"); // 3 -> 2 -> 1 -> gone
        }
        assertFalse(RadiationChunkHandler.isPlayerInRadiationChunk(p));
        game.run("/effect give @s minecraft:weakness");
        assertTrue(p.hasEffect(MobEffects.WEAKNESS)); // outside a radiation chunk the dragon takes it
        game.run("/effect clear @s minecraft:weakness");
    }

    @Test
    void theDragonsTrueDamageIrradiatesByItsBreathLevelAndRestacks() {
        LivingEntity zombie = zombie();
        TrueDamage.deal(zombie, 0.1f, game.player());
        MobEffectInstance rad = zombie.getEffect(ModEffects.radiationHolder());
        assertEquals(List.of(0, 280), List.of(rad.getAmplifier(), rad.getDuration())); // 200 + breath level 2 x 40
        TrueDamage.deal(zombie, 0.1f, game.player());
        rad = zombie.getEffect(ModEffects.radiationHolder());
        assertEquals(List.of(1, 300), List.of(rad.getAmplifier(), rad.getDuration())); // one layer up, 20 ticks longer
        zombie.discard();
    }

    @Test
    void aPlayerTheDragonHitsIsIrradiatedAndLosesALayerAfterFiveQuietSeconds() {
        ServerPlayer dragon = game.player();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)), "Alex");
        ServerPlayer alex = new ServerPlayer(game.host.server(), (ServerLevel) dragon.level(), profile);
        alex.setPos(dragon.getX() + 2, dragon.getY(), dragon.getZ());
        game.host.server().getPlayerList().placeNewPlayer(alex);
        try {
            game.tick(1); // a joining human's first tick clears what a dragon may have left on it
            TrueDamage.deal(alex, 0.05f, dragon);
            TrueDamage.deal(alex, 0.05f, dragon);
            assertEquals(16, RadiationManager.getRadiationLevel(alex)); // 4 x breath level 2, twice
            assertEquals(1, alex.getEffect(ModEffects.radiationHolder()).getAmplifier());
            game.tick(99);
            assertEquals(1, alex.getEffect(ModEffects.radiationHolder()).getAmplifier());
            assertTrue(game.tickUntil(21, () -> alex.getEffect(ModEffects.radiationHolder()).getAmplifier() == 0));
        } finally {
            game.host.server().getPlayerList().remove(alex);
        }
    }
}
