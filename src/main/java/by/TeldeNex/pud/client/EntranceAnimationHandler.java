/*
 * Drives a client-side intro sequence that takes over the camera, blocks movement input and hides
 * the hand while it runs. start records the player's position and yaw and enters DESCENDING.
 * onClientTick then advances stateTicks once per tick, handles the hold-X skip, plays each stage's
 * sound once and spawns particles. applyCameraTransform is called each frame with the partial
 * tick; it runs computeTarget and pushes the result into the Camera through reflection. Stage
 * changes happen inside computeTarget on render frames rather than on ticks, and each one resets
 * stateTicks. renderLayer draws the pulsing border, the charging vignette and the skip hint from
 * the same static state.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.util.Lang;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.lwjgl.glfw.GLFW;

/**
 * 入场动画处理器。
 *
 * 动画流程：
 *   1. 降临：相机从玩家上方落到玩家背后
 *   2. 环绕：盯着玩家，绕玩家一圈（3s）
 *   3. 充能：相机推进到玩家眼部，过半后切回第一人称（1s）
 *
 * 特性：
 *   - 相机始终盯着玩家
 *   - X 键长按跳过
 *   - 边框六边形闪烁
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class EntranceAnimationHandler {

    // ==================== 阶段定义 ====================
    private enum State {
        /**
         * IDLE is the only state start accepts, and FINISHED ends a run; both count as inactive
         * for isActive, for skipping and for overriding the camera.
         */
        IDLE,
        DESCENDING,   // 1. 降临
        ORBITING,     // 2. 环绕
        CHARGING,     // 3. 充能推进
        FINISHED
    }

    // ==================== 时长（tick，20 tick = 1 秒） ====================
    private static final int DESCENDING_TICKS = 40;      // 2 秒：降临
    /**
     * computeTarget ends the orbit when the angle reaches 2π at 2π/60 per tick, which is after 60
     * ticks and matches this value.
     */
    private static final int ORBITING_TICKS = 60;        // 3 秒：环绕
    private static final int CHARGING_TICKS = 20;        // 1 秒：充能推进

    /**
     * Wall-clock milliseconds that X must stay held. It is checked once per client tick, so the
     * skip lands on the first tick at or past this mark.
     */
    private static final long SKIP_HOLD_DURATION_MS = 1000L;

    // 环绕半径
    private static final float ORBIT_RADIUS = 6.0F;
    /**
     * Camera height above the player's feet at the behind point and for the whole orbit, so the
     * descent ends at the height where the orbit starts.
     */
    private static final float HEIGHT_OFFSET = 1.5F;
    /**
     * The descent begins this many blocks straight above the locked start position.
     */
    private static final float DESCEND_START_HEIGHT = 25.0F;

    // ==================== 动画状态 ====================
    private static State state = State.IDLE;
    /**
     * Ticks since the current stage began. onClientTick increments it and transitionTo resets it;
     * computeTarget adds the partial tick to it for smooth per-frame motion.
     */
    private static int stateTicks = 0;

    // 玩家初始状态（动画期间锁定）
    private static Vec3 playerStartPos = Vec3.ZERO;
    /**
     * Captured once in start. All camera geometry uses these values rather than the live player,
     * whose movement input onMovementInput clears.
     */
    private static float initialPlayerYaw = 0.0F;

    // 环绕角度（弧度）
    private static float orbitAngle = 0.0F;

    // 目标相机位置/朝向
    private static Vec3 targetCameraPos = Vec3.ZERO;
    /**
     * computeTarget writes these every frame. applyCameraTransform reads them, and so does the
     * ORBITING and CHARGING particle code, as the last computed camera pose.
     */
    private static float targetYaw = 0.0F;
    private static float targetPitch = 0.0F;

    // 充能阶段起始快照（由 ORBITING 结束时锁定）
    private static Vec3 chargeStartPos = Vec3.ZERO;
    /**
     * Set only on the frame where ORBITING completes, so CHARGING lerps from the point where the
     * orbit actually stopped.
     */
    private static float chargeStartYaw = 0.0F;
    private static float chargeStartPitch = 0.0F;

    // X 键跳过
    private static long skipPressStartMs = -1;
    /**
     * skip clears this and start restores it. It gates both the key check and the on-screen hint
     * and bar.
     */
    private static boolean skipAvailable = true;

    // 音效标记
    private static boolean ambientSoundStarted = false;
    private static boolean chargeSoundStarted = false;

    // 边框闪烁
    private static float borderPulse = 0.0F;

    // 反射相关
    private static Method setPositionMethod;
    private static Method setRotationMethod;
    /**
     * Becomes true only after both lookups succeed, so a failed lookup is tried again on the next
     * initReflection call.
     */
    private static boolean reflectionInitialized = false;

    // 工具方法
    private static synchronized void initReflection() {
        if (reflectionInitialized) return;
        try {
            setPositionMethod = Camera.class.getDeclaredMethod("setPosition", Vec3.class);
            setPositionMethod.setAccessible(true);

            setRotationMethod = Camera.class.getDeclaredMethod("setRotation", float.class, float.class);
            setRotationMethod.setAccessible(true);

            reflectionInitialized = true;
        } catch (Exception e) {
            Pu_Dragon.LOGGER.error("初始化相机反射失败", e);
        }
    }

    /**
     * Looked up once at class load. It is null when the field cannot be found or opened, and then
     * onMovementInput only clears the key presses.
     */
    private static final Field MOVE_VECTOR_FIELD = findMoveVectorField();

    private static Field findMoveVectorField() {
        try {
            Field f = ClientInput.class.getDeclaredField("moveVector");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================== 公共 API ====================
    public static void start() {
        // Only IDLE passes, so a call during a run or after the run reaches FINISHED is logged and
        // ignored.
        if (state != State.IDLE) {
            Pu_Dragon.LOGGER.warn("入场动画已在播放，忽略重复触发");
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            Pu_Dragon.LOGGER.warn("无法启动入场动画：无玩家");
            return;
        }

        var player = mc.player;
        // Locks the anchor used by every later descent, orbit and charge calculation.
        playerStartPos = player.position();
        initialPlayerYaw = player.getYRot();

        // Third-person view for the descent and orbit; CHARGING switches back to first person
        // halfway through.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);

        state = State.DESCENDING;
        stateTicks = 0;
        orbitAngle = 0.0F;
        // Resets the skip and sound flags so the hint shows and each stage sound plays once in
        // this run.
        skipAvailable = true;
        skipPressStartMs = -1;
        ambientSoundStarted = false;
        chargeSoundStarted = false;

        Pu_Dragon.LOGGER.info("钚龙入场动画开始");
    }

    // ==================== 相机变换 ====================
    public static void applyCameraTransform(Camera camera, float partialTick) {
        // Outside an active run, or when the camera follows something other than the local player,
        // the camera is left as the game set it.
        if (state == State.IDLE || state == State.FINISHED) return;
        if (!(camera.entity() instanceof LocalPlayer)) return;

        computeTarget(partialTick);

        try {
            // Lazy reflection setup. If either method is missing, nothing is applied and the
            // game's own camera pose stays.
            initReflection();
            if (setPositionMethod != null && setRotationMethod != null) {
                setPositionMethod.invoke(camera, targetCameraPos);
                setRotationMethod.invoke(camera, targetYaw, targetPitch);
            }
        } catch (Exception e) {
            Pu_Dragon.LOGGER.error("反射设置相机失败", e);
        }
    }

    private static void computeTarget(float partialTick) {
        // Fractional stage time, so the camera moves between ticks: for example, stateTicks 10
        // with a partial tick of 0.5 gives 10.5.
        float ticks = stateTicks + partialTick;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        var player = mc.player;
        // The position is the locked start, but the eye height is read from the live player on
        // each frame.
        Vec3 playerPos = playerStartPos;
        Vec3 eyePos = playerPos.add(0, player.getEyeHeight(), 0);

        switch (state) {
            case DESCENDING: {
                // At 20 of 40 ticks, progress is 0.5 and smoothStep keeps it at 0.5, so the camera
                // sits midway between 25 blocks up and the behind point. Near both ends the motion
                // eases in and out.
                float progress = Math.min(1.0F, ticks / DESCENDING_TICKS);
                float smooth = smoothStep(progress);

                // 从天而降
                Vec3 start = playerPos.add(0, DESCEND_START_HEIGHT, 0);
                // 落到玩家背后（第三人称背后）
                Vec3 end = getBehindPosition(playerPos, initialPlayerYaw);

                targetCameraPos = start.lerp(end, smooth);

                // 盯着玩家
                targetYaw = getYawToTarget(targetCameraPos, eyePos);
                targetPitch = getPitchToTarget(targetCameraPos, eyePos);

                // The last frame computed at progress 1 ends exactly on the behind point, which is
                // also where ORBITING starts at angle 0; the switch happens here on that frame.
                if (progress >= 1.0F) {
                    transitionTo(State.ORBITING);
                }
                break;
            }
            case ORBITING: {
                // 每 tick 前进固定角度，60 tick 绕一圈；按 tick 计算，与帧率无关
                float angularSpeed = (float) (Math.PI * 2.0 / 60.0);
                // ticks restarts at 0 after the switch from DESCENDING, so the orbit begins at
                // angle 0, the behind point. At 15 ticks the angle is π/2, a quarter turn.
                orbitAngle = ticks * angularSpeed;

                // 固定半径、固定高度的圆周偏移
                float cos = (float) Math.cos(orbitAngle);
                float sin = (float) Math.sin(orbitAngle);
                // At angle 0 the offset is (0, 1.5, -6). After the yaw rotation below it equals
                // getBehindPosition's offset, so the orbit joins the descent end without a jump.
                Vec3 offset = new Vec3(ORBIT_RADIUS * sin, HEIGHT_OFFSET, -ORBIT_RADIUS * cos);

                // 基于玩家朝向旋转偏移
                float yawRad = (float) Math.toRadians(initialPlayerYaw);
                // A standard 2D rotation of the offset in the x/z plane by the start yaw; y stays
                // unchanged.
                double rotX = offset.x * Math.cos(yawRad) - offset.z * Math.sin(yawRad);
                double rotZ = offset.x * Math.sin(yawRad) + offset.z * Math.cos(yawRad);
                Vec3 rotatedOffset = new Vec3(rotX, offset.y, rotZ);

                targetCameraPos = playerPos.add(rotatedOffset);

                // 始终盯着玩家
                targetYaw = getYawToTarget(targetCameraPos, eyePos);
                targetPitch = getPitchToTarget(targetCameraPos, eyePos);

                // Reached when ticks hits 60. This frame's pose becomes the charge start before
                // the state changes.
                if (orbitAngle >= Math.PI * 2.0) {
                    // 锁定充能起始状态
                    chargeStartPos = targetCameraPos;
                    chargeStartYaw = targetYaw;
                    chargeStartPitch = targetPitch;
                    transitionTo(State.CHARGING);
                }
                break;
            }
            case CHARGING: {
                // Runs over 20 ticks. smoothStep eases the approach to the eye position, and yaw
                // and pitch are re-aimed at the eye on every frame.
                float progress = Math.min(1.0F, ticks / CHARGING_TICKS);
                float smooth = smoothStep(progress);

                // 推进到玩家眼部
                targetCameraPos = chargeStartPos.lerp(eyePos, smooth);

                // 始终盯着玩家
                targetYaw = getYawToTarget(targetCameraPos, eyePos);
                targetPitch = getPitchToTarget(targetCameraPos, eyePos);

                // 推进过半后切回第一人称
                if (progress >= 0.5F && mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                }

                if (progress >= 1.0F) {
                    transitionTo(State.FINISHED);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every stage change goes through here, so stateTicks always restarts from 0 for the new
     * stage.
     */
    private static void transitionTo(State newState) {
        state = newState;
        stateTicks = 0;
        if (newState == State.FINISHED) {
            Pu_Dragon.LOGGER.info("入场动画结束");
        }
    }

    // ==================== 镜头计算 ====================
    private static Vec3 getBehindPosition(Vec3 playerPos, float playerYaw) {
        // 玩家背后是 yaw + 180°
        float yawRad = (float) Math.toRadians(playerYaw);
        // For yaw 0 this gives (0, -1) in x/z, which is 6 blocks toward -Z, opposite the +Z look
        // direction at yaw 0. Yaw 90 gives +X.
        float behindX = (float) Math.sin(yawRad);
        float behindZ = -(float) Math.cos(yawRad);
        return playerPos.add(behindX * ORBIT_RADIUS, HEIGHT_OFFSET, behindZ * ORBIT_RADIUS);
    }

    private static float getYawToTarget(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Uses the game's yaw convention, where 0 looks toward +Z. From (0,0,-6) to the origin,
        // dx=0 and dz=6 give 0 degrees; a target toward -X gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static float getPitchToTarget(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Pitch is the height difference over the horizontal distance, negated so a target below
        // the camera yields a positive pitch, which means looking down.
        return (float) Math.toDegrees(-Math.atan2(dy, dist));
    }

    private static float smoothStep(float t) {
        // Cubic ease 3t²−2t³ that maps 0 to 0 and 1 to 1 with zero slope at both ends. For
        // example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    // ==================== 跳过 ====================
    private static boolean isSkipAllowed() {
        // Requires an active run in which skip has not already fired.
        return state != State.IDLE && state != State.FINISHED && skipAvailable;
    }

    private static void skip() {
        if (state == State.IDLE || state == State.FINISHED) return;
        Pu_Dragon.LOGGER.info("玩家跳过入场动画");
        // Ends the run at once from any active stage. First person is forced because the skip can
        // come before CHARGING restores it.
        transitionTo(State.FINISHED);
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        skipAvailable = false;
        skipPressStartMs = -1;
    }

    // ==================== 事件监听 ====================
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (isActive()) {
            // Ticks advance only during an active run; computeTarget measures stage timing from
            // this counter.
            stateTicks++;
        }

        // X 键长按跳过
        if (isSkipAllowed()) {
            // Reads X directly from GLFW through the window handle, independent of key bindings.
            boolean xKeyDown = GLFW.glfwGetKey(mc.getWindow().handle(), GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;
            long now = System.currentTimeMillis();
            if (xKeyDown) {
                // The first tick with X down starts the timer, and a release on any tick resets
                // it, so the hold must be continuous.
                if (skipPressStartMs == -1) skipPressStartMs = now;
                long heldMs = now - skipPressStartMs;
                if (heldMs >= SKIP_HOLD_DURATION_MS) skip();
            } else {
                skipPressStartMs = -1;
            }
        } else {
            // Clearing the timer here also hides the progress bar once skipping is no longer
            // allowed.
            skipPressStartMs = -1;
        }

        // 音效
        if (state == State.DESCENDING && !ambientSoundStarted) {
            mc.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.BEACON_AMBIENT, 0.6F, 1.0F));
            ambientSoundStarted = true;
        }
        if (state == State.CHARGING && !chargeSoundStarted) {
            mc.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.BEACON_ACTIVATE, 0.8F, 1.2F));
            chargeSoundStarted = true;
        }

        // 粒子效果
        if (mc.level != null && isActive() && ModConfigClient.effectsMasterEnabled) {
            Vec3 playerPos = mc.player.position();

            switch (state) {
                case DESCENDING:
                    for (int i = 0; i < 3; i++) {
                        // Random spread of ±1.5 blocks horizontally around the player.
                        double x = playerPos.x + (mc.level.getRandom().nextDouble() - 0.5) * 3.0;
                        double z = playerPos.z + (mc.level.getRandom().nextDouble() - 0.5) * 3.0;
                        // 粒子在玩家上方 2~8 格生成
                        double y = playerPos.y + 2.0 + mc.level.getRandom().nextDouble() * 6.0;
                        mc.level.addParticle(ParticleTypes.END_ROD,
                                x, y, z, 0.0, -0.05, 0.0);
                        mc.level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                x, y, z, 0.0, -0.02, 0.0);
                    }
                    break;
                case ORBITING:
                    // A trail around the camera position computed on the most recent frame.
                    Vec3 pos = targetCameraPos;
                    for (int i = 0; i < 2; i++) {
                        double offX = (mc.level.getRandom().nextDouble() - 0.5) * 0.3;
                        double offZ = (mc.level.getRandom().nextDouble() - 0.5) * 0.3;
                        mc.level.addParticle(ParticleTypes.END_ROD,
                                pos.x + offX, pos.y - 0.2, pos.z + offZ, 0.0, 0.02, 0.0);
                        mc.level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                pos.x + offX, pos.y + 0.1, pos.z + offZ, 0.0, 0.01, 0.0);
                    }
                    break;
                case CHARGING:
                    // The unit look vector scaled to 0.3. Fireworks start 0.15 ahead of the camera
                    // pose, jittered by ±0.25 per axis, and move at 0.6 along the view.
                    Vec3 dir = mc.player.getLookAngle().scale(0.3);
                    for (int i = 0; i < 5; i++) {
                        double offX = (mc.level.getRandom().nextDouble() - 0.5) * 0.5;
                        double offY = (mc.level.getRandom().nextDouble() - 0.5) * 0.5;
                        double offZ = (mc.level.getRandom().nextDouble() - 0.5) * 0.5;
                        mc.level.addParticle(ParticleTypes.FIREWORK,
                                targetCameraPos.x + offX + dir.x * 0.5,
                                targetCameraPos.y + offY + dir.y * 0.5,
                                targetCameraPos.z + offZ + dir.z * 0.5,
                                dir.x * 2.0, dir.y * 2.0, dir.z * 2.0);
                    }
                    break;
                default:
                    break;
            }
        }

        // Advances every tick, even when idle, so the pulse phase carries on between runs. One
        // sine period takes about 314 ticks (2π / 0.02).
        borderPulse += 0.02F;
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (isActive()) {
            ClientInput clientInput = event.getInput();
            // Blocks movement while active by replacing key states with the empty input and
            // zeroing the move vector. Any failure setting the field is ignored, and the key
            // presses stay cleared.
            clientInput.keyPresses = Input.EMPTY;
            try {
                if (MOVE_VECTOR_FIELD != null) {
                    MOVE_VECTOR_FIELD.set(clientInput, Vec2.ZERO);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Hides the first-person hand for the whole run, including the first-person half of
        // CHARGING.
        if (isActive()) event.setCanceled(true);
    }

    // ==================== 渲染层 ====================
    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        if (!isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = gui.guiWidth();
        int screenHeight = gui.guiHeight();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);

        // 1. 边框六边形闪烁
        float pulse = (float) (0.5 + 0.5 * Math.sin(borderPulse));
        int alpha = (int) (80 + 60 * pulse);
        drawHexagonBorder(gui, screenWidth, screenHeight, alpha, pulse);

        // 2. 充能阶段：中央聚焦圈
        if (state == State.CHARGING) {
            // intensity is 0.5 at the start and end of CHARGING and 1 at progress 0.5, so the
            // vignette alpha runs 60, then 120, then 60.
            float progress = Math.min(1.0F, (stateTicks + partialTick) / CHARGING_TICKS);
            float intensity = (float) (0.5 + 0.5 * Math.sin(progress * Math.PI));
            drawFocusOverlay(gui, screenWidth, screenHeight, intensity);
        }

        // The hint and bar disappear once skip fires, because skip clears skipAvailable.
        if (skipAvailable) {
            int y = screenHeight - 42;
            String hint = Lang.tr("pud.anim.skip_hint");
            int width = mc.font.width(hint);
            gui.text(mc.font, hint, (screenWidth - width) / 2, y, 0xFFAAFFAA);

            if (skipPressStartMs != -1) {
                long heldMs = System.currentTimeMillis() - skipPressStartMs;
                // The bar fill tracks the same wall-clock hold as onClientTick; for example, 500
                // ms held fills 60 of 120 pixels.
                float progress = Math.min(1.0F, (float) heldMs / SKIP_HOLD_DURATION_MS);
                int barWidth = 120;
                int barX = (screenWidth - barWidth) / 2;
                int barY = y + 12;
                gui.fill(barX, barY, barX + barWidth, barY + 4, 0xAA000000);
                gui.fill(barX, barY, barX + (int) (barWidth * progress), barY + 4, 0xFF00FF00);
            }
        }

    }

    // ==================== 六边形边框 ====================
    private static void drawHexagonBorder(GuiGraphicsExtractor gui, int width, int height, int alpha, float pulse) {
        // Draws a hexagon outline around each corner point inset by margin, then the four lines
        // that join those points into a rectangle.
        int margin = 12;
        int hexRadius = 20;
        int color1 = 0xAA00FF00 | (alpha & 0xFF) << 24;
        int color2 = 0xAA9900FF | (alpha & 0xFF) << 24;

        // 四个角落的六边形
        int[][] corners = {
            {margin, margin},
            {width - margin, margin},
            {margin, height - margin},
            {width - margin, height - margin}
        };

        for (int[] corner : corners) {
            int cx = corner[0], cy = corner[1];
            int r = hexRadius + (int) (4 * pulse);
            // 简化六边形：用线段近似
            for (int i = 0; i < 6; i++) {
                // Vertices fall every 60 degrees starting at angle 0, and the edges alternate
                // between color1 and color2. The 60°–120° and 240°–300° edges have equal y, so
                // they take drawLine's fill shortcut.
                double angle1 = Math.PI / 3.0 * i;
                double angle2 = Math.PI / 3.0 * (i + 1);
                int x1 = (int) (cx + r * Math.cos(angle1));
                int y1 = (int) (cy + r * Math.sin(angle1));
                int x2 = (int) (cx + r * Math.cos(angle2));
                int y2 = (int) (cy + r * Math.sin(angle2));
                int col = (i % 2 == 0) ? color1 : color2;
                drawLine(gui, x1, y1, x2, y2, col);
            }
        }

        // 四边直线
        int[][] connections = {
            {margin, margin, width - margin, margin},           // 上
            {width - margin, margin, width - margin, height - margin}, // 右
            {width - margin, height - margin, margin, height - margin},// 下
            {margin, height - margin, margin, margin}           // 左
        };
        for (int[] conn : connections) {
            int x1 = conn[0], y1 = conn[1], x2 = conn[2], y2 = conn[3];
            drawLine(gui, x1, y1, x2, y2, color1);
        }
    }

    private static void drawLine(GuiGraphicsExtractor gui, int x1, int y1, int x2, int y2, int color) {
        // Horizontal or vertical segments are filled as one-pixel-wide rectangles; a slanted
        // hexagon edge is stepped one pixel at a time.
        if (x1 == x2 || y1 == y2) {
            // The +1 includes the inclusive end pixel in the filled rectangle.
            gui.fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, color);
            return;
        }
        // Steps equal the larger axis span, so no gaps appear between pixels. For example,
        // (0,0)→(10,17) plots 18 pixels, with x positions from integer division.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            gui.fill(x, y, x + 1, y + 1, color);
        }
    }

    // ==================== 聚焦叠加 ====================
    private static void drawFocusOverlay(GuiGraphicsExtractor gui, int width, int height, float intensity) {
        int centerX = width / 2;
        int centerY = height / 2;
        // Alpha runs 0 to 120 with intensity. The radius is 0.7 of the larger side: a 480×270 GUI
        // gives 336, beyond the roughly 275 to a corner, so the rim colour is not reached on
        // screen.
        int alpha = (int) (intensity * 120); // 最大 120
        float radius = Math.max(width, height) * 0.7F;

        // The pose matrix is copied, so later pose changes on gui do not affect this element; the
        // current scissor rectangle is captured with it.
        gui.submitGuiElementRenderState(new FocusVignetteState(
                new Matrix3x2f(gui.pose()),
                centerX, centerY, radius, 40, alpha, gui.peekScissorStack()
        ));
    }

    /**
     * A deferred GUI element holding everything needed to emit a fan of steps wedges, transparent
     * at the centre and edgeColor at the rim.
     */
    private static final class FocusVignetteState implements GuiElementRenderState {
        private final Matrix3x2fc pose;
        private final int centerX;
        private final int centerY;
        private final float radius;
        private final int steps;
        private final int edgeColor;
        private final ScreenRectangle scissorArea;

        private FocusVignetteState(Matrix3x2fc pose, int centerX, int centerY,
                                   float radius, int steps, int alpha, ScreenRectangle scissorArea) {
            this.pose = pose;
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.steps = steps;
            // Black with the given alpha, which is 0 to 120 from drawFocusOverlay, in the top
            // byte.
            this.edgeColor = alpha << 24;
            this.scissorArea = scissorArea;
        }

        @Override
        public void buildVertices(VertexConsumer vertexConsumer) {
            // Each wedge is sent as four vertices with the last rim vertex repeated, so the
            // four-vertex primitive collapses to the centre–rim–rim triangle. The centre colour 0
            // is fully transparent.
            for (int i = 0; i < steps; i++) {
                double a1 = 2.0 * Math.PI * i / steps;
                double a2 = 2.0 * Math.PI * (i + 1) / steps;

                float x1 = centerX + radius * (float) Math.cos(a1);
                float y1 = centerY + radius * (float) Math.sin(a1);
                float x2 = centerX + radius * (float) Math.cos(a2);
                float y2 = centerY + radius * (float) Math.sin(a2);

                vertexConsumer.addVertexWith2DPose(pose, centerX, centerY).setColor(0);
                vertexConsumer.addVertexWith2DPose(pose, x1, y1).setColor(edgeColor);
                vertexConsumer.addVertexWith2DPose(pose, x2, y2).setColor(edgeColor);
                vertexConsumer.addVertexWith2DPose(pose, x2, y2).setColor(edgeColor);
            }
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            // An axis-aligned square around the circle, mapped through the pose to give the screen
            // area the element may cover.
            ScreenRectangle rect = new ScreenRectangle(
                    (int) (centerX - radius), (int) (centerY - radius),
                    (int) (radius * 2), (int) (radius * 2)
            );
            return rect.transformMaxBounds(pose);
        }
    }

    // ==================== 状态查询 ====================
    public static boolean isActive() {
        // Only DESCENDING, ORBITING and CHARGING count as active.
        return state != State.IDLE && state != State.FINISHED;
    }

    /**
     * 相机过渡动画活跃，与 isActive 相同。
     */
    public static boolean isCameraTransitionActive() {
        return isActive();
    }
}
