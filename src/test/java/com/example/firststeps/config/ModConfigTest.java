/*
 * Checks that ModConfig writes its settings to config/firststeps.json under the folder named by
 * the fabric.gameDir property and reads them back. It also checks how often registered listeners
 * are told, and that a missing or unreadable file leaves every value at its default. Each test
 * points that property at its own temporary folder.
 */
package com.example.firststeps.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void useGameDir() {
        System.setProperty("fabric.gameDir", gameDir.toString());
    }

    @Test
    void savedSettingsAreLoadedAfterARestart() {
        AtomicInteger told = new AtomicInteger();
        // The counter shows the save-and-reload sequence gives one notification, and the reset
        // with a later load a second.
        ModConfig.addOnConfigChangedListener(told::incrementAndGet);
        ModConfig.load();
        ModConfig cfg = ModConfig.getInstance();
        cfg.soundVolume = 55;
        cfg.firstTimeMode = 2;
        ModConfig.Personalization village = new ModConfig.Personalization();
        village.showTitle = false;
        cfg.customStructures.put("minecraft:village", village);
        cfg.observedStructureHorizontalRadii.put("minecraft:igloo", 7);
        ModConfig.save();

        ModConfig.load();

        ModConfig loaded = ModConfig.getInstance();
        assertEquals(1, told.get());
        assertEquals(55, loaded.soundVolume);
        assertEquals(2, loaded.firstTimeMode);
        assertEquals(false, loaded.customStructures.get("minecraft:village").showTitle);
        assertEquals(7, loaded.observedStructureHorizontalRadii.get("minecraft:igloo"));

        // After reset, load no longer yields the saved 55 but the default 10.
        ModConfig.reset();
        ModConfig.load();
        assertEquals(10, ModConfig.getInstance().soundVolume);
        assertEquals(2, told.get());
    }

    @Test
    void aMissingOrBrokenFileGivesTheDefaults() throws Exception {
        ModConfig.getInstance().soundVolume = 99;
        // With no file, load replaces the 99 set in memory with the default.
        ModConfig.load();
        assertEquals(10, ModConfig.getInstance().soundVolume);

        Path file = gameDir.resolve("config/firststeps.json");
        Files.createDirectories(file.getParent());
        // A truncated JSON file is treated like a missing one and gives the defaults.
        Files.writeString(file, "{ \"soundVolume\": ");
        ModConfig.getInstance().soundVolume = 99;
        ModConfig.load();
        ModConfig cfg = ModConfig.getInstance();
        assertEquals(10, cfg.soundVolume);
        assertEquals(85, cfg.detectionRangeAboveGround);
        assertEquals(16, cfg.smallStructureMaxHorizontalRadius);
        assertTrue(cfg.autoHideSmallStructuresBySize);
    }
}
