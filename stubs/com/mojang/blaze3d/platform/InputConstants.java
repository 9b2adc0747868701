// Stand-in for Minecraft's InputConstants: GLFW key codes the mod names, and keys as (type, code) values.
package com.mojang.blaze3d.platform;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_M = 77, KEY_V = 86, KEY_F4 = 293, KEY_F6 = 295, KEY_F7 = 296, KEY_F9 = 298, KEY_F10 = 299;
    public static final int PRESS = 1, RELEASE = 0;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        /**
         * Prints type:code here, unlike the game's Key, which prints its name such as
         * key.keyboard.m.
         */
        public String toString() { return type + ":" + value; }
    }
}
