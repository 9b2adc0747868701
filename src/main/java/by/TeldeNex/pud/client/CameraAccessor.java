/*
 * Lets callers set a camera's position, yaw and pitch directly.
 */
package by.TeldeNex.pud.client;

import net.minecraft.world.phys.Vec3;

public interface CameraAccessor {
    void setPosition(Vec3 pos);

    void setYaw(float yaw);

    void setPitch(float pitch);
}
