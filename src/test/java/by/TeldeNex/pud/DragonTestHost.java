package by.TeldeNex.pud;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInHost;

/** Test helper for the dragon's passive and state jobs: the start with a plutonium dragon whose named abilities are at level 0. */
public final class DragonTestHost {
    public final StandInHost host;
    public final ServerPlayer player;
    public final ServerLevel level;
    private final Holder<DragonSpecies> species;

    public DragonTestHost(String... abilities) {
        Map<String, Integer> levels = new java.util.LinkedHashMap<>();
        for (String a : abilities) levels.put(a, 0);
        host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 4, "pu_dragon:plutonium_dragon", levels));
        host.output();
        player = host.player();
        level = player.level();
        species = DragonStateProvider.getData(player).species();
    }

    /** The player's Dragon Survival instance of a pu_dragon ability (its level and cooldown, as Dragon Survival keeps them). */
    public DragonAbilityInstance ability(String name) { return MagicData.getData(player).getAbility(DragonAbilities.key(Pu_Dragon.res(name))); }

    public void level(String name, int level) { ability(name).setLevel(level); }

    /** Dragon Survival's species change: a human, or the plutonium dragon again (its abilities back at level 0). */
    public void plutoniumDragon(boolean dragon) {
        DragonStateProvider.getData(player).setSpecies(player, dragon ? species : null);
        MagicData.getData(player).getAbilities().values().forEach(a -> a.setLevel(0));
    }

    /** /summon minecraft:zombie at the position (relative to the player with ~); returns the new zombie. */
    public LivingEntity zombie(String at) {
        Set<Entity> before = new HashSet<>();
        level.getAllEntities().forEach(before::add);
        host.command("/summon minecraft:zombie " + at);
        for (Entity e : level.getAllEntities()) if (!before.contains(e)) return (LivingEntity) e;
        throw new AssertionError("No zombie was summoned");
    }

    public void clearMobs() {
        for (Entity e : level.getAllEntities()) if (!(e instanceof Player)) e.discard();
    }

    public boolean advancementDone(String id) {
        return player.getAdvancements().getOrStartProgress(host.server().getAdvancements().get(Pu_Dragon.res(id))).isDone();
    }
}
