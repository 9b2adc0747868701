// Stand-in for the game's single-player host: loads the mod (StandInLoader), starts the integrated server with the data's levels and one player, runs the client side in the same process (a camera frame after each tick), and offers the console's operations (commands, ticks, a second player's join, use, hotbar slot, use on a block, block break, use on an entity, attack, ability casts, inventory, keys, HUD and screen text, title screen, screen clicks, scrolling and typing, target selectors).
package net.neoforged.fml.loading;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class StandInHost {
    /** The start's settings: run folder, the player's name and operator level, its Dragon Survival species ("none": human), ability levels and growth (0..1). */
    public record Settings(Path runDir, String playerName, int opLevel, String species, Map<String, Integer> abilities, double growth) {
        /** From -Dpud.runDir (default run), -Dpud.player (Dev), -Dpud.op (0), -Dpud.species (pu_dragon:plutonium_dragon), -Dpud.abilities (name:level,...), -Dpud.growth (0). */
        public static Settings fromSystemProperties() {
            Map<String, Integer> abilities = new LinkedHashMap<>();
            for (String part : System.getProperty("pud.abilities", "").split(",")) {
                if (part.isBlank()) continue;
                int colon = part.lastIndexOf(':');
                if (colon < 0) throw new IllegalArgumentException("pud.abilities wants name:level, got '" + part + "'");
                abilities.put(part.substring(0, colon).trim(), Integer.parseInt(part.substring(colon + 1).trim()));
            }
            return new Settings(Path.of(System.getProperty("pud.runDir", "run")).toAbsolutePath(), System.getProperty("pud.player", "Dev"),
                    Integer.getInteger("pud.op", 0), System.getProperty("pud.species", "pu_dragon:plutonium_dragon"), abilities,
                    Double.parseDouble(System.getProperty("pud.growth", "0")));
        }
    }

    private final Settings settings;
    private final StandInLoader loader;
    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final Minecraft mc = Minecraft.getInstance();
    private final Camera camera = new Camera();
    private final Map<ResourceKey<Level>, ClientLevel> clientLevels = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private ServerPlayer player;
    private final List<ServerPlayer> others = new ArrayList<>(); // players the console let join, with no client of their own
    private LocalPlayer localPlayer;
    private int chatShown;
    private Component overlayShown;
    private boolean stopped;

    private StandInHost(Settings settings) {
        this.settings = settings;
        this.loader = StandInLoader.load(settings.runDir());
        StandInData data = StandInData.load(loader.modRoot());
        StandInMods.register(data.damageTypes);
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        registries.addAll(data.registries());
        Holder<DragonSpecies> playerSpecies = speciesFromSettings(data.species);
        this.server = new MinecraftServer(0L, new RegistryAccess.ImmutableRegistryAccess(registries));
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, Level.DEFAULT_SURFACE_Y));
        for (StandInData.Dimension d : data.dimensions)
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, d.id()), d.minY(), d.height(), d.surfaceY()));
        data.advancements.forEach(server.getAdvancements()::add);
        server.getLootModifiers().addAll(data.lootModifiers);
        Minecraft.setSingleplayerServer(server);

        CommandBuildContext buildContext = new CommandBuildContext(server.registryAccess());
        VanillaCommands.register(commands.getDispatcher(), buildContext);
        StandInMods.registerCommands(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), buildContext));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        join(playerSpecies);
        loader.runJeiPlugins();
        collect();
    }

    /** Loads the mod, starts the server and the client side, and lets the player join. */
    public static StandInHost start(Settings settings) { return new StandInHost(settings); }

    /** The species the settings name, as the data defines it; one the mod's data does not define (Dragon Survival's own) has no abilities here. */
    private Holder<DragonSpecies> speciesFromSettings(Registry<DragonSpecies> species) {
        if (settings.species().isBlank() || settings.species().equals("none")) return null;
        Identifier id = Identifier.parse(settings.species());
        return species.get(id).<Holder<DragonSpecies>>map(h -> h).orElseGet(() -> Registry.registerForHolder(species, id, new DragonSpecies(List.of())));
    }

    /** An ability name without a namespace is the mod's. */
    private Identifier abilityId(String name) { return name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath(loader.container().getModId(), name); }

    private void join(Holder<DragonSpecies> species) {
        String name = settings.playerName();
        GameProfile profile = profile(name);
        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, profile);
        player.setPermissionLevel(settings.opLevel());
        // The player always starts at the top of column 0, 0, not at the world's spawn point with
        // its spawn radius as in the game.
        player.setPos(0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        if (species != null) {
            DragonStateProvider.getData(player).setSpecies(player, species);
            DragonStateProvider.getData(player).setGrowth(player, settings.growth());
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
        // The client fills the creative tabs on login, with the server's registries (enchanted books and the like).
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB)
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(player.getPermissionLevel() >= 2, server.registryAccess()));
    }

    /** A player's profile: the name and its offline-mode UUID. */
    private static GameProfile profile(String name) { return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name); }

    /** Another player (no client of its own) joins where the first did, as a login does (PlayerLoggedInEvent); what it is sent is output prefixed "[NAME] ". */
    public synchronized ServerPlayer join(String name) {
        // A name that is already on the server is refused here, while the game disconnects the
        // player already logged in with that profile and lets the new one in.
        if (server.getPlayerList().getPlayer(profile(name).id()) != null) throw new IllegalArgumentException(name + " is already on the server");
        ServerLevel overworld = server.overworld();
        ServerPlayer p = new ServerPlayer(server, overworld, profile(name));
        p.setPos(0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        others.add(p);
        server.getPlayerList().placeNewPlayer(p);
        collect();
        return p;
    }

    private ClientLevel clientLevel(ServerLevel level) { return clientLevels.computeIfAbsent(level.dimension(), k -> new ClientLevel(level)); }

    // ---- the console's operations ----

    /** Runs a command line (leading '/' optional) as the player; returns what the player was shown since the last output. */
    public synchronized List<String> command(String line) {
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.level(), player.getPermissionLevel(), server);
        server.schedule(() -> commands.performPrefixedCommand(source, line)); // as the game runs a received command: a task, then the work it queued
        server.runAllTasks();
        collect();
        return output();
    }

    /** n game ticks: the server's tick, the server's messages and state reach the client, then the client's tick and its player's tick; after each, a frame aligns the camera. */
    public synchronized void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            collect();
            mirror();
            mc.tick();
            sendInput();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(localPlayer));
            localPlayer.tick();
            localPlayer.move(MoverType.SELF, localPlayer.getDeltaMovement()); // its travel: the client moves its player by its motion
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(localPlayer));
            camera.alignWithEntity(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)); // the frame between ticks
            collect();
        }
    }

    /** Uses the item in the main hand as the game does: the client's use first, then the server's (RightClickItem posted on each side); an item with a use duration is held until it finishes. */
    public synchronized InteractionResult use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        mirror();
        if (player.getCooldowns().isOnCooldown(player.getItemInHand(hand))) return InteractionResult.PASS; // both sides skip an item on cooldown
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
        // A use that never finishes is let go after 72000 ticks, an hour at 20 ticks a second,
        // while the game keeps it going for as long as the use key is down.
        for (int guard = 0; player.isUsingItem() && guard < 72000; guard++) tick(1);
        return result;
    }

    /** Presses the key mapping (full name such as key.pud.open_settings, or its last segment) once: down, one tick, up. An unbound mapping is first bound to a free key. "a+b" holds a while b is pressed; use (key.use) uses the held item. */
    public synchronized void key(String name) {
        if (name.contains("+")) { // a chord such as sneak+open_settings: the others are held while the last is pressed
            String[] names = name.split("\\+");
            List<InputConstants.Key> held = new ArrayList<>();
            for (int i = 0; i < names.length - 1; i++) {
                InputConstants.Key k = findKey(names[i].strip()).getKey();
                held.add(k);
                mc.keyboardHandler.keyPress(InputConstants.PRESS, new KeyEvent(k.getValue(), 0, 0));
            }
            try {
                key(names[names.length - 1].strip());
            } finally {
                for (InputConstants.Key k : held) mc.keyboardHandler.keyPress(InputConstants.RELEASE, new KeyEvent(k.getValue(), 0, 0));
                collect();
            }
            return;
        }
        KeyMapping m = findKey(name);
        if (m == mc.options.keyUse) { // the game's use key: the keys held with it reach the server on a tick, then the held item is used as the use line does
            tick(1);
            use();
            return;
        }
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

    /** Everything the HUD layers draw now (text, fills, blits), in draw order. */
    public synchronized List<GuiGraphicsExtractor.Entry> hudEntries() {
        GuiGraphicsExtractor g = graphics();
        mc.gui.render(g, mc.getDeltaTracker());
        return g.entries();
    }

    /** Opens the title screen (the game's main menu). */
    public synchronized void title() {
        mc.setScreen(new TitleScreen());
        collect();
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

    /** A fresh frame to draw into. */
    private GuiGraphicsExtractor graphics() {
        mc.frameDrawn();
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /** Stops: the player leaves (PlayerLoggedOutEvent), the client disconnects, ServerStoppedEvent. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        for (ServerPlayer p : others) server.getPlayerList().remove(p);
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
        for (ServerPlayer p : others)
            for (List<Player.Message> to = p.receivedMessages(); !to.isEmpty(); ) {
                Player.Message m = to.remove(0);
                output.add("[" + p.getScoreboardName() + "] " + (m.overlay() ? "[overlay] " : "") + plain(m.text()));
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
    public StandInLoader loader() { return loader; }
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public Minecraft minecraft() { return mc; }
    public ServerLevel level(ResourceKey<Level> key) { return server.getLevel(key); }
    /**
     * A left click, as the game does it: the client posts the attack key's InteractionKeyMappingTriggered, then, unless a
     * listener cancels it, the player hits the entity in melee (Player.attack with a player-attack damage source);
     * a null target is a click at nothing.
     */
    public synchronized void attack(net.minecraft.world.entity.Entity target) {
        var click = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent
                .InteractionKeyMappingTriggered(mc.options.keyAttack));
        if (!click.isCanceled() && target != null) server.schedule(() -> player.attack(target)); // as the game runs the attack packet
        server.runAllTasks();
        collect();
    }

    // ---- block and entity interaction ----

    /** Presses hotbar key 1-9: the client selects the slot and the server is told, as the carried-item packet does. */
    public synchronized void selectSlot(int slot) {
        if (slot < 1 || slot > 9) throw new IllegalArgumentException("Hotbar slots are 1-9, got " + slot);
        // The client and the server switch slots at once, with no tick or packet between the
        // client's choice and the server's.
        localPlayer.getInventory().setSelectedSlot(slot - 1);
        player.getInventory().setSelectedSlot(slot - 1);
    }

    /** Uses the main hand on a block's face as the game does, client side then server side: the block's useItemOn, then useWithoutItem
     *  when it answers TRY_WITH_EMPTY_HAND; when the block takes no action, the item's own use follows (use()). */
    public synchronized InteractionResult useOn(BlockPos pos, Direction face) {
        mirror();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                pos.getZ() + 0.5 + face.getStepZ() * 0.5), face, pos, false);
        useOnBlock(localPlayer, mc.level, hit);
        InteractionResult result = useOnBlock(player, player.level(), hit);
        collect();
        return result.consumesAction() ? result : use();
    }

    private static InteractionResult useOnBlock(Player p, Level level, BlockHitResult hit) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockState state = level.getBlockState(hit.getBlockPos());
        InteractionResult r = state.useItemOn(p.getItemInHand(hand), level, p, hand, hit);
        if (r == InteractionResult.TRY_WITH_EMPTY_HAND) r = state.useWithoutItem(level, p, hit);
        return r.consumesAction() ? r : InteractionResult.PASS;
    }

    /** The player breaks the block as a survival player finishing mining does: BreakBlockEvent (cancel keeps the block), then the block
     *  becomes its fluid (air for none). Unbreakable blocks stay unless the player is in creative. Drops from loot tables are not modelled. */
    public synchronized boolean breakBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        boolean broken = !state.isAir() && (player.isCreative() || state.getDestroySpeed(level, pos) >= 0)
                && !NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()
                && level.removeBlock(pos, false);
        collect();
        return broken;
    }

    /** The player uses the main hand on an entity, client side then server side: EntityInteract is posted (a cancel answers its result). */
    public synchronized InteractionResult interact(Entity target) {
        mirror();
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(localPlayer, InteractionHand.MAIN_HAND, target));
        PlayerInteractEvent.EntityInteract e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        collect();
        return e.isCanceled() ? e.getCancellationResult() : InteractionResult.PASS;
    }

    /** The entities a target selector (@s, @e[type=...], a name or UUID) picks, as the vanilla commands read it. */
    public synchronized List<Entity> select(String selector) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.level(), player.getPermissionLevel(), server);
        return new VanillaCommands.Targets().parse(new StringReader(selector)).resolve(source);
    }

    // ---- input on the open screen: what the mouse and keyboard hand to it ----

    /** Left-clicks the open screen at the centre of the first visible widget whose message (an edit box: its value) is text, else of the first drawn text equal to it; "text #n" takes the n-th match. */
    public synchronized void click(String text) {
        Screen s = openScreen();
        int nth = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*) #(\\d+)").matcher(text);
        if (m.matches()) { text = m.group(1); nth = Integer.parseInt(m.group(2)); }
        List<int[]> found = new ArrayList<>(); // x, y, w, h
        for (GuiEventListener l : s.children())
            if (l instanceof AbstractWidget w && w.visible && text.equals(w instanceof EditBox box ? box.getValue() : plain(w.getMessage())))
                found.add(new int[]{w.getX(), w.getY(), w.getWidth(), w.getHeight()});
        GuiGraphicsExtractor g = graphics();
        s.extractFullRenderState(g, 0, 0, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        for (GuiGraphicsExtractor.Entry e : g.entries())
            if (e.type().equals("text") && text.equals(e.text())) found.add(new int[]{e.x(), e.y(), e.w(), e.h()});
        if (found.size() < nth) throw new IllegalArgumentException("The screen shows no " + (nth > 1 ? "#" + nth + " " : "") + "'" + text + "'");
        int[] r = found.get(nth - 1);
        click(r[0] + r[2] / 2.0, r[1] + r[3] / 2.0);
    }

    /** Left-clicks the open screen at (x, y) in GUI pixels: mouseClicked, then mouseReleased while it is still open. */
    public synchronized void click(double x, double y) {
        Screen s = openScreen();
        MouseButtonEvent e = new MouseButtonEvent(x, y, 0);
        s.mouseClicked(e, false);
        if (mc.screen == s) s.mouseReleased(e);
        collect();
    }

    /** Turns the mouse wheel over the centre of the open screen (mouseScrolled; a negative amount scrolls down). */
    public synchronized void scroll(double amount) {
        Screen s = openScreen();
        s.mouseScrolled(mc.getWindow().getGuiScaledWidth() / 2.0, mc.getWindow().getGuiScaledHeight() / 2.0, 0, amount);
        collect();
    }

    /** Types text into the open screen: one charTyped per character. */
    public synchronized void type(String text) {
        Screen s = openScreen();
        text.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)));
        collect();
    }

    /** Presses a key once on the open screen, as the keyboard does (keyPressed, then release): escape, enter, backspace, delete, tab, left, right, up, down, home, end, or a GLFW key code. */
    public synchronized void press(String name) {
        openScreen();
        Map<String, Integer> codes = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259, "delete", 261,
                "right", 262, "left", 263, "down", 264, "up", 265, "home", 268);
        int code = name.equals("end") ? 269 : codes.containsKey(name) ? codes.get(name) : Integer.parseInt(name);
        mc.keyboardHandler.keyPress(InputConstants.PRESS, new KeyEvent(code, 0, 0));
        mc.keyboardHandler.keyPress(InputConstants.RELEASE, new KeyEvent(code, 0, 0));
        collect();
    }

    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The client's movement input reaches the server player when it changes, as the game's input packet does: its sneak key sets the player's shift state. */
    private void sendInput() {
        net.minecraft.world.entity.player.Input in = localPlayer.input.keyPresses;
        if (in.equals(lastSentInput)) return;
        lastSentInput = in;
        // Only the sneak flag reaches the server player here, while the game's input packet also
        // carries the other movement keys.
        player.setShiftKeyDown(in.shift());
    }

    private Screen openScreen() {
        if (mc.screen == null) throw new IllegalArgumentException("No screen is open");
        return mc.screen;
    }

    /** Holds the Dragon Survival key of an ability (name, or namespace:name) for n ticks, then lets go (the next tick finds no cast): the
     *  ability is selected as DS's ability bar does, the press begins its cast (or is refused, with the reason on the action bar), and letting
     *  go ends a cast still running. */
    public synchronized void cast(String ability, int ticks) {
        MagicData magic = selectAbility(ability);
        String refused = magic.castRefusal(player);
        if (refused != null && !magic.isCasting()) player.sendOverlayMessage(Component.literal(refused)); // as the ability bar tells the player
        magic.beginCasting(player);
        tick(ticks);
        magic.stopCasting(player);
        tick(1);
    }

    /** Selects the player's active ability (name, or namespace:name) as DS's ability bar does; its magic data, to cast it. */
    public synchronized MagicData selectAbility(String ability) {
        MagicData magic = MagicData.getData(player);
        ResourceKey<DragonAbility> key = DragonAbilities.key(abilityId(ability));
        for (int slot = 0; ; slot++) {
            magic.setSelectedAbilitySlot(slot);
            DragonAbilityInstance a = magic.getSelectedAbility();
            if (a == null) throw new IllegalArgumentException("The player has no active ability " + key.identifier());
            if (key.equals(a.key())) return magic;
        }
    }

    /** The player's inventory as the inventory screen shows it: "slot N: count name [enchantments]", the selected hotbar slot marked with *. */
    public synchronized List<String> inventory() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty()) lines.add("slot " + (i < 9 ? (i + 1) + " (hotbar)" : String.valueOf(i + 1)) + (i == player.getInventory().getSelectedSlot() ? "*" : "") + ": " + VanillaCommands.describe(s));
        }
        return lines;
    }
}
