// Stand-in for Minecraft's Options: the vanilla movement, attack and use keys, the registered key mappings, camera type, hideGui and fov, in fields.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class Options {
    public final KeyMapping keyUp = movement("key.forward", 87);
    public final KeyMapping keyLeft = movement("key.left", 65);
    public final KeyMapping keyDown = movement("key.back", 83);
    public final KeyMapping keyRight = movement("key.right", 68);
    public final KeyMapping keyJump = movement("key.jump", 32);
    public final KeyMapping keyShift = movement("key.sneak", 340);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    /** Every key mapping shown in the controls list: the vanilla ones, then those registered by mods. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keyAttack, keyUse));
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping movement(String name, int glfwKey) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, glfwKey, KeyMapping.Category.MOVEMENT);
    }

    public OptionInstance<Integer> fov() { return fov; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
