/*
 * Server-side right-click readout of radiation. It shows the holder's own level and an environment
 * value, the highest of the chunk, nearby-block and inventory scans. If the meter has a selected
 * entity, it adds that entity's level. Each value is mapped to a safe, warn, danger or lethal
 * band, which picks a translation key suffix. The stack is then put on a short cooldown.
 */
package by.TeldeNex.pud.item;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Radiation Meter. Right-click shows a readout of:
 *  - "self" rad level (player's own pool, 0..100)
 *  - the strongest environment reading from chunk radiation,
 *    adjacent block scan and inventory scan
 * Cooldown: 0.6 s (12 ticks). Maps values to one of four bands
 * (safe, warn, danger, lethal).
 */
public class RadiationMeterItem extends Item {

    /**
     * 12 ticks is 0.6 s at 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 12;

    public RadiationMeterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            int self = RadiationManager.getRadiationLevel(sp);
            int chunk = RadiationChunkHandler.getChunkRadiationForPlayer(sp);
            // The block and inventory scans are floored at 0 and the chunk value is not. A
            // negative chunk value therefore cannot pull env below the clamped scans.
            int block = Math.max(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(sp));
            int inv = Math.max(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(sp));
            int env = Math.max(chunk, Math.max(block, inv));
            // Lower bounds are inclusive: 80 and up is lethal, 40 to 79 danger, 10 to 39 warn,
            // below 10 safe. For example, env 40 gives danger and 39 gives warn.
            String band = env >= 80 ? "lethal" : env >= 40 ? "danger"
                    : env >= 10 ? "warn" : "safe";

            // Target readout — if the player has a selected entity, include
            // its rad level in the overlay.
            java.util.UUID selId = by.TeldeNex.pud.handler.RadiationMeterSelectionHandler.getSelected(sp);
            // The selection is kept as an entity UUID and looked up again in this level on each
            // use.
            if (selId != null) {
                net.minecraft.world.entity.Entity target = level.getEntity(selId);
                // A missing entity (null) or a non-living one fails this test and falls to the
                // target_gone branch.
                if (target instanceof net.minecraft.world.entity.LivingEntity sel) {
                    int targetRad = by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(sel);
                    String tBand = targetRad >= 80 ? "lethal" : targetRad >= 40 ? "danger"
                            : targetRad >= 10 ? "warn" : "safe";
                    sp.sendOverlayMessage(Component.translatable(
                        "message.pud.radiation_meter.readout_with_target",
                        sel.getDisplayName(), targetRad,
                        Component.translatable("message.pud.radiation_meter.band." + tBand),
                        self, env, Component.translatable("message.pud.radiation_meter.band." + band)));
                } else {
                    // That branch sends two overlay messages in order: the target notice, then the
                    // plain self/env readout.
                    sp.sendOverlayMessage(Component.translatable(
                        "message.pud.radiation_meter.target_gone"));
                    sp.sendOverlayMessage(Component.translatable(
                        "message.pud.radiation_meter.readout", self, env,
                        Component.translatable("message.pud.radiation_meter.band." + band)));
                }
            } else {
                sp.sendOverlayMessage(Component.translatable(
                    "message.pud.radiation_meter.readout", self, env,
                    Component.translatable("message.pud.radiation_meter.band." + band)));
            }
            // The cooldown goes only on the server, on the stack in the hand that was used.
            sp.getCooldowns().addCooldown(player.getItemInHand(hand), COOLDOWN_TICKS);
        }
        // Both sides return SUCCESS; only the server branch reads and sends data.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, net.minecraft.world.item.component.TooltipDisplay tooltipDisplay,
            java.util.function.Consumer<Component> consumer, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipDisplay, consumer, tooltipFlag);
        // One gray description line is added after whatever the superclass adds.
        consumer.accept(Component.translatable("item.pu_dragon.radiation_meter.desc")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
