// Stand-in for Minecraft's StructureStart: a placed structure with its pieces; valid when it has any.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /**
     * No pieces gives null here; Minecraft throws.
     */
    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? piece.getBoundingBox() : box.encapsulate(piece.getBoundingBox());
        }
        return box;
    }
}
