/*
 * Checks the structure packets the server sends a player as they move. An empty id with false
 * clears the client, and a structure id with true announces it. Each is sent only when the result
 * changes, or again after a rejoin or a config save. Further tests cover priority between
 * overlapping structures, hiding small ones, spectators, the join handshake and the snapshot
 * lookup by position. Packets are read back from the client stub's record of received payloads.
 */
package com.example.firststeps;

import static com.example.firststeps.TestGame.box;
import static com.example.firststeps.TestGame.structurePackets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.HelloPacket;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FirstStepsServerModTest extends GameTest {
    /**
     * What the server sends when no structure applies to the player.
     */
    private static final StructureDataPacket CLEARED = new StructureDataPacket("", false);
    private static final StructureDataPacket VILLAGE = new StructureDataPacket("minecraft:village_plains", true);


    @BeforeEach
    void newWorld() {
        game.place("minecraft:village_plains", box(0, 70, 0, 24, 78, 24));
    }

    @Test
    void aPlayerWhoStaysInAStructureIsToldOnceAndClearedOutOfRange() {
        game.join(-100, 70, 8);
        game.tick(30);
        game.moveTo(8, 71, 8);
        game.tick(80);
        // 80 ticks inside give a single village packet after the initial clear; nothing is
        // repeated while the result is unchanged.
        assertEquals(List.of(CLEARED, VILLAGE), structurePackets());

        game.moveTo(-100, 70, 8);
        game.tick(40);
        assertEquals(List.of(CLEARED, VILLAGE, CLEARED), structurePackets());
    }

    @Test
    void theHigherPriorityWinsUnlessItsSettingsShowNothing() {
        // The outpost box (4 to 20) lies inside the village, so (8, 71, 8) is in both structures.
        game.place("minecraft:pillager_outpost", box(4, 70, 4, 20, 80, 20));
        game.join(8, 71, 8);
        game.tick(40);
        assertEquals(List.of(new StructureDataPacket("minecraft:pillager_outpost", true)), structurePackets());

        ModConfig.Personalization silent = new ModConfig.Personalization();
        silent.showTitle = false;
        silent.showSubtitle = false;
        silent.sound = "";
        // Settings that show no title, no subtitle and play no sound make the outpost lose to the
        // village, as the second packet shows.
        ModConfig.getInstance().customStructures.put("minecraft:pillager_outpost", silent);
        // The save is what makes the server check again with the new settings.
        ModConfig.save();
        game.tick(40);
        assertEquals(VILLAGE, structurePackets().get(1));
    }

    @Test
    void aSmallStructureIsHiddenOnlyWhileHidingBySizeIsOn() {
        // The igloo is only 8 blocks across, so under the default settings it counts as small and
        // gives just a clear.
        game.place("minecraft:igloo", box(60, 70, 0, 68, 76, 8));
        game.join(64, 71, 4);
        game.tick(40);
        assertEquals(List.of(CLEARED), structurePackets());

        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        // With hiding by size off, the save leads to the igloo being announced at the next check.
        ModConfig.save();
        game.tick(40);
        assertEquals(new StructureDataPacket("minecraft:igloo", true), structurePackets().get(1));
    }

    @Test
    void aSpectatorIsCleared() {
        game.join(8, 71, 8);
        game.tick(40);
        // Becoming a spectator clears the client within one tick.
        game.player.setSpectator(true);
        game.tick(1);
        assertEquals(List.of(VILLAGE, CLEARED), structurePackets());
    }

    @Test
    void aJoiningPlayerGetsHelloThenTheServersStyle() {
        ModConfig.getInstance().titleColor = 0x123456;
        ModConfig.getInstance().soundVolume = 42;
        game.join(-100, 70, 8);

        List<CustomPacketPayload> received = ClientPlayNetworking.received();
        // Hello carries the version string and comes first; the fixed indexes pin the order of the
        // 20 payloads sent on join.
        assertEquals(new HelloPacket("0.98"), received.get(0));
        assertEquals(20, received.size());
        // Colour 0x123456 is sent as the text "#123456", and volume 42 as "42".
        assertEquals(new StyleSyncPacket("server_config.title.color", "#123456"), received.get(3));
        assertEquals(new StyleSyncPacket("server_config.volume", "42"), received.get(18));
        assertEquals(new StyleSyncPacket("server_config.sound", "entity.experience_orb.pickup"), received.get(19));
    }

    @Test
    void aPlayerWhoRejoinsIsToldAgain() {
        game.join(8, 71, 8);
        game.tick(40);
        game.server.getPlayerList().remove(game.player);
        game.join(8, 71, 8);
        game.tick(40);
        // A rejoining player gets the village again, although nothing else changed.
        assertEquals(List.of(VILLAGE, VILLAGE), structurePackets());
    }

    @Test
    void aSavedConfigTellsThePlayerAgainAtTheNextCheck() {
        game.join(8, 71, 8);
        game.tick(40);
        ModConfig.save();
        game.tick(40);
        // The save alone makes the next check resend the same village packet.
        assertEquals(List.of(VILLAGE, VILLAGE), structurePackets());
    }

    @Test
    void theSnapshotGivesTheStructureAtAPosition() {
        // A snapshot is looked up for a level and position without any player.
        FirstStepsServerMod.DetectedStructureSnapshot snapshot =
            FirstStepsServerMod.getInstance().detectStructureSnapshot(game.overworld, new BlockPos(8, 71, 8));
        assertEquals("minecraft:village_plains", snapshot.id());
        assertEquals(box(0, 70, 0, 24, 78, 24), snapshot.boundingBox());
        // A structure placed as one box has that box as both its bounds and its only piece.
        assertEquals(List.of(box(0, 70, 0, 24, 78, 24)), snapshot.pieceBoxes());

        // Null comes back for a position outside every structure, and for a null level or a null
        // position.
        assertNull(FirstStepsServerMod.getInstance().detectStructureSnapshot(game.overworld, new BlockPos(300, 71, 8)));
        assertNull(FirstStepsServerMod.getInstance().detectStructureSnapshot(null, new BlockPos(8, 71, 8)));
        assertNull(FirstStepsServerMod.getInstance().detectStructureSnapshot(game.overworld, null));
    }
}
