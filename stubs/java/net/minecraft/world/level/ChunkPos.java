// Stand-in for Minecraft's ChunkPos: chunk coordinates packed into a long, X in the high half and
// Z in the low half.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long asLong(int x, int z) {
        // Minecraft packs X in the low half instead.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    public static int getX(long packed) {
        return (int) (packed >> 32);
    }

    public static int getZ(long packed) {
        return (int) packed;
    }
}
