/*
 * Decides, for structure ids and bounding boxes, whether a structure counts as small, whether it
 * counts as underground, and whether a block position lies inside it or within its detection
 * range. Ids are normalized to lowercase namespace:path form and then widened through alias
 * groups, structure sets and the qrafty/qraftyfied namespace pairing before any lookup. Horizontal
 * radii come from the box and its pieces, and also from observed radii, fixed per-id hints or
 * path-token hints. Observed radii live in an in-memory map that is filled lazily from ModConfig
 * and written back to it. Underground checks combine path rules, an absolute Y threshold and a
 * trimmed surface height sampled from the heightmap and cached per box. onConfigChanged clears
 * both static caches and forces the observed radii to be loaded again.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class StructureFilterRules {
    /**
     * Samples per axis for the surface estimate, so each box is probed on a 5 by 5 grid of 25
     * columns.
     */
    private static final int SURFACE_SAMPLE_GRID_SIZE = 5;
    /**
     * Upper limit on how many of the highest grass-column heights trimmedAverage drops; the actual
     * count also depends on how many samples were taken.
     */
    private static final int SURFACE_GRASS_TRIM_TOP_COUNT = 3;
    /**
     * Same limit for the fallback set of all sampled columns, used only when no sampled column was
     * grass-like.
     */
    private static final int SURFACE_FALLBACK_TRIM_TOP_COUNT = 2;
    /**
     * Cached surface estimates stay valid for 1200 ticks, which is one minute at the normal 20
     * ticks per second.
     */
    private static final int SURFACE_SAMPLE_CACHE_TTL_TICKS = 20 * 60;
    /**
     * Soft cap on the surface cache; reaching it triggers pruneSurfaceSampleCache before the next
     * insert.
     */
    private static final int MAX_SURFACE_SAMPLE_CACHE_ENTRIES = 1024;
    /**
     * A structure with more pieces than this gets no piece-based radius:
     * getRepresentativePieceHorizontalRadius returns null and the overall box radius is used
     * alone.
     */
    private static final int PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT = 24;

    /**
     * Keyed by dimension and exact box coordinates; each entry holds a possibly null surface
     * height and an expiry tick.
     */
    private static final Map<SurfaceSampleKey, SurfaceSampleCacheEntry> SURFACE_SAMPLE_CACHE = new ConcurrentHashMap<>();
    /**
     * Largest radius seen so far for each normalized id and for each of its equivalent ids; values
     * only grow (put after max, or merge with max) until onConfigChanged clears the map.
     */
    private static final Map<String, Integer> OBSERVED_STRUCTURE_RADII = new ConcurrentHashMap<>();
    /**
     * Each id in a group maps to the same shared unmodifiable set holding the whole group, so one
     * lookup yields all equivalents.
     */
    private static final Map<String, Set<String>> STRUCTURE_ID_ALIASES = createStructureAliases();
    /**
     * Structure Sets: eine Regel auf die Set-ID (z.B. "minecraft:village") trifft alle Member-IDs des Sets.
     */
    private static final Map<String, Set<String>> STRUCTURE_SETS = createStructureSets();
    /**
     * Ids never treated as small by size-based hiding, matched exactly after normalization;
     * isAutoDisableSizeExempt also checks the path tokens below.
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS = Set.of(
        "minecraft:ancient_city",
        "minecraft:bastion_remnant",
        "minecraft:end_city",
        "minecraft:fortress",
        "minecraft:mansion",
        "minecraft:monument",
        "minecraft:ocean_monument",
        "minecraft:stronghold",
        "minecraft:trial_chambers",
        "minecraft:trial_chamber",
        "minecraft:jungle_pyramid",
        "minecraft:jungle_temple",
        "minecraft:village",
        "minecraft:village_desert",
        "minecraft:village_plains",
        "minecraft:village_savanna",
        "minecraft:village_snowy",
        "minecraft:village_taiga",
        "trek:village/plains",
        "trek:village/desert",
        "trek:village/savanna",
        "trek:village/snowy",
        "trek:village/taiga",
        "trek:village/cherry",
        "trek:village/swamp_vanilla",
        "trek:village/mushroom",
        "trek:overworld/medium/castle",
        "trek:overworld/medium/fort",
        "trek:overworld/medium/fortress",
        "trek:overworld/rare/castle",
        "trek:overworld/rare/villager_castle",
        "trek:overworld/rare/villager_fortress",
        "trek:overworld/rare/wooden_manor",
        "trek:overworld/rare/pillager_mansion",
        "trek:overworld/rare/sunken_city",
        "trek:overworld/rare/maya",
        "trek:overworld/rare/elven_tree",
        "trek:overworld/medium/mangrove_watchtower",
        "trek:overworld/medium/buried_village",
        "trek:overworld/medium/igloo_village",
        "trek:overworld/rare/island_village_1",
        "trek:overworld/medium/orbital",
        "trek:end/medium/end_city",
        "trek:overworld/medium/witch_tower",
        "trek:overworld/medium/square_tower",
        "trek:overworld/medium/tower",
        "trek:overworld/medium/tour",
        "trek:overworld/rare/tower_island",
        "trek:nether/common/nether_pillar",
        "trek:nether/medium/overworld_leak_1",
        "trek:nether/medium/overworld_leak_2"
    );
    /**
     * Path tokens matched with matchesStructureRule, so a match exempts the structure in any
     * namespace. Slashes are not token separators: the path overworld/medium/castle does not match
     * castle, so ids such as trek:overworld/medium/castle are exempt only through the explicit
     * list above.
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS = Set.of(
        "ancient_city",
        "bastion",
        "castle",
        "city",
        "fortress",
        "mansion",
        "monument",
        "outpost",
        "pyramid",
        "shrine",
        "stronghold",
        "trial_chamber",
        "trial_chambers",
        "jungle_pyramid",
        "jungle_temple",
        "village"
    );
    /**
     * Radius hints for known structure ids, used when no observed radius has been recorded.
     */
    private static final Map<String, Integer> KNOWN_STRUCTURE_RADIUS_HINTS = Map.ofEntries(
        Map.entry("minecraft:buried_treasure", 1),
        Map.entry("minecraft:desert_pyramid", 11),
        Map.entry("minecraft:igloo", 5),
        Map.entry("minecraft:jungle_pyramid", 7),
        Map.entry("minecraft:jungle_temple", 7),
        Map.entry("minecraft:ocean_ruin_cold", 8),
        Map.entry("minecraft:ocean_ruin_warm", 8),
        Map.entry("minecraft:ruined_portal", 7),
        Map.entry("minecraft:ruined_portal_desert", 7),
        Map.entry("minecraft:ruined_portal_jungle", 7),
        Map.entry("minecraft:ruined_portal_mountain", 7),
        Map.entry("minecraft:ruined_portal_nether", 7),
        Map.entry("minecraft:ruined_portal_ocean", 7),
        Map.entry("minecraft:ruined_portal_swamp", 7),
        Map.entry("minecraft:swamp_hut", 4),
        Map.entry("minecraft:trail_ruins", 12),
        Map.entry("minecraft:shipwreck", 12),
        Map.entry("minecraft:shipwreck_beached", 12),
        Map.entry("minecraft:trial_chamber", 12),
        Map.entry("minecraft:trial_chambers", 12),
        Map.entry("minecraft:ancient_city", 12),
        Map.entry("minecraft:nether_fossil", 6),
        Map.entry("minecraft:bastion_remnant", 12),
        Map.entry("minecraft:end_city", 12),
        Map.entry("minecraft:fortress", 12),
        Map.entry("minecraft:mansion", 12),
        Map.entry("minecraft:monument", 12),
        Map.entry("minecraft:pillager_outpost", 12),
        Map.entry("minecraft:stronghold", 12),
        Map.entry("minecraft:village", 12),
        Map.entry("minecraft:village_desert", 12),
        Map.entry("minecraft:village_plains", 12),
        Map.entry("minecraft:village_savanna", 12),
        Map.entry("minecraft:village_snowy", 12),
        Map.entry("minecraft:village_taiga", 12),
        Map.entry("biomesoplenty:bayou_hut", 8),
        Map.entry("biomesoplenty:mushroom_cave", 10),
        Map.entry("biomesoplenty:nether_spire", 12),
        Map.entry("biomesoplenty:volcanic_plains_shrine", 12),
        Map.entry("biomesoplenty:coral_reef_ruin", 12),
        Map.entry("biomesoplenty:deep_dark_dungeon", 12),
        Map.entry("biomesoplenty:dryland_ruin", 12),
        Map.entry("biomesoplenty:hot_springs_retreat", 12),
        Map.entry("biomesoplenty:outback_camp", 10),
        Map.entry("biomesoplenty:overgrown_dungeon", 12),
        Map.entry("biomesoplenty:rainforest_dungeon", 12),
        Map.entry("biomesoplenty:ruined_teleporter", 12),
        Map.entry("biomesoplenty:seasonal_forest_cabin", 10),
        Map.entry("biomesoplenty:shrubland_ruin", 12),
        Map.entry("biomesoplenty:snowy_maple_forest_hut", 10),
        Map.entry("biomesoplenty:void_dungeon", 12),
        Map.entry("biomesoplenty:wooded_wasteland_ruin", 12),
        Map.entry("mvs:giant_bee_hive", 12),
        Map.entry("mvs:end_tower_ruin", 12),
        Map.entry("mvs:cave_dwelling", 10),
        Map.entry("mvs:pasture_barn", 10),
        Map.entry("mvs:prairie_house", 10),
        Map.entry("mvs:hot_spring", 8),
        Map.entry("mvs:bee_dome", 8),
        Map.entry("mvs:amber_deposit", 6),
        Map.entry("mvs:ancient_gate", 8),
        Map.entry("mvs:ancient_obelisk", 6),
        Map.entry("mvs:boulder", 3),
        Map.entry("mvs:cart", 3),
        Map.entry("mvs:tree", 8),
        Map.entry("mvs:statue", 4),
        Map.entry("mvs:staute", 4),
        Map.entry("mvs:stall", 4),
        Map.entry("mvs:bench", 2),
        Map.entry("mvs:paths", 2),
        Map.entry("mvs:path", 2),
        Map.entry("mvs:pile", 3),
        Map.entry("mvs:fox_hut", 6),
        Map.entry("mvs:shed", 5),
        Map.entry("mvs:bin", 2),
        Map.entry("mvs:dock", 8),
        Map.entry("mvs:fossil_bed", 8),
        Map.entry("mvs:geyser_field", 8),
        Map.entry("mvs:mud_pots", 7),
        Map.entry("mvs:quicksand_pool", 7),
        Map.entry("mvs:tar_pit", 7),
        Map.entry("mvs:volcanic_vent", 5),
        Map.entry("mvs:waystone_shrine", 8),
        Map.entry("mvs:beach_bar", 8),
        Map.entry("mvs:harbor", 10),
        Map.entry("mvs:harbour", 10),
        Map.entry("mvs:boat", 8),
        Map.entry("mvs:boats", 8),
        Map.entry("mvs:ship", 8),
        Map.entry("mvs:shipwreck", 8),
        Map.entry("mvs:camp", 10),
        Map.entry("mvs:camps", 10),
        Map.entry("mvs:campsite", 10),
        Map.entry("mvs:explorer", 10),
        Map.entry("mvs:merchant", 10),
        Map.entry("mvs:nomad", 10),
        Map.entry("mvs:harpy_nest", 8),
        Map.entry("mvs:hut", 6),
        Map.entry("mvs:house", 10),
        Map.entry("mvs:hideout", 12),
        Map.entry("mvs:hermit", 6),
        Map.entry("mvs:fisherman", 6),
        Map.entry("mvs:waystone", 8),
        Map.entry("mvs:watchtower", 12),
        Map.entry("mvs:windmill", 12),
        Map.entry("repurposed_structures:pyramid_flower_forest", 12),
        Map.entry("repurposed_structures:village_flower_forest", 12),
        Map.entry("repurposed_structures:pyramid_mushroom", 12),
        Map.entry("repurposed_structures:village_mushroom", 12),
        Map.entry("qrafty:azalea_ruins", 12),
        Map.entry("qraftyfied:azalea_ruins", 12),
        Map.entry("terralith:watchtower", 12),
        Map.entry("qraftyfied:mangrove_watchtower", 12),
        Map.entry("qraftyfied:pale_watchtower", 12),
        Map.entry("qraftyfied:watchtower", 12),
        Map.entry("qrafty:mangrove_watchtower", 12),
        Map.entry("qrafty:pale_watchtower", 12),
        Map.entry("qrafty:watchtower", 12)
    );
    /**
     * Fallback radius guesses keyed by path token; when several tokens match one path,
     * getHeuristicStructureHorizontalRadiusHint keeps the smallest. For witch_hut both hut (6, via
     * the _hut suffix form) and witch_hut (5, exact) match, giving 5.
     */
    private static final Map<String, Integer> SMALL_STRUCTURE_PATH_RADIUS_HINTS = Map.ofEntries(
        Map.entry("altar", 7),
        Map.entry("bar", 8),
        Map.entry("beach_bar", 8),
        Map.entry("harbor", 10),
        Map.entry("harbour", 10),
        Map.entry("bench", 2),
        Map.entry("bin", 2),
        Map.entry("boat", 8),
        Map.entry("boats", 8),
        Map.entry("boulder", 3),
        Map.entry("cabin", 9),
        Map.entry("camp", 10),
        Map.entry("camps", 10),
        Map.entry("campsite", 10),
        Map.entry("cart", 3),
        Map.entry("crypt", 10),
        Map.entry("deposit", 6),
        Map.entry("dock", 8),
        Map.entry("dwelling", 10),
        Map.entry("end_ruin", 12),
        Map.entry("end_tower", 12),
        Map.entry("dungeon", 10),
        Map.entry("fossil", 8),
        Map.entry("geode", 7),
        Map.entry("garden", 10),
        Map.entry("gate", 6),
        Map.entry("graveyard", 12),
        Map.entry("hideout", 12),
        Map.entry("house", 10),
        Map.entry("hut", 6),
        Map.entry("igloo", 5),
        Map.entry("lair", 10),
        Map.entry("mausoleum", 12),
        Map.entry("obelisk", 5),
        Map.entry("patch", 6),
        Map.entry("path", 2),
        Map.entry("paths", 2),
        Map.entry("pile", 3),
        Map.entry("pit", 7),
        Map.entry("pool", 7),
        Map.entry("roots", 4),
        Map.entry("ruin", 12),
        Map.entry("ruins", 12),
        Map.entry("shed", 5),
        Map.entry("shrine", 8),
        Map.entry("small_dungeon", 8),
        Map.entry("spring", 8),
        Map.entry("stall", 4),
        Map.entry("statue", 4),
        Map.entry("tree", 8),
        Map.entry("trees", 8),
        Map.entry("vent", 5),
        Map.entry("watchtower", 12),
        Map.entry("waterfall", 10),
        Map.entry("waystone", 8),
        Map.entry("watermill", 12),
        Map.entry("well", 3),
        Map.entry("wells", 3),
        Map.entry("windmill", 12),
        Map.entry("witch_hut", 5)
    );
    /**
     * Set once the config's saved radii have been merged into OBSERVED_STRUCTURE_RADII; it is
     * volatile so the unlocked first check in hydrateObservedStructureRadiiFromConfig sees a write
     * made under the lock.
     */
    private static volatile boolean observedStructureRadiiHydratedFromConfig = false;

    /**
     * Not instantiable; all state and behaviour are static.
     */
    private StructureFilterRules() {
    }

    /**
     * Resets derived state after the config is reloaded. Clearing the flag makes the next radius
     * lookup re-read observedStructureHorizontalRadii, so radii that are held in memory but absent
     * from the new config are dropped.
     */
    public static void onConfigChanged() {
        OBSERVED_STRUCTURE_RADII.clear();
        SURFACE_SAMPLE_CACHE.clear();
        observedStructureRadiiHydratedFromConfig = false;
    }

    /**
     * Returns the tick count used for cache expiry: the server tick counter when a server is
     * available, otherwise wall-clock milliseconds divided by 50, which also advances about 20 per
     * second.
     */
    public static long getCompatibleCacheTickTime(Level level) {
        if (level != null && level.getServer() != null) {
            return level.getServer().getTickCount();
        }

        return System.currentTimeMillis() / 50L;
    }

    /**
     * Builds the alias table once during class initialization; the result is an immutable copy, so
     * lookups need no locking.
     */
    private static Map<String, Set<String>> createStructureAliases() {
        Map<String, Set<String>> aliases = new HashMap<>();
        registerAliasGroup(aliases, "minecraft:jungle_pyramid", "minecraft:jungle_temple");
        registerAliasGroup(aliases, "minecraft:monument", "minecraft:ocean_monument");
        registerAliasGroup(aliases, "minecraft:trial_chambers", "minecraft:trial_chamber");
        registerAliasGroup(aliases, "minecraft:igloo", "repurposed_structures:igloo");
        registerAliasGroup(aliases, "minecraft:well", "qraftyfied:well", "qrafty:well");
        registerAliasGroup(aliases, "qraftyfied:azalea_ruins", "qrafty:azalea_ruins");
        registerAliasGroup(aliases, "qraftyfied:mangrove_watchtower", "qrafty:mangrove_watchtower");
        registerAliasGroup(aliases, "qraftyfied:pale_watchtower", "qrafty:pale_watchtower");
        registerAliasGroup(aliases, "qraftyfied:watchtower", "qrafty:watchtower");
        registerAliasGroup(aliases, "qraftyfied:cathedral", "qrafty:cathedral", "mvs:cathedral", "terralith:cathedral");
        registerAliasGroup(aliases, "qraftyfied:castle", "qrafty:castle", "mvs:castle", "terralith:castle");
        registerAliasGroup(aliases, "qraftyfied:tower", "qrafty:tower", "mvs:tower", "terralith:tower");
        registerAliasGroup(aliases, "mvs:statue", "mvs:staute");
        registerAliasGroup(aliases, "mvs:path", "mvs:paths");
        registerAliasGroup(aliases, "mvs:boat", "mvs:boats", "mvs:ship", "mvs:shipwreck");
        registerAliasGroup(
            aliases,
            "mvs:camp",
            "mvs:camps",
            "mvs:campsite",
            "mvs:explorer",
            "mvs:merchant",
            "mvs:nomad"
        );
        registerAliasGroup(aliases, "mvs:harbor", "mvs:harbour");
        registerAliasGroup(aliases, "mvs:hut", "mvs:house", "mvs:hideout", "mvs:hermit", "mvs:fisherman");
        return Map.copyOf(aliases);
    }

    /**
     * Normalizes each id and drops null or blank ones and duplicates, keeping first-seen order. It
     * then maps every remaining id to one shared unmodifiable set. If an id were registered in two
     * groups, the later call would replace its entry. Input that yields no ids registers nothing.
     */
    private static void registerAliasGroup(Map<String, Set<String>> aliases, String... structureIds) {
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();
        if (structureIds != null) {
            for (String structureId : structureIds) {
                String normalizedId = normalizeStructureId(structureId);
                if (normalizedId == null || normalizedId.isBlank()) {
                    continue;
                }

                normalizedIds.add(normalizedId);
            }
        }

        if (normalizedIds.isEmpty()) {
            return;
        }

        Set<String> aliasGroup = Collections.unmodifiableSet(normalizedIds);
        for (String normalizedId : aliasGroup) {
            aliases.put(normalizedId, aliasGroup);
        }
    }

    /**
     * Maps a set id to its member ids. A set key may also be one of its own members, as with
     * minecraft:ruined_portal. Map.copyOf gives an immutable map whose iteration order is
     * unspecified.
     */
    private static Map<String, Set<String>> createStructureSets() {
        Map<String, Set<String>> sets = new LinkedHashMap<>();
        sets.put("minecraft:village", toImmutableSet(
            "minecraft:village_plains",
            "minecraft:village_desert",
            "minecraft:village_savanna",
            "minecraft:village_snowy",
            "minecraft:village_taiga",
            "trek:village/plains",
            "trek:village/desert",
            "trek:village/savanna",
            "trek:village/snowy",
            "trek:village/taiga",
            "trek:village/cherry",
            "trek:village/swamp_vanilla",
            "trek:village/mushroom"
        ));
        sets.put("minecraft:ruined_portal", toImmutableSet(
            "minecraft:ruined_portal",
            "minecraft:ruined_portal_desert",
            "minecraft:ruined_portal_jungle",
            "minecraft:ruined_portal_mountain",
            "minecraft:ruined_portal_nether",
            "minecraft:ruined_portal_ocean",
            "minecraft:ruined_portal_swamp"
        ));
        sets.put("minecraft:ocean_ruin", toImmutableSet(
            "minecraft:ocean_ruin_cold",
            "minecraft:ocean_ruin_warm"
        ));
        sets.put("minecraft:shipwreck", toImmutableSet(
            "minecraft:shipwreck",
            "minecraft:shipwreck_beached"
        ));
        sets.put("minecraft:mineshaft", toImmutableSet(
            "minecraft:mineshaft",
            "minecraft:mineshaft_mesa"
        ));
        sets.put("minecraft:trial_chambers", toImmutableSet(
            "minecraft:trial_chambers",
            "minecraft:trial_chamber"
        ));
        return Map.copyOf(sets);
    }

    /**
     * Copies the non-null elements into an immutable set; duplicates collapse, and Set.copyOf does
     * not keep the insertion order.
     */
    private static Set<String> toImmutableSet(String... elements) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (elements != null) {
            for (String element : elements) {
                if (element != null) {
                    set.add(element);
                }
            }
        }
        return Set.copyOf(set);
    }

    /**
     * Gibt {@code true} zurück, wenn {@code structureId} selbst die ID eines Structure Sets ist
     * ({@code minecraft:village} etc.), deren Regel mehrere Structure-Ids abdeckt.
     */
    public static boolean isStructureSet(String structureId) {
        // Normalization means a bare village also resolves to minecraft:village here.
        String normalized = normalizeStructureId(structureId);
        return normalized != null && STRUCTURE_SETS.containsKey(normalized);
    }

    /**
     * Liefert alle Member-Ids eines Sets. Fuer Nicht-Set-Ids wird {@code Set.of(normalized)} zurueckgegeben.
     */
    public static Set<String> getStructureSetMembers(String structureId) {
        // A null or blank id yields an empty set. Any other id that is not a set key yields a
        // singleton of its normalized form, so Igloo gives {minecraft:igloo}.
        String normalized = normalizeStructureId(structureId);
        if (normalized == null) {
            return Set.of();
        }
        Set<String> members = STRUCTURE_SETS.get(normalized);
        return members != null ? members : Set.of(normalized);
    }

    /**
     * Findet das Set, zu dem eine Struktur-ID gehoert. Liefert null, wenn die ID keinem Set
     * angehoert.
     */
    public static String getStructureSetParent(String memberId) {
        // Linear scan over the sets. For minecraft:ruined_portal it returns
        // minecraft:ruined_portal, because that id is listed as its own member. No id appears in
        // two sets in the table, so the unspecified scan order does not change the result.
        String normalized = normalizeStructureId(memberId);
        if (normalized == null) return null;
        for (Map.Entry<String, Set<String>> entry : STRUCTURE_SETS.entrySet()) {
            if (entry.getValue().contains(normalized)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Turns a slash-separated path into dot-separated segments, so village/plains becomes
     * village.plains; null gives an empty string.
     */
    public static String pathToTranslationSegments(String path) {
        if (path == null) {
            return "";
        }

        return path.replace('/', '.');
    }

    private static String toStructureId(String namespace, String path) {
        String normalizedNamespace = namespace == null || namespace.isBlank()
            ? "minecraft"
            : namespace.toLowerCase(Locale.ROOT);
        String normalizedPath = path == null
            ? ""
            : path.toLowerCase(Locale.ROOT);
        return normalizedNamespace + ":" + normalizedPath;
    }

    /**
     * Trims, lowercases with the root locale and adds the minecraft namespace when no colon is
     * present, so " Igloo " becomes minecraft:igloo. Null or blank input gives null, which callers
     * here treat as no match.
     */
    private static String normalizeStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return null;
        }

        String normalized = structureId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return normalized;
    }

    /**
     * Returns the alias group containing the id, or a singleton of the normalized id when it
     * belongs to no group; blank input gives an empty set. The qrafty/qraftyfied pairing is not
     * added here.
     */
    public static Set<String> getEquivalentStructureIdsForList(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return Set.of();
        }

        return STRUCTURE_ID_ALIASES.getOrDefault(normalizedId, Set.of(normalizedId));
    }

    /**
     * Extends the alias group with the id's twin in the other of the two namespaces.
     * qraftyfied:altar belongs to no group and becomes {qraftyfied:altar, qrafty:altar}. For
     * qrafty:well the group {minecraft:well, qraftyfied:well, qrafty:well} already holds the twin,
     * so the set is unchanged.
     */
    private static Set<String> getEquivalentStructureIds(String structureId) {
        Set<String> base = getEquivalentStructureIdsForList(structureId);
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return base;
        }
        // qrafty- und qraftyfied-Namespace teilen Struktur-Pfade; die ID im jeweils anderen
        // Namespace gilt als gleichwertig.
        if (normalizedId.startsWith("qrafty:") && !normalizedId.startsWith("qraftyfied:")) {
            String counterpart = "qraftyfied:" + normalizedId.substring("qrafty:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }
        if (normalizedId.startsWith("qraftyfied:")) {
            String counterpart = "qrafty:" + normalizedId.substring("qraftyfied:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }
        return base;
    }

    /**
     * Returns the part after the first colon of the normalized id, or an empty string for null or
     * blank input. Normalization always adds a namespace, so the colon is always found.
     */
    private static String getStructurePath(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return "";
        }

        int separator = normalizedId.indexOf(':');
        return separator >= 0 ? normalizedId.substring(separator + 1) : normalizedId;
    }

    /**
     * Convenience overload without piece boxes, so only the overall box sets the radius.
     */
    static boolean isAutoHiddenSmallStructure(String structureId, BoundingBox boundingBox) {
        return isAutoHiddenSmallStructure(structureId, boundingBox, null);
    }

    /**
     * Answers whether one placed structure should be hidden for being small. It needs the config
     * toggle and a box, and exempt ids are never hidden. structureId is used only for the
     * exemption check: the radius comparison passes no id, so observed and hinted radii do not
     * enlarge the measured size here.
     */
    static boolean isAutoHiddenSmallStructure(
        String structureId,
        BoundingBox boundingBox,
        List<BoundingBox> pieceBoxes
    ) {
        ModConfig config = ModConfig.getInstance();
        if (config == null || !config.autoHideSmallStructuresBySize || boundingBox == null) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        return isBoundingBoxWithinSmallStructureRadius(
            boundingBox,
            pieceBoxes,
            config.smallStructureMaxHorizontalRadius
        );
    }

    /**
     * Checks for an exact id match first, then path tokens. minecraft:village_plains is listed
     * directly, and a village_plains path in any other namespace also matches the village token
     * through the village_ prefix form.
     */
    private static boolean isAutoDisableSizeExempt(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return false;
        }

        if (AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS.contains(normalizedId)) {
            return true;
        }

        String path = getStructurePath(normalizedId);
        for (String token : AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS) {
            if (matchesStructureRule(path, token)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Judges an id without a box. The first available radius decides, tried in the order observed
     * radius, fixed hint, path-token hint, and it is compared with the configured maximum. A zero
     * or negative maximum disables hiding.
     */
    private static boolean shouldAutoDisableBySize(String structureId, int maxHorizontalRadius) {
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        if (observedRadius != null) {
            return observedRadius <= maxHorizontalRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        if (knownRadius != null) {
            return knownRadius <= maxHorizontalRadius;
        }

        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        if (heuristicRadius != null) {
            return heuristicRadius <= maxHorizontalRadius;
        }

        // No radius is known at all, so the id counts as small only when the configured maximum is
        // 1024 or more.
        return maxHorizontalRadius >= 1024;
    }

    /**
     * Overload that records from the overall box alone.
     */
    public static boolean recordObservedStructureRadius(String structureId, BoundingBox boundingBox) {
        return recordObservedStructureRadius(structureId, boundingBox, null);
    }

    /**
     * Stores the effective radius for the id and each equivalent id, both in memory and in the
     * config map. The effective radius is the largest of the box, the pieces and any existing hint
     * or observation. Both stores only grow: a stored 8 and a new 6 keep 8, while a new 14
     * replaces it. Returns true when either store changed; this method does not save the config.
     */
    public static boolean recordObservedStructureRadius(
        String structureId,
        BoundingBox boundingBox,
        List<BoundingBox> pieceBoxes
    ) {
        if (structureId == null || structureId.isBlank() || boundingBox == null) {
            return false;
        }

        // This includes the known or observed radius, so the config values are loaded into memory
        // before anything is written.
        int horizontalRadius = getEffectiveStructureHorizontalRadius(structureId, boundingBox, pieceBoxes);
        if (horizontalRadius <= 0) {
            return false;
        }

        boolean changed = false;
        ModConfig config = ModConfig.getInstance();
        // Creates the config map when it is absent, so the loop below can write into it.
        if (config != null && config.observedStructureHorizontalRadii == null) {
            config.observedStructureHorizontalRadii = new ConcurrentHashMap<>();
        }

        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            Integer previousObserved = OBSERVED_STRUCTURE_RADII.get(equivalentId);
            int mergedObserved = previousObserved == null
                ? horizontalRadius
                : Math.max(previousObserved, horizontalRadius);
            if (previousObserved == null || previousObserved != mergedObserved) {
                OBSERVED_STRUCTURE_RADII.put(equivalentId, mergedObserved);
                changed = true;
            }

            if (config != null) {
                Integer previousConfigured = config.observedStructureHorizontalRadii.get(equivalentId);
                int mergedConfigured = previousConfigured == null
                    ? horizontalRadius
                    : Math.max(previousConfigured, horizontalRadius);
                if (previousConfigured == null || previousConfigured != mergedConfigured) {
                    config.observedStructureHorizontalRadii.put(equivalentId, mergedConfigured);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Loads the saved radii on first use, then takes the largest positive observation across all
     * equivalent ids; null means none was recorded.
     */
    public static Integer getObservedStructureHorizontalRadius(String structureId) {
        hydrateObservedStructureRadiiFromConfig();

        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, OBSERVED_STRUCTURE_RADII.get(equivalentId));
        }

        return bestRadius;
    }

    /**
     * Double-checked locking: the fast path reads the volatile flag without locking, and the
     * synchronized block checks it again so only one thread merges the config values. Null, blank
     * or non-positive entries are skipped, and each saved radius is merged with max into every
     * equivalent id.
     */
    private static void hydrateObservedStructureRadiiFromConfig() {
        if (observedStructureRadiiHydratedFromConfig) {
            return;
        }

        synchronized (StructureFilterRules.class) {
            if (observedStructureRadiiHydratedFromConfig) {
                return;
            }

            ModConfig config = ModConfig.getInstance();
            if (config != null && config.observedStructureHorizontalRadii != null) {
                for (Map.Entry<String, Integer> entry : config.observedStructureHorizontalRadii.entrySet()) {
                    String structureId = entry.getKey();
                    Integer horizontalRadius = entry.getValue();
                    if (structureId == null || structureId.isBlank() || horizontalRadius == null || horizontalRadius <= 0) {
                        continue;
                    }

                    for (String equivalentId : getEquivalentStructureIds(structureId)) {
                        OBSERVED_STRUCTURE_RADII.merge(equivalentId, horizontalRadius, Math::max);
                    }
                }
            }

            // The flag is set even when the config or its map is missing, so loading is not
            // retried until onConfigChanged resets the flag.
            observedStructureRadiiHydratedFromConfig = true;
        }
    }

    /**
     * Largest fixed hint across the equivalent ids. mvs:hut shares a group with mvs:house (10) and
     * mvs:hideout (12), so it yields 12 rather than its own 6.
     */
    private static Integer getKnownStructureHorizontalRadiusHint(String structureId) {
        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, KNOWN_STRUCTURE_RADIUS_HINTS.get(equivalentId));
        }

        return bestRadius;
    }

    /**
     * Tests each path token with matchesStructureRule and keeps the smallest matching radius; a
     * path with no matching token gives null.
     */
    private static Integer getHeuristicStructureHorizontalRadiusHint(String structureId) {
        String path = getStructurePath(structureId);
        if (path.isBlank()) {
            return null;
        }

        Integer bestRadius = null;
        for (Map.Entry<String, Integer> entry : SMALL_STRUCTURE_PATH_RADIUS_HINTS.entrySet()) {
            if (matchesStructureRule(path, entry.getKey())) {
                bestRadius = minPositive(bestRadius, entry.getValue());
            }
        }

        return bestRadius;
    }

    /**
     * Tries the observed radius, then the fixed hint, then the path-token hint. A null or blank id
     * falls through all three and returns null.
     */
    private static Integer getKnownOrObservedStructureHorizontalRadius(String structureId) {
        Integer observedRadius = getObservedStructureHorizontalRadius(structureId);
        if (observedRadius != null) {
            return observedRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(structureId);
        if (knownRadius != null) {
            return knownRadius;
        }

        return getHeuristicStructureHorizontalRadiusHint(structureId);
    }

    /**
     * Ignores a null or non-positive value on either side and returns the other one; only two
     * positive values are compared.
     */
    private static Integer minPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }

        if (current == null || current <= 0) {
            return candidate;
        }

        return Math.min(current, candidate);
    }

    /**
     * Handles null and non-positive values the same way as minPositive, but keeps the larger
     * value.
     */
    private static Integer maxPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }

        if (current == null || current <= 0) {
            return candidate;
        }

        return Math.max(current, candidate);
    }

    private static boolean isObservedSmallStructure(String structureId, int maxHorizontalRadius) {
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        if (observedRadius != null) {
            return observedRadius <= maxHorizontalRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        if (knownRadius != null) {
            return knownRadius <= maxHorizontalRadius;
        }

        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        return heuristicRadius != null && heuristicRadius <= maxHorizontalRadius;
    }

    /**
     * Passes a null id, so the radius comes only from the box and its pieces.
     */
    private static boolean isBoundingBoxWithinSmallStructureRadius(
        BoundingBox boundingBox,
        List<BoundingBox> pieceBoxes,
        int maxHorizontalRadius
    ) {
        return boundingBox != null
            && maxHorizontalRadius > 0
            && getEffectiveStructureHorizontalRadius(null, boundingBox, pieceBoxes) <= maxHorizontalRadius;
    }

    /**
     * Checks an id without a box, but only when the config toggle is on; the configured maximum
     * radius is passed on to shouldAutoDisableBySize.
     */
    public static boolean isAutoDisabledSmallStructureId(String structureId) {
        ModConfig config = ModConfig.getInstance();
        if (config == null || !config.autoHideSmallStructuresBySize) {
            return false;
        }

        return shouldAutoDisableBySize(structureId, config.smallStructureMaxHorizontalRadius);
    }

    /**
     * Path-only test with no height checks.
     */
    static boolean isUndergroundStructure(String path) {
        return matchesUndergroundPath(path);
    }

    /**
     * Checks in order: path rules, then the box bottom below the absolute threshold, then (in the
     * overworld only) the box top at least threshold blocks below the sampled surface. With
     * threshold 10 and a surface of 70, a box whose maxY is 60 or lower counts as underground. A
     * zero threshold or a null box leaves only the path rule.
     */
    static boolean isUndergroundStructure(
        Level level,
        BoundingBox boundingBox,
        String path,
        int undergroundDepthThreshold
    ) {
        if (matchesUndergroundPath(path)) {
            return true;
        }

        if (boundingBox == null || undergroundDepthThreshold <= 0) {
            return false;
        }

        if (isBelowUndergroundThreshold(boundingBox.minY(), undergroundDepthThreshold)) {
            return true;
        }

        if (level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }

        // An unknown surface is passed as Integer.MIN_VALUE, which isBelowTrimmedSurface treats as
        // no surface and answers false.
        Integer surfaceReferenceY = estimateTrimmedSurfaceY(level, boundingBox);
        return isBelowTrimmedSurface(
            boundingBox.maxY(),
            surfaceReferenceY != null ? surfaceReferenceY : Integer.MIN_VALUE,
            undergroundDepthThreshold
        );
    }

    /**
     * Per-position variant that uses a surface height supplied by the caller. Underground sources,
     * and positions in any dimension other than the overworld, always use the underground style.
     * In the overworld a position also uses it when it is below the absolute threshold or
     * threshold blocks under the surface.
     */
    static boolean shouldUseUndergroundStyle(
        Level level,
        BlockPos pos,
        boolean sourceUnderground,
        int surfaceReferenceY
    ) {
        if (sourceUnderground) {
            return true;
        }

        if (level == null || pos == null) {
            return false;
        }

        if (!level.dimension().equals(Level.OVERWORLD)) {
            return true;
        }

        int undergroundDepthThreshold = ModConfig.getInstance().undergroundDepthThreshold;
        return matchesUndergroundThreshold(pos.getY(), surfaceReferenceY, undergroundDepthThreshold);
    }

    private static boolean matchesUndergroundThreshold(int y, int surfaceReferenceY, int undergroundDepthThreshold) {
        return isBelowUndergroundThreshold(y, undergroundDepthThreshold)
            || isBelowTrimmedSurface(y, surfaceReferenceY, undergroundDepthThreshold);
    }

    /**
     * Absolute test: with threshold 10, y 9 qualifies and y 10 does not. The same threshold value
     * serves here as an absolute Y and elsewhere as a depth.
     */
    private static boolean isBelowUndergroundThreshold(int y, int undergroundDepthThreshold) {
        return undergroundDepthThreshold > 0 && y < undergroundDepthThreshold;
    }

    /**
     * Relative test that includes its limit: a surface of 70 and a threshold of 10 match y 60 or
     * lower. Integer.MIN_VALUE as the surface marks it unknown and stops the test before the
     * subtraction, which would otherwise overflow.
     */
    private static boolean isBelowTrimmedSurface(int y, int surfaceReferenceY, int undergroundDepthThreshold) {
        return undergroundDepthThreshold > 0
            && surfaceReferenceY != Integer.MIN_VALUE
            && y <= surfaceReferenceY - undergroundDepthThreshold;
    }

    /**
     * Tight containment test with small fixed margins. Underground structures get one block around
     * the sides, one below and two above; surface structures get none at the sides, one below and
     * one above.
     */
    static boolean isInsideStructureBounds(
        BlockPos pos,
        BoundingBox fallbackBoundingBox,
        List<BoundingBox> pieceBoundingBoxes,
        boolean undergroundStructure
    ) {
        if (pos == null || fallbackBoundingBox == null) {
            return false;
        }

        int boundsHorizontalPadding;
        int boundsBelowPadding;
        int boundsAbovePadding;

        if (undergroundStructure) {
            boundsHorizontalPadding = 1;
            boundsBelowPadding = 1;
            boundsAbovePadding = 2;
        } else {
            boundsHorizontalPadding = 0;
            boundsBelowPadding = 1;
            boundsAbovePadding = 1;
        }

        return isWithinAnyBoundingBox(
            pos,
            pieceBoundingBoxes,
            fallbackBoundingBox,
            boundsHorizontalPadding,
            boundsBelowPadding,
            boundsAbovePadding
        );
    }

    /**
     * Wider proximity test whose margin grows with the structure. The range is a configured
     * percentage of the overall box radius, with a minimum. Outside the overworld, or in
     * underground style, the same range pads every side; at the surface it pads the sides fully
     * and the vertical margins are derived from it separately.
     */
    static boolean isWithinDetectionRange(
        Level level,
        BlockPos pos,
        BoundingBox fallbackBoundingBox,
        List<BoundingBox> pieceBoundingBoxes,
        boolean sourceUnderground,
        int surfaceReferenceY
    ) {
        if (pos == null || fallbackBoundingBox == null) {
            return false;
        }

        boolean isOverworld = level != null && level.dimension().equals(Level.OVERWORLD);
        boolean undergroundStyle = shouldUseUndergroundStyle(level, pos, sourceUnderground, surfaceReferenceY);
        int detectionPercent = getConfiguredDetectionPercent(level, undergroundStyle);
        int structureRadius = getStructureHorizontalRadius(fallbackBoundingBox);
        // Example: a box 21 by 11 blocks wide has radius 10, and at 150 percent in the overworld
        // surface style the range is 15.
        int detectionRange = computeDetectionRange(detectionPercent, structureRadius, undergroundStyle, !isOverworld);

        if (!isOverworld || undergroundStyle) {
            return isWithinAnyBoundingBox(
                pos,
                pieceBoundingBoxes,
                fallbackBoundingBox,
                detectionRange,
                detectionRange,
                detectionRange
            );
        }

        // A zero or negative percent yields a zero range, so only plain containment remains for
        // the surface case.
        if (detectionRange <= 0) {
            return isWithinAnyBoundingBox(pos, pieceBoundingBoxes, fallbackBoundingBox, 0, 0, 0);
        }

        // The margin below is range/48 capped at 2; the margin above is range/2 + 4 kept between 8
        // and 24. Range 15 gives 0 below and 11 above; range 100 gives 2 below and 24 above.
        int detectionBelowPadding = Math.min(2, Math.max(0, detectionRange / 48));
        int detectionAbovePadding = Math.max(8, Math.min(24, detectionRange / 2 + 4));
        return isWithinAnyBoundingBox(
            pos,
            pieceBoundingBoxes,
            fallbackBoundingBox,
            detectionRange,
            detectionBelowPadding,
            detectionAbovePadding
        );
    }

    /**
     * The overworld picks the underground or above-ground percentage by style; every other
     * dimension, and a null level, uses the other-dimension value. Negative values clamp to 0.
     */
    private static int getConfiguredDetectionPercent(Level level, boolean undergroundStyle) {
        ModConfig config = ModConfig.getInstance();
        if (level != null && level.dimension().equals(Level.OVERWORLD)) {
            return Math.max(
                0,
                undergroundStyle
                    ? config.detectionRangeUnderground
                    : config.detectionRangeAboveGround
            );
        }

        return Math.max(0, config.detectionRangeOtherDimension);
    }

    /**
     * Rounds radius times percent over 100, then raises the result to a minimum of 8 for
     * underground or non-overworld and 12 for the overworld surface. Radius 10 at 50 percent gives
     * 5, which is lifted to 12. A non-positive percent returns 0 before the minimum applies.
     */
    private static int computeDetectionRange(
        int detectionPercent,
        int structureRadius,
        boolean undergroundStyle,
        boolean nonOverworld
    ) {
        if (detectionPercent <= 0) {
            return 0;
        }

        int baseRange = (int) Math.round(structureRadius * detectionPercent / 100.0d);
        int minRange = undergroundStyle || nonOverworld ? 8 : 12;
        return Math.max(baseRange, minRange);
    }

    /**
     * Half the larger horizontal extent, counting coordinates inclusively and using integer
     * division, and never below 1. minX 0 to maxX 20 gives a width of 21 and a radius of 10.
     */
    private static int getStructureHorizontalRadius(BoundingBox fallbackBoundingBox) {
        int sizeX = fallbackBoundingBox.maxX() - fallbackBoundingBox.minX() + 1;
        int sizeZ = fallbackBoundingBox.maxZ() - fallbackBoundingBox.minZ() + 1;
        return Math.max(1, Math.max(sizeX, sizeZ) / 2);
    }

    /**
     * Largest of the box radius, the widest piece radius and any observed or hinted radius for the
     * id; a null id contributes no hint.
     */
    private static int getEffectiveStructureHorizontalRadius(
        String structureId,
        BoundingBox fallbackBoundingBox,
        List<BoundingBox> pieceBoundingBoxes
    ) {
        int structureRadius = getStructureHorizontalRadius(fallbackBoundingBox);
        Integer pieceRadius = getRepresentativePieceHorizontalRadius(pieceBoundingBoxes);
        if (pieceRadius != null && pieceRadius > 0) {
            structureRadius = Math.max(structureRadius, pieceRadius);
        }

        Integer hintRadius = getKnownOrObservedStructureHorizontalRadius(structureId);
        if (hintRadius != null && hintRadius > 0) {
            structureRadius = Math.max(structureRadius, hintRadius);
        }

        return structureRadius;
    }

    /**
     * Radius of the widest single piece, or null when there are no pieces or more than 24; null
     * entries are skipped.
     */
    private static Integer getRepresentativePieceHorizontalRadius(List<BoundingBox> pieceBoundingBoxes) {
        if (pieceBoundingBoxes == null || pieceBoundingBoxes.isEmpty()) {
            return null;
        }

        if (pieceBoundingBoxes.size() > PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT) {
            return null;
        }

        Integer bestRadius = null;
        for (BoundingBox pieceBoundingBox : pieceBoundingBoxes) {
            if (pieceBoundingBox == null) {
                continue;
            }

            int pieceRadius = getStructureHorizontalRadius(pieceBoundingBox);
            if (pieceRadius <= 0) {
                continue;
            }

            bestRadius = bestRadius == null ? pieceRadius : Math.max(bestRadius, pieceRadius);
        }

        return bestRadius;
    }

    /**
     * The position must first lie in the padded overall box. With no piece list that alone
     * decides; otherwise it must also lie in at least one padded piece, so gaps between pieces are
     * excluded.
     */
    private static boolean isWithinAnyBoundingBox(
        BlockPos pos,
        List<BoundingBox> pieceBoundingBoxes,
        BoundingBox fallbackBoundingBox,
        int horizontalPadding,
        int belowPadding,
        int abovePadding
    ) {
        if (!isInsideExpandedBoundingBox(
            pos,
            fallbackBoundingBox,
            horizontalPadding,
            belowPadding,
            abovePadding
        )) {
            return false;
        }

        if (pieceBoundingBoxes == null || pieceBoundingBoxes.isEmpty()) {
            return true;
        }

        for (BoundingBox pieceBoundingBox : pieceBoundingBoxes) {
            if (isInsideExpandedBoundingBox(
                pos,
                pieceBoundingBox,
                horizontalPadding,
                belowPadding,
                abovePadding
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inclusive bounds widened by the given margins; the horizontal margin applies to X and Z on
     * both sides.
     */
    private static boolean isInsideExpandedBoundingBox(
        BlockPos pos,
        BoundingBox boundingBox,
        int horizontalPadding,
        int belowPadding,
        int abovePadding
    ) {
        return pos.getX() >= boundingBox.minX() - horizontalPadding
            && pos.getX() <= boundingBox.maxX() + horizontalPadding
            && pos.getY() >= boundingBox.minY() - belowPadding
            && pos.getY() <= boundingBox.maxY() + abovePadding
            && pos.getZ() >= boundingBox.minZ() - horizontalPadding
            && pos.getZ() <= boundingBox.maxZ() + horizontalPadding;
    }

    /**
     * Lowercases the path and tests each rule. Slashes are not separators, so overworld/cave_house
     * matches no rule, whereas abandoned_mineshaft matches mineshaft through the _mineshaft suffix
     * form.
     */
    private static boolean matchesUndergroundPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }

        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String rule : FALLBACK_UNDERGROUND_STRUCTURE_RULES) {
            if (matchesStructureRule(lowerPath, rule)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a cached surface estimate for the box, or samples a new one. Entries are keyed by
     * dimension and all six box coordinates and stay valid up to their expiry tick. A null result
     * is cached too, so a box with no usable samples is not sampled again within the expiry
     * period.
     */
    private static Integer estimateTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        if (level == null || boundingBox == null || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }

        long gameTime = getCompatibleCacheTickTime(level);
        SurfaceSampleKey cacheKey = new SurfaceSampleKey(
            level.dimension().identifier().toString(),
            boundingBox.minX(),
            boundingBox.minY(),
            boundingBox.minZ(),
            boundingBox.maxX(),
            boundingBox.maxY(),
            boundingBox.maxZ()
        );
        SurfaceSampleCacheEntry cachedEntry = SURFACE_SAMPLE_CACHE.get(cacheKey);
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.surfaceY();
        }

        Integer sampledSurfaceY = sampleTrimmedSurfaceY(level, boundingBox);
        // Pruning happens before the insert, so the map does not keep growing past the cap.
        if (SURFACE_SAMPLE_CACHE.size() >= MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            pruneSurfaceSampleCache(gameTime);
        }

        SURFACE_SAMPLE_CACHE.put(cacheKey, new SurfaceSampleCacheEntry(
            sampledSurfaceY,
            gameTime + SURFACE_SAMPLE_CACHE_TTL_TICKS
        ));
        return sampledSurfaceY;
    }

    /**
     * Samples a 5 by 5 grid spread evenly across the box's X and Z range and records the top block
     * height of each column. Grass-topped columns are averaged on their own when any exist;
     * otherwise all columns are used. Both averages first drop some of the highest heights, so a
     * few tall columns raise the estimate less.
     */
    private static Integer sampleTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        List<Integer> grassSurfaceHeights = new ArrayList<>();
        List<Integer> fallbackSurfaceHeights = new ArrayList<>();

        for (int xSample = 0; xSample < SURFACE_SAMPLE_GRID_SIZE; xSample++) {
            int worldX = interpolateSample(boundingBox.minX(), boundingBox.maxX(), xSample, SURFACE_SAMPLE_GRID_SIZE);
            for (int zSample = 0; zSample < SURFACE_SAMPLE_GRID_SIZE; zSample++) {
                int worldZ = interpolateSample(boundingBox.minZ(), boundingBox.maxZ(), zSample, SURFACE_SAMPLE_GRID_SIZE);
                int surfaceBlockY = getSurfaceBlockY(level, worldX, worldZ);
                if (surfaceBlockY == Integer.MIN_VALUE) {
                    continue;
                }

                fallbackSurfaceHeights.add(surfaceBlockY);
                if (isGrassLike(level, worldX, surfaceBlockY, worldZ)) {
                    grassSurfaceHeights.add(surfaceBlockY);
                }
            }
        }

        // Grass heights take priority even if only one sampled column was grass.
        Integer grassAverage = trimmedAverage(grassSurfaceHeights, SURFACE_GRASS_TRIM_TOP_COUNT);
        if (grassAverage != null) {
            return grassAverage;
        }

        return trimmedAverage(fallbackSurfaceHeights, SURFACE_FALLBACK_TRIM_TOP_COUNT);
    }

    /**
     * MOTION_BLOCKING_NO_LEAVES gives the first free Y above the column, ignoring leaves;
     * subtracting 1 gives the top block itself.
     */
    private static int getSurfaceBlockY(Level level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * Counts the grass block itself and any registered block whose path ends in grass_block, so
     * blocks from other namespaces with that suffix also count.
     */
    private static boolean isGrassLike(Level level, int x, int y, int z) {
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        if (state.is(Blocks.GRASS_BLOCK)) {
            return true;
        }

        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return blockId != null && blockId.getPath().endsWith("grass_block");
    }

    /**
     * Sorts ascending, drops up to maxTrimTopCount of the highest values, and averages the rest
     * with half-up rounding. Fewer than 6 values trim nothing; otherwise size/5 (at least 1) is
     * capped by the limit. With 25 grass samples, 5 is capped to 3 and 22 remain; with 6 samples,
     * 1 is dropped. A null or empty list returns null.
     */
    private static Integer trimmedAverage(List<Integer> values, int maxTrimTopCount) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int trimTopCount = sorted.size() >= 6
            ? Math.min(maxTrimTopCount, Math.max(1, sorted.size() / 5))
            : 0;
        // At least one value is kept, so the division never sees zero.
        int endExclusive = Math.max(1, sorted.size() - trimTopCount);
        long sum = 0L;
        for (int i = 0; i < endExclusive; i++) {
            sum += sorted.get(i);
        }

        return (int) Math.round((double) sum / endExclusive);
    }

    /**
     * Spreads sample indices evenly from min to max, both included. For min 0, max 10 and 5
     * samples the positions are 0, 3, 5, 8 and 10, because 2.5 and 7.5 round up. A box with no
     * extent on this axis, or a single sample, returns min.
     */
    private static int interpolateSample(int min, int max, int index, int sampleCount) {
        if (sampleCount <= 1 || min >= max) {
            return min;
        }

        return min + (int) Math.round(((max - min) * (index / (double) (sampleCount - 1))));
    }

    /**
     * Removes expired entries first. If the map is still at or above the cap, it removes just
     * enough further entries to leave one slot free for the coming insert. These are taken in the
     * map's key iteration order, which for ConcurrentHashMap is not oldest first.
     */
    private static void pruneSurfaceSampleCache(long gameTime) {
        SURFACE_SAMPLE_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtGameTime() < gameTime);
        if (SURFACE_SAMPLE_CACHE.size() < MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            return;
        }

        int overflow = SURFACE_SAMPLE_CACHE.size() - MAX_SURFACE_SAMPLE_CACHE_ENTRIES + 1;
        Iterator<SurfaceSampleKey> iterator = SURFACE_SAMPLE_CACHE.keySet().iterator();
        while (iterator.hasNext() && overflow-- > 0) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Cache key for one exact box in one dimension; record equality compares all seven components.
     */
    private record SurfaceSampleKey(
        String dimensionId,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
    }

    /**
     * Cached surface height, null when nothing was sampled, and the tick after which it is stale.
     */
    private record SurfaceSampleCacheEntry(
        Integer surfaceY,
        long expiresAtGameTime
    ) {
    }

    /**
     * Token match on a lowercased path. A rule ending in _ is a prefix test and one starting with
     * _ is a suffix test. Any other rule must equal the path or appear as a segment bounded by
     * underscores or the path's ends. Rule village matches village, village_plains, desert_village
     * and old_village_ruins, but not villages. Null inputs or an empty rule never match.
     */
    private static boolean matchesStructureRule(String lowerPath, String rule) {
        if (lowerPath == null || rule == null || rule.isEmpty()) {
            return false;
        }

        if (rule.endsWith("_")) {
            return lowerPath.startsWith(rule);
        }

        if (rule.startsWith("_")) {
            return lowerPath.endsWith(rule);
        }

        return lowerPath.equals(rule)
            || lowerPath.startsWith(rule + "_")
            || lowerPath.endsWith("_" + rule)
            || lowerPath.contains("_" + rule + "_");
    }

    /**
     * Pfad-Regeln, anhand derer eine Struktur unabhängig von ihrer Höhenlage als unterirdisch gilt.
     */
    private static final Set<String> FALLBACK_UNDERGROUND_STRUCTURE_RULES = Set.of(
        // Unterirdische oder teilweise verschüttete Strukturen
        "mineshaft",
        "mineshaft_mesa",
        "stronghold",
        "dungeon",
        "cave_dungeon",
        "underground",
        "underground_cabin",
        "ancient_city",
        "trial_chambers",
        "trial_chamber",
        "trail_ruins",
        "shipwreck",
        "shipwreck_beached",
        "ocean_ruin",
        "ruined_portal",
        "geode",
        "fossil",
        "nether_fossil",

        // Generische Untergrund-Hinweise
        "cave",
        "cavern",
        "catacomb",
        "crypt",
        "sewer",
        "burrow",
        "grotto",
        "deepslate_dungeon",
        "fungal_cavern",
        "mushroom_cavern",
        "crimson_mineshaft",
        "nether_geode",
        "deep_dark",
        "depths"
    );

}
