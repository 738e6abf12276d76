// Stand-in for Minecraft's BoundingBox: inclusive block bounds.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * Returns a new box; Minecraft's version widens this box in place.
     */
    public BoundingBox encapsulate(BoundingBox other) {
        return new BoundingBox(
            Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
            Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }
}
