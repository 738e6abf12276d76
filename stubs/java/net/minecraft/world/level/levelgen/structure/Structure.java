// Stand-in for Minecraft's Structure: a registered structure type, known by its registry id.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
