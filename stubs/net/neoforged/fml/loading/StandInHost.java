// Stand-in for the game's single-player host: loads the mod (StandInLoader), starts the integrated server with the data's levels and one player, runs the client side in the same process, and offers the console's operations (commands, ticks, use, keys, HUD and screen text).
package net.neoforged.fml.loading;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class StandInHost {
    /** The start's settings: run folder, the player's name and operator level, its Dragon Survival species ("none": human) and ability levels. */
    public record Settings(Path runDir, String playerName, int opLevel, String species, Map<String, Integer> abilities) {
        /** From -Dpud.runDir (default run), -Dpud.player (Dev), -Dpud.op (0), -Dpud.species (pu_dragon:plutonium_dragon), -Dpud.abilities (name:level,...). */
        public static Settings fromSystemProperties() {
            Map<String, Integer> abilities = new LinkedHashMap<>();
            for (String part : System.getProperty("pud.abilities", "").split(",")) {
                if (part.isBlank()) continue;
                int colon = part.lastIndexOf(':');
                if (colon < 0) throw new IllegalArgumentException("pud.abilities wants name:level, got '" + part + "'");
                abilities.put(part.substring(0, colon).trim(), Integer.parseInt(part.substring(colon + 1).trim()));
            }
            return new Settings(Path.of(System.getProperty("pud.runDir", "run")).toAbsolutePath(), System.getProperty("pud.player", "Dev"),
                    Integer.getInteger("pud.op", 0), System.getProperty("pud.species", "pu_dragon:plutonium_dragon"), abilities);
        }
    }

    private final Settings settings;
    private final StandInLoader loader;
    private final StandInData data;
    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final Minecraft mc = Minecraft.getInstance();
    private final Map<ResourceKey<Level>, ClientLevel> clientLevels = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    private int chatShown;
    private Component overlayShown;
    private boolean stopped;

    private StandInHost(Settings settings) {
        this.settings = settings;
        this.loader = StandInLoader.load(settings.runDir());
        this.data = StandInData.load(loader.modRoot());
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        registries.addAll(data.registries());
        Registry<DragonAbility> abilities = new Registry<>(DragonAbility.REGISTRY);
        Registry<DragonSpecies> species = new Registry<>(DragonSpecies.REGISTRY);
        registries.add(abilities);
        registries.add(species);
        Holder<DragonSpecies> playerSpecies = speciesFromSettings(abilities, species);
        this.server = new MinecraftServer(settings.runDir(), 0L, new RegistryAccess.ImmutableRegistryAccess(registries));
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, Level.DEFAULT_SURFACE_Y));
        for (StandInData.Dimension d : data.dimensions)
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, d.id()), d.minY(), d.height(), d.surfaceY()));
        data.advancements.forEach(server.getAdvancements()::add);
        Minecraft.setSingleplayerServer(server);

        VanillaCommands.register(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), new CommandBuildContext()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        join(playerSpecies);
        loader.runJeiPlugins();
        collect();
    }

    /** Loads the mod, starts the server and the client side, and lets the player join. */
    public static StandInHost start(Settings settings) { return new StandInHost(settings); }

    /** The species the settings name, with one ability entry per named ability (their definitions are not in the mod's data). */
    private Holder<DragonSpecies> speciesFromSettings(Registry<DragonAbility> abilities, Registry<DragonSpecies> species) {
        if (settings.species().isBlank() || settings.species().equals("none")) return null;
        List<Holder<DragonAbility>> list = new ArrayList<>();
        settings.abilities().forEach((name, level) -> list.add(Registry.registerForHolder(abilities, abilityId(name),
                new DragonAbility(new Activation(Activation.Type.SIMPLE, 0, 0, 0), Math.max(1, level), List.of()))));
        return Registry.registerForHolder(species, Identifier.parse(settings.species()), new DragonSpecies(list));
    }

    /** An ability name without a namespace is the mod's. */
    private Identifier abilityId(String name) { return name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath(loader.container().getModId(), name); }

    private void join(Holder<DragonSpecies> species) {
        String name = settings.playerName();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, profile);
        player.setPermissionLevel(settings.opLevel());
        player.setPos(0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        if (species != null) {
            DragonStateProvider.getData(player).setSpecies(player, species);
            MagicData magic = MagicData.getData(player);
            settings.abilities().forEach((n, level) -> {
                DragonAbilityInstance a = magic.getAbility(DragonAbilities.key(abilityId(n)));
                if (a != null) a.setLevel(level);
            });
        }
        ClientLevel level = clientLevel(overworld);
        localPlayer = new LocalPlayer(level, profile);
        mc.level = level;
        mc.player = localPlayer; // set before the server's login, so payloads sent at login reach this client
        mirror();
        server.getPlayerList().placeNewPlayer(player);
        mc.joinWorld(localPlayer, level);
    }

    private ClientLevel clientLevel(ServerLevel level) { return clientLevels.computeIfAbsent(level.dimension(), k -> new ClientLevel(level)); }

    // ---- the console's operations ----

    /** Runs a command line (leading '/' optional) as the player; returns what the player was shown since the last output. */
    public synchronized List<String> command(String line) {
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.level(), player.getPermissionLevel(), server);
        commands.performPrefixedCommand(source, line);
        collect();
        return output();
    }

    /** n game ticks: the server's tick, the server's messages and state reach the client, then the client's tick and its player's tick. */
    public synchronized void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            collect();
            mirror();
            mc.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(localPlayer));
            localPlayer.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(localPlayer));
            collect();
        }
    }

    /** Uses the item in the main hand as the game does: the client's use first, then the server's (RightClickItem posted on each side); an item with a use duration is held until it finishes. */
    public synchronized InteractionResult use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        mirror();
        if (!localPlayer.getItemInHand(hand).isEmpty()
                && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(localPlayer, hand)).isCanceled())
            localPlayer.getItemInHand(hand).use(mc.level, localPlayer, hand);
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = InteractionResult.PASS;
        if (!stack.isEmpty()) {
            PlayerInteractEvent.RightClickItem e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
            result = e.isCanceled() ? e.getCancellationResult() : stack.use(player.level(), player, hand);
        }
        collect();
        for (int guard = 0; player.isUsingItem() && guard < 72000; guard++) tick(1);
        return result;
    }

    /** Presses the key mapping (full name such as key.pud.open_settings, or its last segment) once: down, one tick, up. An unbound mapping is first bound to a free key. */
    public synchronized void key(String name) {
        KeyMapping m = findKey(name);
        if (m.getKey().getValue() < 0) m.setKey(InputConstants.Type.KEYSYM.getOrCreate(freeKeyCode()));
        InputConstants.Key key = m.getKey();
        if (key.getType() == InputConstants.Type.KEYSYM) mc.keyboardHandler.keyPress(InputConstants.PRESS, new KeyEvent(key.getValue(), 0, 0));
        else { KeyMapping.set(key, true); KeyMapping.click(key); }
        collect();
        tick(1);
        if (key.getType() == InputConstants.Type.KEYSYM) mc.keyboardHandler.keyPress(InputConstants.RELEASE, new KeyEvent(key.getValue(), 0, 0));
        else KeyMapping.set(key, false);
        collect();
    }

    private static KeyMapping findKey(String name) {
        KeyMapping m = KeyMapping.get(name);
        if (m != null) return m;
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all()) if (k.getName().endsWith("." + name)) found.add(k);
        if (found.size() == 1) return found.get(0);
        List<String> names = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all()) names.add(k.getName());
        throw new IllegalArgumentException((found.isEmpty() ? "No key mapping " : "More than one key mapping ends with ") + name + "; mappings: " + String.join(", ", names));
    }

    private static int freeKeyCode() {
        for (int code = 290; code < 349; code++) { // F1..F25, keypad, modifiers: the first one no mapping uses
            boolean used = false;
            for (KeyMapping k : KeyMapping.all()) used |= k.getKey().getType() == InputConstants.Type.KEYSYM && k.getKey().getValue() == code;
            if (!used) return code;
        }
        throw new IllegalStateException("No free key to bind");
    }

    /** The text the HUD layers draw now, in draw order. */
    public synchronized List<String> hud() {
        GuiGraphicsExtractor g = graphics();
        mc.gui.render(g, mc.getDeltaTracker());
        return g.textLines();
    }

    /** What the open screen draws now (its text, then each widget's message); empty when no screen is open. */
    public synchronized List<String> screen() {
        Screen s = mc.screen;
        if (s == null) return List.of();
        GuiGraphicsExtractor g = graphics();
        s.extractFullRenderState(g, 0, 0, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        List<String> lines = new ArrayList<>(g.textLines());
        for (GuiEventListener l : s.children())
            if (l instanceof AbstractWidget w && w.visible) {
                Class<?> k = w.getClass().isAnonymousClass() ? w.getClass().getSuperclass() : w.getClass();
                lines.add("[" + k.getSimpleName() + "] " + (w instanceof EditBox box ? box.getValue() : plain(w.getMessage())));
            }
        return lines;
    }

    private GuiGraphicsExtractor graphics() { return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()); }

    /** Stops: the player leaves (PlayerLoggedOutEvent), the client disconnects, ServerStoppedEvent. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        server.getPlayerList().remove(player);
        mc.disconnect();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server.halt(false);
    }

    /** Re-reads the config files (after editing them) and posts ModConfigEvent.Reloading. */
    public synchronized void reloadConfigs() { loader.reloadConfigs(); }

    /** The chat and overlay lines the player was shown since the last call, as plain text (overlay lines start with "[overlay] "). */
    public synchronized List<String> output() {
        List<String> out = new ArrayList<>(output);
        output.clear();
        return out;
    }

    // ---- the server's messages and state reach the client ----

    /** Server messages go to the client as the network would; new chat lines and a new overlay text are kept for output. */
    private void collect() {
        List<Player.Message> sent = player.receivedMessages();
        while (true) {
            showClientText();
            if (sent.isEmpty()) break;
            Player.Message m = sent.remove(0);
            localPlayer.displayClientMessage(m.text(), m.overlay());
            if (m.overlay()) {
                output.add("[overlay] " + plain(m.text()));
                overlayShown = m.text();
            }
        }
    }

    private void showClientText() {
        List<Component> chat = mc.gui.getChatMessages();
        while (chatShown < chat.size()) output.add(plain(chat.get(chatShown++)));
        Component overlay = mc.gui.getOverlayMessage();
        if (overlay != null && overlay != overlayShown) output.add("[overlay] " + plain(overlay));
        overlayShown = overlay;
    }

    private static String plain(Component c) { return c.getString().replaceAll("§.", ""); }

    /** The LocalPlayer takes the server player's state: level, position, rotation, motion, attributes, health, effects, tags, persistent data, mode, inventory, food. */
    private void mirror() {
        ServerPlayer s = player;
        LocalPlayer c = localPlayer;
        ClientLevel level = clientLevel(s.level());
        if (c.level() != level) {
            c.setLevel(level);
            mc.level = level;
        }
        c.xo = s.xo; c.yo = s.yo; c.zo = s.zo;
        c.setPos(s.getX(), s.getY(), s.getZ());
        c.setYRot(s.getYRot()); c.setXRot(s.getXRot());
        c.yRotO = s.yRotO; c.xRotO = s.xRotO;
        c.yHeadRot = s.yHeadRot; c.yBodyRot = s.yBodyRot;
        c.setDeltaMovement(s.getDeltaMovement());
        c.setOnGround(s.onGround());
        c.fallDistance = s.fallDistance;
        c.setRemainingFireTicks(s.getRemainingFireTicks());
        BuiltInRegistries.ATTRIBUTE.listElements().forEach(h -> copyAttribute(s.getAttribute(h), c.getAttribute(h)));
        c.setHealth(s.getHealth());
        c.setAbsorptionAmount(s.getAbsorptionAmount());
        c.setClientEffects(s.getActiveEffects());
        c.entityTags().clear();
        c.entityTags().addAll(s.entityTags());
        CompoundTag from = s.getPersistentData().copy(), to = c.getPersistentData();
        for (String k : new ArrayList<>(to.keySet())) to.remove(k);
        for (String k : from.keySet()) to.put(k, from.get(k));
        c.setPermissionLevel(s.getPermissionLevel());
        if (c.gameMode() != s.gameMode()) c.setGameMode(s.gameMode());
        c.getAbilities().flying = s.getAbilities().flying;
        c.getAbilities().mayfly = s.getAbilities().mayfly;
        c.getAbilities().invulnerable = s.getAbilities().invulnerable;
        c.getAbilities().instabuild = s.getAbilities().instabuild;
        for (int i = 0; i < s.getInventory().getContainerSize(); i++) c.getInventory().setItem(i, s.getInventory().getItem(i).copy());
        c.getInventory().setSelectedSlot(s.getInventory().getSelectedSlot());
        c.getFoodData().setFoodLevel(s.getFoodData().getFoodLevel());
        c.getFoodData().setSaturation(s.getFoodData().getSaturationLevel());
        if (!s.isUsingItem() && c.isUsingItem()) c.stopUsingItem();
    }

    private static void copyAttribute(AttributeInstance from, AttributeInstance to) {
        to.setBaseValue(from.getBaseValue());
        for (AttributeModifier m : new ArrayList<>(to.getModifiers())) to.removeModifier(m.id());
        for (AttributeModifier m : from.getModifiers()) to.addTransientModifier(m);
    }

    // ---- accessors for tests ----
    public Settings settings() { return settings; }
    public StandInLoader loader() { return loader; }
    public StandInData data() { return data; }
    public MinecraftServer server() { return server; }
    public Commands commands() { return commands; }
    public ServerPlayer player() { return player; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public Minecraft minecraft() { return mc; }
    public ServerLevel level(ResourceKey<Level> key) { return server.getLevel(key); }
    public List<IGlobalLootModifier> lootModifiers() { return Collections.unmodifiableList(data.lootModifiers); }
}
