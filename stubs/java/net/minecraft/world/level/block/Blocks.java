// Stand-in for Minecraft's Blocks: the few blocks the mod and the start name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block GRASS_BLOCK = register("grass_block");

    private Blocks() {
    }

    private static Block register(String path) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), new Block());
    }
}
