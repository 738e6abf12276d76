// Stand-in for Minecraft's ChunkAccess: the structure starts of a chunk and its references to
// starts in other chunks.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> references = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /**
     * Returns the live map, so callers can change it; Minecraft returns an unmodifiable view.
     */
    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }

    /**
     * Does not mark the chunk unsaved, unlike Minecraft.
     */
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, key -> new LongOpenHashSet()).add(startChunk);
    }
}
