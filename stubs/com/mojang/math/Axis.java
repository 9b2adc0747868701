// Stand-in for Mojang's Axis: a unit axis that turns an angle in radians into a JOML rotation quaternion.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = a -> new Quaternionf().rotationX(a);
    Axis YP = a -> new Quaternionf().rotationY(a);

    Quaternionf rotation(float radians);
}
