/*
 * Mixin into the client Camera that lets EntranceAnimationHandler move and turn the camera after
 * the vanilla code has placed it on its entity.
 */
package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.client.EntranceAnimationHandler;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow protected abstract void setPosition(Vec3 position);

    @Shadow protected abstract void setRotation(float yaw, float pitch);

    /**
     * Public entry point added to Camera so that code outside the mixin can reach the protected
     * setters; the position is set before the rotation.
     */
    public void puDragon$applyTransform(Vec3 position, float yaw, float pitch) {
        setPosition(position);
        setRotation(yaw, pitch);
    }

    /**
     * Injected at TAIL so the handler's transform runs last and the rest of alignWithEntity cannot
     * overwrite it.
     */
    @Inject(method = "alignWithEntity(F)V", at = @At("TAIL"))
    private void puDragon$applyEntranceCamera(float partialTicks, CallbackInfo ci) {
        EntranceAnimationHandler.applyCameraTransform((Camera)(Object)this, partialTicks);
    }
}
