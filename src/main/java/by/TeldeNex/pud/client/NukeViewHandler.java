/*
 * Runs a client-side remote camera for the player's own tactical nuke arrow from onClientTick.
 * While idle and enabled, it scans every fourth tick for a live owned nuke within 256 blocks and
 * engages it. While engaged, the camera rides the real entity when the client tracks it. Otherwise
 * it rides a client-made copy moved by samples from acceptTelemetry, and failing that it tries to
 * reacquire an owned nuke within 2048 blocks before a grace period runs out. Riding sends the
 * player's rotation, throttle and strafe input every second tick. The v* fields hold HUD values
 * from the current source, and stop resets shared state and returns the camera to the player.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.TacticalNukeArrowEntity;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModSounds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class NukeViewHandler
{
    private NukeViewHandler()
    {}

    /**
     * With 4, a scan runs when scanTick reaches 4, 8, 12 and so on.
     */
    private static final int SCAN_INTERVAL = 4;
    /**
     * Control throttle: the forward key sends boost, the back key sends brake, and neither sends
     * cruise; forward wins when both are held.
     */
    private static final float THROTTLE_CRUISE = 0.35f;
    private static final float THROTTLE_BOOST = 1.0f;
    private static final float THROTTLE_BRAKE = 0.2f;
    private static final float ROLL_LIMIT = 32.0f;

    /**
     * Ticks the link survives with no tracked entity, fresh telemetry or reacquirable nuke; 40
     * ticks is two seconds at 20 ticks per second.
     */
    private static final int LOST_GRACE_TICKS = 40;

    private static final int TELEMETRY_TIMEOUT = 60;


    private static int activeId = 0;
    private static int lostTicks = 0;
    private static int sendTick = 0;
    private static int scanTick = 0;
    private static float roll = 0.0f;

    /**
     * Null means there has been no runtime toggle since the config was last seen on; isEnabled
     * turns null into true, so the view starts enabled.
     */
    private static Boolean runtimeEnabled = null;


    private static long telemetryTick = Long.MIN_VALUE;

    private static double tX, tY, tZ;
    private static float tYaw, tPitch;
    private static int tFuel, tMaxFuel;
    private static float tHp = 10.0f;
    private static boolean tAlive = false;

    /**
     * Client-made nuke the camera follows in telemetry mode; it is rebuilt when null or when the
     * client level changes.
     */
    private static TacticalNukeArrowEntity ghost = null;

    private static boolean telemetryMode = false;

    /**
     * Previous tracked position, used for the per-tick speed; hasNukePos false means there is no
     * prior sample yet.
     */
    private static double lastNukeX, lastNukeY, lastNukeZ;
    private static boolean hasNukePos = false;
    private static double vX, vY, vZ;
    private static double vSpeed;
    private static int vFuel, vMaxFuel;
    private static float vHp = 10.0f;

    /**
     * The config switch overrides the runtime toggle: while it is off, the toggle is discarded, so
     * turning the config back on starts the view enabled again.
     */
    public static boolean isEnabled()
    {
        if (!ModConfigClient.enableNukeRemoteView)
        {
            runtimeEnabled = null;
            return false;
        }
        if (runtimeEnabled == null)
            runtimeEnabled = true;
        return runtimeEnabled;
    }

    public static void applyConfigChange()
    {
        if (!ModConfigClient.enableNukeRemoteView)
        {
            runtimeEnabled = null;
            Minecraft mc = Minecraft.getInstance();
            if (isActive())
                stop(mc);
        }
    }

    /**
     * With the config off, isEnabled stays false whatever is stored, so this cannot switch the
     * view on and the message reports disabled.
     */
    public static void toggleEnabled()
    {
        runtimeEnabled = !isEnabled();
        Minecraft mc = Minecraft.getInstance();
        if (!isEnabled())
            stop(mc);
        mc.gui.setOverlayMessage(Component.translatable(
                isEnabled() ? "message.pud.nuke_view.enabled" : "message.pud.nuke_view.disabled"), false);
    }


    public static boolean isActive()
    {
        return activeId != 0;
    }

    public static int getActiveId()
    {
        return activeId;
    }

    public static float getRoll()
    {
        return roll;
    }

    
    /**
     * Before engagement any positive id is accepted; once engaged, samples for other ids are
     * dropped. A not-alive sample ends the view and picks the message and sound pitch from reason:
     * 2 and 3 have their own destroyed messages, and any other value reports detonation.
     */
    public static void acceptTelemetry(int id, double x, double y, double z, float yaw, float pitch,
                                       int fuel, int maxFuel, boolean alive, float hp, int reason)
    {
        if (id <= 0)
            return;

        boolean engaged = activeId != 0;
        if (engaged && id != activeId)
            return;

        tX = x;
        tY = y;
        tZ = z;
        tYaw = yaw;
        tPitch = pitch;
        tFuel = fuel;
        tMaxFuel = maxFuel;
        tAlive = alive;
        tHp = hp;
        vHp = hp;
        Minecraft mc = Minecraft.getInstance();
        // Stamped with client game time so telemetryUsable can work out the sample's age.
        telemetryTick = mc.level != null ? mc.level.getGameTime() : 0L;
        if (!alive)
        {
            if (engaged)
                stop(mc);

            String key;
            float pitch2;
            switch (reason)
            {
                case 2 ->
                {
                    key = "message.pud.nuke.destroyed.self";
                    pitch2 = 1.35f;
                }
                case 3 ->
                {
                    key = "message.pud.nuke.destroyed.killed";
                    pitch2 = 1.0f;
                }
                default ->
                {
                    key = "message.pud.nuke_view.detonated";
                    pitch2 = 0.78f;
                }
            }
            playLinkLost(mc, pitch2);
            mc.gui.setOverlayMessage(Component.translatable(key), true);
        }
    }

    private static boolean tgtHas = false;
    private static double tgtX, tgtY, tgtZ;
    private static int tgtKind = 0;

    /**
     * Kept only for the engaged id, so target samples arriving before engage are dropped; stop
     * clears the flag and kind.
     */
    public static void acceptTarget(int id, boolean has, double x, double y, double z, int kind)
    {
        if (activeId == 0 || id != activeId)
            return;
        tgtHas = has;
        tgtX = x;
        tgtY = y;
        tgtZ = z;
        tgtKind = kind;
    }

    public static boolean hasTarget()
    {
        return tgtHas;
    }

    public static double targetX()
    {
        return tgtX;
    }

    public static double targetY()
    {
        return tgtY;
    }

    public static double targetZ()
    {
        return tgtZ;
    }

    public static int targetKind()
    {
        return tgtKind;
    }

    private static boolean telemetryUsable(Minecraft mc)
    {
        // A sample stamped at game time 1000 stays usable through 1060, and only while it last
        // reported the nuke alive.
        return tAlive && mc.level != null
                && (mc.level.getGameTime() - telemetryTick) <= TELEMETRY_TIMEOUT;
    }


    public static boolean isTelemetryMode()
    {
        return telemetryMode;
    }

    public static int viewFuel()
    {
        return vFuel;
    }

    public static int viewMaxFuel()
    {
        return vMaxFuel;
    }

    public static double viewSpeed()
    {
        return vSpeed;
    }

    public static float viewHp()
    {
        return vHp;
    }

    public static double viewY()
    {
        return vY;
    }


    public static double viewDistance(Minecraft mc)
    {
        if (mc.player == null)
            return 0.0;
        double dx = vX - mc.player.getX();
        double dy = vY - mc.player.getY();
        double dz = vZ - mc.player.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level, e.g. after leaving a world, the view is cleared so no id or
        // camera carries over.
        if (mc.player == null || mc.level == null)
        {
            stop(mc);
            return;
        }

        if (activeId == 0)
        {
            roll = 0.0f;
            telemetryMode = false;
            if (!isEnabled())
                return;
            if ((++scanTick % SCAN_INTERVAL) != 0)
                return;
            tryTakeOverOwnNuke(mc);
            return;
        }

        if (!mc.player.isAlive())
        {
            stop(mc);
            return;
        }

        Entity cam = mc.level.getEntity(activeId);

        // This check must come before the riding branch, which would otherwise keep the camera on
        // a dead nuke.
        if (cam instanceof TacticalNukeArrowEntity nuke && !nuke.isAlive())
        {
            stop(mc);
            playLinkLost(mc, 0.78f);
            mc.gui.setOverlayMessage(Component.translatable("message.pud.nuke_view.detonated"), false);
            return;
        }

        if (cam instanceof TacticalNukeArrowEntity nuke)
        {
            lostTicks = 0;
            telemetryMode = false;
            ghost = null;
            if (mc.getCameraEntity() != nuke)
                mc.setCameraEntity(nuke);
            viewFromNuke(nuke);
            pushControl(mc);
            return;
        }

        // Nuke is out of client tracking range: follow it through server telemetry instead
        if (telemetryUsable(mc))
        {
            lostTicks = 0;
            telemetryMode = true;
            // The ghost may be created inside updateGhost, so the camera switch has to follow the
            // call.
            updateGhost(mc);
            if (ghost != null && mc.getCameraEntity() != ghost)
                mc.setCameraEntity(ghost);
            pushControl(mc);
            return;
        }
        telemetryMode = false;

        // A successful reacquire re-engages silently, possibly on a different owned nuke, and
        // resets lostTicks through engage.
        if (reacquire(mc))
            return;
        // The link is dropped on the 41st consecutive failing tick.
        if (++lostTicks > LOST_GRACE_TICKS)
        {
            lostTicks = 0;
            stop(mc);
            playLinkLost(mc, 1.0f);
            mc.gui.setOverlayMessage(Component.translatable("message.pud.nuke_view.lost"), false);
        }
    }

    /**
     * Roll is smoothed every tick, but packets go out only on even sendTick values; since engage
     * resets sendTick to 0, the first packet is sent on the second riding tick.
     */
    private static void pushControl(Minecraft mc)
    {
        updateRoll(mc);
        if ((++sendTick % 2) != 0)
            return;
        ModNetwork.sendNukeControl(activeId,
                mc.player.getYRot(), mc.player.getXRot(), throttle(mc), rollInput(mc));
    }

    /**
     * Speed is the distance moved since the previous tick, in blocks per tick; the first call
     * after engage reports 0 because engage clears hasNukePos.
     */
    private static void viewFromNuke(TacticalNukeArrowEntity nuke)
    {
        double nx = nuke.getX();
        double ny = nuke.getY();
        double nz = nuke.getZ();
        if (hasNukePos)
        {
            double dx = nx - lastNukeX;
            double dy = ny - lastNukeY;
            double dz = nz - lastNukeZ;
            vSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        else
        {
            vSpeed = 0.0;
            hasNukePos = true;
        }
        lastNukeX = nx;
        lastNukeY = ny;
        lastNukeZ = nz;
        vX = nx;
        vY = ny;
        vZ = nz;
        vFuel = nuke.getFuelRemaining();
        vMaxFuel = nuke.getMaxLife();

        vHp = nuke.getNukeHealth();
    }


    private static void updateGhost(Minecraft mc)
    {
        if (mc.level == null)
            return;
        // The level check rebuilds the entity after a world or dimension change, since the old one
        // belongs to another level.
        if (ghost == null || ghost.level() != mc.level)
        {
            ghost = new TacticalNukeArrowEntity(ModEntities.TACTICAL_NUKE_ARROW.get(), mc.level);

            // Client-only stand-in entity; a negative id keeps it clear of real entity ids
            ghost.setId(-900000 - activeId);
            ghost.setPos(tX, tY, tZ);
            ghost.setYRot(tYaw);
            ghost.setXRot(tPitch);
        }
        // Read before overwriting so the delta can be taken; for a freshly built entity it equals
        // the sample, giving zero speed.
        double px = ghost.getX();
        double py = ghost.getY();
        double pz = ghost.getZ();

        // Saving the old state first lets rendering interpolate from the previous sample to the
        // new one.
        ghost.setOldPosAndRot();
        ghost.setPos(tX, tY, tZ);
        ghost.setYRot(tYaw);
        ghost.setXRot(tPitch);


        double dx = tX - px;
        double dy = tY - py;
        double dz = tZ - pz;
        // The delta serves as both the entity's motion and the displayed speed; a move from (0,
        // 64, 0) to (3, 64, 4) gives 5.
        ghost.setDeltaMovement(dx, dy, dz);

        vX = tX;
        vY = tY;
        vZ = tZ;
        vFuel = tFuel;
        vMaxFuel = tMaxFuel;
        vHp = tHp;
        vSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float rollInput(Minecraft mc)
    {
        if (mc.options.keyRight.isDown())
            return 1.0f;
        if (mc.options.keyLeft.isDown())
            return -1.0f;
        return 0.0f;
    }

    private static void updateRoll(Minecraft mc)
    {
        float target = rollInput(mc) * ROLL_LIMIT;
        // Each tick, roll covers 35% of the gap to the target: holding right from 0 gives 11.2,
        // then 18.48, approaching 32; once below 0.05 it snaps to 0.
        roll += (target - roll) * 0.35f;
        if (Math.abs(roll) < 0.05f)
            roll = 0.0f;
    }

    private static float throttle(Minecraft mc)
    {
        if (mc.options.keyUp.isDown())
        {
            return THROTTLE_BOOST;
        }

        if (mc.options.keyDown.isDown())
        {
            return THROTTLE_BRAKE;
        }

        return THROTTLE_CRUISE;
    }


    private static void tryTakeOverOwnNuke(Minecraft mc)
    {
        if (!isEnabled() || mc.player == null || mc.level == null)
            return;
        UUID self = mc.player.getUUID();
        // Takes the first alive nuke whose owner UUID equals the player's, within 256 blocks of
        // the player's bounding box; a null owner never matches.
        for (TacticalNukeArrowEntity nuke : mc.level.getEntitiesOfClass(
                TacticalNukeArrowEntity.class, mc.player.getBoundingBox().inflate(256.0)))
        {
            if (!nuke.isAlive())
                continue;
            if (!self.equals(nuke.getOwnerUuid()))
                continue;
            engage(mc, nuke);
            return;
        }
    }

    private static void engage(Minecraft mc, TacticalNukeArrowEntity nuke)
    {
        engage(mc, nuke, true);
    }

    /**
     * Setting tAlive and a fresh telemetryTick makes telemetry count as usable for up to 60 ticks
     * even before the first packet, and the camera switch happens only after all per-link state is
     * reset.
     */
    private static void engage(Minecraft mc, TacticalNukeArrowEntity nuke, boolean announce)
    {
        activeId = nuke.getId();
        sendTick = 0;
        lostTicks = 0;
        roll = 0.0f;
        telemetryMode = false;
        ghost = null;
        tAlive = true;
        hasNukePos = false;
        telemetryTick = mc.level != null ? mc.level.getGameTime() : 0L;
        mc.setCameraEntity(nuke);
        if (announce)
            mc.gui.setOverlayMessage(Component.translatable("message.pud.nuke_view.engaged"), false);
    }

    private static void playLinkLost(Minecraft mc, float pitch)
    {
        if (mc.player == null)
            return;
        mc.player.playSound(ModSounds.SIGNAL_LOST.get(), 0.85f, pitch);
    }

    /**
     * Same ownership search as tryTakeOverOwnNuke, but over 2048 blocks and without the engaged
     * message; it does not consult isEnabled.
     */
    private static boolean reacquire(Minecraft mc)
    {
        if (mc.player == null || mc.level == null)
            return false;
        UUID self = mc.player.getUUID();
        for (TacticalNukeArrowEntity nuke : mc.level.getEntitiesOfClass(
                TacticalNukeArrowEntity.class, mc.player.getBoundingBox().inflate(2048.0)))
        {
            if (!nuke.isAlive())
                continue;
            if (!self.equals(nuke.getOwnerUuid()))
                continue;
            engage(mc, nuke, false);
            return true;
        }
        return false;
    }

    /**
     * Null unless the client currently tracks the engaged id as a nuke, so it returns null
     * whenever the tick falls back to telemetry.
     */
    public static TacticalNukeArrowEntity getActive(Minecraft mc)
    {
        if (activeId == 0 || mc.level == null)
            return null;
        Entity e = mc.level.getEntity(activeId);
        return e instanceof TacticalNukeArrowEntity nuke ? nuke : null;
    }

    /**
     * The release packet goes out first, and any throwable from it is swallowed so the local reset
     * below still runs; the camera returns to the player only when one exists.
     */
    public static void stop(Minecraft mc)
    {
        if (activeId != 0)
        {
            try
            {
                ModNetwork.sendNukeControlRelease(activeId);
            }
            catch (Throwable ignored)
            {}
        }

        activeId = 0;
        lostTicks = 0;
        roll = 0.0f;
        telemetryMode = false;
        ghost = null;
        tAlive = false;
        telemetryTick = Long.MIN_VALUE;
        tgtHas = false;
        tgtKind = 0;
        hasNukePos = false;
        tAlive = false;
        if (mc.player != null)
            mc.setCameraEntity(mc.player);
    }
}
