// Stand-in for Dragon Survival's MovementData: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

public class MovementData {
}
