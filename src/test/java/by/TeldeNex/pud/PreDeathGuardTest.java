/*
 * Checks that a hit is dropped on both damage paths, mob and player, when a lower-priority
 * LivingDamageEvent.Pre listener kills its target. The guard's warning is caught by redirecting
 * standard error while the two hits land.
 */
package by.TeldeNex.pud;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The death guards woven into LivingEntity.actuallyHurt and Player.actuallyHurt: a hit whose target died while LivingDamageEvent.Pre ran is dropped. */
class PreDeathGuardTest {
    /**
     * Two ticks after joining, so the player is in the world before the hits.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @Test
    void aTargetKilledDuringPreDamageIsSkippedWithAWarning() {
        Set<LivingEntity> dying = new HashSet<>();
        // Lowest priority, so this listener runs after the others on the Pre event and kills only
        // the entities put in the set.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDamageEvent.Pre.class, e -> { // another mod's listener that kills
            if (dying.contains(e.getEntity())) e.getEntity().setHealth(0);
        });
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        dying.add(zombie);
        dying.add(player());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is redirected only around the two hits and restored in the finally block,
        // so later output is printed normally.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            zombie.hurtServer(level(), level().damageSources().generic(), 2);
            player().hurtServer(level(), level().damageSources().generic(), 2);
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // One warning names the mob's entity type and the other the player Dev, so both the mob
        // path and the player path logged their skip.
        assertTrue(text.contains("[安全阀] 实体 " + zombie.getType()), text);
        assertTrue(text.contains("[安全阀] 玩家 Dev"), text);
        // Drains what the player was shown during the hits.
        host().output();
    }
}
