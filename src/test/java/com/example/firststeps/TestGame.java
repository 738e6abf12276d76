/*
 * Builds one single-player world per test: an overworld with a flat height map and its own
 * structure registry, the client's level and local player, and a server player created on join.
 * The constructor resets the config and clears the client's record of received payloads, so a test
 * sees only its own packets. join must come before moveTo, which uses the server player, and
 * before any tick that should see a player. moveTo keeps the server and client players at the same
 * position.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A single-player game for the tests: a fresh overworld at Y 70 with the config back at its defaults.
 */
final class TestGame {
    /**
     * The registry is shared with the overworld's registry access, so structures added by place
     * can be looked up from the level.
     */
    final Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
    final IntegratedServer server = new IntegratedServer();
    final ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, new RegistryAccess(structures));
    ServerPlayer player;

    TestGame() {
        ModConfig.reset();
        ClientPlayNetworking.received().clear();
        for (int x = -64; x < 128; x++) {
            for (int z = -64; z < 64; z++) {
                // Height 70 is set for x from -64 to 127 and z from -64 to 63, which covers every
                // structure box the tests place.
                overworld.setHeight(x, z, 70);
            }
        }
        Minecraft client = Minecraft.getInstance();
        client.setSingleplayerServer(server);
        client.level = new ClientLevel(Level.OVERWORLD, overworld.registryAccess());
        client.player = new LocalPlayer(client.level, "Alex");
    }

    static BoundingBox box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    void place(String id, BoundingBox... pieces) {
        // Each call registers a new structure under the id and places it with the given piece
        // boxes.
        overworld.placeStructure(structures.register(Identifier.parse(id), new Structure()), pieces);
    }

    void join(double x, double y, double z) {
        player = new ServerPlayer(overworld, "Alex");
        // The position is set before the player is added, so the join already happens at that
        // spot.
        moveTo(x, y, z);
        server.getPlayerList().placeNewPlayer(player);
    }

    void moveTo(double x, double y, double z) {
        player.setPos(x, y, z);
        Minecraft.getInstance().player.setPos(x, y, z);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** The structure packets that reached the client, oldest first. */
    static List<StructureDataPacket> structurePackets() {
        // Keeps only structure packets, oldest first, from the record of everything the client
        // received.
        return ClientPlayNetworking.received().stream()
            .filter(StructureDataPacket.class::isInstance)
            .map(StructureDataPacket.class::cast)
            .toList();
    }
}
