// Stand-in for NeoForge's mod loading (FML): finds the @Mod class in the mod's files, builds its ModContainer from META-INF/neoforge.mods.toml, registers its @EventBusSubscriber classes and fires the loading events in order.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.load.registration.RecipeCatalystRegistration;
import mezz.jei.library.load.registration.RecipeRegistration;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;

public final class StandInLoader {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The stand-ins are compiled into the same output folder as the mod; their packages are not part of the mod's files. */
    private static final List<String> STAND_IN_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/", "mezz/jei/", "by/dragonsurvivalteam/",
            "mekanism/", "igentuman/", "dev/ftb/");
    /** Mods the stand-ins serve: present for ModList.isLoaded. */
    private static final List<String> SERVED_MODS = List.of("minecraft", "neoforge", "dragonsurvival", "jei");

    private final Path runDir;
    private final Path modRoot;
    private final List<Class<?>> modClasses = new ArrayList<>();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private Class<?> modClass;
    private ModContainer container;
    private final RecipeRegistration jeiRecipes = new RecipeRegistration();
    private final RecipeCatalystRegistration jeiCatalysts = new RecipeCatalystRegistration();

    private StandInLoader(Path runDir, Path modRoot) {
        this.runDir = runDir;
        this.modRoot = modRoot;
    }

    /** Loads the mod as NeoForge does: construct, subscribers, configs, registries, payloads, common setup, client registration. */
    public static StandInLoader load(Path runDir) {
        StandInLoader l = new StandInLoader(runDir, findModRoot());
        l.scanClasses();
        l.construct();
        l.registerSubscribers();
        l.container.loadConfigs(runDir);
        DeferredRegister.registerAll(l.modBus());
        l.modBus().post(new RegisterPayloadHandlersEvent());
        l.modBus().post(new FMLCommonSetupEvent());
        // Only these client registration events follow common setup. A real FML client also posts
        // FMLClientSetupEvent and the later lifecycle events, such as FMLLoadCompleteEvent, and
        // none of those reach the mod here.
        l.clientRegistration();
        return l;
    }

    /** The folder (or jar root) holding the mod's META-INF/neoforge.mods.toml, its classes and its data. */
    static Path findModRoot() {
        URL url = StandInLoader.class.getClassLoader().getResource(MODS_TOML);
        if (url == null) throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
        try {
            if (url.getProtocol().equals("jar")) {
                String s = url.toString();
                Path jar = Path.of(new java.net.URI(s.substring(4, s.indexOf("!/"))));
                return FileSystems.newFileSystem(jar).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot open the mod file of " + url, e);
        }
    }

    private void scanClasses() {
        ClassLoader cl = StandInLoader.class.getClassLoader();
        try (Stream<Path> files = Files.walk(modRoot)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String rel = modRoot.relativize(p).toString().replace('\\', '/');
                if (rel.equals("module-info.class") || STAND_IN_PACKAGES.stream().anyMatch(rel::startsWith)) continue;
                String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                try {
                    Class<?> c = Class.forName(name, false, cl);
                    modClasses.add(c);
                    if (c.isAnnotationPresent(Mod.class)) {
                        // A second @Mod class is refused here. FML accepts several mods in one
                        // file, as long as each has its own [[mods]] entry in neoforge.mods.toml.
                        if (modClass != null) throw new IllegalStateException("Two @Mod classes: " + modClass.getName() + ", " + name);
                        modClass = c;
                    }
                } catch (IllegalClassLoadError e) {
                    continue; // a mixin: its code is woven into its targets, it is no class of its own
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new IllegalStateException("Cannot load mod class " + name, e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (modClass == null) throw new IllegalStateException("No @Mod class in " + modRoot);
    }

    private void construct() {
        String modId = modClass.getAnnotation(Mod.class).value();
        Config toml;
        try (Reader r = Files.newBufferedReader(modRoot.resolve(MODS_TOML), StandardCharsets.UTF_8)) {
            toml = TomlFormat.instance().createParser().parse(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Config> mods = toml.getOrElse("mods", List.of());
        Config info = mods.stream().filter(m -> modId.equals(m.get("modId"))).findFirst()
                .orElseThrow(() -> new IllegalStateException(MODS_TOML + " has no [[mods]] entry for " + modId));
        Map<String, Object> props = new LinkedHashMap<>();
        Object authors = info.getOrElse("authors", toml.get("authors"));
        if (authors != null) props.put("authors", authors);
        Config modProps = toml.get(List.of("modproperties", modId));
        if (modProps != null) props.putAll(modProps.valueMap());
        container = new ModContainer(modId, String.valueOf(info.<Object>get("version")), info.getOrElse("displayName", modId),
                info.getOrElse("description", "").strip(), props);
        ModList.get().add(modId, container);
        for (String served : SERVED_MODS) ModList.get().add(served, null);
        StandInMods.list();

        Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        // Dist is always given as CLIENT, because this loader runs a single-player client. FML
        // passes the side the game actually runs on.
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException("@Mod constructor parameter " + types[i].getName() + " is not one NeoForge supplies");
        }
        try {
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes to the bus of its event: the mod bus for IModBusEvent, else NeoForge.EVENT_BUS. Both sides load (single-player). */
    private void registerSubscribers() {
        for (Class<?> c : modClasses) {
            EventBusSubscriber a = c.getAnnotation(EventBusSubscriber.class);
            if (a == null || !(a.modid().isEmpty() || a.modid().equals(container.getModId()))) continue;
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                if (s == null) continue;
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalStateException("@SubscribeEvent method " + c.getName() + "." + m.getName() + " of an @EventBusSubscriber must be static with one Event parameter");
                Class<?> type = m.getParameterTypes()[0];
                m.setAccessible(true);
                listen(IModBusEvent.class.isAssignableFrom(type) ? modBus() : NeoForge.EVENT_BUS, s, type, e -> invoke(m, e));
            }
            subscribers.add(c);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void listen(IEventBus bus, SubscribeEvent s, Class type, Consumer listener) {
        bus.addListener(s.priority(), s.receiveCanceled(), type, listener);
    }

    private static void invoke(Method m, Object event) {
        try {
            m.invoke(null, event);
        } catch (InvocationTargetException e) {
            throw StandInLoader.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private void clientRegistration() {
        Minecraft mc = Minecraft.getInstance();
        modBus().post(new RegisterKeyMappingsEvent(mc.options));
        modBus().post(new RegisterGuiLayersEvent(mc.gui.layers));
        modBus().post(new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher()));
        modBus().post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus().post(new RegisterRenderPipelinesEvent());
    }

    /** As JEI does once the client's world is ready: each @JeiPlugin class of the mod registers into the recorded registrations. */
    public void runJeiPlugins() {
        for (Class<?> c : modClasses) {
            if (!c.isAnnotationPresent(JeiPlugin.class)) continue;
            try {
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                IModPlugin plugin = (IModPlugin) ctor.newInstance();
                // Of the IModPlugin hooks, only recipes and recipe catalysts are called. JEI also
                // calls hooks such as registerCategories, registerItemSubtypes and
                // registerGuiHandlers, and a plugin's work in those never runs here.
                plugin.registerRecipes(jeiRecipes);
                plugin.registerRecipeCatalysts(jeiCatalysts);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JEI plugin " + c.getName() + " failed", e);
            }
        }
    }

    /** Editing a config file, then this: each config is read again and ModConfigEvent.Reloading is posted. */
    public void reloadConfigs() { container.reloadConfigs(runDir); }

    public Path modRoot() { return modRoot; }
    public ModContainer container() { return container; }
    public IEventBus modBus() { return container.getEventBus(); }
    public List<Class<?>> modClasses() { return Collections.unmodifiableList(modClasses); }
    public List<Class<?>> subscribers() { return Collections.unmodifiableList(subscribers); }
    public RecipeRegistration jeiRecipes() { return jeiRecipes; }
    public RecipeCatalystRegistration jeiCatalysts() { return jeiCatalysts; }
}
