package by.TeldeNex.pud;

import by.TeldeNex.pud.client.PuDragonKeyHandler;
import by.TeldeNex.pud.client.QuantumPhaseClient;
import by.TeldeNex.pud.client.StrikeClientCache;
import by.TeldeNex.pud.client.UpdateChecker;
import by.TeldeNex.pud.client.gui.UpdatePromptScreen;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModParticles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-only event hooks.
 *
 * Handles radiation particles, key chords for quantum/overload effects,
 * and the update prompt on the client side.
 */
@EventBusSubscriber(modid = Pu_Dragon.MODID, value = Dist.CLIENT)
public class PlutoniumDragonClientEvents {

    /**
     * Keyed by player UUID because PlayerTickEvent fires for every player the client ticks, not
     * only the local one.
     */
    private static final Map<UUID, Integer> clientParticleTicks = new ConcurrentHashMap<>();
    /**
     * Together with tickShift, this keeps the overload cancel from resending while shift stays held;
     * it is cleared when no player is present.
     */
    private static boolean shiftSent = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        Player p = e.getEntity();
        // PlayerTickEvent also fires on the integrated server, and particles belong only to the
        // client level.
        if (!p.level().isClientSide()) return;
        if (!particleEffectsEnabled()) return;
        // Handle per-player ambient particle emission (inventory-based).
        handleClientParticles(p);
    }

    @SuppressWarnings("resource")
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clientParticleTicks.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        Level l = e.getLevel();
        if (!particleEffectsEnabled()) return;
        if (!l.isClientSide()) return;

        // Clamped to 1 so a zero or negative config value cannot make the modulo divide by zero.
        int iv = Math.max(1, ModConfig.radiationCheckInterval);
        if (l.getGameTime() % iv != 0) return;

        spawnBlockRadiationParticles(l);
        spawnDroppedItemRadiationParticles(l);
    }

    // Decide if particle effects are enabled (client config).
    private static boolean particleEffectsEnabled() {
        return ModConfigClient.effectsMasterEnabled && ModConfigClient.radiationParticlesEnabled;
    }

    // Inventory-based ambient particles for the local player (client-side).
    private static void handleClientParticles(Player p) {
        // Only animate when player has radioactive items in inventory
        if (!hasRadioactiveItems(p)) return;

        // Respect invisibility effect (don't reveal presence)
        if (p.hasEffect(MobEffects.INVISIBILITY)) return;

        // Throttle by interval so particles aren't spawned every tick
        int iv = Math.max(1, ModConfigClient.particleInventoryInterval);

        final var id = p.getUUID();
        // Counts up once per tick until the interval is reached; with an interval of 20, particles
        // spawn every 20th tick.
        int t = clientParticleTicks.getOrDefault(id, 0) + 1;

        if (t >= iv) {
            spawnInventoryRadiationParticles(p);
            t = 0;
        }

        clientParticleTicks.put(id, t);
        // This caps the map at 64 entries, since players who leave view are never removed.
        // Clearing it only restarts each throttle from zero.
        if (clientParticleTicks.size() > 64) {
            clientParticleTicks.clear();
        }
    }

    // Scan a radius around the local player for radioactive blocks, spawning particles.
    private static void spawnBlockRadiationParticles(Level l) {
        Player p = Minecraft.getInstance().player;
        if (p == null) return;

        // The scan covers (2r+1)^3 blocks, so r = 8 reads 4913 block states on each scan tick.
        int r = Math.max(1, ModConfig.radiationBlockScanRadius);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Each pass of this loop runs only on ticks that pass the interval check in onLevelTick.
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    mp.set(p.blockPosition().getX() + dx, p.blockPosition().getY() + dy, p.blockPosition().getZ() + dz);
                    if (PlutoniumDragonEvents.isRadioactiveBlock(l.getBlockState(mp).getBlock())) {
                        if (l.getRandom().nextFloat() < ModConfigClient.particleBlockGlowChance)
                            l.addParticle(ModParticles.RADIATION_GLOW.get(),
                                    mp.getX() + l.getRandom().nextDouble(), mp.getY() + l.getRandom().nextDouble(), mp.getZ() + l.getRandom().nextDouble(),
                                    0, 0.02, 0);
                        if (l.getRandom().nextFloat() < ModConfigClient.particleBlockFumeChance)
                            l.addParticle(ModParticles.RADIATION_FUME.get(),
                                    mp.getX() + l.getRandom().nextDouble(), mp.getY() + l.getRandom().nextDouble(), mp.getZ() + l.getRandom().nextDouble(),
                                    0, 0.02, 0);
                    }
                }
    }

    // Emit particles from dropped items near the local player.
    private static void spawnDroppedItemRadiationParticles(Level l) {
        Player p = Minecraft.getInstance().player;
        if (p == null) return;
        for (ItemEntity ie : l.getEntitiesOfClass(ItemEntity.class, new AABB(p.blockPosition()).inflate(16))) {
            if (ie.getItem().isEmpty()) continue;
            Item item = ie.getItem().getItem();
            int rad = PlutoniumDragonEvents.getRadiationValue(item);
            // A value of zero or less means the item is not in the main table, so the compat table
            // is consulted as a fallback.
            if (rad <= 0) rad = PlutoniumDragonEvents.getCompatRadiationValue(item);
            if (rad <= 0) continue;
            // Stronger items give more tries: a value of 10 or more gives 4, 5 to 9 gives 3, and 1
            // to 4 gives 2.
            int count = (rad >= 10) ? 4 : (rad >= 5 ? 3 : 2);
            for (int i = 0; i < count; i++) {
                // The chance is floored at 0.5, so a lower config value still shows particles
                // about half the time.
                if (l.getRandom().nextFloat() < Math.max(0.5, ModConfigClient.particleItemGlowChance)) {
                    l.addParticle(ModParticles.RADIATION_GLOW.get(),
                            ie.getX() + (l.getRandom().nextDouble() - 0.5) * 0.7,
                            ie.getY() + 0.2 + l.getRandom().nextDouble() * 0.6,
                            ie.getZ() + (l.getRandom().nextDouble() - 0.5) * 0.7,
                            0, 0.03, 0);
                }
            }
        }
    }

    // Client-only ambient particles when player has radioactive items in inventory
    private static void spawnInventoryRadiationParticles(Player p) {
        // Keep this cheap: at most one small particle per call
        if (p.level().getRandom().nextFloat() < 0.3f) {
            p.level().addParticle(ModParticles.RADIATION_GLOW.get(),
                    p.getX() + (p.level().getRandom().nextDouble() - 0.5) * 2.0,
                    p.getY() + p.level().getRandom().nextDouble() * 2.0,
                    p.getZ() + (p.level().getRandom().nextDouble() - 0.5) * 2.0,
                    0, 0.01, 0);
        }
    }

    private static boolean hasRadioactiveItems(Player p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            // Stops at the first match, so in the worst case the whole inventory is scanned each
            // tick.
            if (!p.getInventory().getItem(i).isEmpty() && PlutoniumDragonEvents.isRadioactiveItem(p.getInventory().getItem(i).getItem()))
                return true;
        }
        return false;
    }

    /**
     * This is written only by onKeyInput; onClientTick keeps its own shift state in tickShift.
     */
    private static boolean shift = false;
    private static boolean tickShift = false;
    private static boolean prevF4 = false;

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key e) {
        boolean f4 = PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().isDown();
        boolean s  = Minecraft.getInstance().options.keyShift.isDown();

        // Settings key + shift chord, on press only
        if (f4 && s && (!prevF4 || !shift)) {
            // The request is sent only while the local player has the quantumized effect;
            // otherwise the chord does nothing.
            if (Minecraft.getInstance().player != null &&
                    Minecraft.getInstance().player.hasEffect(ModEffects.quantumizedHolder())) {
                // Request server to cancel
                ModNetwork.sendQuantumDeactivateRequest();
            }
        }
        prevF4 = f4;
        shift  = s;
    }

    /** A left click fires the tactical nuke that the server reported ready ("waiting for a left click to fire"). */
    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || !StrikeClientCache.isNukeReady()) return;
        ModNetwork.sendNukeFire();
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is nothing to cancel, so the latch is reset for the next session.
        if (mc.player == null){
            shiftSent = false;
            return;
        }

        UpdateChecker.checkForUpdate();

        // Quantum freeze enforcement (client-side)
        QuantumPhaseClient.tick(mc);

        boolean s = mc.options.keyShift.isDown();

        // Acts only on the transition of shift from up to down, not on every tick it is held.
        if (s && !tickShift) {
            if (mc.player.hasEffect(ModEffects.overloadHolder()) && !shiftSent) {
                ModNetwork.sendOverloadCancel();
                // Send at most once until shift is released.
                shiftSent = true;
            }
        }
        // Releasing shift re-arms the cancel for the next press.
        if (!s) shiftSent = false;
        tickShift = s;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Client phase state starts cleared for each new connection.
        QuantumPhaseClient.accept(false);
        // Visibility counts as off when the master effects switch is off, whatever the per-player
        // option says.
        ModNetwork.sendEffectVisibility(ModConfigClient.effectsMasterEnabled && ModConfigClient.showMyEffectsToOthers);
    }

    // On ClientTick at end: while in game with no screen open, open the update prompt if one is due
    @SubscribeEvent
    public static void pud$updatePromptOnTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The prompt never opens over another screen or outside a world, so it cannot replace a
        // menu the player is using.
        if (mc.player == null || mc.screen != null) return;

        UpdateChecker.checkForUpdate(false);
        if (UpdateChecker.shouldPrompt()) {
            UpdatePromptScreen.open();
        }
    }

}
