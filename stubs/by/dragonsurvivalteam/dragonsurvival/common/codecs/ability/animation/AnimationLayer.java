// Stand-in for Dragon Survival's AnimationLayer: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.animation;

public class AnimationLayer {
}
