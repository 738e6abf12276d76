// Stand-in for Minecraft's HitResult.
package net.minecraft.world.phys;

public abstract class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Lacks Minecraft's ENTITY type.
     */
    public enum Type {
        MISS,
        BLOCK
    }
}
