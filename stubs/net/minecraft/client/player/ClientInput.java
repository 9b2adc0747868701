// Stand-in for Minecraft's ClientInput: the movement keys held this tick (keyPresses), read from the Options' key mappings; moveVector is kept (handlers reset it) but not used for movement.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    public void tick(Options options) {
        // Sprint is always false here, unlike the game.
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), false);
    }
}
