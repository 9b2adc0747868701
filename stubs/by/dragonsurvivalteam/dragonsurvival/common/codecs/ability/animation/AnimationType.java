// Stand-in for Dragon Survival's AnimationType: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.animation;

public class AnimationType {
}
