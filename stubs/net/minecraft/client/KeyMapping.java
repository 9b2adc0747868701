// Stand-in for Minecraft's KeyMapping: named key binding with bound key, context, held state and a queue of clicks; all mappings kept by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final KeyConflictContext context;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.context = context;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /** A mapping by its translation key (e.g. "key.forward"), or null. */
    public static KeyMapping get(String name) { return ALL.get(name); }
    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }

    /** A press of {@code key}: each mapping bound to it whose context is live gets one click (unbound mappings never do). */
    public static void click(InputConstants.Key key) {
        if (key.getValue() < 0) return;
        for (KeyMapping m : ALL.values()) if (m.key == key && m.context.isActive()) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        if (key.getValue() < 0) return;
        for (KeyMapping m : ALL.values()) if (m.key == key) m.down = down;
    }

    /** Every mapping is let go (as when a screen opens). */
    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.down = false;
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isDown() { return down && context.isActive(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.getValue() >= 0 && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    /** A key-mapping category (the controls screen that lists mappings by category is not rebuilt). */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));

        public static Category register(Category category) { return category; }
    }
}
