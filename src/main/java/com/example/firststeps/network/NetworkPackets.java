/*
 * Declares the three clientbound play payloads: hello, style sync and structure data. Each is a
 * record carrying a firststeps-namespaced Type and a StreamCodec, and register adds all three to
 * Fabric's payload type registry. register has to run before these payloads are sent or received,
 * because that registry is how the game maps each type id to its codec.
 */
package com.example.firststeps.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The three payloads the server sends to the client.
 */
public final class NetworkPackets {
    private NetworkPackets() {
    }

    /**
     * Registered for clientbound play only, so these payloads travel from server to client once
     * the player is in the world.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(HelloPacket.TYPE, HelloPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StyleSyncPacket.TYPE, StyleSyncPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StructureDataPacket.TYPE, StructureDataPacket.CODEC);
    }

    /**
     * Sent first on join: the server runs the mod, in this version.
     */
    public record HelloPacket(String version) implements CustomPacketPayload {
        /**
         * The id firststeps:hello ties the codec registered here to the client receiver that
         * handles it.
         */
        public static final Type<HelloPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("firststeps", "hello"));
        /**
         * The version is written as one UTF-8 string; composite reads the fields back in the order
         * they are listed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HelloPacket> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, HelloPacket::version,
            HelloPacket::new
        );

        @Override
        public Type<HelloPacket> type() {
            return TYPE;
        }
    }

    /**
     * One server_config.* setting that overrides the client's own.
     */
    public record StyleSyncPacket(String key, String value) implements CustomPacketPayload {
        public static final Type<StyleSyncPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("firststeps", "style_sync"));
        /**
         * Key then value, both UTF-8 strings; the client keeps only keys that start with
         * server_config.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StyleSyncPacket> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StyleSyncPacket::key,
            ByteBufCodecs.STRING_UTF8, StyleSyncPacket::value,
            StyleSyncPacket::new
        );

        @Override
        public Type<StyleSyncPacket> type() {
            return TYPE;
        }
    }

    /**
     * The structure the player is in; an empty id that is not visible clears it.
     */
    public record StructureDataPacket(String structureId, boolean visible) implements CustomPacketPayload {
        public static final Type<StructureDataPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("firststeps", "structure_data"));
        /**
         * Written as the id and then a boolean; the client treats a false flag or an empty id as
         * leaving the structure.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureDataPacket> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StructureDataPacket::structureId,
            ByteBufCodecs.BOOL, StructureDataPacket::visible,
            StructureDataPacket::new
        );

        @Override
        public Type<StructureDataPacket> type() {
            return TYPE;
        }
    }
}
