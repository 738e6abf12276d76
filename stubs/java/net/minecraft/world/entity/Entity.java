// Stand-in for Minecraft's Entity: a position; it looks south (+Z) and stands still.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /**
     * Fixed here; the game's eye height depends on entity type and pose.
     */
    private static final double EYE_HEIGHT = 1.62D;

    private final Level level;
    private final String name;
    private final UUID uuid;
    private Vec3 position = new Vec3(0, 0, 0);

    protected Entity(Level level, String name) {
        this.level = level;
        this.name = name;
        // Derived from the name; the game does not derive it this way.
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + EYE_HEIGHT, position.z);
    }

    public Vec3 getLookAngle() {
        return new Vec3(0, 0, 1);
    }

    public Vec3 getDeltaMovement() {
        return new Vec3(0, 0, 0);
    }
}
