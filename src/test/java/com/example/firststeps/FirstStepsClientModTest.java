/*
 * Drives the client half of the mod through a test game and checks what the player sees and hears
 * on entering a structure: title and subtitle text and colour, how long the title stays, and the
 * sound with its volume. Each test starts with one plains village spanning x and z 0 to 24 and Y
 * 70 to 78. Most tests move the player in and out and tick the server so that its structure
 * packets reach the client. The sound checks count only sounds played since the test began.
 */
package com.example.firststeps;

import static com.example.firststeps.TestGame.box;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FirstStepsClientModTest extends GameTest {
    private final Minecraft client = Minecraft.getInstance();
    /**
     * Index into the client's played-sound list where this test's sounds begin, since that list
     * outlives a single test.
     */
    private int soundsBefore;

    @BeforeEach
    void newWorld() {
        game.place("minecraft:village_plains", box(0, 70, 0, 24, 78, 24));
        // Titles are cleared so that a null title later means nothing was announced, as the
        // disabled check near the end relies on.
        client.gui.setTitle(null);
        client.gui.setSubtitle(null);
        soundsBefore = client.getSoundManager().getPlayed().size();
    }

    private void walkIn() {
        // (8, 71, 8) lies inside the village box; the server player and the client player are both
        // moved.
        game.moveTo(8, 71, 8);
        game.tick(40);
    }

    private void walkOut() {
        // X -100 is 100 blocks west of the village, well outside any detection range tested here.
        game.moveTo(-100, 70, 8);
        game.tick(40);
    }

    private List<SoundInstance> sounds() {
        List<SoundInstance> played = client.getSoundManager().getPlayed();
        // A view of only the sounds played after setup, so the counts below are per test.
        return played.subList(soundsBefore, played.size());
    }

    @Test
    void aStructureThePlayerWalksIntoIsAnnouncedWithItsNameAndSound() {
        // Joining outside first makes walking in a change the server reports.
        game.join(-100, 70, 8);
        game.tick(20);
        walkIn();

        assertEquals("Plains Village", client.gui.getTitle().getString());
        // White (0xFFFFFF) is the expected default title colour, and 60 ticks the default stay.
        assertEquals(0xFFFFFF, client.gui.getTitle().getStyle().getColor().getValue());
        assertEquals("Overworld", client.gui.getSubtitle().getString());
        assertEquals(60, client.gui.getTitleStay());
        assertEquals(1, sounds().size());
        assertEquals(Identifier.parse("entity.experience_orb.pickup"), sounds().get(0).getLocation());
        // The default volume of 10 is read as a percentage, 10 / 100 = 0.10; the server's "50"
        // below likewise gives 0.5.
        assertEquals(0.10F, sounds().get(0).getVolume(), 1.0E-6F);
    }

    @Test
    void theServersStyleStandsAboveTheClientsOwn() {
        game.join(-100, 70, 8);
        // Style settings travel as key and text value pairs, a colour as "#RRGGBB"; the test
        // expects them to override the client's own values.
        ServerPlayNetworking.getSender(game.player).sendPacket(new StyleSyncPacket("server_config.title.color", "#FF5555"));
        ServerPlayNetworking.getSender(game.player).sendPacket(new StyleSyncPacket("server_config.volume", "50"));
        walkIn();

        assertEquals(0xFF5555, client.gui.getTitle().getStyle().getColor().getValue());
        assertEquals(0.5F, sounds().get(0).getVolume(), 1.0E-6F);
    }

    @Test
    void theStructuresOwnSettingsOverItsSetsAndNothingWhileDisabled() {
        ModConfig cfg = ModConfig.getInstance();
        ModConfig.Personalization villages = new ModConfig.Personalization();
        villages.showTitle = false;
        villages.volume = 0;
        // The entry for the whole village set hides the title and mutes the sound, while the
        // plains entry only sets a subtitle colour; the test expects both to apply together.
        cfg.customStructures.put("minecraft:village", villages);
        ModConfig.Personalization plains = new ModConfig.Personalization();
        plains.subtitleColor = 0x00AA00;
        cfg.customStructures.put("minecraft:village_plains", plains);
        game.join(-100, 70, 8);
        walkIn();

        // A hidden title still leaves an empty title rather than none.
        assertEquals("", client.gui.getTitle().getString());
        assertEquals(0x00AA00, client.gui.getSubtitle().getStyle().getColor().getValue());
        assertEquals(List.of(), sounds());

        cfg.enabled = false;
        client.gui.setTitle(null);
        // A structure packet sent straight to the client skips detection, so only the client's
        // disabled check is tested.
        ServerPlayNetworking.getSender(game.player).sendPacket(new StructureDataPacket("minecraft:igloo", true));
        assertNull(client.gui.getTitle());
        assertEquals(List.of(), sounds());
    }

    @Test
    void eachFirstTimeModeAnnouncesAsItSays() {
        // Mode 2 announces a structure once and again only after the player rejoins (1, then 2
        // sounds).
        ModConfig.getInstance().firstTimeMode = 2;
        game.join(-100, 70, 8);
        walkIn();
        walkOut();
        walkIn();
        assertEquals(1, sounds().size());

        // Removing the player and joining again simulates a rejoin.
        game.server.getPlayerList().remove(game.player);
        game.join(-100, 70, 8);
        walkIn();
        assertEquals(2, sounds().size());

        // Mode 1 stays silent for the village already announced, so the count stays 2.
        ModConfig.getInstance().firstTimeMode = 1;
        walkOut();
        walkIn();
        assertEquals(2, sounds().size());

        // Mode 0 announces every entry, which raises the count to 3.
        ModConfig.getInstance().firstTimeMode = 0;
        walkOut();
        walkIn();
        assertEquals(3, sounds().size());
    }

    @Test
    void afterResetStateTheSameStructureIsAnnouncedAgain() {
        game.join(8, 71, 8);
        game.tick(40);
        // Saving makes the server send the village again, yet the client plays no second sound for
        // a structure it has already announced.
        ModConfig.save();
        game.tick(40);
        assertEquals(1, sounds().size());

        // resetState clears what the client has announced, so the packet sent after the next save
        // gives a second sound.
        FirstStepsClientMod.getInstance().resetState();
        ModConfig.save();
        game.tick(40);
        assertEquals(2, sounds().size());
    }

    @Test
    void theWarmUpRecordsTheRadiiAroundThePlayer() {
        game.place("mod:big_ruin", box(40, 70, 40, 80, 80, 60));
        client.player.setPos(60, 71, 50);
        FirstStepsClientMod.getInstance().warmObservedStructureRadiiAroundPlayer();
        // 20 is half of the ruin's 40-block span along x, its larger horizontal span.
        assertEquals(20, ModConfig.getInstance().observedStructureHorizontalRadii.get("mod:big_ruin"));

        ModConfig.getInstance().observedStructureHorizontalRadii.clear();
        client.player = null;
        // With no client player the warm-up records nothing.
        FirstStepsClientMod.getInstance().warmObservedStructureRadiiAroundPlayer();
        assertEquals(null, ModConfig.getInstance().observedStructureHorizontalRadii.get("mod:big_ruin"));
    }
}
