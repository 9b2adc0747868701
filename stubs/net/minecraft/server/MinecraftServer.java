// Stand-in for Minecraft's MinecraftServer: levels by dimension key, the player list, a tick counter, a task queue run on the server thread, the global loot modifiers, and tick() posting ServerTickEvent/LevelTickEvent around each level's tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final long worldSeed;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private int tickCount;

    public MinecraftServer(long worldSeed, RegistryAccess registryAccess) {
        this.worldSeed = worldSeed;
        this.registryAccess = registryAccess;
        this.serverThread = Thread.currentThread();
    }

    public void addLevel(ServerLevel level) { synchronized (levels) { levels.put(level.dimension(), level); } }
    public ServerLevel getLevel(ResourceKey<Level> key) { synchronized (levels) { return levels.get(key); } }
    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { synchronized (levels) { return new ArrayList<>(levels.values()); } }

    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public long getWorldSeed() { return worldSeed; }
    public int getTickCount() { return tickCount; }
    /** The host's ticking stops; there is no server thread of its own to end. */
    public void halt(boolean wait) { }

    // ---- the server thread and its task queue ----
    /** The thread that runs ticks (the last one that called tick()). */
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs now when called on the server thread outside a task, else queues (as the game does: work asked for inside a task, such as a received packet's, waits behind it). */
    public void execute(Runnable r) {
        if (isSameThread() && runningTask == 0) r.run();
        else tasks.add(r);
    }

    /** Like execute: runs now on the server thread, else at the start of the next tick. */
    public CompletableFuture<Void> submit(Runnable r) { return submit(() -> { r.run(); return null; }); }

    public <V> CompletableFuture<V> submit(Supplier<V> s) {
        CompletableFuture<V> f = new CompletableFuture<>();
        execute(() -> {
            // A failure completes the future exceptionally even when run at once; the game's
            // submit, on its own thread, throws it to the caller.
            try { f.complete(s.get()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }

    /** One server tick: queued tasks, ServerTickEvent.Pre, each level (LevelTickEvent.Pre, level tick, LevelTickEvent.Post), ServerTickEvent.Post. */
    public void tick() {
        serverThread = Thread.currentThread();
        // Always true, so a level never cuts its tick short; the game's haveTime turns false once
        // the tick's time is used up.
        BooleanSupplier haveTime = () -> true;
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
    private int runningTask;

    /** Queues a task for the next tick (a TickTask), as the network does with a received packet's work. */
    public void schedule(Runnable r) { tasks.add(r); }

    /** Runs the queued tasks in order, each as a task (so execute() inside one queues behind it), as the server does between ticks. */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            runningTask++;
            try {
                r.run();
            } finally {
                runningTask--;
            }
        }
    }

    private final List<net.neoforged.neoforge.common.loot.IGlobalLootModifier> lootModifiers = new ArrayList<>();

    /** The global loot modifiers the data loaded, in the order global_loot_modifiers.json lists them. */
    public List<net.neoforged.neoforge.common.loot.IGlobalLootModifier> getLootModifiers() { return lootModifiers; }
}
