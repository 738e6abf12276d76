package com.example.firststeps.config;

import com.example.firststeps.FirstStepLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept in firststeps.json in the config folder. One instance is live at a time;
 * every save tells the listeners, so the server and the client pick up changes at once.
 */
public class ModConfig {
    private static final String FILE_NAME = "firststeps.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Copy-on-write, so a listener can add listeners while save iterates.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Starts with defaults, so getInstance never returns null before load.
     */
    private static ModConfig instance = new ModConfig();

    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showPrefix = false;
    /**
     * Colours are RGB without alpha; opacity, scale and volume are percentages.
     */
    public int titleColor = 0xFFFFFF;
    public int titleOpacity = 100;
    public int titlePosX = 0;
    public int titlePosY = 0;
    public int titleScale = 100;
    public int titleStay = 60;
    public boolean titleShadow = true;
    public int subtitleColor = 0xFFFFFF;
    public int subtitleOpacity = 100;
    public int subtitlePosX = 0;
    public int subtitlePosY = 0;
    public int subtitleScale = 100;
    public int subtitleStay = 60;
    public boolean subtitleShadow = true;
    public int prefixColor = 0xFFAA00;
    public String enterSound = "entity.experience_orb.pickup";
    public int soundVolume = 10;
    /** 0 announces every entry, 1 each structure once per game session, 2 once per world. */
    public int firstTimeMode = 0;
    /** Ticks between two detections of a player. */
    public int checkInterval = 20;
    public boolean fastDetection = true;
    /** Detection ranges, in percent of the structure's horizontal radius. */
    public int detectionRangeAboveGround = 85;
    public int detectionRangeUnderground = 75;
    public int detectionRangeOtherDimension = 75;
    public int undergroundDepthThreshold = 64;
    public boolean autoHideSmallStructuresBySize = true;
    public int smallStructureMaxHorizontalRadius = 16;
    public Map<String, Personalization> customStructures = new HashMap<>();
    public Map<String, Personalization> autoDisabledStructures = new HashMap<>();
    public List<String> addedStructures = new ArrayList<>();
    public Map<String, Integer> observedStructureHorizontalRadii = new HashMap<>();

    public static ModConfig getInstance() {
        return instance;
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * Reads the config file. A missing or unreadable file leaves the defaults.
     */
    public static void load() {
        ModConfig loaded = null;
        Path file = getConfigFile();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson builds through the no-arg constructor, so fields missing from the file keep
                // their defaults. An empty file yields null and falls back below.
                loaded = GSON.fromJson(reader, ModConfig.class);
            } catch (Exception e) {
                FirstStepLog.error("config " + file + " could not be read, using defaults", e);
            }
        }
        instance = loaded != null ? loaded : new ModConfig();
    }

    /**
     * Writes the config file, then tells every listener.
     */
    public static void save() {
        Path file = getConfigFile();
        try {
            // Creating the folder first lets the first save work in a fresh game directory.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(instance));
        } catch (Exception e) {
            FirstStepLog.error("config " + file + " could not be written", e);
        }
        // Listeners run even if the write failed, so the live instance still reaches the server
        // and the client.
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /**
     * Puts every setting back to its default, saves and tells the listeners.
     */
    public static void reset() {
        // Replaces the object, so code holding the old instance no longer sees the changes.
        instance = new ModConfig();
        save();
    }

    private static Path getConfigFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public int getEffectiveCheckInterval() {
        // Clamps to 1..600 ticks: 0 or less gives 1, and 1000 gives 600.
        return Math.max(1, Math.min(600, checkInterval));
    }

    /**
     * Settings of one structure or structure set. A null field follows the global setting.
     */
    public static class Personalization {
        public Boolean showTitle;
        public Integer titleColor;
        public Integer titleOpacity;
        public Integer titlePosX;
        public Integer titlePosY;
        public Integer titleScale;
        public Integer titleStay;
        public Boolean titleShadow;
        public Boolean showSubtitle;
        public Integer subtitleColor;
        public Integer subtitleOpacity;
        public Integer subtitlePosX;
        public Integer subtitlePosY;
        public Integer subtitleScale;
        public Integer subtitleStay;
        public Boolean subtitleShadow;
        public Boolean showPrefix;
        public Integer prefixColor;
        public String sound;
        public Integer volume;

        public Personalization copy() {
            // A deep copy through JSON, so edits to the copy never touch the original; null fields
            // stay null.
            return GSON.fromJson(GSON.toJson(this), Personalization.class);
        }
    }
}
