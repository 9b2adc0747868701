/*
 * Client-side flight handling for an eligible dragon player: speed boosts, an optional force-based
 * flight model, and third-person camera, model-pose and animation effects. Each client tick, the
 * high-priority pre-tick handler turns the active boost into a flight-speed attribute multiplier
 * and a dash impulse, and the low-priority pre-tick handler adds forward thrust while W is held.
 * The post-tick handler then reads keys, starts boost timers and barrel rolls, runs the flight
 * model, and updates camera distance, FOV, bank, shake and animation. Timers set in the post-tick
 * are consumed by the next tick's pre-tick handlers. The camera-angle and render events apply the
 * static state those ticks leave behind, such as the bank angle, barrel roll angle, shake and
 * smoothed yaw. All state lives in static fields for the single local player.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.network.BoostPayload;
import by.TeldeNex.pud.network.FlightAnimationPayload;
import by.dragonsurvivalteam.dragonsurvival.client.render.ClientDragonRenderer;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.animation.AnimationLayer;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.animation.AnimationType;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.animation.SimpleAbilityAnimation;
import by.dragonsurvivalteam.dragonsurvival.common.entity.DragonEntity;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MovementData;

import com.mojang.datafixers.util.Pair;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side flight camera effects for Pū D̛ragon, with realistic physics integration:
 * - Dynamic FOV with speed blur
 * - Smooth banking and pitch effects
 * - Realistic camera shake based on acceleration/deceleration
 * - Barrel roll, boost pulse, stall effects
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class FlightCameraHandler {

    private static float smoothPitch = 0f;
    private static float smoothYaw   = 0f;
    private static float smoothRoll  = 0f;

    private static float  currentDiveTilt = 0f;

    /**
     * FOV boost in degrees on top of a nominal 70. applyFlightCameraEffects eases it 20% per tick
     * toward the combined speed, dive, climb, roll and stall target.
     */
    private static float  currentFovFloat = 0f;
    /**
     * Horizontal speed in blocks per tick. It is seeded from the raw speed whenever it is exactly
     * 0 and otherwise moves halfway toward the raw value each tick, so resetting it to 0 makes the
     * next flight start from the real speed instead of ramping up.
     */
    private static double smoothedSpeed   = 0;

    /**
     * Yaw stored by the last camera-effects tick. The difference to the current yaw drives
     * banking, and isHorizontalTurningDominant measures turning against it as well.
     */
    private static float prevYaw = 0f;
    /**
     * Bank angle in degrees, read by the camera roll, both model render handlers and
     * getCurrentBankRoll. It is written by the flight model that ran this tick and then again by
     * applyFlightCameraEffects from the yaw change.
     */
    private static float currentBankRoll = 0f;

    /**
     * Wall-clock time of the last W press edge. The value 0 means none yet, so the very first
     * press can never count as a double tap.
     */
    private static long lastWPressed  = 0L;
    private static boolean wasWDown   = false;
    /**
     * Counts down from 60 in the high-priority pre-tick handler, one per tick, while it pushes the
     * player along the look. It also scales the visual dash pulse in applyFlightCameraEffects.
     */
    private static int  boostTicksLeft = 0;   // double-tap W boost
    /**
     * Counts down from 100 in the same pre-tick handler. The first-person reset leaves it alone,
     * so an O boost keeps running across camera switches.
     */
    private static int  oBoostTicksLeft = 0;   // O boost (speed multiplier, 5 sec)

    /**
     * Phase of the camera shake waves. It advances 0.05 per tick while shake is active, plus 0.08
     * more during a dash, and returns to 0 once the intensity dies out.
     */
    private static float shakeTime      = 0f;
    private static float shakeIntensity = 0f;
    /**
     * Eased absolute FOV around a nominal 70. smoothFOV turns its offset from 70 into an offset
     * from the player's own FOV setting.
     */
    private static float smoothFovValue = 70f;
    /**
     * Yaw that the model's body and head are forced to while rendering with aim control on. It
     * trails the camera yaw instead of jumping with it.
     */
    private static float smoothModelYaw = 0f;
    private static float prevPitch      = 0f;
    /**
     * isPlayerFlyingBackwards reports true once this reaches 5. While it does, camera effects
     * reset and the model is not tilted.
     */
    private static int   backwardsTickCounter = 0;

    /**
     * Name of the looping animation last sent, or null when none is playing. A new animation is
     * played only when the chosen name differs from this one.
     */
    private static String currentFlightAnimation = null;
    /**
     * Ticks of level cruising. Its position within each 60-tick cycle decides between flapping and
     * soaring.
     */
    private static int    soaringFlyTimer        = 0;
    /**
     * Pitch eased 6% per tick for choosing an animation. The value 0 doubles as unset, so the next
     * update seeds it directly from the player's pitch.
     */
    private static float  smoothedPitch          = 0f;
    /**
     * Ticks left before another animation change is allowed. It is set to 8 after each switch.
     */
    private static int    animationSwitchCooldown = 0;

    /**
     * Set by the realistic flight model. The camera FOV, the shake and both render handlers read
     * it.
     */
    private static boolean isStalling      = false;
    private static int     stallWarningTicks = 0;
    /**
     * Eased speed shared by both render handlers for the G-force tilt. Each render call moves it
     * 20% toward the current speed, so it advances per render call, not per tick.
     */
    private static float   prevRenderSpeed = 0f;
    private static float   prevPhysicsYaw  = 0f;

    /**
     * Barrel roll state, driven by triggerBarrelRoll and advanced once per post-tick by
     * updateBarrelRoll.
     */
    private static boolean isBarrelRolling     = false;
    private static float   barrelRollProgress  = 0f;
    private static float   barrelRollAngle     = 0f;
    /**
     * Signed: +360 or -360 for a trigger direction of 1 or -1. The eased progress scales it into
     * barrelRollAngle.
     */
    private static float   barrelRollTotalAngle = 360f;
    /**
     * Roll length in ticks: the configured seconds times 20, taken when the roll is triggered.
     */
    private static float   barrelRollDurationTicks = 16f;
    private static float   barrelRollFovPulse  = 0f;     // FOV pulse during roll
    private static float   barrelRollShakeBoost = 0f;

    /**
     * Options field found by reflection for the third-person distance. It stays null when no
     * candidate name matched.
     */
    private static Field cameraDistanceField;
    /**
     * Set only when a matching field was found, so a failed lookup is retried on every
     * getCameraDistance call.
     */
    private static boolean fieldResolved = false;

    /**
     * Per-player flight-speed base value captured before the first boosted tick. Every boosted
     * tick multiplies this original instead of an already multiplied value. The entry is removed
     * and the value restored once no boost remains.
     */
    private static final Map<UUID, Double> ORIGINAL_CLIENT_FLIGHT_SPEED = new ConcurrentHashMap<>();

    /**
     * The player's own FOV setting, captured when the effect first moves FOV away from 70. The
     * value -1 means nothing is captured; the capture is released once the option is back at that
     * value.
     */
    private static int userFov = -1;

    // O boost and sprint boost flight speed multipliers
    private static final float O_BOOST_MULTIPLIER = 1.5f;  // 1.5x flight speed
    private static final float SPRINT_BOOST_MULTIPLIER = 1.3f; // 1.3x
    /**
     * Recomputed every post-tick. It is true only while the flight sprint key is held, the player
     * is flying as a dragon, and neither the dash nor the O boost is running.
     */
    private static boolean    sprintBoostActive = false;

    /**
     * Throttle in the range 0 to 1. targetThrottle moves with W and S, and currentThrottle follows
     * it by 8% of the gap per tick. Both restart at 0.5 after a reset.
     */
    private static float currentThrottle = 0.5f;
    private static float targetThrottle = 0.5f;
    /**
     * Smoothed control rates updated by applyRealisticPhysics. Each is eased every tick toward a
     * target taken from the keys or the look pitch.
     */
    private static float pitchRate = 0f;
    private static float rollRate = 0f;
    private static float yawRate = 0f;
    private static Vec3 velocityLocal = Vec3.ZERO;
    /**
     * Degrees, recomputed each physics tick from the direction of the velocity. It drives lift,
     * drag, stall detection and the inverted-flight timer.
     */
    private static float angleOfAttack = 0f;
    private static float sideslipAngle = 0f;
    private static float prevThrottle = 0.5f;
    /**
     * Ticks Space has been held below speed 1.5. Hover damping starts once this passes 8.
     */
    private static int hoverTimer = 0;
    private static boolean isHovering = false;
    /**
     * Climbs by 1 per tick of negative-angle flight, up to 200, and falls by 2 otherwise, down to
     * 0.
     */
    private static int invertedTimer = 0;

    // =========================================================================
    //  Config-backed helpers
    // =========================================================================
    private static float getBaseDistance()    { return (float) ModConfigClient.fcBaseDistance; }
    private static float getMaxDistance()     { return (float) ModConfigClient.fcMaxDistance; }
    private static float getSpeedSensitivity(){ return (float) ModConfigClient.fcSpeedSensitivity; }
    private static float getLerpSpeed()       { return (float) ModConfigClient.fcLerpSpeed; }
    private static float getFovMaxBoost()     { return (float) ModConfigClient.fcFovMaxBoost; }
    private static float getDiveTiltAmount()  { return (float) ModConfigClient.fcDiveTiltAmount; }
    private static float getBankRollAmount()  { return (float) ModConfigClient.fcBankRollAmount; }
    private static float getMaxTotalRoll()    { return (float) ModConfigClient.fcMaxTotalRoll; }
    /**
     * Horizontal speed in blocks per tick. Below it, the speed-based camera distance, FOV and
     * banking treat speed as zero.
     */
    private static double getSpeedThreshold() { return ModConfigClient.fcSpeedThreshold; }
    private static float getMaxModelPitch()   { return (float) ModConfigClient.fcMaxModelPitch; }
    private static float getShakeBase()       { return (float) ModConfigClient.fcShakeBase; }
    private static boolean getBarrelRollEnabled() { return ModConfigClient.barrelRollEnabled; }
    private static float getBarrelRollDuration()  { return (float) ModConfigClient.barrelRollDuration; }
    private static boolean getDoubleTapBoostEnabled() { return ModConfigClient.enableDoubleTapBoost; }
    private static boolean getFlightAnimationsEnabled() { return ModConfigClient.enableFlightAnimations; }

    // Physics config helpers
    private static boolean isRealisticPhysicsEnabled() { return ModConfigClient.realisticPhysicsEnabled; }
    private static double getPhysicsPitchLimit() { return ModConfigClient.physicsPitchLimit; }
    private static double getPhysicsLiftCoefficient() { return ModConfigClient.physicsLiftCoefficient; }
    private static double getPhysicsDragCoefficient() { return ModConfigClient.physicsDragCoefficient; }
    private static double getPhysicsEnergyRetention() { return ModConfigClient.physicsEnergyRetention; }
    private static double getPhysicsStallSpeed() { return ModConfigClient.physicsStallSpeed; }
    private static double getPhysicsMaxSpeed() { return ModConfigClient.physicsMaxSpeed; }
    private static double getPhysicsGravityFactor() { return ModConfigClient.physicsGravityFactor; }
    private static double getPhysicsThrustEfficiency() { return ModConfigClient.physicsThrustEfficiency; }
    private static boolean getPhysicsStallWarning() { return ModConfigClient.physicsStallWarning; }

    private FlightCameraHandler() {}

    // =========================================================================
    //  Public API
    // =========================================================================
    public static float getCurrentBankRoll() { return currentBankRoll; }
    /**
     * Ignores its argument and reads the single shared counter. It is true from 5 upward.
     */
    public static boolean isPlayerFlyingBackwards(Player player) { return backwardsTickCounter >= 5; }
    /**
     * True while a double-tap dash is still counting down. The argument is not consulted.
     */
    public static boolean isBoosted(Player player) { return boostTicksLeft > 0; }
    public static float getBarrelRollAngle() { return barrelRollAngle; }
    public static boolean isHorizontalTurningDominantPublic(Player player) { return isHorizontalTurningDominant(player); }

    // =========================================================================
    //  Barrel Roll trigger
    // =========================================================================
    public static void triggerBarrelRoll(int direction) {
        // A roll in progress cannot be restarted or reversed. Further triggers are ignored until
        // updateBarrelRoll finishes the current roll.
        if (!getBarrelRollEnabled() || isBarrelRolling) return;
        isBarrelRolling = true;
        barrelRollProgress = 0f;
        barrelRollAngle = 0f;
        // Direction is expected to be 1 or -1. Any other value scales the whole rotation, so 2
        // would turn 720 degrees.
        barrelRollTotalAngle = direction * 360f;
        // A duration of 0.8 seconds gives 16 ticks, so progress grows by 1/16 per tick.
        barrelRollDurationTicks = getBarrelRollDuration() * 20f;
        barrelRollFovPulse = 0f;
        // Roll shake starts at full strength and updateBarrelRoll fades it to half by the end.
        barrelRollShakeBoost = 1.0f;
        Pu_Dragon.LOGGER.info("Barrel Roll triggered, direction={}", direction);
    }

    // =========================================================================
    //  PRE-EVENT: Apply boost speed multiplier BEFORE physics
    // =========================================================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickPreBoostAttr(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Player player = mc.player;
        // Boosts apply only to an eligible dragon that is currently flying. Otherwise the handler
        // leaves both the attribute and the timers untouched for this tick.
        if (!FlightTrailHandler.isEligibleDragonClient(player)) return;
        if (!FlightTrailHandler.isDragonSurvivalFlying(player)) return;

        UUID uuid = player.getUUID();

        // Only one multiplier applies, never a product. The dash gives 2x and beats the O boost at
        // 1.5x, which beats the sprint at 1.3x.
        float multiplier = 1.0f;
        if (boostTicksLeft > 0) multiplier = 2.0f;
        else if (oBoostTicksLeft > 0) multiplier = O_BOOST_MULTIPLIER;
        else if (sprintBoostActive) multiplier = SPRINT_BOOST_MULTIPLIER;

        if (multiplier > 1.0f) {
            AttributeInstance attr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (attr != null) {
                // Captured once per boost period. Reading the attribute each tick instead would
                // compound, turning 1.3x into 1.69x on the second tick.
                if (!ORIGINAL_CLIENT_FLIGHT_SPEED.containsKey(uuid)) {
                    ORIGINAL_CLIENT_FLIGHT_SPEED.put(uuid, attr.getBaseValue());
                }
                double original = ORIGINAL_CLIENT_FLIGHT_SPEED.get(uuid);
                // For example, a base of 0.1 with the O boost gives 0.15 for as long as the timer
                // runs.
                attr.setBaseValue(original * multiplier);
            }

            // Apply velocity pulse for the double-tap W dash
            if (boostTicksLeft > 0) {
                Vec3 vel = player.getDeltaMovement();
                Vec3 look = player.getLookAngle();
                // The dash impulse fades linearly with the remaining ticks. At 60 ticks it adds
                // 0.8 along the horizontal look and 0.3 upward, at 30 ticks half of that, and at 1
                // tick about a sixtieth.
                double pulseStrength = 0.8 * ((double) boostTicksLeft / 60.0);
                double newVx = vel.x + look.x * pulseStrength;
                double newVz = vel.z + look.z * pulseStrength;
                double newVy = vel.y + 0.3 * ((double) boostTicksLeft / 60.0);
                player.setDeltaMovement(newVx, newVy, newVz);
                // Marks the velocity as changed from outside normal movement, as every velocity
                // write in this class does.
                player.hasImpulse = true;
                // The dash timer counts down only here, on ticks when the player is flying as an
                // eligible dragon.
                boostTicksLeft--;
            }
            if (oBoostTicksLeft > 0) {
                // This decrement sits outside the dash branch, so the O timer also runs while a
                // dash holds the multiplier at 2x.
                oBoostTicksLeft--;
            }
        } else {
            // remove returns null when no boost was applied, so the attribute is written only on
            // the first unboosted tick after a boost.
            Double original = ORIGINAL_CLIENT_FLIGHT_SPEED.remove(uuid);
            if (original != null) {
                AttributeInstance attr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
                if (attr != null) {
                    attr.setBaseValue(original);
                }
            }
        }
    }

    // =========================================================================
    //  PRE-EVENT: Apply forward thrust BEFORE movement
    // =========================================================================
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTickPreVelocity(ClientTickEvent.Pre event) {
        // Registered at low priority, so it runs after the boost handler. It adds thrust along the
        // full look vector before movement, so looking down also pushes downward.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Player player = mc.player;
        if (!FlightTrailHandler.isEligibleDragonClient(player)) return;
        if (!FlightTrailHandler.isDragonSurvivalFlying(player)) return;

        // ── Third person only ─────────────────
        if (mc.options.getCameraType() != net.minecraft.client.CameraType.FIRST_PERSON) {
            // ── Forward thrust while W is held ──
            if (getDoubleTapBoostEnabled() && mc.options.keyUp.isDown()) {
                Vec3 vel = player.getDeltaMovement();
                double hSpeed = vel.horizontalDistance();
                // Thrust is added only when already moving above 0.05 blocks per tick
                // horizontally, so holding W from a hover does not launch the dragon this way.
                if (hSpeed > 0.05) {
                    Vec3 look = player.getLookAngle();
                    // This adds 0.30 per tick at an efficiency of 1.0; an efficiency of 0.5 adds
                    // 0.15 along the look. It is gated by the double-tap option, not by the
                    // physics option.
                    double thrust = 0.30 * getPhysicsThrustEfficiency();
                    player.setDeltaMovement(
                        vel.x + look.x * thrust,
                        vel.y + look.y * thrust,
                        vel.z + look.z * thrust
                    );
                    player.hasImpulse = true;
                }
            }
        }
    }

    // =========================================================================
    //  POST-EVENT: Update visuals, camera, animations AFTER physics
    // =========================================================================
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Player player = mc.player;

        // ── FIRST PERSON: no visual effects ──────
        if (mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) {
            // Still allow O boost activation in first person
            boolean isPlutoniumFP = FlightTrailHandler.isEligibleDragonClient(player);
            boolean isDSFlyingFP = isPlutoniumFP && FlightTrailHandler.isDragonSurvivalFlying(player);
            
            if (isDSFlyingFP) {
                // O key - boost
                if (PuDragonKeyHandler.KEY_O_BOOST.get().consumeClick()) {
                    // An O boost starts only when neither boost is running. Otherwise the overlap
                    // message is shown, and the key press is still consumed.
                    if (boostTicksLeft <= 0 && oBoostTicksLeft <= 0) {
                        oBoostTicksLeft = 100; // 5 seconds at 20 TPS
                        player.displayClientMessage(Component.translatable("message.pud.boost.o"), true);
                    } else {
                        player.displayClientMessage(Component.translatable("message.pud.boost.overlap"), true);
                    }
                }
            }
            
            // Still reset effects in first person
            resetFlightEffectsFirstPerson(mc, player);
            // Returning here skips dash detection, barrel rolls, the flight model and animations,
            // so all of these run only in third person.
            return;
        }

        boolean isPlutonium = FlightTrailHandler.isEligibleDragonClient(player);
        boolean isCreativeFlying = player.getAbilities().flying;
        boolean isDragonSurvivalFlying = isPlutonium && FlightTrailHandler.isDragonSurvivalFlying(player);

        // Ability flight that is not dragon flight still gets camera effects, but it gets no
        // boosts, barrel roll, flight model or animation.
        if (isCreativeFlying && !isDragonSurvivalFlying) {
            if (ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightCamera) {
                applyFlightCameraEffects(mc, player);
            } else {
                resetCameraEffects(mc);
            }

            stopFlightAnimation(player);
            return;
        }

        // ── Sprint boost while the flight sprint key is held ──────────────────────
        sprintBoostActive = false;
        // Cleared first on every tick, so releasing the key ends the sprint at the next pre-tick.
        if (isDragonSurvivalFlying && PuDragonKeyHandler.KEY_FLIGHT_SPRINT.get().isDown()) {
            if (boostTicksLeft <= 0 && oBoostTicksLeft <= 0) {
                sprintBoostActive = true;
            }
        }


        // ── 1. Double-tap W boost detection ──
        if (getDoubleTapBoostEnabled()) {
            boolean isWDown = mc.options.keyUp.isDown();
            // Reacts to the rising edge only, so holding W does not retrigger. Two edges less than
            // 500 ms apart start a 60-tick dash and notify the server. The time is recorded on
            // every edge, so a triple tap fires twice.
            if (isWDown && !wasWDown) {
                long now = System.currentTimeMillis();
                if (now - lastWPressed < 500L && lastWPressed > 0L && isDragonSurvivalFlying) {
                    boostTicksLeft = 60;
                    PacketDistributor.sendToServer(new BoostPayload());
                    player.displayClientMessage(Component.translatable("message.pud.boost.sprint"), true);
                }
                lastWPressed = now;
            }
            wasWDown = isWDown;
        } else {
            // Keeps the edge detector from seeing a stale held state when the option is turned
            // back on.
            wasWDown = false;
        }

        // ── 1b. O boost key press (speed multiplier) ──
        if (isDragonSurvivalFlying && PuDragonKeyHandler.KEY_O_BOOST.get().consumeClick()) {
            if (boostTicksLeft <= 0 && oBoostTicksLeft <= 0) {
                oBoostTicksLeft = 100; // 5 seconds at 20 TPS
                player.displayClientMessage(Component.translatable("message.pud.boost.o"), true);
            } else {
                player.displayClientMessage(Component.translatable("message.pud.boost.overlap"), true);
            }
        }

        // ── 2. Barrel Roll key press ──
        if (PuDragonKeyHandler.KEY_BARREL_ROLL.get().consumeClick()) {
            if (isDragonSurvivalFlying || isCreativeFlying) {
                int dir = 1;
                // Left wins when both strafe keys are held. With neither held, the roll goes in
                // the positive direction.
                if (mc.options.keyLeft.isDown()) { dir = -1; }
                else if (mc.options.keyRight.isDown()) { dir = 1; }
                triggerBarrelRoll(dir);
            }
        }

        // ── 2b. Update barrel roll ──
        updateBarrelRoll();

        // ── 4. Flight control effects & Aim Control ──
        if (!isCreativeFlying && !isDragonSurvivalFlying) {
            // Not flying at all. Unlike the first-person reset, this also clears the O boost
            // timer.
            resetFlightEffects(mc, player);
            return;
        }

        boolean aimControlEnabled = ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightAimControl;
        if (aimControlEnabled) {
            if (isPlutonium) {
                float targetYaw = player.getYRot();
                // Wrap the difference into -180 to 180 so the model turns the short way. Yaw 10
                // against a smoothed 350 gives -340, which wraps to 20, and the model moves 6
                // degrees to 356.
                float diff = targetYaw - smoothModelYaw;
                if (diff > 180f) diff -= 360f;
                if (diff < -180f) diff += 360f;
                smoothModelYaw += diff * 0.3f;
                // Snap once within half a degree so the easing actually finishes.
                if (Math.abs(diff) < 0.5f) smoothModelYaw = targetYaw;
                
                // Apply realistic physics or old flight control based on config
                if (isRealisticPhysicsEnabled()) {
                    applyRealisticPhysics(player);
                } else {
                    applyFlightControl(player);
                }
            } else {
                // Players who are not eligible dragons keep their real body rotation.
                smoothModelYaw = player.yBodyRot;
            }
        } else {
            smoothModelYaw = player.yBodyRot;
        }

        // ── 5. Flight Camera Effects ──
        if (ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightCamera) {
            applyFlightCameraEffects(mc, player);
        } else {
            resetCameraEffects(mc);
        }

        // ── 6. Flight Animation ──
        if (getFlightAnimationsEnabled() && isDragonSurvivalFlying) {
            updateFlightAnimation(player);
        } else {
            stopFlightAnimation(player);
        }
    }

    // =========================================================================
    //  Realistic Physics Integration
    // =========================================================================
    /**
     * Applies a realistic flight physics model with lift, drag, thrust, gravity
     * and natural inertia.
     * Called from the client tick POST-event.
     *
     * W/S control the throttle, A/D roll the dragon, and Space hovers at low speed.
     */
    private static void applyRealisticPhysics(Player player) {
        // Runs only on post-ticks where aim control is on and the player is an eligible dragon. It
        // replaces the velocity that the pre-tick handlers and movement produced.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        boolean keyW = mc.options.keyUp.isDown();
        boolean keyS = mc.options.keyDown.isDown();   // brake / back
        boolean keyA = mc.options.keyLeft.isDown();   // banking left
        boolean keyD = mc.options.keyRight.isDown();  // banking right
        boolean keySpace = mc.options.keyJump.isDown();
        boolean keyShift = mc.options.keyShift.isDown();

        // ── Throttle control: W to accelerate, S to decelerate ──
        float throttleDelta = 0.015f;
        // The target moves 0.015 per tick, so from 0.5 about 34 ticks of W reach full throttle.
        // Holding W and S together cancels out.
        if (keyW) targetThrottle = Math.min(1.0f, targetThrottle + throttleDelta);
        if (keyS) targetThrottle = Math.max(0.0f, targetThrottle - throttleDelta);

        // Smooth throttle changes (thrust response)
        float throttleSmoothFactor = 0.08f;
        // Eases 8% of the gap per tick, so the applied thrust lags behind the key input.
        currentThrottle += (targetThrottle - currentThrottle) * throttleSmoothFactor;

        Vec3 velWorld = player.getDeltaMovement();
        double speed = velWorld.length();
        // A tiny upward velocity stands in for a stalled one, so normalize and the angle math
        // still have a direction to work with.
        if (speed < 0.01) { speed = 0.01; velWorld = new Vec3(0, 0.01, 0); }

        Vec3 velNorm = velWorld.normalize();
        Vec3 forward = player.getLookAngle();
        Vec3 up = new Vec3(0, 1, 0);
        // Horizontal right vector from look × world up. Looking straight up or down makes it
        // vanish, and the fallback then uses +X.
        Vec3 right = forward.cross(up).normalize();
        if (right.lengthSqr() < 0.001) right = new Vec3(1, 0, 0);

        // ── Angle of attack ──
        double forwardDot = velNorm.dot(forward);
        double upDot = velNorm.dot(up);
        // Compares the vertical part of the velocity direction with its part along the look. The
        // clamps keep atan2 finite and hold forwardDot at 0.01 or more, so moving against the look
        // reads as close to ±90 degrees.
        double alphaRaw = Math.atan2(Math.max(-0.99, Math.min(0.99, upDot)), Math.max(0.01, forwardDot));
        angleOfAttack = (float) Math.toDegrees(alphaRaw);

        // ── Sideslip ──
        double rightDot = velNorm.dot(right);
        // Sideways part of the velocity direction, clamped so that asin stays within about ±72
        // degrees.
        sideslipAngle = (float) Math.toDegrees(Math.asin(Math.max(-0.95, Math.min(0.95, rightDot))));

        // ── Wing surface physics model ──
        // Wing area and air density for Minecraft-scale aerodynamics
        double rho = 1.225;              // Air density (kg/m³)
        double wingArea = 0.8;           // Wing area in Minecraft blocks² (gliding configuration)
        // Moderate coefficients that produce stable, believable flight without
        // nose-diving. These represent a large-chord dragon wingform.
        double liftCoeffBase = getPhysicsLiftCoefficient() * 0.6;  // CL slope (moderately scaled)
        double dragCoeffBase = getPhysicsDragCoefficient() * 0.8;  // CD0 (zero-lift drag, moderately scaled)

        // ── Incidence angle to generate lift ──
        double alphaRad = Math.max(-0.8, Math.min(0.8, Math.toRadians(angleOfAttack)));

        // ── Lift coefficient with stall model ──
        double cl = liftCoeffBase * alphaRad;
        // Stall: lift drops sharply at high angle of attack (>18°)
        double stallAngle = 18.0; // degrees — stall angle for this wingform
        double stallSoftness = 12.0;
        // Logistic falloff centred on the stall angle: 0 degrees gives about 0.82, 18 degrees
        // gives 0.5, and 30 degrees gives about 0.27.
        double stallFactor = 1.0 / (1.0 + Math.exp((Math.abs(angleOfAttack) - stallAngle) / stallSoftness));
        cl *= stallFactor;

        // ── Induced drag (due to lift) ──
        double cd = dragCoeffBase * (1.0 + 2.0 * Math.abs(alphaRad) * (1.0 - stallFactor * 0.5));

        // ── Aerodynamic forces: L = 0.5 * rho * V² * S * CL ──
        double lift = 0.5 * rho * speed * speed * wingArea * cl;
        double drag = 0.5 * rho * speed * speed * wingArea * cd;

        // ── Thrust from throttle ──
        double maxThrust = 5.886000000000001;
        // Thrust fades as speed nears the configured maximum: at that maximum it is 0.7 of full,
        // and it never drops below 0.2.
        double thrustEfficiency = 1.0 - 0.3 * (speed / getPhysicsMaxSpeed());
        thrustEfficiency = Math.max(0.2, thrustEfficiency);
        double thrust = currentThrottle * maxThrust * thrustEfficiency;

        // ── Gravity (factor capped at 1.2x) ──
        double gravity = 9.81 * Math.min(1.2, getPhysicsGravityFactor());

        // ── Lift acts perpendicular to both the wing span and the velocity,
        // flipped upward when it points strongly downward.
        Vec3 liftDir = right.cross(velNorm).normalize();
        if (liftDir.lengthSqr() < 0.001) liftDir = up;
        // A lift direction pointing mostly downward, with y below -0.3, is reversed so that lift
        // does not drive the dragon toward the ground.
        if (liftDir.y < -0.3) liftDir = liftDir.scale(-1.0);

        Vec3 dragDir = velNorm.scale(-1.0);
        Vec3 thrustDir = forward;

        // ── Compose forces ──
        Vec3 liftVec = liftDir.scale(Math.max(0, lift));
        Vec3 dragVec = dragDir.scale(drag);
        Vec3 thrustVec = thrustDir.scale(Math.max(0, thrust));
        Vec3 gravityVec = new Vec3(0, -gravity, 0);

        Vec3 accel = liftVec.add(dragVec).add(thrustVec).add(gravityVec);

        // ── Cap acceleration ──
        double maxAccel = 12.0;
        // Net acceleration is capped at 12. With dt 0.04 below, one tick changes the velocity by
        // at most 0.48.
        if (accel.length() > maxAccel) {
            accel = accel.scale(maxAccel / accel.length());
        }

        // ── Integrate velocity ──
        double dt = 0.04;
        // A fixed-step Euler update; gravity alone at a factor of 1.0 lowers vertical speed by
        // about 0.39 per tick.
        Vec3 newVel = velWorld.add(accel.scale(dt));

        // ── Speed limits ──
        double maxSpeed = getPhysicsMaxSpeed() * 0.9;
        if (newVel.length() > maxSpeed) {
            newVel = newVel.scale(maxSpeed / newVel.length());
        }
        // Very slow results are stretched by half again so the dragon does not settle at a
        // standstill.
        if (newVel.length() < 0.02) {
            newVel = newVel.scale(1.5);
        }

        player.setDeltaMovement(newVel);
        player.hasImpulse = true;

        // ── Roll control via A/D ──
        // A/D roll the dragon. Roll rate is proportional to speed for authority.
        float rollInput = 0f;
        if (keyA) rollInput = -1.0f;
        if (keyD) rollInput = 1.0f;

        // Roll authority grows with speed. At speed 1.0 the target rate is 0.30 × 0.4 = 0.12, and
        // the full 0.30 is reached from speed 3.0.
        float rollRateTarget = rollInput * 0.30f * (float) Math.min(1.0, speed * 0.3 + 0.1);
        rollRate += (rollRateTarget - rollRate) * 0.08f;
        // The bank accumulates while A or D is held and stops changing as the roll rate eases back
        // to zero after release. applyFlightCameraEffects runs later in the same tick and moves it
        // again from the yaw change.
        currentBankRoll += rollRate * 0.3f;

        // Clamp the roll
        float maxRoll = getMaxTotalRoll() * 0.8f;
        currentBankRoll = Math.max(-maxRoll, Math.min(maxRoll, currentBankRoll));

        // ── Pitch control from look direction ──
        float pitchInput = -player.getXRot() / 90f; // Negative: looking down = nose down
        // The target pitch rate is a fifth of the look pitch divided by 90, clamped to ±0.8.
        // Looking straight up gives 0.2, and the rate eases 5% toward it per tick.
        pitchRate += (Math.max(-0.8f, Math.min(0.8f, pitchInput * 0.2f)) - pitchRate) * 0.05f;

        // ── Yaw control from A/D ──
        float yawInput = 0f;
        if (keyA) yawInput = -1.0f;
        if (keyD) yawInput = 1.0f;
        // Eases 6% per tick toward ±0.12 while A or D is held, and toward 0 otherwise.
        yawRate += (yawInput * 0.12f - yawRate) * 0.06f;

        // ── Vertical hover ──
        if (keySpace && speed < 1.5) {
            if (!isHovering) { isHovering = true; hoverTimer = 0; }
            hoverTimer++;
            // Damping starts after 8 ticks of holding Space, so a short tap does not stop the
            // dragon. It reads the velocity written just above.
            if (hoverTimer > 8) {
                Vec3 vel = player.getDeltaMovement();
                double verticalDamping = 0.1;
                // Vertical speed loses 10% per tick toward zero. Horizontal speed loses 5% per
                // tick and is zeroed once under 0.05.
                double hoverAccel = (0 - vel.y) * verticalDamping;
                Vec3 horiz = new Vec3(vel.x, 0, vel.z);
                double horizDamping = 0.05;
                if (horiz.length() > 0.05) horiz = horiz.scale(1.0 - horizDamping);
                else horiz = Vec3.ZERO;
                player.setDeltaMovement(new Vec3(horiz.x, vel.y + hoverAccel, horiz.z));
            }
        } else {
            if (isHovering) { isHovering = false; hoverTimer = 0; }
        }

        // ── Stall detection ──
        boolean newStall = Math.abs(angleOfAttack) > 22f && speed < getPhysicsStallSpeed() * 1.3;
        if (newStall && !isStalling) {
            isStalling = true;
            // The warning ticks are set once on entering a stall and count down only after leaving
            // it.
            stallWarningTicks = 10;
        } else if (!newStall) {
            isStalling = false;
            if (stallWarningTicks > 0) stallWarningTicks--;
        }

        // ── Inverted flight detection ──
        if (angleOfAttack < -8f && speed > 0.2) {
            // Needs a negative angle below -8 degrees and some speed. The timer rises twice as
            // slowly as it falls, capped at 200.
            invertedTimer = Math.min(200, invertedTimer + 1);
        } else {
            invertedTimer = Math.max(0, invertedTimer - 2);
        }
    }

    // =========================================================================
    //  Flight Control (old direction system)
    // =========================================================================
    private static void applyFlightControl(Player player) {
        Vec3 look = player.getLookAngle();
        Vec3 currentVel = player.getDeltaMovement();
        double currentSpeed = currentVel.length();
        
        // Avoid a near-zero speed
        if (currentSpeed < 0.01) currentSpeed = 0.1;
        
        // Calculate speed change based on pitch
        // Looking up (negative pitch): gain speed
        // Looking down (positive pitch): lose speed slightly
        float pitch = player.getXRot();
        double pitchNorm = pitch / 90.0; // -1 to 1 range
        
        double speedChange = 0.0;
        // Pitch -45 gives +0.015 per tick, or 0.0225 below speed 1.0. Pitch 90 gives -0.015.
        if (pitchNorm < 0) {
            // Looking up - accelerate
            speedChange = -pitchNorm * 0.03; // Up to 0.03 per tick when looking straight up
            // Extra boost when flying slow
            if (currentSpeed < 1.0) speedChange *= 1.5;
        } else if (pitchNorm > 0) {
            // Looking down - gentle deceleration
            speedChange = -pitchNorm * 0.015;
        }
        
        double newSpeed = currentSpeed + speedChange;
        
        // Enforce config-based max speed limit
        double maxSpeed = ModConfigClient.physicsMaxSpeed;
        // Clamped between 0.1 and the configured maximum, so this mode never brings the dragon to
        // a full stop.
        newSpeed = Math.max(0.1, Math.min(maxSpeed, newSpeed));
        
        // Apply the new velocity in the looking direction
        player.setDeltaMovement(look.scale(newSpeed));
        player.hasImpulse = true;
        
        // Manage banking roll - smoothly return to level
        currentBankRoll *= 0.9;
        if (Math.abs(currentBankRoll) < 0.01) currentBankRoll = 0.0f;
    }

    // =========================================================================
    //  Flight Camera Effects (FOV, camera shake, banking, camera distance)
    // =========================================================================
    private static void applyFlightCameraEffects(Minecraft mc, Player player) {
        // While the backwards counter is at 5 or more, the camera eases back and no banking or
        // shake is computed.
        if (isPlayerFlyingBackwards(player)) {
            resetCameraEffects(mc);
            return;
        }

        Vec3 vel = player.getDeltaMovement();
        double rawHSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);

        if (smoothedSpeed == 0) smoothedSpeed = rawHSpeed;
        smoothedSpeed += (rawHSpeed - smoothedSpeed) * 0.5;

        boolean aboveThreshold = smoothedSpeed > getSpeedThreshold();
        // Below the threshold the speed terms count as zero, so the camera settles at its base
        // distance and FOV.
        double effectiveSpeed = aboveThreshold ? smoothedSpeed : 0.0;

        // ── Dynamic camera distance based on speed ──
        if (effectiveSpeed < 0.01) {
            // Eases 5% of the gap per tick back toward the base distance.
            float current = getCameraDistance(mc.options);
            float ease = current + (getBaseDistance() - current) * 0.05f;
            setCameraDistance(mc.options, ease);
        } else {
            float speedDist = (float)(effectiveSpeed * getSpeedSensitivity());
            // Falling faster than 0.1 blocks per tick adds up to 12 blocks of distance, the full
            // amount at 0.5 blocks per tick downward.
            float diveBonus = vel.y < -0.1 ? 12f * (float) Math.min(1.0, Math.abs(vel.y) * 2.0) : 0f;
            // Camera pulls back more when looking up (climbing)
            float pitch = player.getXRot();
            // Looking straight up adds 5 blocks and looking straight down subtracts 5.
            float pitchAdjust = -pitch / 90f * 5f; // Positive when looking up
            float target = Math.min(getMaxDistance(), getBaseDistance() + speedDist + diveBonus + pitchAdjust);
            // Capped at the configured maximum and then floored at 2.5, so the floor wins if the
            // maximum is set below it.
            target = Math.max(2.5f, target); // Never go too close
            float current = getCameraDistance(mc.options);
            float lerp = getLerpSpeed();
            float smooth = current + (target - current) * lerp;
            setCameraDistance(mc.options, smooth);
        }

        // ── Dynamic FOV based on speed ──
        float targetBoost = 0f;
        if (aboveThreshold) {
            // The ratio reaches 1 at one block per tick above the threshold; a threshold of 0.3
            // and a speed of 0.8 give half the configured boost.
            double speedRatio = Math.min(1.0, (effectiveSpeed - getSpeedThreshold()) / 1.0);
            targetBoost = (float)(speedRatio * getFovMaxBoost());
            // Extra FOV when diving (speed blur effect)
            if (vel.y < -0.3) {
                // Falling faster than 0.3 blocks per tick multiplies the boost by 1.5.
                targetBoost *= 1.5f;
            }
            // Extra FOV when climbing fast
            float pitch = player.getXRot();
            if (pitch < -10f) {
                float climbRatio = Math.min(1.0f, -pitch / 60f);
                // Climbing steeper than 10 degrees adds up to 30%, the full amount at 60 degrees;
                // pitch -30 multiplies the boost by 1.15.
                targetBoost *= (1.0f + climbRatio * 0.3f);
            }
        }
        // Barrel roll FOV pulse
        if (isBarrelRolling) targetBoost += barrelRollFovPulse;
        // Stall FOV effect
        if (isStalling && getPhysicsStallWarning()) {
            targetBoost += 5f; // wider FOV during stall
        }
        // The boost eases 20% per tick here and is eased again inside smoothFOV, so changes reach
        // the screen gradually.
        currentFovFloat += (targetBoost - currentFovFloat) * 0.2f;
        smoothFOV(mc, currentFovFloat);

        // ── Banking roll (bank into turns) ──
        float yawDelta = player.getYRot() - prevYaw;
        // Wrap into -180 to 180, so crossing the yaw seam reads as a small turn instead of nearly
        // a full circle.
        if (yawDelta > 180f)  yawDelta -= 360f;
        if (yawDelta < -180f) yawDelta += 360f;
        // Stored after use, so the next tick measures exactly one tick of yaw change.
        prevYaw = player.getYRot();

        float yawRate = Math.abs(yawDelta);
        if (yawRate > 0.1f && effectiveSpeed > 0.2) {
            // Increasing yaw banks negative and decreasing yaw banks positive. The amount scales
            // with speed, reaching full at 2 blocks per tick, and grows by 1.8 in a dive.
            float targetBank = (yawDelta > 0f ? -1f : 1f) * getBankRollAmount();
            targetBank *= (float) Math.min(1.0, effectiveSpeed * 0.5);
            if (vel.y < -0.3) targetBank *= 1.8f;
            currentBankRoll += (targetBank - currentBankRoll) * 0.15f;
        } else {
            // Auto-level when not turning
            if (Math.abs(currentBankRoll) > 0.5f) {
                // Large banks level 15% per tick and small ones 5%, so the camera settles quickly
                // and then eases out.
                currentBankRoll *= 0.85f;
            } else {
                currentBankRoll *= 0.95f;
            }
        }
        // Clamp total roll
        float maxRoll = getMaxTotalRoll();
        currentBankRoll = Math.max(-maxRoll, Math.min(maxRoll, currentBankRoll));

        // ── Camera shake based on speed, dives and acceleration/deceleration ──
        if (ModConfigClient.cameraShakeEnabled) {
            float targetShake = 0f;
            if (effectiveSpeed > 0.3f) {
                // Shake starts at the base value above speed 0.3 and adds up to 1.2 more, reached
                // at speed 1.8.
                float speedFactor = (float) Math.min(1.0, (effectiveSpeed - 0.30) / 1.5);
                targetShake = getShakeBase() + speedFactor * 1.2f;
                
                // Extra shake during steep dives
                if (vel.y < -0.3 && effectiveSpeed > 0.2) {
                    float diveFactor = (float) Math.min(1.0, Math.abs(vel.y) * 0.8);
                    targetShake += diveFactor * 0.8f;
                }
                
                // Acceleration/deceleration shake component
                double speedChange = Math.abs(rawHSpeed - smoothedSpeed);
                targetShake += (float)(speedChange * 0.5);
                // Capped at 2 before the roll and stall additions, which can raise it further.
                targetShake = Math.min(2.0f, targetShake);
            }
            // Barrel roll shake boost
            if (isBarrelRolling) {
                targetShake += 0.6f * barrelRollShakeBoost;
            }
            // Stall shake
            if (isStalling && getPhysicsStallWarning()) {
                targetShake += 1.0f;
            }
            
            shakeIntensity += (targetShake - shakeIntensity) * 0.2f;
            // Below 0.01 the shake is zeroed and its phase reset.
            if (shakeIntensity > 0.01f) {
                shakeTime += 0.05f;
            } else {
                shakeIntensity = 0f;
                shakeTime = 0f;
            }
        } else {
            shakeIntensity = 0f;
            shakeTime = 0f;
        }

        // ── Boost pulse (visual only) ──
        if (boostTicksLeft > 0) {
            // Progress goes from 0 to 1 over the 60 dash ticks. The sine gives three full ±3 FOV
            // swings on top of an extra 8, and the shake is held at no less than 2.5, falling to
            // 1.5 by the end.
            float boostProgress = 1f - ((float) boostTicksLeft / 60f);
            float pulse = (float) Math.sin(boostProgress * Math.PI * 6) * 3f;
            // smoothFOV is called a second time this tick, so the FOV eases toward this larger
            // target as well.
            smoothFOV(mc, currentFovFloat + 8f + pulse);
            shakeIntensity = Math.max(shakeIntensity, 2.5f * (0.6f + 0.4f * (1f - boostProgress)));
            shakeTime += 0.08f;
        }
    }

    // =========================================================================
    //  Reset flight effects
    // =========================================================================
    private static void resetFlightEffects(Minecraft mc, Player player) {
        // Full reset when not flying: every value returns to its starting point, including both
        // boost timers.
        resetCameraEffects(mc);
        stopFlightAnimation(player);
        boostTicksLeft       = 0;
        oBoostTicksLeft      = 0;
        sprintBoostActive    = false;
        currentDiveTilt      = 0f;
        currentBankRoll      = 0f;
        currentFovFloat      = 0f;
        smoothFovValue       = 70f;
        smoothedSpeed        = 0;
        shakeTime            = 0f;
        shakeIntensity       = 0f;
        prevYaw              = 0f;
        lastWPressed         = 0L;
        wasWDown             = false;
        isStalling           = false;
        stallWarningTicks    = 0;
        smoothPitch = smoothYaw = smoothRoll = 0f;
        smoothModelYaw       = 0f;
        isBarrelRolling      = false;
        barrelRollProgress   = 0f;
        barrelRollAngle      = 0f;
        barrelRollFovPulse   = 0f;
        barrelRollShakeBoost = 0f;
        currentThrottle      = 0.5f;
        targetThrottle       = 0.5f;
        pitchRate            = 0f;
        rollRate             = 0f;
        yawRate              = 0f;
        angleOfAttack        = 0f;
        sideslipAngle        = 0f;
        isHovering           = false;
        hoverTimer           = 0;
    }

    /**
     * Runs on every first-person tick, so FOV and camera distance keep easing back for as long as
     * first person is active.
     */
    private static void resetFlightEffectsFirstPerson(Minecraft mc, Player player) {
        // Reset all FOV/camera/animation but keep the O boost timer running
        resetCameraEffects(mc);
        stopFlightAnimation(player);
        boostTicksLeft       = 0;
        sprintBoostActive    = false;
        currentDiveTilt      = 0f;
        currentBankRoll      = 0f;
        currentFovFloat      = 0f;
        smoothFovValue       = 70f;
        smoothedSpeed        = 0;
        shakeTime            = 0f;
        shakeIntensity       = 0f;
        prevYaw              = 0f;
        lastWPressed         = 0L;
        wasWDown             = false;
        isStalling           = false;
        stallWarningTicks    = 0;
        smoothPitch = smoothYaw = smoothRoll = 0f;
        smoothModelYaw       = 0f;
        isBarrelRolling      = false;
        barrelRollProgress   = 0f;
        barrelRollAngle      = 0f;
        barrelRollFovPulse   = 0f;
        barrelRollShakeBoost = 0f;
        currentThrottle      = 0.5f;
        targetThrottle       = 0.5f;
        pitchRate            = 0f;
        rollRate             = 0f;
        yawRate              = 0f;
        angleOfAttack        = 0f;
        sideslipAngle        = 0f;
        isHovering           = false;
        hoverTimer           = 0;
    }

    /**
     * smoothFOV with 0 pulls FOV back toward the player's setting, and the distance eases 5% per
     * call toward the base.
     */
    private static void resetCameraEffects(Minecraft mc) {
        smoothFOV(mc, 0f);
        float current = getCameraDistance(mc.options);
        float ease = current + (getBaseDistance() - current) * 0.05f;
        setCameraDistance(mc.options, ease);
    }

    /**
     * Looks up the distance field by reflection on first use, trying the names in order and
     * keeping the first whose type is float or double. If none matches, the lookup is retried on
     * each call and the base distance is returned. Any failure to read the field also returns the
     * base distance.
     */
    private static synchronized float getCameraDistance(Options opts) {
        try {
            if (!fieldResolved) {
                for (String name : new String[]{"cameraDistance", "thirdPersonDistance", "fov"}) {
                    try {
                        Field f = Options.class.getDeclaredField(name);
                        f.setAccessible(true);
                        if (f.getType() == float.class || f.getType() == double.class) {
                            cameraDistanceField = f;
                            fieldResolved = true;
                            break;
                        }
                    } catch (NoSuchFieldException ignored) {}
                }
                if (!fieldResolved) return getBaseDistance();
            }
            if (cameraDistanceField == null) return getBaseDistance();
            Object val = cameraDistanceField.get(opts);
            if (val instanceof Float f) return f;
            if (val instanceof Double d) return (float) d.doubleValue();
            return getBaseDistance();
        } catch (Exception e) {
            return getBaseDistance();
        }
    }

    /**
     * Writes through the same reflected field using its primitive type. With no field found it
     * does nothing, so the distance easing has no visible effect.
     */
    private static synchronized void setCameraDistance(Options opts, float value) {
        try {
            if (cameraDistanceField == null) return;
            if (cameraDistanceField.getType() == float.class) {
                cameraDistanceField.setFloat(opts, value);
            } else if (cameraDistanceField.getType() == double.class) {
                cameraDistanceField.setDouble(opts, value);
            }
        } catch (Exception ignored) {}
    }

    private static void smoothFOV(Minecraft mc, float boost) {
        try {
            // The boost is relative to the player's own setting, captured when a boost begins.
            // The smoothed value is rounded and clamped to the option's 30–110 range, and the option
            // is written only when the whole number actually changes.
            float target = 70f + boost;
            smoothFovValue += (target - smoothFovValue) * 0.2f;
            OptionInstance<Integer> fovOption = mc.options.fov();
            if (userFov < 0) {
                // Nothing is written until the smoothed value rounds away from 70, so the player's
                // setting stays untouched while no effect is active.
                if (Math.round(smoothFovValue) == 70) return;
                userFov = fovOption.get();
            }
            // With a user FOV of 90 and a smoothed value of 78, the option becomes 98; a result of
            // 120 would be clamped to 110.
            int intTarget = Math.round(userFov + smoothFovValue - 70f);
            intTarget = Math.max(30, Math.min(110, intTarget));
            int current = fovOption.get();
            if (current != intTarget) {
                fovOption.set(intTarget);
            }
            // Releases the capture once the option is back at the user's value, so a setting the
            // player changes later is captured fresh next time.
            if (intTarget == userFov) userFov = -1;
        } catch (Exception ignored) {}
    }

    // =========================================================================
    //  Barrel Roll update
    // =========================================================================
    private static void updateBarrelRoll() {
        // Called once per post-tick in third person. Every tick without a roll clears the roll's
        // angle, FOV and shake outputs.
        if (!isBarrelRolling) {
            barrelRollAngle = 0f;
            barrelRollFovPulse = 0f;
            barrelRollShakeBoost = 0f;
            return;
        }
        float delta = 1f / barrelRollDurationTicks;
        barrelRollProgress += delta;
        // At the end of the roll the angle snaps back to 0, which lines up with a full ±360-degree
        // turn.
        if (barrelRollProgress >= 1f) {
            barrelRollProgress = 1f;
            isBarrelRolling = false;
            barrelRollAngle = 0f;
            barrelRollFovPulse = 0f;
            barrelRollShakeBoost = 0f;
            return;
        }
        // Ease-out: roll decelerates smoothly
        float ease = (float)(1.0 - Math.pow(1.0f - barrelRollProgress, 2.0));
        // Halfway through, the ease is 1 - 0.5² = 0.75, so a positive roll stands at 270 degrees.
        barrelRollAngle = ease * barrelRollTotalAngle;
        // FOV pulse during barrel roll (peak at middle of roll)
        float pulseFactor = (float)(Math.sin(barrelRollProgress * Math.PI) * 1.5);
        // Peaks at 1.5 × 5 = 7.5 extra FOV degrees halfway through, and is 0 at the start and end.
        barrelRollFovPulse = pulseFactor * 5f;
        // Shake boost fades over time
        barrelRollShakeBoost = 0.5f + 0.5f * (1f - barrelRollProgress);
    }

    // =========================================================================
    //  Camera angles event
    // =========================================================================
    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Skipped entirely while the entrance animation handler reports it is active, and in first
        // person.
        if (EntranceAnimationHandler.isActive()) return;
        if (Minecraft.getInstance().options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) return;

        if (ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightCamera) {
            // ── Banking roll ──
            float totalRoll = 0f;
            // A bank below 0.3 degrees and a barrel roll angle below 1 degree are ignored. The bank
            // is clamped to the configured maximum total roll; the barrel roll is added after the
            // clamp, so the camera turns the whole 360 degrees.
            if (Math.abs(currentBankRoll) > 0.3f) {
                totalRoll += Math.min(getMaxTotalRoll(), Math.max(-getMaxTotalRoll(), currentBankRoll));
            }
            // Clamp total roll
            float maxRoll = getMaxTotalRoll();
            totalRoll = Math.min(maxRoll, Math.max(-maxRoll, totalRoll));
            // Barrel roll adds on top
            if (Math.abs(barrelRollAngle) > 1f) totalRoll += barrelRollAngle;
            // Added on top of whatever roll the event already carries.
            if (totalRoll != 0f) event.setRoll(event.getRoll() + totalRoll);
            
            // ── Camera shake ──
            if (shakeIntensity > 0.01f && shakeTime > 0f) {
                // Four sines at unrelated frequencies give an irregular wobble. Their weights sum
                // to 1.1, so yaw moves at most 1.1 × intensity degrees and pitch at most 0.77 ×
                // intensity.
                float t = shakeTime;
                float yawShake = (float)(
                    Math.sin(t * 3.7 + 1.2) * 0.6 +
                    Math.sin(t * 7.1 + 2.5) * 0.3 +
                    Math.sin(t * 13.3 + 0.8) * 0.15 +
                    Math.sin(t * 23.7 + 4.1) * 0.05
                ) * shakeIntensity;
                float pitchShake = (float)(
                    Math.sin(t * 4.3 + 1.2) * 0.6 +
                    Math.sin(t * 8.9 + 0.7) * 0.3 +
                    Math.sin(t * 15.7 + 3.1) * 0.15 +
                    Math.sin(t * 27.1 + 5.3) * 0.05
                ) * shakeIntensity * 0.7f;
                event.setYaw(event.getYaw() + yawShake);
                event.setPitch(event.getPitch() + pitchShake);
            }
        }
    }

    // =========================================================================
    //  Player model flight pitch
    // =========================================================================
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Registered at lowest priority with receiveCanceled, so it still adjusts the pose when
        // another handler has cancelled the render.
        Player player = event.getEntity();
        if (player == null || !player.isAlive()) return;
        if (player.isSpectator()) return;

        // Skip model pitch in first person — model is not rendered in first person
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) return;

        if (!FlightTrailHandler.isEligibleDragonClient(player)) return;
        if (!FlightTrailHandler.isDragonSurvivalFlying(player)) return;

        boolean aimControlEnabled = ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightAimControl;
        if (aimControlEnabled) {
            // Current and previous body and head yaw all get the same value, so rendering does not
            // interpolate between the real and the smoothed yaw.
            player.yBodyRot  = smoothModelYaw;
            player.yBodyRotO = smoothModelYaw;
            player.yHeadRot  = smoothModelYaw;
            player.yHeadRotO = smoothModelYaw;
            // The dragon movement data gets the same yaw and a pitch limited to the configured
            // model pitch. An exception here is swallowed so that rendering continues.
            try {
                MovementData movement = MovementData.getData(player);
                movement.bodyYaw  = smoothModelYaw;
                movement.prevXRot = Math.max(-getMaxModelPitch(), Math.min(getMaxModelPitch(), player.getXRot()));
            } catch (Exception ignored) {}
        }

        boolean isFlyingBackwards = isPlayerFlyingBackwards(player);
        boolean isHorizontalTurn = isHorizontalTurningDominant(player);

        float pitch = Math.max(-getMaxModelPitch(), Math.min(getMaxModelPitch(), player.getXRot()));
        float roll = currentBankRoll;

        // Tilting is skipped when flying backwards, or when both pitch and bank are negligible.
        // Pitch counts as negligible below 3 degrees or while a horizontal turn dominates.
        if (!isFlyingBackwards && !((Math.abs(pitch) < 3f || isHorizontalTurn) && Math.abs(roll) < 0.5f)) {
            var pose = event.getPoseStack();
            // Translate up, rotate and translate back, so the model tilts about its mid-height
            // instead of its feet.
            float pivotY = player.getBbHeight() * 0.5f;
            pose.translate(0f, pivotY, 0f);

            // Apply roll (banking)
            if (Math.abs(roll) >= 0.5f) {
                // Only 60% of the camera bank is applied to the model, so a 20-degree bank tilts
                // it 12 degrees.
                pose.mulPose(Axis.ZP.rotationDegrees(roll * 0.6f));
            }
            // Apply pitch
            if (Math.abs(pitch) >= 3f && !isHorizontalTurn) {
                pose.mulPose(Axis.XP.rotationDegrees(-pitch));
            }

            pose.translate(0f, -pivotY, 0f);
        }

        // Stall visual: model vibration during stall
        if (isRealisticPhysicsEnabled()) {
            var poseStall = event.getPoseStack();
            float pivotY2 = player.getBbHeight() * 0.5f;
            poseStall.translate(0f, pivotY2, 0f);
            if (isStalling) {
                // Stall vibration: up to ±2.5 degrees of roll and ±1.5 degrees of pitch, driven by
                // the tick count.
                float stallShake = (float) Math.sin(player.tickCount * 0.45) * 2.5f;
                poseStall.mulPose(Axis.ZP.rotationDegrees(stallShake));
                poseStall.mulPose(Axis.XP.rotationDegrees((float) Math.sin(player.tickCount * 0.3 + 1.0) * 1.5f));
            }
            // Pitch tilt from speed changes (G-force visual)
            float speedNow = (float) player.getDeltaMovement().length();
            // Speed change against the eased speed, times 6. For example, 0.5 now against 0.4
            // gives 0.6 degrees, and the result is clamped to ±6.
            float gForce = (speedNow - prevRenderSpeed) * 6.0f;
            prevRenderSpeed += (speedNow - prevRenderSpeed) * 0.2f;
            if (Math.abs(gForce) > 0.05f) {
                poseStall.mulPose(Axis.XP.rotationDegrees(Math.max(-6f, Math.min(6f, gForce))));
            }
            poseStall.translate(0f, -pivotY2, 0f);
        }
    }

    // =========================================================================
    //  Dragon model pitch
    // =========================================================================
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<LivingEntity, ?> event) {
        // Skip model updates in first person — model is not rendered
        Minecraft mc = Minecraft.getInstance();
        // Applies the same yaw override and tilt as onRenderPlayerPre through the living-entity
        // render event. It returns early when flying backwards and does not write the movement
        // data.
        if (mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) return;

        LivingEntity entity = event.getEntity();
        if (!entity.isAlive()) return;
        if (!(entity instanceof Player player)) return;
        if (!player.isAlive() || player.isSpectator()) return;

        if (!FlightTrailHandler.isEligibleDragonClient(player)) return;
        if (!FlightTrailHandler.isDragonSurvivalFlying(player)) return;

        boolean aimControlEnabled = ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightAimControl;
        if (aimControlEnabled) {
            player.yBodyRot  = smoothModelYaw;
            player.yBodyRotO = smoothModelYaw;
            player.yHeadRot  = smoothModelYaw;
            player.yHeadRotO = smoothModelYaw;
        }

        boolean isFlyingBackwards = isPlayerFlyingBackwards(player);
        if (isFlyingBackwards) return;

        boolean isHorizontalTurn = isHorizontalTurningDominant(player);

        float pitch = Math.max(-getMaxModelPitch(), Math.min(getMaxModelPitch(), player.getXRot()));
        float roll = currentBankRoll;

        if ((Math.abs(pitch) < 3f || isHorizontalTurn) && Math.abs(roll) < 0.5f) return;

        var pose = event.getPoseStack();
        float pivotY = entity.getBbHeight() * 0.5f;
        pose.translate(0f, pivotY, 0f);
        
        if (Math.abs(roll) > 0.5f) {
            pose.mulPose(Axis.ZP.rotationDegrees(roll * 0.6f));
        }
        if (Math.abs(pitch) >= 3f && !isHorizontalTurn) {
            pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        }

        pose.translate(0f, -pivotY, 0f);

        // Stall visual and G-force pitch (dragon model)
        if (isRealisticPhysicsEnabled()) {
            var poseStall = event.getPoseStack();
            float pivotY2 = entity.getBbHeight() * 0.5f;
            poseStall.translate(0f, pivotY2, 0f);
            if (isStalling) {
                float stallShake = (float) Math.sin(entity.tickCount * 0.45) * 2.5f;
                poseStall.mulPose(Axis.ZP.rotationDegrees(stallShake));
                poseStall.mulPose(Axis.XP.rotationDegrees((float) Math.sin(entity.tickCount * 0.3 + 1.0) * 1.5f));
            }
            // Pitch tilt from speed changes
            float speedNow2 = (float) entity.getDeltaMovement().length();
            // Shares prevRenderSpeed with onRenderPlayerPre, so both handlers feed and read the
            // same eased speed.
            float gForce2 = (speedNow2 - prevRenderSpeed) * 6.0f;
            prevRenderSpeed += (speedNow2 - prevRenderSpeed) * 0.2f;
            if (Math.abs(gForce2) > 0.05f) {
                poseStall.mulPose(Axis.XP.rotationDegrees(Math.max(-6f, Math.min(6f, gForce2))));
            }
            poseStall.translate(0f, -pivotY2, 0f);
        }
    }

    // =========================================================================
    //  Helpers
    // =========================================================================
    private static boolean isPlayerLookingBackwards(Player player) {
        // Judged on the horizontal plane only. Below 0.1 blocks per tick horizontally (0.01
        // squared) it never reports looking backwards.
        Vec3 vel = player.getDeltaMovement();
        double hSpeedSq = vel.horizontalDistanceSqr();
        if (hSpeedSq < 0.01) return false;
        Vec3 look = player.getLookAngle();
        double dot = look.x * vel.x + look.z * vel.z;
        // The look must point against the motion, with a dot product below -0.15.
        if (dot >= -0.15) return false;
        // Squared cosine of the horizontal angle between look and motion. Above 0.18, the cosine
        // is below about -0.42, which means the two are roughly more than 115 degrees apart.
        double cosAngle = dot * dot / (hSpeedSq * (look.x * look.x + look.z * look.z));
        return cosAngle > 0.18;
    }

    private static boolean isHorizontalTurningDominant(Player player) {
        // Measured against prevYaw as stored by the last camera-effects tick. A difference of 350
        // is folded to 10.
        float yawDelta = Math.abs(player.getYRot() - prevYaw);
        if (yawDelta > 180f) yawDelta = 360f - yawDelta;
        float pitchDelta = Math.abs(player.getXRot() - prevPitch);
        // Yaw must change by more than 1.5 degrees and by more than twice the pitch change. Yaw 4
        // with pitch 1.5 counts; yaw 4 with pitch 2.5 does not.
        return yawDelta > 1.5f && yawDelta > pitchDelta * 2f;
    }

    // =========================================================================
    //  Flight Animation
    // =========================================================================
    private static void updateFlightAnimation(Player player) {
        if (!ModConfigClient.effectsMasterEnabled || !getFlightAnimationsEnabled()) return;
        if (!FlightTrailHandler.isEligibleDragonClient(player)) return;
        if (!FlightTrailHandler.isDragonSurvivalFlying(player)) return;

        DragonEntity dragon = ClientDragonRenderer.getDragon(player);
        if (dragon == null) return;

        // Looking against the direction of travel stops any animation and chooses none.
        if (isPlayerLookingBackwards(player)) {
            if (currentFlightAnimation != null) stopFlightAnimation(player);
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        double hSpeed = velocity.horizontalDistance();

        float rawPitch = player.getXRot();
        if (smoothedPitch == 0f) {
            smoothedPitch = rawPitch;
        } else {
            smoothedPitch += (rawPitch - smoothedPitch) * 0.06f;
        }
        float pitch = smoothedPitch;

        String animName;
        // The dive animations need a downward pitch while falling: 25 to 45 degrees picks the
        // first and 45 to 90 the steeper one. Climbing needs a pitch more than 5 degrees upward
        // while rising.
        if (pitch >= 25f && pitch < 45f && velocity.y() < 0) {
            animName = "fly_dive";
        } else if (pitch >= 45f && pitch <= 90f && velocity.y() < 0) {
            animName = "fly_dive_alt";
        } else if (pitch < -5f && velocity.y() > 0) {
            animName = "fly";
        } else if (Math.abs(pitch) <= 15f && hSpeed > 0.1) {
            soaringFlyTimer++;
            // Timer values 0 to 11 within each 60-tick cycle give the flapping loop, and 12 to 59
            // give the soaring one.
            if (soaringFlyTimer % 60 < 12) {
                animName = "fly";
            } else {
                animName = "fly_soaring";
            }
        } else if (hSpeed < 0.1 && player.fallDistance < 0.1) {
            // Both remaining cases fall back to the flapping loop.
            animName = "fly";
        } else {
            animName = "fly";
        }

        // During the 8-tick cooldown a different choice is dropped, while the cooldown keeps
        // counting down.
        if (animationSwitchCooldown > 0) {
            animationSwitchCooldown--;
            // Keep the current animation until the cooldown runs out
            if (!animName.equals(currentFlightAnimation)) return;
        }

        if (!animName.equals(currentFlightAnimation)) {
            currentFlightAnimation = animName;
            playFlightAnimation(player, dragon, animName);
            animationSwitchCooldown = 8;
        }
    }

    /**
     * Sets a looping base-layer animation on the client's dragon right away, and asks the server
     * to play it only when the player is the local one.
     */
    private static void playFlightAnimation(Player player, DragonEntity dragon, String animName) {
        var anim = new SimpleAbilityAnimation(
            animName, AnimationLayer.BASE, 8,
            false, false
        );
        dragon.setCurrentAbilityAnimation(Pair.of(anim, AnimationType.LOOPING));
        LocalPlayer mcPlayer = Minecraft.getInstance().player;
        if (mcPlayer != null && mcPlayer.getUUID().equals(player.getUUID())) {
            PacketDistributor.sendToServer(new FlightAnimationPayload(player.getUUID(), animName, true));
        }
    }

    /**
     * Clears the animation and, for the local player, sends the server an empty name, whether or
     * not an animation was playing. It also resets the timer, cooldown and smoothed pitch, so the
     * next start seeds from the current pitch.
     */
    private static void stopFlightAnimation(Player player) {
        DragonEntity dragon = ClientDragonRenderer.getDragon(player);
        if (dragon != null) dragon.setCurrentAbilityAnimation(null);
        LocalPlayer mcPlayer = Minecraft.getInstance().player;
        if (mcPlayer != null && mcPlayer.getUUID().equals(player.getUUID())) {
            PacketDistributor.sendToServer(new FlightAnimationPayload(player.getUUID(), "", false));
        }
        currentFlightAnimation = null;
        soaringFlyTimer = 0;
        animationSwitchCooldown = 0;
        smoothedPitch = 0f;
    }
}
