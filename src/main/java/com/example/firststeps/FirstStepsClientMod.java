/*
 * Client side of the mod: three global receivers keep per-connection state, and structure packets
 * decide whether to show a title, a subtitle and a sound. A hello packet resets the server
 * overrides and the per-world state, style-sync packets collect server_config.* values, and
 * structure packets pass the enabled flag, a same-structure check and the firstTimeMode rule
 * before announce runs. announce builds its settings by layering the global config, the server
 * overrides, the structure set's entry and the structure's own entry. The static instance is set
 * when the client entrypoint initializes, and the server mod is reached through its own instance
 * for radius warming.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Client entrypoint: receives the server's packets and announces the structure the player entered
 * with the game's title display and a sound.
 */
public class FirstStepsClientMod implements ClientModInitializer {
    private static final String SERVER_CONFIG_PREFIX = "server_config.";

    /**
     * Set by onInitializeClient; getInstance returns null until the client entrypoint has run.
     */
    private static FirstStepsClientMod instance;

    // server_config.* values of the connected server, without the prefix.
    private final Map<String, String> serverOverrides = new HashMap<>();
    // Structure ids entered since the game started, and since the client joined this world.
    private final Set<String> announcedThisSession = new HashSet<>();
    /**
     * The only set onHello clears; announcedThisSession is never cleared here, so it lasts across
     * worlds.
     */
    private final Set<String> announcedThisWorld = new HashSet<>();
    /**
     * Kept from the last hello and used only in its log line.
     */
    private String serverVersion;
    /**
     * The structure last accepted; further packets for it are ignored until a non-visible packet,
     * a hello or resetState clears it.
     */
    private String currentStructureId;

    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        // Stored before the receivers are registered, so the instance is set by the time any
        // packet handler can run.
        instance = this;
        // The handlers ignore the networking context; each payload type goes to exactly one
        // handler.
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.HelloPacket.TYPE, (payload, context) -> onHello(payload));
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.StyleSyncPacket.TYPE, (payload, context) -> onStyleSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.StructureDataPacket.TYPE, (payload, context) -> onStructureData(payload));
    }

    private void onHello(NetworkPackets.HelloPacket packet) {
        // A hello starts a new connection to a world: the old server's overrides and the world's
        // announced structures are forgotten.
        serverVersion = packet.version();
        serverOverrides.clear();
        announcedThisWorld.clear();
        // Cleared so the first structure in a new world is judged again even if it matches the
        // last one in the old world.
        currentStructureId = null;
        FirstStepLog.info("client joined a server running First Steps {}", serverVersion);
    }

    private void onStyleSync(NetworkPackets.StyleSyncPacket packet) {
        // Keys without the prefix are dropped. For example, server_config.title.color with value
        // ff8800 is stored as title.color, and a later packet with the same key replaces it.
        if (packet.key().startsWith(SERVER_CONFIG_PREFIX)) {
            serverOverrides.put(packet.key().substring(SERVER_CONFIG_PREFIX.length()), packet.value());
        }
    }

    private void onStructureData(NetworkPackets.StructureDataPacket packet) {
        ModConfig cfg = ModConfig.getInstance();
        // Runs even when the mod is disabled, so leaving a structure always clears it and a later
        // re-entry is judged again.
        if (!packet.visible() || packet.structureId().isEmpty()) {
            currentStructureId = null;
            return;
        }
        // Returns before currentStructureId changes, so while enabled is off no new structure is
        // recorded.
        if (!cfg.enabled || packet.structureId().equals(currentStructureId)) {
            return;
        }
        currentStructureId = packet.structureId();
        // Both sets are updated on every accepted entry whatever the mode, so a later change of
        // mode uses the full history; add returns true only on a structure's first addition.
        boolean firstThisSession = announcedThisSession.add(currentStructureId);
        boolean firstThisWorld = announcedThisWorld.add(currentStructureId);
        // Mode 1 uses the session set and mode 2 the world set; 0 and any other value announce
        // every entry. With mode 2, entering village_plains, leaving and entering again in the
        // same world announces only once.
        boolean firstTime = switch (cfg.firstTimeMode) {
            case 1 -> firstThisSession;
            case 2 -> firstThisWorld;
            default -> true;
        };
        if (firstTime) {
            announce(cfg, currentStructureId);
        }
    }

    private void announce(ModConfig cfg, String structureId) {
        ModConfig.Personalization settings = getEffectiveSettings(cfg, structureId);
        Minecraft minecraft = Minecraft.getInstance();
        // The fields are boxed Booleans, and equals turns them into plain flags; a null would
        // count as false.
        boolean showTitle = Boolean.TRUE.equals(settings.showTitle);
        boolean showSubtitle = Boolean.TRUE.equals(settings.showSubtitle);
        if (showTitle || showSubtitle) {
            // The game shows a subtitle only under a title, so an empty title carries it alone.
            minecraft.gui.setTimes(10, showTitle ? settings.titleStay : settings.subtitleStay, 20);
            minecraft.gui.setSubtitle(showSubtitle
                ? Component.translatable(getDimensionKey(minecraft)).withColor(settings.subtitleColor & 0xFFFFFF)
                : Component.empty());
            minecraft.gui.setTitle(showTitle
                ? Component.literal(getStructureDisplayName(structureId)).withColor(settings.titleColor & 0xFFFFFF)
                : Component.empty());
        }

        String sound = settings.sound;
        int volume = settings.volume;
        // No sound plays for a missing, blank or minecraft:empty id, or for a volume of zero or
        // below.
        if (sound == null || sound.isBlank() || "minecraft:empty".equals(sound) || volume <= 0) {
            return;
        }
        try {
            // An id without a namespace, such as entity.experience_orb.pickup, parses into the
            // default namespace; an id that does not parse throws IllegalArgumentException, which
            // is logged below.
            SoundEvent event = SoundEvent.createVariableRangeEvent(Identifier.parse(sound));
            // The volume is a percentage capped at 100: 250 plays at 1.0 and the default 10 at
            // 0.10; pitch stays at 1.0.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0F, Math.min(100, volume) / 100.0F));
        } catch (IllegalArgumentException e) {
            FirstStepLog.error("client cannot play enter sound " + sound, e);
        }
    }

    /**
     * The global settings with the server's overrides, then the structure set's entry, then the
     * structure's own entry; each later layer sets only the fields it holds.
     */
    private ModConfig.Personalization getEffectiveSettings(ModConfig cfg, String structureId) {
        ModConfig.Personalization settings = new ModConfig.Personalization();
        // A server override replaces a global value only when its key was synced. parseBoolean
        // gives false for any text but "true", so an override of "yes" turns the title off.
        settings.showTitle = Boolean.parseBoolean(serverOverrides.getOrDefault("showtitle", String.valueOf(cfg.showTitle)));
        settings.showSubtitle = Boolean.parseBoolean(serverOverrides.getOrDefault("showsubtitle", String.valueOf(cfg.showSubtitle)));
        settings.titleColor = parseColor(serverOverrides.get("title.color"), cfg.titleColor);
        settings.subtitleColor = parseColor(serverOverrides.get("subtitle.color"), cfg.subtitleColor);
        // The stays always come from the local config, since no override key is read for them.
        settings.titleStay = cfg.titleStay;
        settings.subtitleStay = cfg.subtitleStay;
        settings.sound = serverOverrides.getOrDefault("sound", cfg.enterSound);
        // A colour or volume override that is not a number falls back to the local value.
        settings.volume = parseInt(serverOverrides.get("volume"), cfg.soundVolume);

        // The set's entry is applied first, so the structure's own entry wins where both set the
        // same field.
        String setParent = StructureFilterRules.getStructureSetParent(structureId);
        if (cfg.customStructures != null) {
            if (setParent != null) {
                applyEntry(settings, cfg.customStructures.get(setParent));
            }
            applyEntry(settings, cfg.customStructures.get(structureId));
        }
        return settings;
    }

    private void applyEntry(ModConfig.Personalization settings, ModConfig.Personalization entry) {
        if (entry == null) {
            return;
        }
        // Only non-null fields are copied, so an entry whose fields are all null changes nothing.
        if (entry.showTitle != null) settings.showTitle = entry.showTitle;
        if (entry.showSubtitle != null) settings.showSubtitle = entry.showSubtitle;
        if (entry.titleColor != null) settings.titleColor = entry.titleColor;
        if (entry.subtitleColor != null) settings.subtitleColor = entry.subtitleColor;
        if (entry.titleStay != null) settings.titleStay = entry.titleStay;
        if (entry.subtitleStay != null) settings.subtitleStay = entry.subtitleStay;
        if (entry.sound != null) settings.sound = entry.sound;
        if (entry.volume != null) settings.volume = entry.volume;
    }

    private int parseColor(String value, int fallback) {
        try {
            // Removes every '#' and then reads base 16, so "#ff8800" gives 0xFF8800. "ffffffff"
            // exceeds int range and falls back, as does any non-hex text.
            return value == null ? fallback : Integer.parseInt(value.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private int parseInt(String value, int fallback) {
        try {
            // Decimal only; null, empty or non-numeric text returns the fallback.
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The list tab's name for the structure, else its path in words: "village/plains" gives
     * "Village Plains".
     */
    private String getStructureDisplayName(String structureId) {
        Identifier id = Identifier.parse(structureId);
        // The key joins the namespace with the path segments from StructureFilterRules. I18n.get
        // returns the key itself when no translation exists, which is how a miss is detected.
        String key = "structure." + id.getNamespace() + "." + StructureFilterRules.pathToTranslationSegments(id.getPath());
        String translated = I18n.get(key);
        if (!translated.equals(key)) {
            return translated;
        }
        StringBuilder words = new StringBuilder();
        // Splits on slashes and underscores, skips the empty pieces left by doubled separators and
        // capitalizes each word: ruins/tower gives "Ruins Tower", and a__b gives "A B".
        for (String word : id.getPath().split("[/_]")) {
            if (!word.isEmpty()) {
                words.append(words.length() > 0 ? " " : "")
                    .append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(word.substring(1));
            }
        }
        return words.toString();
    }

    private String getDimensionKey(Minecraft minecraft) {
        // With no level the dimension is empty and maps to firststeps.unknown, as does any
        // dimension outside the three listed.
        String dimension = minecraft.level != null ? minecraft.level.dimension().identifier().toString() : "";
        return switch (dimension) {
            case "minecraft:overworld" -> "firststeps.overworld";
            case "minecraft:the_nether" -> "firststeps.the_nether";
            case "minecraft:the_end" -> "firststeps.the_end";
            default -> "firststeps.unknown";
        };
    }

    /**
     * Forgets the structure last announced, so the next packet is judged again under the current
     * settings.
     */
    public void resetState() {
        currentStructureId = null;
    }

    /**
     * In single player, runs a detection at the player's position on the integrated server, which
     * records the radii of the structures around the player into the config.
     */
    public void warmObservedStructureRadiiAroundPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        FirstStepsServerMod serverMod = FirstStepsServerMod.getInstance();
        // Does nothing outside single player, before the player exists, or before the server
        // entrypoint has set its instance.
        if (minecraft.player == null || server == null || serverMod == null) {
            return;
        }
        // Detects in the server level of the player's current dimension, at the player's block
        // position.
        serverMod.detectStructureSnapshot(server.getLevel(minecraft.player.level().dimension()), minecraft.player.blockPosition());
    }
}
