/*
 * Fills the fire-control registry the way an add-on would, then asks it about the running game's
 * player and a zombie. It checks the range limit, the optional check function, a check that
 * throws, replacement on a second register, and removal.
 */
package by.TeldeNex.pud.api;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The fire-control registry an add-on fills, asked about the running game's player and a mob. */
class FireControlApiTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    @Test
    void registeredWeaponsFireWithinRangeWhileTheirCheckPasses() {
        FireControlApi api = PuDragonApi.fireControl();
        ServerPlayer player = player();
        ServerLevel level = host().server().overworld();
        // Created and added directly rather than summoned, so it stands wherever it was created.
        LivingEntity zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        level.addFreshEntity(zombie);

        // The check passes only for this player and a living target.
        api.register("addon:railgun", "skill.addon.railgun", 64, 40, (p, t) -> p == player && ((LivingEntity) t).isAlive());
        api.register("addon:flare", "skill.addon.flare", 16, 10);
        api.register("addon:broken", "skill.addon.broken", 16, 10, (p, t) -> { throw new IllegalStateException(); });
        // The empty id is not taken, as the key list below shows.
        api.register("", "skill.addon.nameless", 16, 10);
        // The registry keeps the registration order.
        assertEquals(List.of("addon:railgun", "addon:flare", "addon:broken"), List.copyOf(api.all().keySet()));

        assertTrue(api.canFire("addon:railgun", player, zombie, 64));
        // Range is inclusive: 64 fires, 64.5 does not.
        assertFalse(api.canFire("addon:railgun", player, zombie, 64.5));
        // With no check given, being within range is enough.
        assertTrue(api.canFire("addon:flare", player, zombie, 10));
        // A check that throws counts as a refusal instead of passing the exception up.
        assertFalse(api.canFire("addon:broken", player, zombie, 1));
        zombie.setHealth(0);
        // The dead zombie now fails the railgun's own check.
        assertFalse(api.canFire("addon:railgun", player, zombie, 10));

        // A second register under the same id replaces the first: the range drops to 8, so 10 is
        // out of range.
        api.register("addon:flare", "skill.addon.flare2", 8, 10);
        assertFalse(api.canFire("addon:flare", player, zombie, 10));
        api.unregister("addon:flare");
        assertFalse(api.isRegistered("addon:flare"));
        assertNull(api.get("addon:flare"));
        // An unknown id never fires.
        assertFalse(api.canFire("addon:flare", player, zombie, 1));
    }
}
