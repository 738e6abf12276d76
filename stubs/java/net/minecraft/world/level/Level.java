// Stand-in for Minecraft's Level: a dimension with a height per column and blocks by position.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    /**
     * Fixed for every dimension here; the game takes the minimum height from each dimension's
     * type.
     */
    public static final int MIN_Y = -64;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public MinecraftServer getServer() {
        return null;
    }

    /** The first free Y above the column; the bottom of the world where no height was set. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type gives the same height; in the game the
        // types can differ.
        return heights.getOrDefault(ChunkPos.asLong(x, z), MIN_Y);
    }

    public void setHeight(int x, int z, int height) {
        heights.put(ChunkPos.asLong(x, z), height);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    /** Steps along the ray a tenth of a block at a time and stops at the first block that is not air. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 delta = context.getTo().subtract(context.getFrom());
        // Hits whole non-air blocks, with no shapes, fluids or hit face, and a thin corner between
        // samples can be missed, unlike the game's exact block traversal.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(delta.lengthSqr()) * 10.0D));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = context.getFrom().add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!getBlockState(pos).is(Blocks.AIR)) {
                return new BlockHitResult(HitResult.Type.BLOCK, pos);
            }
        }
        Vec3 to = context.getTo();
        return new BlockHitResult(HitResult.Type.MISS, BlockPos.containing(to.x, to.y, to.z));
    }
}
