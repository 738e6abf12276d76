// Stand-in for Minecraft's ServerLevel: a level of a server, with its loaded chunks.
package net.minecraft.server.level;

import java.util.Arrays;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess);
        this.server = server;
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * Places a structure as world generation does: its start in the chunk of its first piece, and a
     * reference to that start in every chunk its pieces cover. Those chunks are loaded.
     */
    public void placeStructure(Structure structure, BoundingBox... pieces) {
        int startX = pieces[0].minX() >> 4;
        int startZ = pieces[0].minZ() >> 4;
        chunkAt(startX, startZ).setStartForStructure(structure, new StructureStart(Arrays.stream(pieces).map(StructurePiece::new).toList()));
        for (BoundingBox piece : pieces) {
            for (int chunkX = piece.minX() >> 4; chunkX <= piece.maxX() >> 4; chunkX++) {
                for (int chunkZ = piece.minZ() >> 4; chunkZ <= piece.maxZ() >> 4; chunkZ++) {
                    chunkAt(chunkX, chunkZ).addReferenceForStructure(structure, ChunkPos.asLong(startX, startZ));
                }
            }
        }
    }

    private LevelChunk chunkAt(int chunkX, int chunkZ) {
        LevelChunk chunk = chunkSource.getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            chunk = new LevelChunk(new ChunkPos(chunkX, chunkZ));
            chunkSource.load(chunk);
        }
        return chunk;
    }
}
