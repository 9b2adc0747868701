// Stand-in for Dragon Survival's MagicData: a player's ability instances, selected ability, mana and current cast; server player ticks count cooldowns down and run casts.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class MagicData {
    /** One entry per player UUID; the server player and the client's LocalPlayer share it. */
    private static final Map<UUID, MagicData> DATA = new ConcurrentHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, e -> {
            if (!e.getEntity().level().isClientSide()) getData(e.getEntity()).tick(e.getEntity());
        });
    }

    private final Map<ResourceKey<DragonAbility>, DragonAbilityInstance> abilities = new LinkedHashMap<>();
    private int selectedAbilitySlot;
    private float currentMana;
    private DragonAbilityInstance currentlyCasting;

    public static MagicData getData(Player player) { return DATA.computeIfAbsent(player.getUUID(), k -> new MagicData()); }

    public Map<ResourceKey<DragonAbility>, DragonAbilityInstance> getAbilities() { return abilities; }

    public DragonAbilityInstance getAbility(ResourceKey<DragonAbility> key) { return abilities.get(key); }

    /** Gives the species' abilities (level 1 for new ones) and drops the others, as a species change does. */
    public void refresh(Holder<DragonSpecies> species) {
        Map<ResourceKey<DragonAbility>, DragonAbilityInstance> old = new LinkedHashMap<>(abilities);
        abilities.clear();
        currentlyCasting = null;
        if (species == null) return;
        for (Holder<DragonAbility> ability : species.value().abilities()) {
            ResourceKey<DragonAbility> key = ability.unwrapKey().orElseThrow();
            abilities.put(key, old.containsKey(key) ? old.get(key) : new DragonAbilityInstance(ability, 1));
        }
    }

    public float getCurrentMana() { return currentMana; }

    public void setCurrentMana(float mana) { currentMana = Math.max(0, mana); }

    /** The active abilities in order; the selected slot indexes them. */
    private List<DragonAbilityInstance> activeAbilities() {
        List<DragonAbilityInstance> list = new ArrayList<>();
        for (DragonAbilityInstance i : abilities.values()) if (!i.isPassive() && i.level() > 0) list.add(i);
        return list;
    }

    public void setSelectedAbilitySlot(int slot) { selectedAbilitySlot = slot; }

    public DragonAbilityInstance getSelectedAbility() {
        List<DragonAbilityInstance> active = activeAbilities();
        return selectedAbilitySlot >= 0 && selectedAbilitySlot < active.size() ? active.get(selectedAbilitySlot) : null;
    }

    public boolean isCasting() { return currentlyCasting != null; }

    public DragonAbilityInstance getCurrentlyCasting() { return currentlyCasting; }

    /** Starts casting the selected ability when it is off cooldown. */
    public void beginCasting(Player player) {
        DragonAbilityInstance selected = getSelectedAbility();
        if (selected == null || selected.cooldown() > 0 || isCasting()) return;
        currentlyCasting = selected;
        selected.setCurrentTick(0);
    }

    private void tick(Player player) {
        for (DragonAbilityInstance i : abilities.values()) if (i.cooldown() > 0) i.setCooldown(i.cooldown() - 1);
        DragonAbilityInstance cast = currentlyCasting;
        if (cast == null) return;
        cast.setCurrentTick(cast.getCurrentTick() + 1);
        if (cast.getCurrentTick() < cast.value().activation().getCastTime(cast.level())) return;
        currentlyCasting = null;
        cast.setCurrentTick(0);
        setCurrentMana(currentMana - cast.value().activation().getInitialManaCost(cast.level()));
        cast.setCooldown(cast.value().activation().getCooldown(cast.level()));
        if (player instanceof ServerPlayer sp)
            for (ActionContainer action : cast.value().actions())
                if (action.triggerPoint() == ActionContainer.TriggerPoint.DEFAULT) action.effect().apply(sp, cast);
    }
}
