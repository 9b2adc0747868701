/*
 * Each client tick, once the local player has held the plutonium domain holder effect for 10
 * consecutive ticks, this clears the client-side cooldown of the plutonium_domain dragon ability
 * so it can be cast again. Losing the effect resets the count, and any error thrown during the
 * tick is swallowed.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.effect.ModEffects;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class DomainRecastClient {

    private DomainRecastClient() {}

    /**
     * Counts consecutive ticks with the holder effect; it drops back to 0 as soon as the effect is
     * absent.
     */
    private static int settleTicks = 0;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;

        try {
            if (!player.hasEffect(ModEffects.plutoniumDomainHolder())) {
                settleTicks = 0;
                return;
            }
            settleTicks++;
            // The counter reaches 10 on the tenth tick with the effect, so the cooldown is first
            // cleared then and again on every later tick.
            if (settleTicks < 10) return;

            MagicData magic = MagicData.getData(player);
            if (magic == null) return;

            DragonAbilityInstance inst = magic.getAbility(DragonAbilities.key(Pu_Dragon.res("plutonium_domain")));
            if (inst != null && inst.cooldown() > 0) {
                inst.setCooldown(0);
            }
        } catch (Throwable ignored) {}
    }
}
