/*
 * Tests the config screen through the simulated client. Each test opens the screen from
 * ModMenuIntegration's factory, acts on widgets by their labels through clicks, typed keys, the
 * wheel and bar drags, and then checks the live config and the file written under the game
 * directory. Comparing cfg() with saved() separates settings that are written at once from those
 * that wait for Done or Apply. Tests that need structures in the world place them through game and
 * run server ticks to see what reaches the client.
 */
package com.example.firststeps;

import static com.example.firststeps.TestGame.box;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.modmenu.ModMenuIntegration;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;

/**
 * The config screen, opened as Mod Menu opens it and driven through its widgets: clicks at a
 * widget's place, typed characters, the wheel and the scroll bar.
 */
class ConfigScreenTest extends GameTest {
    private final Minecraft mc = Minecraft.getInstance();

    private void open() {
        mc.setScreen(new ModMenuIntegration().getModConfigScreenFactory().create(null));
    }

    private static ModConfig cfg() {
        return ModConfig.getInstance();
    }

    private static ModConfig saved() throws Exception {
        // Reads config/firststeps.json afresh, so the result shows what was written to disk rather
        // than the live instance.
        return new Gson().fromJson(Files.readString(gameDir.resolve("config/firststeps.json")), ModConfig.class);
    }

    private void setText(String label, String text) {
        // Reads the current length before clicking, then sends one backspace per character, so the
        // box is empty before the text is typed.
        int length = ((EditBox) mc.widget(label)).getValue().length();
        mc.click(label);
        for (int i = 0; i < length; i++) {
            mc.pressKey(KeyEvent.KEY_BACKSPACE);
        }
        mc.type(text);
    }

    private boolean shows(String text) {
        return mc.extractScreen().drawn().stream().anyMatch(drawn -> drawn.text() != null && drawn.text().contains(text));
    }

    private void scrollToBottom() {
        // A wheel step of -50 at 427, 240, enough to reach the bottom of the scrolled list.
        mc.scroll(427, 240, -50);
    }

    @Test
    void globalTogglesModesAndDetectionSpeedAreSavedByDone() throws Exception {
        open();
        mc.click("Enabled");
        mc.click("Show Title");
        mc.click("Show Subtitle");
        mc.click("Show Prefix");
        // Each click moves to the next mode: the first gives First Time per Session, and the
        // second gives mode 2, which the file holds after Done.
        mc.click("Announce");
        assertTrue(shows("Announce: First Time per Session"));
        mc.click("Announce");
        setText("Detection Interval", "30");
        assertTrue(cfg().fastDetection);
        // Per the assertions, typing 30 keeps fastDetection on, while 100x turns it off and leaves
        // checkInterval at 100.
        setText("Detection Interval", "100x");
        assertFalse(cfg().fastDetection);
        // The file still holds enabled true here, because these global changes are written only by
        // Done.
        assertTrue(saved().enabled);

        mc.click("Done");
        assertNull(mc.screen);
        ModConfig saved = saved();
        assertFalse(saved.enabled);
        assertFalse(saved.showTitle);
        assertFalse(saved.showSubtitle);
        assertTrue(saved.showPrefix);
        assertEquals(2, saved.firstTimeMode);
        assertEquals(100, saved.checkInterval);
    }

    @Test
    void soundAndVolumeAreSavedAtOnce() throws Exception {
        open();
        setText("Sound", "block.note_block.bell");
        assertEquals("block.note_block.bell", saved().enterSound);
        // A volume above 100 is stored as 100, and the value is saved without pressing Done.
        setText("Volume", "250");
        assertEquals(100, saved().soundVolume);
    }

    @Test
    void titleValuesRangesAndThresholdFallBackWhenOutOfRange() {
        open();
        setText("Color", "ff8800");
        setText("Opacity", "50");
        setText("Position X", "-5");
        setText("Scale", "150");
        setText("Stay (ticks)", "80");
        scrollToBottom();
        // Per the assertion below, 120 and 40 are kept, while abc and 301 leave the default of 75.
        setText("Above Ground", "120");
        setText("Underground", "abc");
        setText("Other Dimensions", "301");
        setText("Underground Depth", "40");

        ModConfig cfg = cfg();
        // Title values are read from the live config, not from the file.
        assertEquals(List.of(0xFF8800, 50, -5, 150, 80), List.of(cfg.titleColor, cfg.titleOpacity, cfg.titlePosX, cfg.titleScale, cfg.titleStay));
        assertEquals(List.of(120, 75, 75, 40), List.of(cfg.detectionRangeAboveGround, cfg.detectionRangeUnderground,
            cfg.detectionRangeOtherDimension, cfg.undergroundDepthThreshold));
    }

    @Test
    void eachChangeOfTheSmallStructureFilterRefreshesIt() throws Exception {
        open();
        scrollToBottom();
        mc.click("Hide Small Structures");
        // Turning the filter off empties autoDisabledStructures in the file at once; turning it on
        // again refills it, including the swamp hut.
        assertEquals(Map.of(), saved().autoDisabledStructures);
        mc.click("Hide Small Structures");
        assertTrue(saved().autoDisabledStructures.containsKey("minecraft:swamp_hut"));

        // With a maximum radius of 2 the hidden set changes: buried treasure stays hidden and the
        // swamp hut no longer is.
        setText("Max Small Radius", "2");
        assertEquals(2, saved().smallStructureMaxHorizontalRadius);
        assertTrue(saved().autoDisabledStructures.containsKey("minecraft:buried_treasure"));
        assertFalse(saved().autoDisabledStructures.containsKey("minecraft:swamp_hut"));
    }

    @Test
    void resetAllAsksFirst() {
        cfg().soundVolume = 50;
        open();
        scrollToBottom();
        // The first click only asks, adding ❓ to the label and changing nothing; the second resets
        // soundVolume to its default of 10.
        mc.click("Reset All Settings");
        assertTrue(shows("Reset All Settings ❓"));
        assertEquals(50, cfg().soundVolume);
        mc.click("Reset All Settings");
        assertEquals(10, cfg().soundVolume);
    }

    @Test
    void theWheelAndTheBarScroll() {
        open();
        assertFalse(shows("Reset All Settings"));
        // Dragging the bar from top to bottom shows the last row and hides the first; a wheel step
        // of +50 scrolls back to the top.
        mc.drag(838, 55, 838, 445);
        assertTrue(shows("Reset All Settings"));
        assertFalse(shows("Enabled"));
        mc.scroll(427, 240, 50);
        assertTrue(shows("Enabled: ON"));
    }

    @Test
    void theGlobalLookIsEditedFromTheTabButtonAndApplyGoesToTheList() throws Exception {
        open();
        mc.click("Personalization");
        assertTrue(shows("Editing: global defaults"));
        mc.click("Show Title");
        assertTrue(cfg().showTitle);
        scrollToBottom();
        // Show Title in the tab changes the live config only on Apply, which saves it and returns
        // to the list where Personalize shows.
        mc.click("Apply");
        assertFalse(cfg().showTitle);
        assertFalse(saved().showTitle);
        assertTrue(shows("Personalize"));
    }

    @Test
    void leavingPersonalizationWithoutApplyOrClosingRollsBack() throws Exception {
        open();
        mc.click("Personalization");
        mc.click("Show Title");
        // Switching tabs discards the unapplied change, so Show Title reads ON on return; Escape
        // then closes without saving the subtitle change.
        mc.click("Global");
        mc.click("Personalization");
        assertTrue(shows("Show Title: ON"));

        mc.click("Show Subtitle");
        mc.pressKey(KeyEvent.KEY_ESCAPE);
        assertNull(mc.screen);
        assertTrue(saved().showSubtitle);
        assertTrue(cfg().showTitle);
    }

    @Test
    void everyStructureIsPersonalizedWhenNothingIsSelectedAndResetClearsThem() {
        open();
        mc.click("Structures");
        // With no row selected, Personalize edits every structure: Apply writes an entry for each,
        // checked here on the stronghold, and Reset empties customStructures.
        mc.click("Personalize");
        assertTrue(shows("Editing: every structure"));
        mc.click("Show Subtitle");
        scrollToBottom();
        mc.click("Apply");
        assertEquals(false, cfg().customStructures.get("minecraft:stronghold").showSubtitle);

        mc.click("Personalize");
        scrollToBottom();
        mc.click("Reset");
        assertEquals(Map.of(), cfg().customStructures);
    }

    @Test
    void selectedRowsArePersonalizedEachAndAWholeSetOnce() {
        open();
        mc.click("Structures");
        mc.click("Plains Village");
        mc.click("Personalize");
        setText("Color", "00ff00");
        scrollToBottom();
        mc.click("Apply");
        assertEquals(Set.of("minecraft:village_plains"), cfg().customStructures.keySet());
        // One selected row gets its own entry under its id.
        assertEquals(0x00FF00, cfg().customStructures.get("minecraft:village_plains").titleColor);

        mc.click("None");
        mc.click("Stronghold");
        mc.click("Woodland Mansion");
        mc.click("Personalize");
        mc.click("Show Title");
        scrollToBottom();
        mc.click("Apply");
        assertEquals(false, cfg().customStructures.get("minecraft:stronghold").showTitle);
        // Rows from different sets each get an entry; the Woodland Mansion row is keyed
        // minecraft:mansion.
        assertEquals(false, cfg().customStructures.get("minecraft:mansion").showTitle);

        mc.click("None");
        mc.click("Savanna Village");
        mc.click("Snowy Village");
        mc.click("Personalize");
        mc.click("Show Title");
        scrollToBottom();
        mc.click("Apply");
        // Two villages that are not the whole set are stored one by one, not under
        // minecraft:village.
        assertFalse(cfg().customStructures.containsKey("minecraft:village"));
        assertEquals(false, cfg().customStructures.get("minecraft:village_snowy").showTitle);

        mc.click("None");
        // Selecting the set row, labelled with its member count, writes one minecraft:village
        // entry and no per-member entries.
        mc.click("Village (13)");
        mc.click("Personalize");
        mc.click("Show Title");
        scrollToBottom();
        mc.click("Apply");
        assertEquals(false, cfg().customStructures.get("minecraft:village").showTitle);
        assertFalse(cfg().customStructures.containsKey("minecraft:village_desert"));

        mc.click("None");
        mc.click("Plains Village");
        mc.click("Personalize");
        scrollToBottom();
        mc.click("Reset");
        // Reset with one row selected removes only that row's entry.
        assertFalse(cfg().customStructures.containsKey("minecraft:village_plains"));
    }

    @Test
    void theListGathersItsSourcesByModAndFilters() {
        // A structure placed under another namespace and an id added to addedStructures both join
        // the list, so the mod count reaches 2.
        game.place("mod:sky_castle", box(0, 70, 0, 40, 90, 40));
        cfg().addedStructures.add("minecraft:my_tower");
        open();
        mc.click("Structures");
        assertTrue(shows("My Tower"));
        assertTrue(shows("Mods: 2"));
        scrollToBottom();
        assertTrue(shows("Sky Castle"));

        // Search narrows both the rows and the structure count; All and None select and clear the
        // rows shown, marked with ✔.
        mc.click("Search");
        mc.type("pillager");
        assertTrue(shows("Pillager Outpost"));
        assertFalse(shows("Plains Village"));
        assertTrue(shows("Structures: 1"));
        setText("Search", "woodland");
        mc.click("All");
        assertTrue(shows("Woodland Mansion ✔"));
        mc.click("None");
        assertFalse(shows("✔"));

        setText("Search", "");
        // Disabled Only lists rows marked ✖, such as the swamp hut that is hidden by size.
        mc.click("Disabled Only");
        assertTrue(shows("✖ Swamp Hut"));
        assertFalse(shows("Plains Village"));
    }

    @Test
    void addAndDeleteOnlyTakeTypedIdsThatWereAdded() throws Exception {
        open();
        mc.click("Structures");
        mc.click("Add");
        // Add with an empty search adds nothing; a typed id is saved with the minecraft namespace
        // and shown selected.
        assertEquals(List.of(), cfg().addedStructures);

        mc.click("Search");
        mc.type("my_tower");
        mc.click("Add");
        assertEquals(List.of("minecraft:my_tower"), saved().addedStructures);
        assertTrue(shows("My Tower ✔"));

        mc.click("None");
        setText("Search", "igloo");
        mc.click("Delete");
        // Delete leaves ids that were never added, such as igloo, in place.
        assertEquals(List.of("minecraft:my_tower"), cfg().addedStructures);
        setText("Search", "my_tower");
        mc.click("Delete");
        assertEquals(List.of(), saved().addedStructures);
    }

    @Test
    void aStructureHiddenByItsLanguageEntryIsEditedFromNothingShown() {
        game.place("mod:ruins/tower", box(0, 70, 0, 40, 90, 40));
        open();
        mc.click("Structures");
        scrollToBottom();
        mc.click("Ruined Tower");
        mc.click("Personalize");
        // The editor for this row is expected to open with Show Title OFF.
        assertTrue(shows("Show Title: OFF"));
    }

    @Test
    void resetSelectedClearsTheRowsSettings() throws Exception {
        ModConfig.Personalization plains = new ModConfig.Personalization();
        plains.titleColor = 0x00FF00;
        cfg().customStructures.put("minecraft:village_plains", plains);
        open();
        mc.click("Structures");
        // A row with a custom entry is labelled [Modified]; Reset with that row selected empties
        // the saved map.
        assertTrue(shows("Plains Village [Modified]"));
        mc.click("Plains Village");
        mc.click("Reset");
        assertEquals(Map.of(), saved().customStructures);
    }

    @Test
    void aScreenThatCannotBeBuiltOffersAReset() {
        // Map.of is immutable, so any write to customStructures throws
        // UnsupportedOperationException; the screen then shows the exception name and a button
        // with the label clicked below.
        cfg().customStructures = Map.of("minecraft:igloo", new ModConfig.Personalization());
        open();
        assertTrue(shows("UnsupportedOperationException"));
        // That button restores the defaults and rebuilds the screen, which then shows Enabled: ON.
        mc.click("重置 First Steps 配置");
        assertEquals(Map.of(), cfg().customStructures);
        assertTrue(shows("Enabled: ON"));
    }

    @Test
    void whatTheScreenSavesOnAnAliasedRowReachesTheServer() {
        game.place("minecraft:monument", box(0, 70, 0, 57, 92, 57));
        // Joining at 28, 71, 28, the centre of the monument box, and ticking 40 times gets the
        // monument announced before the screen opens.
        game.join(28, 71, 28);
        game.tick(40);
        open();
        mc.click("Structures");
        mc.click("Ocean Monument");
        mc.click("Personalize");
        mc.click("Show Title");
        mc.click("Show Subtitle");
        scrollToBottom();
        setText("Volume", "0");
        mc.click("Apply");
        game.tick(40);
        // After Apply turns off the title, the subtitle and the sound on the row labelled Ocean
        // Monument, the next ticks send a clearing packet, which shows that the server reads the
        // entry saved under minecraft:monument.
        assertEquals(List.of(new StructureDataPacket("minecraft:monument", true), new StructureDataPacket("", false)),
            TestGame.structurePackets());
    }
}
