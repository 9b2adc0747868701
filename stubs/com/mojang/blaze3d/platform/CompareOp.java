// Stand-in for Minecraft's CompareOp: the depth-test comparisons the mod's render pipelines name; nothing is tested.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN_OR_EQUAL
}
