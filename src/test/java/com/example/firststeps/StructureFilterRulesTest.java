/*
 * Exercises the static filter rules directly on stub levels, with no player or networking. It
 * covers structure sets and id aliases, recording observed horizontal radii and the hiding by size
 * they decide, the underground test by name and by depth, and the detection range. Before each
 * test the config is loaded from an empty temporary game folder, which gives the defaults, and the
 * rules are then told the config changed. The same load-then-notify order is repeated mid-test
 * after a save.
 */
package com.example.firststeps;

import static com.example.firststeps.TestGame.box;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureFilterRulesTest {
    @TempDir
    Path gameDir;

    /**
     * An overworld and a nether level, because the underground and range rules treat the overworld
     * differently.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, new RegistryAccess());
    private final ServerLevel nether = new ServerLevel(server, Level.NETHER, new RegistryAccess());

    @BeforeEach
    void defaults() {
        // A fresh folder per test means load finds no file and starts from the defaults.
        System.setProperty("fabric.gameDir", gameDir.toString());
        ModConfig.load();
        // The rules are told about the newly loaded config, so state from an earlier test is
        // replaced.
        StructureFilterRules.onConfigChanged();
    }

    @Test
    void structureSetsAndAliases() {
        // Set names are matched ignoring case and surrounding spaces, as " Village " and "IGLOO"
        // show; a single structure id such as the plains village is not a set.
        assertTrue(StructureFilterRules.isStructureSet(" Village "));
        assertFalse(StructureFilterRules.isStructureSet("minecraft:village_plains"));
        assertEquals(Set.of("minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm"),
            StructureFilterRules.getStructureSetMembers("minecraft:ocean_ruin"));
        assertEquals(Set.of("minecraft:igloo"), StructureFilterRules.getStructureSetMembers("IGLOO"));
        // A path under village/ in another namespace still maps to the village set.
        assertEquals("minecraft:village", StructureFilterRules.getStructureSetParent("trek:village/plains"));
        assertNull(StructureFilterRules.getStructureSetParent("minecraft:igloo"));
        // An id and its alias come back as a pair whichever is asked for; a blank id gives an
        // empty set.
        assertEquals(Set.of("minecraft:monument", "minecraft:ocean_monument"),
            StructureFilterRules.getEquivalentStructureIdsForList("Minecraft:Ocean_Monument"));
        assertEquals(Set.of(), StructureFilterRules.getEquivalentStructureIdsForList(" "));
        // Slashes in a path become dots for translation keys.
        assertEquals("village.plains", StructureFilterRules.pathToTranslationSegments("village/plains"));
    }

    @Test
    void observedRadiiDecideHidingBySizeAndAreKeptInTheConfig() {
        // No hint names this structure, so only what was observed counts.
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("mod:thing"));
        // A 10 by 6 box gives radius 5, half the larger span, and true because it is new; the
        // smaller 4 by 4 box gives false and leaves 5 in place.
        assertTrue(StructureFilterRules.recordObservedStructureRadius("mod:thing", box(0, 70, 0, 10, 75, 6)));
        assertFalse(StructureFilterRules.recordObservedStructureRadius("mod:thing", box(0, 70, 0, 4, 75, 4)));
        assertEquals(5, ModConfig.getInstance().observedStructureHorizontalRadii.get("mod:thing"));
        // The observed radius of 5 is under the default small maximum of 16, so the id is now
        // hidden.
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("mod:thing"));

        // An alias is recorded with it, and a radius only grows.
        assertTrue(StructureFilterRules.recordObservedStructureRadius("qrafty:watchtower", box(0, 70, 0, 40, 90, 40)));
        // A 40-block box gives radius 20, also stored under the alias qraftyfied:watchtower.
        assertEquals(20, ModConfig.getInstance().observedStructureHorizontalRadii.get("qraftyfied:watchtower"));
        ModConfig.save();
        ModConfig.load();
        StructureFilterRules.onConfigChanged();
        assertEquals(20, StructureFilterRules.getObservedStructureHorizontalRadius("qraftyfied:watchtower"));
        // After the save-and-load round trip the radius 20 survives and, being above 16, keeps the
        // structure visible under either name.
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("qrafty:watchtower"));

        // The box decides for one start; exempt ids and a switched-off filter hide nothing.
        assertTrue(StructureFilterRules.isAutoHiddenSmallStructure("mod:other", box(0, 70, 0, 8, 75, 8)));
        // When one piece spans 40 blocks, that piece outweighs the 8-block bounding box and
        // nothing is hidden.
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("mod:other", box(0, 70, 0, 8, 75, 8), List.of(box(0, 70, 0, 40, 75, 8))));
        // This id is exempt even with an 8-block box.
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("mod:small_village", box(0, 70, 0, 8, 75, 8)));
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("mod:other", box(0, 70, 0, 8, 75, 8)));
        // With the switch off, the id check also hides nothing, although mod:thing was recorded at
        // radius 5.
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("mod:thing"));
    }

    @Test
    void undergroundByPathAndByDepth() {
        // The name is matched as a whole word and ignoring case: Cave_Dungeon counts, but caveman
        // does not.
        assertTrue(StructureFilterRules.isUndergroundStructure("Cave_Dungeon"));
        assertFalse(StructureFilterRules.isUndergroundStructure("caveman"));
        // A mineshaft counts as underground by its name alone, even at Y 70 to 80.
        assertTrue(StructureFilterRules.isUndergroundStructure(overworld, box(0, 70, 0, 10, 80, 10), "mineshaft", 64));

        // Below the threshold as an absolute Y.
        assertTrue(StructureFilterRules.isUndergroundStructure(nether, box(0, 20, 0, 10, 30, 10), "house", 64));
        assertFalse(StructureFilterRules.isUndergroundStructure(nether, box(0, 70, 0, 10, 80, 10), "house", 64));

        // In the overworld, also when its top lies the threshold deep under the sampled surface.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // Sets a surface height of 101 over the whole footprint of the test boxes.
                overworld.setHeight(x, z, 101);
            }
        }
        // A top at 90 lies 11 below the height 101 and counts with threshold 10; a top at 91 lies
        // 10 below and does not.
        assertTrue(StructureFilterRules.isUndergroundStructure(overworld, box(0, 70, 0, 10, 90, 10), "house", 10));
        assertFalse(StructureFilterRules.isUndergroundStructure(overworld, box(0, 70, 0, 10, 91, 10), "house", 10));
        // The nether ignores the surface, so the same box at Y 70 to 90 is not underground there.
        assertFalse(StructureFilterRules.isUndergroundStructure(nether, box(0, 70, 0, 10, 90, 10), "house", 10));
    }

    @Test
    void detectionRangeAboveGroundUndergroundAndInOtherDimensions() {
        BoundingBox house = box(0, 70, 0, 20, 80, 20);
        // Above ground: 85 % of radius 10 is under the 12 block minimum; 10 blocks above the roof.
        assertTrue(inRange(overworld, new BlockPos(32, 72, 10), house));
        // X 32 lies 12 past the box edge at 20 and is in range, while x 33 at 13 past it is not.
        assertFalse(inRange(overworld, new BlockPos(33, 72, 10), house));
        assertTrue(inRange(overworld, new BlockPos(10, 90, 10), house));
        // The roof is at Y 80, so Y 90 is just within the 10-block allowance above it.
        assertFalse(inRange(overworld, new BlockPos(10, 91, 10), house));

        // Underground: the same 8 blocks on every side.
        BoundingBox cave = box(0, 20, 0, 20, 30, 20);
        // Y 12 is 8 below the cave floor at 20 and in range, while Y 11 is not.
        assertTrue(inRange(overworld, new BlockPos(10, 12, 10), cave));
        assertFalse(inRange(overworld, new BlockPos(10, 11, 10), cave));

        // Another dimension has its own setting; 0 leaves only the structure itself.
        assertTrue(inRange(nether, new BlockPos(28, 75, 10), house));
        ModConfig.getInstance().detectionRangeOtherDimension = 0;
        // With range 0, x 21 just outside the box fails while x 20 on its edge passes.
        assertFalse(inRange(nether, new BlockPos(21, 75, 10), house));
        assertTrue(inRange(nether, new BlockPos(20, 75, 10), house));
    }

    private boolean inRange(Level level, BlockPos pos, BoundingBox box) {
        // Passes the box as its only piece, with the last two arguments fixed for every case.
        return StructureFilterRules.isWithinDetectionRange(level, pos, box, List.of(box), false, 70);
    }
}
