package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.client.EntranceAnimationHandler;
import by.TeldeNex.pud.client.FlightCameraHandler;
import by.TeldeNex.pud.client.FlightTrailHandler;
import by.TeldeNex.pud.config.ModConfigClient;
import by.dragonsurvivalteam.dragonsurvival.client.render.entity.dragon.DragonRenderer;
import by.dragonsurvivalteam.dragonsurvival.common.entity.DragonEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Наклоняет модель плутониевого дракона в полёте: pitch по направлению взгляда
 * игрока и roll (крен и barrel roll) из FlightCameraHandler.
 *
 * Пропускается во время entrance-анимации, в first-person, для не-PU драконов,
 * на земле, при полёте назад и при доминирующем горизонтальном повороте.
 */
@Mixin(DragonRenderer.class)
public class DragonRendererMixin {

    /**
     * Runs at the tail of setupRender, so these rotations stack on top of the pose the renderer
     * has already built. remap = false because the target is a Dragon Survival method, not a
     * Minecraft one.
     */
    @Inject(
            method = "setupRender",
            at = @At("TAIL"),
            remap = false
    )
    private void puDragon$applyPitchAndRollForPlutoniumDragon(DragonEntity dragon, Player player,
                                                              PoseStack pose, float partialTick, CallbackInfo ci) {
        // Entrance-анимация активна — не мешаем.
        if (EntranceAnimationHandler.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        // В first-person наклоны не применяем.
        if (mc.options.getCameraType() == CameraType.FIRST_PERSON) return;

        // Each check returns early and leaves the pose untouched, so the model is then drawn
        // without extra tilt.
        if (!FlightTrailHandler.isPlutoniumDragonClient(player)) return;
        if (player.onGround()) return;
        if (FlightCameraHandler.isPlayerFlyingBackwards(player)) return;
        if (FlightCameraHandler.isHorizontalTurningDominantPublic(player)) return;

        boolean flightCameraEnabled = ModConfigClient.effectsMasterEnabled
                && ModConfigClient.effectFlightCamera;
        boolean aimControlEnabled = ModConfigClient.effectsMasterEnabled
                && ModConfigClient.effectFlightAimControl;

        // === PITCH из направления взгляда ===
        // Малые углы (< 3°) игнорируются.
        if (aimControlEnabled) {
            // XRot is positive when looking down, so it is negated. For example, looking down 30°
            // gives -30, which tilts the nose down about XN.
            float playerVisualPitch = -player.getXRot();
            if (Math.abs(playerVisualPitch) >= 3.0F) {
                pose.mulPose(Axis.XN.rotationDegrees(playerVisualPitch));
            }
        }

        // === ПЕРВЫЙ: bank roll ===
        if (flightCameraEnabled) {
            float bankRoll = FlightCameraHandler.getCurrentBankRoll();
            // Bank roll under 0.5° is ignored, and larger values are applied at 60%. For example,
            // a 20° camera bank tilts the model 12°.
            if (Math.abs(bankRoll) >= 0.5F) {
                pose.mulPose(Axis.ZP.rotationDegrees(bankRoll * 0.6F));
            }
        }
        // === ВТОРОЙ: Barrel roll ===
        if (flightCameraEnabled) {
            // Both rolls rotate about Z, so they add up. For example, 12° bank plus a 90° barrel
            // roll gives 102°.
            float barrel = FlightCameraHandler.getBarrelRollAngle();
            if (Math.abs(barrel) > 1.0F) {
                pose.mulPose(Axis.ZP.rotationDegrees(barrel));
            }
        }
    }
}
