/*
 * Hooks the start of Entity.move so that, for players, QuantumPhase can decide whether to force
 * movement without physics and is told when it did.
 */
package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.util.QuantumPhase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMoveNoPhysicsMixin {

    @Inject(method = "move", at = @At("HEAD"))
    private void pud$quantumNoPhysicsBeforeMove(MoverType type, Vec3 delta, CallbackInfo ci) {
        Entity self = (Entity)(Object)this;

        // Entities that already move without physics return early, so notePhaseApplied is only
        // reported when forceNoPhysics returned true for a player that still had physics on.
        if (self.noPhysics) return;

        if (self instanceof Player player && QuantumPhase.forceNoPhysics(player)) {
            QuantumPhase.notePhaseApplied();
        }
    }
}
