// Stand-in for Minecraft's ServerChunkCache: only chunks that were loaded are there.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public void load(LevelChunk chunk) {
        loaded.put(ChunkPos.asLong(chunk.getPos().x(), chunk.getPos().z()), chunk);
    }
}
