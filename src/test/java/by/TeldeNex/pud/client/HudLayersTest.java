/*
 * Drives the client and server together and checks what the pu_dragon:hud layer draws from client
 * caches once server payloads arrive. It covers radiation charge, quantum highlights and chunk
 * markers, projectile locks, lock warnings, the combat suite panel, the laser-guidance sky fill
 * and the login cinematic. The cinematic state is captured in @BeforeAll because it starts at
 * login. After each test, effects and mobs are cleared, one tick passes and pending output is
 * drained, so each test sees only its own messages.
 */
package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.TestGame.clearMobs;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.shows;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.network.LockWarningPayload;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.UUID;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The panels of the pu_dragon:hud layer, drawn from the client caches that the server's payloads fill. */
class HudLayersTest {
    /**
     * The plutonium_projectile ability is configured here so that the lock test can cast it.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("plutonium_projectile:1").ticks(2);
    /**
     * Captured once before any test runs and read only by the entrance test.
     */
    private static boolean hintAtStart, movementHeldAtStart;

    @BeforeAll
    static void entranceAtStart() { // the cinematic that the login started
        hintAtStart = host().hud().contains("Hold X to skip");
        // Forward is pressed during the cinematic; if keyPresses.forward() stays false, movement
        // is being held.
        host().key("forward");
        movementHeldAtStart = !host().localPlayer().input.keyPresses.forward();
    }

    @AfterEach
    void clear() {
        host().command("/effect clear @s");
        clearMobs();
        // The tick lets the clears reach the client; output() then discards whatever they printed.
        host().tick(1);
        host().output();
    }

    /** Vertices the level's custom-geometry hooks submit for one frame, as the renderer asks them. */
    private static int worldGeometry() {
        // A fresh collector counts only the vertices submitted for this one posted event.
        SubmitNodeCollector c = new SubmitNodeCollector();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new LevelRenderState(), new PoseStack(), c));
        return c.vertexCount();
    }

    @Test
    void theRadiationHudShowsTheLevelTheServerSet() {
        host().command("/pud radiation set Dev 37");
        host().tick(2);
        int level = RadiationManager.getRadiationLevel(player()); // 37, or 36 once the charge has begun to drain
        assertTrue(level == 37 || level == 36);
        // The HUD line is matched against the exact value that was read, so either 37 or 36
        // passes.
        assertTrue(host().hud().contains("☢ Charge: " + level + "/100"), host().hud().toString());
    }

    @Test
    void highlightsFillTheQuantumHudAndF6TogglesTheChunkMarkers() {
        // Position 40,_,8 lies in chunk 2,0; giving it 60 radiation supplies one marker column.
        RadiationWorldData.get(player().level()).setChunkRadiation(new BlockPos(40, 64, 8), 60);
        host().command("/summon minecraft:zombie 3 64 0");
        host().command("/summon minecraft:pig 0 64 4");
        // The quantumized effect is what makes the server send highlights, and its duration
        // outlasts the test.
        host().command("/effect give @s pu_dragon:quantumized 600 0");
        host().tick(25); // the server sends highlights and chunk markers once a second
        assertTrue(host().hud().contains("Entities: 2"), host().hud().toString());
        // The zombie and the pig are the two highlighted entities.
        assertEquals(2, QuantumHighlightHandler.getEntityCount());
        int withMarkers = worldGeometry();
        host().key("toggle_chunk_marker");
        host().tick(1);
        assertTrue(shows(host().output(), "Radiation chunk markers: off"));
        int without = worldGeometry();
        host().key("toggle_chunk_marker");
        host().tick(1);
        // Each edge is drawn as a line of two vertices, so 12 edges account for 24.
        assertEquals(24, withMarkers - without); // one chunk column: 12 edges
        // Toggling the markers back on restores the first vertex count.
        assertEquals(withMarkers, worldGeometry());
    }

    @Test
    void aLockUpdateFillsTheClientsLockCache() {
        Entity zombie = summon("minecraft:zombie", "0.5 64 10"); // ahead: the player looks along +Z
        // Casting for 13 ticks covers the 10-tick cast, after which the lock on the zombie is in
        // the client cache.
        host().cast("plutonium_projectile", 13); // 10 ticks to cast
        assertEquals(1, ProjectileLockClientCache.getEntries().size());
        assertEquals(zombie.getId(), ProjectileLockClientCache.getEntries().get(0).entityId);
        assertTrue(host().hud().contains("Locked: 0 / 1"), host().hud().toString());
        // After 60 further ticks the cached entry is flagged red.
        host().tick(60);
        assertTrue(ProjectileLockClientCache.getEntries().get(0).red);
    }

    @Test
    void aLockWarningShowsItsSourceUntilCleared() {
        UUID locker = UUID.randomUUID();
        // clear(locker) keys on the same UUID, so it removes exactly this warning.
        ModNetwork.sendLockWarning(player(), LockWarningPayload.create(locker, "Enemy", 1, 10, 64, 10, 14));
        host().tick(1);
        assertTrue(shows(host().hud(), "Enemy ") && host().hud().contains("WARNING: YOU ARE LOCKED ON"), host().hud().toString());
        ModNetwork.sendLockWarning(player(), LockWarningPayload.clear(locker));
        host().tick(1);
        assertFalse(shows(host().hud(), "LOCKED ON"));
    }

    @Test
    void aCombatSuiteHelmetShowsThePanelAndItsKeyHidesIt() {
        ItemStack helmet = new ItemStack(ModItems.RADIATION_METER.get());
        // The meter item only serves as a head item to carry combat_suite at level 2, which the
        // panel shows as Lv.2.
        helmet.enchant(player().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Pu_Dragon.res("combat_suite"))), 2);
        player().setItemSlot(EquipmentSlot.HEAD, helmet);
        host().tick(1);
        assertTrue(host().hud().contains("Lv.2"), host().hud().toString());
        host().key("toggle_combat_hud");
        host().tick(1);
        assertFalse(host().hud().contains("Lv.2"));
        // Pressed again and the helmet removed, so both the panel toggle and the head slot are
        // back as they were.
        host().key("toggle_combat_hud");
        player().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void laserGuidanceDimsTheSky() {
        host().command("/effect give @s pu_dragon:laser_guidance 10 0");
        host().tick(60); // fading in
        // Looks for a fill from 0,0 measuring 427 × 240 with the given RGB, whose alpha the
        // 60-tick fade must have raised above 0x80.
        assertTrue(host().hudEntries().stream().anyMatch(e -> e.type().equals("fill") && e.x() == 0 && e.y() == 0
                && e.w() == 427 && e.h() == 240 && (e.color() & 0xFFFFFF) == 0x05070E && (e.color() >>> 24) > 0x80), "no sky dim");
    }

    @Test
    void theEntranceAnimationShowsItsSkipHintAndHoldsMovementUntilTheFramesEndIt() {
        assertTrue(hintAtStart);
        assertTrue(movementHeldAtStart);
        assertTrue(TestGame.tickUntil(200, () -> !EntranceAnimationHandler.isActive())); // CameraMixin advances it once a frame
        assertFalse(host().hud().contains("Hold X to skip"));
        // Once the cinematic ends, the camera is first person and forward input reaches the player
        // again.
        assertEquals(CameraType.FIRST_PERSON, host().minecraft().options.getCameraType());
        host().key("forward");
        assertTrue(host().localPlayer().input.keyPresses.forward());
    }
}
