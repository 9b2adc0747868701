// Stand-in for Minecraft's Minecraft (the client): one instance holding the local player, client level, options, screen, HUD, window and task queue; tick() posts ClientTickEvent and the client level's LevelTickEvent; frames the host draws are counted for getFps(). Draws nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.LocalNetwork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final Minecraft INSTANCE = new Minecraft();
    private static volatile MinecraftServer singleplayerServer;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;
    /** The entity under the crosshair; set by whoever picks (the host), null when none. */
    public volatile Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Deque<Long> frameTimes = new ArrayDeque<>();
    private volatile Entity cameraEntity;
    private volatile ClientPacketListener connection;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Set by the host: the integrated server this client plays on (null when none). */
    public static void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** Joins a world: the player and level become current, the camera follows the player, LoggingIn is posted. */
    public void joinWorld(LocalPlayer player, ClientLevel level) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.connection = new ClientPacketListener();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Leaves the world: LoggingOut is posted, then player, level, connection and screen are cleared. */
    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        setScreen(null);
        player = null;
        level = null;
        cameraEntity = null;
        connection = null;
        crosshairPickEntity = null;
    }

    /** One client tick: queued tasks and received payloads run, then ClientTickEvent.Pre, the player's input, the open screen's tick, the HUD timers and particles, ClientTickEvent.Post. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Client", e);
            }
        }
        LocalNetwork.runClientWork();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && !isPaused()) player.updateInput();
        if (screen != null) screen.tick();
        gui.tick();
        ClientLevel l = level;
        if (l != null && !isPaused()) { // the client level's tick, wrapped in LevelTickEvent as NeoForge does; the server ticks the shared entities
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(l));
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(l));
        }
        if (!isPaused()) particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs {@code task} on the client thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** The host drew a frame (each HUD or screen it reads is one); counted for getFps(). */
    public void frameDrawn() {
        long now = System.nanoTime();
        synchronized (frameTimes) {
            frameTimes.addLast(now);
            while (now - frameTimes.peekFirst() > 1_000_000_000L) frameTimes.removeFirst();
        }
    }

    /** Frames rendered during the last second. */
    public int getFps() {
        long now = System.nanoTime();
        synchronized (frameTimes) {
            return (int) frameTimes.stream().filter(t -> now - t <= 1_000_000_000L).count();
        }
    }

    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null && old != newScreen) old.removed();
        // A null screen stays null here. The game opens the title screen when no level is loaded,
        // and the death screen for a dying player.
        screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Paused while a pause screen is open in single-player. */
    public boolean isPaused() {
        Screen s = screen;
        // Unlike the game, a world opened to LAN still pauses here, because the game does not
        // pause a published single-player world.
        return hasSingleplayerServer() && s != null && s.isPauseScreen();
    }

    /** Either shift key (GLFW 340 / 344) is held. */
    public boolean hasShiftDown() { return keyboardHandler.isKeyDown(340) || keyboardHandler.isKeyDown(344); }

    public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }
    public ClientPacketListener getConnection() { return connection; }
    public Window getWindow() { return window; }
    public DeltaTracker.Timer getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
}
