/*
 * Adds a timed, decaying camera shake on the client. triggerShake stores an intensity, a start and
 * end time and, when given a blast position, the blast's horizontal direction relative to where
 * the player faces. onCameraSetup reads that shared static state on every camera-angle event and
 * adds pitch, yaw and roll offsets. Overlapping triggers merge rather than restart: the start time
 * stays, the stronger intensity wins and the end time only grows. Both methods stop early when the
 * client config turns shaking off.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class CameraShakeHandler {

    private static final Random RANDOM = new Random();

    private static float shakeIntensity = 0f;
    private static long shakeStartMs = 0L;
    private static long shakeEndMs = 0L;
    // 爆炸方向：-1(身后) ~ +1(身前)，用于前后震撼
    private static float dirFrontBack = 0f;
    // 爆炸方向：-1(左) ~ +1(右)，用于左右震撼
    private static float dirLeftRight = 0f;

    // 噪声缓存（每帧更新一次）
    private static float yawNoise = 0f;
    private static float pitchNoise = 0f;
    private static float rollNoise = 0f;

    public static void triggerShake(float intensity, int durationTicks) {
        // The zero position means "no source", so the other overload's final branch clears any
        // earlier direction and both axes get the same even weighting.
        triggerShake(intensity, durationTicks, 0, 0, 0);
    }

    public static void triggerShake(float intensity, int durationTicks, double sourceX, double sourceY, double sourceZ) {
        if (!ModConfigClient.cameraShakeEnabled) return;
        long now = System.currentTimeMillis();
        // While a shake is still running, the start time is kept, so the decay curve continues
        // instead of jumping back to full strength.
        boolean wasActive = now < shakeEndMs;
        if (!wasActive) {
            shakeStartMs = now;
            shakeIntensity = intensity;
        } else {
            shakeIntensity = Math.max(shakeIntensity, intensity);
        }
        // A tick counts as 50 ms and the duration is at least one tick; e.g. 20 ticks gives an end
        // 1000 ms from now, unless an earlier trigger already ends later.
        shakeEndMs = Math.max(shakeEndMs, now + Math.max(1, durationTicks) * 50L);

        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (sourceX != 0 || sourceY != 0 || sourceZ != 0)) {
            // 方向向量：从玩家指向爆炸 (仅水平方向)
            Vec3 toBlast = new Vec3(sourceX - player.getX(), 0, sourceZ - player.getZ());
            double len = toBlast.length();
            // 几乎在脚下时保留原方向
            if (len > 0.01) {
                toBlast = toBlast.normalize();

                // The facing vector follows yaw as (-sin, 0, cos) and the side vector is that
                // turned a quarter turn; dot products with the unit blast vector land in -1..1,
                // e.g. a blast exactly along the facing vector gives 1 and 0.
                float yawRad = (float) Math.toRadians(player.getYRot());
                Vec3 lookX = new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));  // 前方
                Vec3 lookZ = new Vec3(lookX.z, 0, -lookX.x);                // 右方

                // 爆炸方向在前后轴的投影 (-1=正后方, +1=正前方)
                dirFrontBack = (float) toBlast.dot(lookX);
                // 爆炸方向在左右轴的投影 (-1=正左, +1=正右)
                dirLeftRight = (float) toBlast.dot(lookZ);
            }
        } else {
            dirFrontBack = 0f;
            dirLeftRight = 0f;
        }
    }

    @SubscribeEvent
    public static void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        if (!ModConfigClient.cameraShakeEnabled) return;
        long now = System.currentTimeMillis();
        if (now >= shakeEndMs || shakeIntensity <= 0.001f) return;

        // Progress t runs 0..1 over the whole window; the floor of 1 ms avoids dividing by zero if
        // start and end coincide.
        long totalMs = Math.max(1L, shakeEndMs - shakeStartMs);
        float t = Mth.clamp((float) (now - shakeStartMs) / totalMs, 0.0f, 1.0f);

        // 双阶段衰减：快速衰减 + 缓慢尾余
        float fastDecay = (float) Math.exp(-t * 4.5);      // 主冲击
        float slowDecay = (float) Math.exp(-t * 1.2) * 0.35f; // 尾余效应
        // decay is 1.35 at t=0 and about 0.12 at t=1 (0.011 + 0.105), so the tail is still visible
        // when the window ends.
        float decay = fastDecay + slowDecay;

        // 基础幅度 (原始强度×0.02)
        float baseAmpDeg = shakeIntensity * 0.02f * decay;

        // 方向加权：按爆炸方向投影的绝对值在 0.35 ~ 1.0 之间
        float fbScale = 0.35f + 0.65f * Math.abs(dirFrontBack);
        // A blast straight ahead (dirFrontBack 1) gives pitch the full weight 1.0 while a purely
        // sideways one leaves pitch at the 0.35 floor; with no source both axes sit at 0.35.
        float lrScale = 0.35f + 0.65f * Math.abs(dirLeftRight);

        // 伪随机噪声（正弦叠加 + 少量随机抖动）
        float tt = (now - shakeStartMs) / 1000f;
        // Sines of elapsed seconds at fixed frequencies give smooth motion; the three axes share
        // this base and differ only by their weights and their small random terms.
        float slow = (float) Math.sin(tt * 37.0) * 0.6f + (float) Math.sin(tt * 61.0) * 0.4f;
        float mid = (float) Math.sin(tt * 13.0) * 0.35f + (float) Math.sin(tt * 29.0) * 0.25f;
        float base = slow + mid * 0.5f;
        // 每帧更新噪声缓存
        yawNoise = base * 0.85f + (RANDOM.nextFloat() - 0.5f) * 0.2f;
        pitchNoise = base * 0.85f + (RANDOM.nextFloat() - 0.5f) * 0.2f;
        rollNoise = base * 0.65f + (RANDOM.nextFloat() - 0.5f) * 0.15f;

        // 应用抖动
        float pitchShake = (pitchNoise + mid) * baseAmpDeg * fbScale;
        float yawShake = (yawNoise + mid * 0.5f) * baseAmpDeg * lrScale;
        // Besides noise, roll gets a lean toward the blast side, dirLeftRight × 0.4 scaled by
        // decay.
        float rollShake = (rollNoise + dirLeftRight * 0.4f * decay) * baseAmpDeg * 0.8f;

        // Offsets are added to the angles the event already holds, so changes made by other
        // handlers are kept.
        event.setPitch(event.getPitch() + pitchShake);
        event.setYaw(event.getYaw() + yawShake);
        event.setRoll(event.getRoll() + rollShake);

        // 自动清零
        if (now >= shakeEndMs - 1) {
            // The early return skips frames at or after the end time, so this runs only for a
            // frame in the last millisecond; otherwise the leftover intensity is ignored until the
            // next trigger replaces it.
            shakeIntensity = 0;
            yawNoise = pitchNoise = rollNoise = 0;
        }
    }
}
