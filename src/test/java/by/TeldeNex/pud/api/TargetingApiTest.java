/*
 * Checks TargetingApi against mobs spawned into the overworld at fixed offsets from the player, so
 * each expected list follows from those distances. A creative player counts as protected.
 * selectInSphere keeps living entities within the radius of the centre and leaves out protected,
 * dead and excluded ones and any that a filter rejects.
 */
package by.TeldeNex.pud.api;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Protection checks and sphere selection over the entities of a running level. */
class TargetingApiTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    /**
     * Creates the entity with the COMMAND spawn reason and sets its position before adding it, so
     * it enters the level at the given point.
     */
    private static <T extends Entity> T spawn(EntityType<T> type, Vec3 at) {
        ServerLevel level = host().server().overworld();
        T e = type.create(level, EntitySpawnReason.COMMAND);
        e.setPos(at.x, at.y, at.z);
        level.addFreshEntity(e);
        return e;
    }

    @Test
    void sphereSelectionSkipsTheProtectedTheDeadTheExcludedAndTheCubesCorners() {
        TargetingApi api = PuDragonApi.targeting();
        ServerPlayer player = player();
        Vec3 c = player.position();
        LivingEntity zombie = spawn(EntityType.ZOMBIE, c.add(3, 0, 0));
        LivingEntity corner = spawn(EntityType.PIG, c.add(4, 0, 4)); // inside the 5-block cube, 5.66 from the centre
        LivingEntity dead = spawn(EntityType.COW, c.add(0, 0, -2));
        // Health 0 makes the cow dead, so it is skipped even though it is only 2 blocks from the
        // centre.
        dead.setHealth(0);
        ServerLevel level = host().server().overworld();

        player.setGameMode(GameType.CREATIVE);
        assertTrue(api.isProtected(player));
        // At radius 5 the zombie (3 away) is in and the pig (5.66 away) is out. The cow is dead
        // and the creative player is protected, which leaves only the zombie.
        assertEquals(List.of(zombie), api.selectInSphere(level, c, 5, null));

        player.setGameMode(GameType.SURVIVAL);
        assertFalse(api.isProtected(player));
        assertFalse(api.isProtected(zombie));
        // In survival the player counts too, so with no exclusion the result is the player and the
        // zombie.
        assertEquals(2, api.selectInSphere(level, c, 5, null).size());
        assertEquals(List.of(zombie), api.selectInSphere(level, c, 5, player));
        // With the zombie excluded and the filter keeping only ServerPlayer instances, just the
        // player remains.
        assertEquals(List.of(player), api.selectInSphere(level, c, 6, zombie, e -> e instanceof ServerPlayer));
        // Radius 6 now takes in the pig at 5.66, and the assertion also fixes the order: zombie,
        // then pig.
        assertEquals(List.of(zombie, corner), api.selectInSphere(level, c, 6, player));
    }
}
