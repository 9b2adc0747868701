// Stand-in for Dragon Survival's DragonEntity: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.common.entity;

public class DragonEntity {
}
