// Stand-in for Dragon Survival's MagicData: a player's ability instances, selected ability, mana and current cast; server player ticks count cooldowns down, regenerate mana and run casts.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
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

    /** Gives the species' abilities (level 0, not learned, for new ones) and drops the others, and fills the mana, as a species change does. */
    public void refresh(Player player, Holder<DragonSpecies> species) {
        Map<ResourceKey<DragonAbility>, DragonAbilityInstance> old = new LinkedHashMap<>(abilities);
        abilities.clear();
        currentlyCasting = null;
        currentMana = maxMana(player);
        if (species == null) return;
        for (Holder<DragonAbility> ability : species.value().abilities()) {
            ResourceKey<DragonAbility> key = ability.unwrapKey().orElseThrow();
            abilities.put(key, old.containsKey(key) ? old.get(key) : new DragonAbilityInstance(ability, 0));
        }
    }

    private static float maxMana(Player player) { return (float) player.getAttributeValue(DSAttributes.MANA); }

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

    /** Why the selected ability cannot be cast now, as the ability bar shows it: on cooldown, or its mana cost above the mana; null when it can. */
    public String castRefusal(Player player) {
        DragonAbilityInstance selected = getSelectedAbility();
        if (selected == null) return null;
        float cost = selected.value().activation().getInitialManaCost(selected.level());
        String mana = String.format("mana %.1f / %.1f", currentMana, maxMana(player));
        if (selected.cooldown() > 0) return selected.id() + " is on cooldown: " + String.format("%.1f", selected.cooldown() / 20f) + " s left; " + mana;
        if (currentMana < cost) return selected.id() + " needs " + String.format("%.1f", cost) + " mana; " + mana;
        return null;
    }

    /** Starts casting the selected ability, unless one is being cast or it is refused (castRefusal). */
    public void beginCasting(Player player) {
        DragonAbilityInstance selected = getSelectedAbility();
        if (selected == null || isCasting() || castRefusal(player) != null) return;
        currentlyCasting = selected;
        selected.setCurrentTick(0);
    }

    /** The ability key let go: a cast still charging is cancelled; a channel ends, and its cooldown starts. */
    public void stopCasting(Player player) {
        DragonAbilityInstance cast = currentlyCasting;
        if (cast == null) return;
        currentlyCasting = null;
        Activation activation = cast.value().activation();
        if (activation.type() == Activation.Type.CHANNELED && cast.getCurrentTick() >= activation.getCastTime(cast.level()))
            cast.setCooldown(activation.getCooldown(cast.level()));
        cast.setCurrentTick(0);
    }

    /** Cooldowns count down; every second the mana regains the player's mana regeneration; a cast completes at its cast time (spends its
     *  mana, starts its cooldown, runs its actions), a channel spends its mana when it begins and runs its actions each tick until let go. */
    private void tick(Player player) {
        for (DragonAbilityInstance i : abilities.values()) if (i.cooldown() > 0) i.setCooldown(i.cooldown() - 1);
        if (player.tickCount % 20 == 0)
            setCurrentMana(Math.min(maxMana(player), currentMana + (float) player.getAttributeValue(DSAttributes.MANA_REGENERATION)));
        DragonAbilityInstance cast = currentlyCasting;
        if (cast == null) return;
        Activation activation = cast.value().activation();
        int castTime = activation.getCastTime(cast.level());
        cast.setCurrentTick(cast.getCurrentTick() + 1);
        if (cast.getCurrentTick() < castTime) return;
        boolean channel = activation.type() == Activation.Type.CHANNELED;
        if (!channel || cast.getCurrentTick() == Math.max(1, castTime)) setCurrentMana(currentMana - activation.getInitialManaCost(cast.level()));
        if (!channel) {
            currentlyCasting = null;
            cast.setCurrentTick(0);
            cast.setCooldown(activation.getCooldown(cast.level()));
        }
        if (player instanceof ServerPlayer sp)
            for (ActionContainer action : cast.value().actions())
                if (action.triggerPoint() == ActionContainer.TriggerPoint.DEFAULT) action.effect().apply(sp, cast);
    }
}
