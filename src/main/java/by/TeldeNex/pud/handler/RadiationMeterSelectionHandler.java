package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.registry.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Target of the radiation meter: using the meter on a living entity selects it (using it on the
 * same entity again clears the selection), and RadiationMeterItem then adds its reading.
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class RadiationMeterSelectionHandler {

    /**
     * Player UUID to selected entity UUID. An entry lasts until the same entity is clicked again
     * or the player logs out.
     */
    private static final Map<UUID, UUID> SELECTED = new ConcurrentHashMap<>();

    private RadiationMeterSelectionHandler() {}

    /** The selected entity's UUID, or null. */
    public static UUID getSelected(ServerPlayer player) {
        return SELECTED.get(player.getUUID());
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!event.getItemStack().is(ModItems.RADIATION_METER.get())) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        // Consumed on both sides, so the click selects without also taking a reading.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        // The click is cancelled before this check so the client consumes it too, but only the
        // server keeps a selection.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // Clicking the entity already selected clears it; any other living entity replaces the old
        // selection.
        if (target.getUUID().equals(SELECTED.get(id))) {
            SELECTED.remove(id);
            player.sendOverlayMessage(Component.translatable("message.pud.radiation_meter.deselected"));
        } else {
            SELECTED.put(id, target.getUUID());
            player.sendOverlayMessage(Component.translatable("message.pud.radiation_meter.selected",
                    target.getDisplayName()));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's entry so the map holds no selection for players who have left.
        SELECTED.remove(event.getEntity().getUUID());
    }
}
