/*
 * Runs structure detection on the server for every online player and tells each client which
 * structure, if any, the player is in or close to. Each chunk gets a list of structure candidates,
 * built from its structure references, or from its own starts when it has no references, then
 * filtered by config rules, sorted by priority and cached for a fixed number of game ticks. A
 * handler at the end of each server tick walks through a slice of the players, reuses per-player
 * state to skip checks, and caps how many full detections run per tick. syncPlayerDetectionState
 * sends a packet only when the result changes. Joining players get the server's style settings, a
 * config change clears every derived cache, and detectStructureSnapshot lets other code run the
 * same lookup through the static instance.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All detection state lives in instance fields of the object that onInitialize stores in the
 * static instance, so every tick handler and snapshot call shares the same caches.
 */
public class FirstStepsServerMod implements ModInitializer {
    // 单例实例（供外部调用 detectStructureSnapshot）
    private static FirstStepsServerMod instance;

    /**
     * Lifetime in game ticks of a cached chunk candidate list that holds at least one candidate.
     */
    private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 1200;
    /**
     * A chunk with no candidates is cached for only 40 ticks, so it is rebuilt much sooner than a
     * chunk with candidates (1200 ticks).
     */
    private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 40;
    /**
     * Once the chunk cache holds this many entries, a cache miss may prune it, but at most once
     * per CHUNK_CACHE_PRUNE_INTERVAL_TICKS.
     */
    private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
    /**
     * A radius of 1 means the 3x3 block of chunks around the player; the 8 neighbours are searched
     * only when the player's own chunk yields nothing.
     */
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
    /**
     * The player must stay in the same dimension, chunk column and 16-block section for this many
     * ticks before a full detection runs.
     */
    private static final int SERVER_CHUNK_STABLE_TICKS = 4;
    /**
     * Length in blocks of the single look ray cast by hasDirectLookAtStructure.
     */
    private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0D;
    /**
     * Number of piece boxes nearest the player that are tested for visibility; the above-ground
     * limit is currently the same value.
     */
    private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 4;
    private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 4;
    /**
     * Cap on the piece boxes stored per structure; larger structures are thinned by
     * selectRepresentativePieceBoxes.
     */
    private static final int MAX_RECORDED_PIECE_BOXES = 96;
    /**
     * The reference path of buildChunkCandidates returns as soon as it has collected this many
     * candidates.
     */
    private static final int MAX_CANDIDATES_PER_CHUNK = 32;
    /**
     * Minimum ticks between full checks for fast and very fast players; each raises the configured
     * interval but never lowers it.
     */
    private static final int FAST_MOVE_CHECK_INTERVAL = 100;
    private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 180;
    /**
     * Ticks a remembered structure is trusted before the tick loop falls through to a full
     * detection again; the two slower variants below are returned by
     * getActiveStructureVisibilityRecheckInterval.
     */
    private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 20;
    private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 40;
    private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 60;
    /**
     * Both thresholds are squared so they can be compared with the squared horizontal delta
     * movement without a square root: 0.35 blocks/tick gives 0.1225 and 0.90 gives 0.81.
     */
    private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.35D * 0.35D;
    private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.90D * 0.90D;
    private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;
    /**
     * Budget of detectStructure calls shared by all players within one tick; serverDetectionCount
     * resets to zero at the start of every tick.
     */
    private static final int MAX_DETECTIONS_PER_TICK = 16;
    /**
     * Size of the round-robin window of players handled per tick; playerScanOffset marks where the
     * next tick's window starts.
     */
    private static final int MAX_PLAYERS_PER_TICK = 20;

    private int serverDetectionCount = 0;
    private int playerScanOffset = 0;
    
    /**
     * Verdict caches keyed by the "namespace:path" string; they are cleared on config change and
     * per id by invalidateStructureFilterCaches.
     */
    private final Map<String, Boolean> smallStructureCache = new HashMap<>();
    private final Map<String, Boolean> disabledStructureCache = new HashMap<>();
    private final Map<String, Integer> priorityCache = new HashMap<>();
    /**
     * Candidate lists per dimension and chunk; entries carry their own expiry game time.
     */
    private final Map<ChunkCacheKey, ChunkStructureCacheEntry> chunkStructureCache = new HashMap<>();
    /**
     * The last structure id and visibility actually sent to each player; syncPlayerDetectionState
     * compares against these to avoid duplicate packets.
     */
    private final Map<UUID, String> playerLastStructure = new HashMap<>();
    private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
    /**
     * The latest detection result per player, together with the dimension, chunk and section it
     * was computed for and the tick it was computed on.
     */
    private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
    /**
     * The position at which each player was first seen in their current chunk section, used to
     * wait until the player settles before detecting.
     */
    private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
    /**
     * The structure each player was last detected in, used as a shortcut so detection does not
     * rerun while the player stays inside it.
     */
    private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
    /**
     * Game time before which a cache miss will not prune again, even if the cache is full.
     */
    private long nextChunkCachePruneGameTime = 0L;

    private String describePlayer(ServerPlayer player) {
        return player.getName().getString() + "(" + player.getUUID() + ")";
    }

    private String describePos(BlockPos pos) {
        return pos == null ? "null" : pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
        return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
    }

    private String describeStructureCandidate(StructureCandidate candidate) {
        if (candidate == null) {
            return "null";
        }
        BoundingBox box = candidate.boundingBox();
        return candidate.id() + " box=[" + box.minX() + "," + box.minY() + "," + box.minZ()
            + " -> " + box.maxX() + "," + box.maxY() + "," + box.maxZ() + "] priority=" + candidate.priority();
    }

    private String describeDetectionState(PlayerDetectionState state) {
        if (state == null) {
            return "null";
        }
        return "dim=" + state.dimensionId()
            + ", chunkKey=" + state.chunkKey()
            + ", sectionY=" + state.sectionY()
            + ", structure=" + state.structureId()
            + ", checkedTick=" + state.checkedTick();
    }

    /**
     * Messages are forwarded only in debug mode; callers that build many arguments also check
     * isDebugEnabled first, so the work of building those arguments is skipped too.
     */
    private void logServer(String message, Object... args) {
        if (FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("server " + message, args);
        }
    }

    /**
     * Unlike logServer, errors are logged whether or not debug mode is on.
     */
    private void logServerError(String message, Throwable throwable) {
        FirstStepLog.error("server " + message, throwable);
    }

    // 复用的结构ID缓存，避免每次都重新拿 Registry 并搜索
    private final Map<Structure, Identifier> structureIdCache = new HashMap<>();
    
    /**
     * containsKey is used instead of a null check because failed lookups are cached as null as
     * well, so an unknown structure is looked up in the registry only once. This map is not
     * cleared on config change.
     */
    private Identifier getCachedStructureId(ServerLevel level, Structure structure) {
        if (structureIdCache.containsKey(structure)) {
            return structureIdCache.get(structure);
        }
        try {
            Optional<Registry<Structure>> opt = level.registryAccess().lookup(Registries.STRUCTURE);
            if (opt.isPresent()) {
                Identifier id = opt.get().getKey(structure);
                structureIdCache.put(structure, id);
                return id;
            }
        } catch (Exception ignored) {
        }
        structureIdCache.put(structure, null);
        return null;
    }

    /**
     * Packs chunkX into the high 32 bits and chunkZ into the low 32 bits; the mask stops a
     * negative chunkZ from sign-extending into the high half. Example: chunkX=1, chunkZ=-1 gives
     * 0x1_00000000 ^ 0xFFFFFFFF = 0x1FFFFFFFF.
     */
    private long toChunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    /**
     * Sound counts as off for a null or blank id, for "minecraft:empty", or for a volume of zero
     * or below.
     */
    private boolean isSoundDisabled(String soundId, int volume) {
        return soundId == null
            || soundId.isBlank()
            || "minecraft:empty".equals(soundId)
            || volume <= 0;
    }

    /**
     * Normalises an id for the filter rules: both parts are lowercased, a null or blank namespace
     * becomes "minecraft", and a null path becomes empty; for example ("", "Igloo") gives
     * "minecraft:igloo".
     */
    private String toStructureId(String ns, String path) {
        String namespace = ns == null || ns.isBlank() ? "minecraft" : ns.toLowerCase(Locale.ROOT);
        String structurePath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return namespace + ":" + structurePath;
    }

    private boolean isAutoDisabledSmallStructureBySetting(String ns, String path) {
        return StructureFilterRules.isAutoDisabledSmallStructureId(toStructureId(ns, path));
    }

    /**
     * True only when the config has an entry under the exact "ns:path" key that turns on the
     * title, the subtitle or an audible sound. An entry's null showTitle or showSubtitle counts as
     * off here, and the volume falls back to the global soundVolume.
     */
    private boolean hasEnabledStructurePersonalization(String ns, String path) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || cfg.customStructures == null) {
            return false;
        }

        // The lookup key is not lowercased, unlike toStructureId, so it must match the config
        // key's case exactly.
        ModConfig.Personalization p = cfg.customStructures.get(ns + ":" + path);
        if (p == null) {
            return false;
        }

        int effectiveVolume = p.volume != null ? p.volume : cfg.soundVolume;
        boolean soundEnabled = p.sound != null
            && !p.sound.isBlank()
            && !"minecraft:empty".equals(p.sound)
            && effectiveVolume > 0;
        return Boolean.TRUE.equals(p.showTitle)
            || Boolean.TRUE.equals(p.showSubtitle)
            || soundEnabled;
    }

    private boolean isStructureDisabledByDefault(String ns, String path) {
        return isAutoDisabledSmallStructureBySetting(ns, path);
    }

    /**
     * Resolves each of title, subtitle and sound in three steps: the per-structure value if set,
     * otherwise off when the structure is auto-disabled by default, otherwise the global setting.
     * Detection is disabled only when all three end up off. Example: an auto-disabled structure
     * whose entry sets showTitle=true still has its title on, so it is detected.
     */
    private boolean isStructureDetectionDisabled(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (disabledStructureCache.containsKey(cacheKey)) {
            return disabledStructureCache.get(cacheKey);
        }

        ModConfig cfg = ModConfig.getInstance();
        ModConfig.Personalization p = cfg != null && cfg.customStructures != null ? cfg.customStructures.get(cacheKey) : null;
        boolean disabledByDefault = isStructureDisabledByDefault(ns, path);

        // A null config leaves every global fallback off, so without a config only per-structure
        // values can enable a structure.
        boolean shouldShowTitle = p != null && p.showTitle != null
            ? p.showTitle
            : disabledByDefault ? false : cfg != null && cfg.showTitle;
        boolean shouldShowSubtitle = p != null && p.showSubtitle != null
            ? p.showSubtitle
            : disabledByDefault ? false : cfg != null && cfg.showSubtitle;

        // Any non-null per-structure sound counts as set, even a blank one, and isSoundDisabled
        // then judges it together with the resolved volume.
        boolean hasPersonalizedSound = p != null && p.sound != null;
        String soundId = hasPersonalizedSound
            ? p.sound
            : disabledByDefault ? "" : cfg != null ? cfg.enterSound : "";
        int effectiveVolume = p != null && p.volume != null ? p.volume : cfg != null ? cfg.soundVolume : 0;
        boolean soundEnabled = !this.isSoundDisabled(soundId, effectiveVolume);

        boolean result = !shouldShowTitle && !shouldShowSubtitle && !soundEnabled;
        disabledStructureCache.put(cacheKey, result);
        return result;
    }

    /**
     * Called when the observed size of a structure changes, so the next size-dependent lookup
     * recomputes; priorities are kept because they depend only on the id.
     */
    private void invalidateStructureFilterCaches(Identifier id) {
        if (id == null) {
            return;
        }

        String cacheKey = id.toString().toLowerCase(Locale.ROOT);
        smallStructureCache.remove(cacheKey);
        disabledStructureCache.remove(cacheKey);
    }

    /**
     * A structure whose personalization turns something on is never hidden by size; otherwise the
     * rule decides from the id string, the whole box and the piece boxes, and a null id is passed
     * on as null.
     */
    private boolean isAutoHiddenSmallStructure(Identifier id, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        if (id != null && hasEnabledStructurePersonalization(id.getNamespace(), id.getPath())) {
            return false;
        }

        return StructureFilterRules.isAutoHiddenSmallStructure(
            id != null ? id.toString() : null,
            boundingBox,
            pieceBoxes
        );
    }

    /**
     * A structure counts as small when its detection is disabled outright, or, when no
     * personalization enables it, when the size setting auto-disables its id. The result is cached
     * under the "ns:path" key.
     */
    private boolean isSmallStructure(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (smallStructureCache.containsKey(cacheKey)) {
            return smallStructureCache.get(cacheKey);
        }

        boolean result = false;
        if (isStructureDetectionDisabled(ns, path)) {
            // 关键：当某结构不会被检测时，不参与视野/隐藏/可见性计算。
            result = true;
        } else if (!hasEnabledStructurePersonalization(ns, path)) {
            result = isAutoDisabledSmallStructureBySetting(ns, path);
        }

        smallStructureCache.put(cacheKey, result);
        return result;
    }

    private boolean isUndergroundStructure(String path) {
        return StructureFilterRules.isUndergroundStructure(path);
    }

    /**
     * The level-aware overload also passes the configured depth threshold, so whether a structure
     * counts as underground depends on config as well as on the path.
     */
    private boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path) {
        return StructureFilterRules.isUndergroundStructure(
            level,
            boundingBox,
            path,
            ModConfig.getInstance().undergroundDepthThreshold
        );
    }

    // 获取结构优先级（用于检测顺序，数字越小优先级越高）
    private int getStructurePriority(Identifier id) {
        // Cached by the full id string, so the same path under different namespaces keeps separate
        // entries.
        String cacheKey = id.toString();
        if (priorityCache.containsKey(cacheKey)) {
            return priorityCache.get(cacheKey);
        }
        int result = calculateStructurePriority(id);
        priorityCache.put(cacheKey, result);
        return result;
    }

    /**
     * Two mod namespaces get their own table, whose fallback gives 20 to paths containing
     * settlement-like words and 45 to everything else. Every other namespace, vanilla or not, goes
     * through the vanilla table by path alone, so any structure whose path is "stronghold" gets 2,
     * and unmatched paths get 50.
     */
    private int calculateStructurePriority(Identifier id) {
        String path = id.getPath();
        String ns = id.getNamespace();

        // Qraftfied 群系村庄
        if (ns.equals("qraftyfied")) {
            return switch (path) {
                case "plains", "plains_village", "plains_fort" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station", "station" -> 14;
                case "jungle_tree_village", "jungle_village", "tree_village" -> 15;
                case "desert_outpost", "desert_watchtower" -> 15;
                case "taiga_camp", "taiga_outpost" -> 16;
                case "snowy_camp", "snowy_outpost" -> 16;
                default -> (path.contains("village") || path.contains("fort") || path.contains("station") || path.contains("outpost")) ? 20 : 45;
            };
        }

        if (ns.equals("qrafty")) {
            return switch (path) {
                case "plains", "plains_village" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station" -> 14;
                case "jungle_tree_village", "jungle_village" -> 15;
                default -> (path.contains("village") || path.contains("fort") || path.contains("station")) ? 20 : 45;
            };
        }

        // 原版结构优先级（1最高，50最低）
        return switch (path) {
            case "ancient_city" -> 1;
            case "stronghold" -> 2;
            case "monument" -> 3;
            case "mansion" -> 4;
            case "mineshaft", "mineshaft_mesa" -> 5;
            case "trial_chambers" -> 6;
            case "buried_treasure" -> 7;
            case "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
                 "ruined_portal_nether", "ruined_portal_ocean", "ruined_portal_swamp" -> 8;
            case "shipwreck", "shipwreck_beached" -> 9;
            case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
            case "igloo" -> 11;
            case "desert_pyramid" -> 12;
            case "jungle_pyramid" -> 13;
            case "swamp_hut" -> 14;
            case "pillager_outpost" -> 15;
            case "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "village" -> 16;
            case "nether_fossil" -> 17;
            case "bastion_remnant" -> 18;
            case "fortress" -> 19;
            case "end_city" -> 20;
            default -> 50;
        };
    }

    private boolean isWithinDetectionRange(ServerLevel level,
                                           BlockPos pos,
                                           BoundingBox boundingBox,
                                           List<BoundingBox> pieceBoxes,
                                           boolean isUnderground,
                                           int surfaceY) {
        return StructureFilterRules.isWithinDetectionRange(
            level,
            pos,
            boundingBox,
            pieceBoxes,
            isUnderground,
            surfaceY
        );
    }

    /**
     * Chooses the underground or above-ground style from the player's height relative to the
     * surface, limits the test to the nearest piece boxes, and then accepts either a direct look
     * at a box's outer shell or enough sampled lines of sight.
     */
    private boolean canPlayerSeeStructure(ServerLevel level, ServerPlayer player, StructureCandidate candidate) {
        if (candidate == null) {
            return false;
        }

        int surfaceY = this.getSurfaceYForDetection(level, player.blockPosition());
        boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(
            level,
            player.blockPosition(),
            candidate.underground(),
            surfaceY
        );
        List<BoundingBox> visibilityBoxes = this.getVisibilityBoxes(candidate, player.blockPosition(), undergroundStyle);
        boolean playerInsideStructure = this.isPlayerInsideStructureBounds(
            player.blockPosition(),
            candidate.boundingBox(),
            candidate.pieceBoxes(),
            undergroundStyle
        );
        return this.hasDirectLookAtStructure(level, player, visibilityBoxes)
            || this.hasLineOfSightToStructure(level, player, visibilityBoxes, undergroundStyle, playerInsideStructure);
    }

    private boolean isPlayerInsideStructureBounds(BlockPos pos,
                                                  BoundingBox structureBox,
                                                  List<BoundingBox> pieceBoxes,
                                                  boolean undergroundStyle) {
        return StructureFilterRules.isInsideStructureBounds(pos, structureBox, pieceBoxes, undergroundStyle);
    }

    /**
     * Each sample point must lie within a forward cone, with minDot as the cosine of the widest
     * allowed angle; the point is then ray-traced against block outlines, ignoring fluids. It
     * counts as seen when the first block hit lies inside the box.
     */
    private boolean hasLineOfSightToStructure(ServerLevel level,
                                               ServerPlayer player,
                                               List<BoundingBox> visibilityBoxes,
                                               boolean isUnderground,
                                               boolean playerInsideStructure) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        // A minDot of 0 allows the whole front half-space when the player is inside; 0.15 and 0.10
        // narrow the cone to about 81 and 84 degrees from the look direction.
        double minDot = playerInsideStructure ? 0.0D : isUnderground ? 0.15D : 0.10D;
        int visibleSamples = 0;
        // Only an underground structure seen from outside needs two visible samples; every other
        // case needs one.
        int requiredVisibleSamples = isUnderground
            ? (playerInsideStructure ? 1 : 2)
            : 1;

        for (BoundingBox visibilityBox : visibilityBoxes) {
            for (Vec3 sample : this.buildStructureVisibilitySamples(
                eyePos,
                visibilityBox,
                isUnderground,
                playerInsideStructure
            )) {
                Vec3 toSample = sample.subtract(eyePos);
                double distanceSq = toSample.lengthSqr();
                // A sample within 0.01 blocks of the eye counts as visible without tracing, since
                // it gives no usable direction.
                if (distanceSq < 1.0E-4D) {
                    if (++visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                    continue;
                }

                double dot = lookVec.dot(toSample.normalize());
                if (dot < minDot) {
                    continue;
                }

                BlockHitResult hit = level.clip(new ClipContext(
                    eyePos,
                    sample,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player
                ));

                // A MISS result, where the ray reached the sample without hitting a block, does
                // not count, so a sample counts only when a real block inside the box is hit; the
                // box is padded by one block when the player is inside.
                if (hit.getType() == HitResult.Type.BLOCK
                    && isInsideBoundingBox(hit.getBlockPos(), visibilityBox, playerInsideStructure ? 1 : 0)) {
                    if (++visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Casts one ray 128 blocks along the look direction through block outlines, ignoring fluids,
     * and succeeds only if the first block hit lies on the outer shell of one of the boxes, not
     * deep inside it.
     */
    private boolean hasDirectLookAtStructure(ServerLevel level, ServerPlayer player, List<BoundingBox> visibilityBoxes) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 traceEnd = eyePos.add(player.getLookAngle().scale(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
        BlockHitResult hit = level.clip(new ClipContext(
            eyePos,
            traceEnd,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player
        ));

        return hit.getType() == HitResult.Type.BLOCK
            && isOnAnyBoundingBoxSurface(hit.getBlockPos(), visibilityBoxes);
    }

    /**
     * Sorts a copy of the piece boxes by squared distance from the player and keeps the nearest
     * ones up to the limit. A structure without piece boxes is tested as its single overall box.
     */
    private List<BoundingBox> getVisibilityBoxes(StructureCandidate candidate, BlockPos playerPos, boolean isUnderground) {
        if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<BoundingBox> orderedBoxes = new ArrayList<>(candidate.pieceBoxes());
        orderedBoxes.sort(Comparator.comparingDouble(box -> this.distanceToBoundingBoxSqr(playerPos, box)));
        int limit = Math.min(isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT, orderedBoxes.size());
        if (limit <= 0) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            selected.add(orderedBoxes.get(i));
        }

        return List.copyOf(selected);
    }

    private boolean isOnAnyBoundingBoxSurface(BlockPos pos, List<BoundingBox> boundingBoxes) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isOnBoundingBoxSurface(pos, boundingBox)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The position must be inside the box, edges included, and on at least one face plane; for a
     * box spanning 0..10 on every axis, (0,5,5) is on the surface but (5,5,5) is not.
     */
    private boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (!isInsideBoundingBox(pos, boundingBox, 0)) {
            return false;
        }

        return pos.getX() == boundingBox.minX() || pos.getX() == boundingBox.maxX()
            || pos.getY() == boundingBox.minY() || pos.getY() == boundingBox.maxY()
            || pos.getZ() == boundingBox.minZ() || pos.getZ() == boundingBox.maxZ();
    }

    /**
     * Gathers the non-null piece boxes of the start and swallows any exception while reading
     * pieces. An empty result falls back to the overall box, or to an empty list if that is null
     * too; more than 96 boxes are thinned. Every return is an immutable copy.
     */
    private List<BoundingBox> collectPieceBoxes(StructureStart start, BoundingBox fallbackBox) {
        ArrayList<BoundingBox> boxes = new ArrayList<>();
        if (start != null) {
            try {
                for (StructurePiece piece : start.getPieces()) {
                    if (piece == null) {
                        continue;
                    }

                    BoundingBox pieceBox = piece.getBoundingBox();
                    if (pieceBox != null) {
                        boxes.add(pieceBox);
                    }
                }
            } catch (Exception ignored) {
                // 某些特殊结构的 piece 列表可能不可用，直接退回到总包围盒
            }
        }

        if (boxes.isEmpty()) {
            if (fallbackBox != null) {
                boxes.add(fallbackBox);
            }
            return List.copyOf(boxes);
        }

        if (boxes.size() <= MAX_RECORDED_PIECE_BOXES) {
            return List.copyOf(boxes);
        }

        return List.copyOf(this.selectRepresentativePieceBoxes(boxes, MAX_RECORDED_PIECE_BOXES));
    }

    /**
     * Fills the limit with boxes at the structure's extremes first and then with evenly spread
     * boxes. With limit 96, edgeQuota = max(8, 8) = 8 for each of the four horizontal extremes and
     * max(4, 4) = 4 for each vertical one, so at most 40 boxes come from extremes. The
     * LinkedHashMap keeps insertion order and merges boxes with identical coordinates.
     */
    private List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        int edgeQuota = Math.max(8, limit / 12);

        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::minX),
            edgeQuota,
            limit
        );
        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::maxX).reversed(),
            edgeQuota,
            limit
        );
        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::minZ),
            edgeQuota,
            limit
        );
        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::maxZ).reversed(),
            edgeQuota,
            limit
        );
        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::minY),
            Math.max(4, edgeQuota / 2),
            limit
        );
        this.addRepresentativeBoxesByComparator(
            selected,
            boxes,
            Comparator.comparingInt(BoundingBox::maxY).reversed(),
            Math.max(4, edgeQuota / 2),
            limit
        );

        this.addEvenlyDistributedBoxes(selected, boxes, limit);

        return new ArrayList<>(selected.values());
    }

    /**
     * Sorts a copy by the given comparator, with full coordinate tie-breakers so equal keys always
     * come out in the same order, and takes boxes from the front. Only boxes that were actually
     * new count toward count, and the pass stops early at the overall limit.
     */
    private void addRepresentativeBoxesByComparator(Map<BoundingBoxKey, BoundingBox> selected,
                                                    List<BoundingBox> boxes,
                                                    Comparator<BoundingBox> comparator,
                                                    int count,
                                                    int limit) {
        if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
            return;
        }

        ArrayList<BoundingBox> ordered = new ArrayList<>(boxes);
        ordered.sort(
            comparator
                .thenComparingInt(BoundingBox::minX)
                .thenComparingInt(BoundingBox::minY)
                .thenComparingInt(BoundingBox::minZ)
                .thenComparingInt(BoundingBox::maxX)
                .thenComparingInt(BoundingBox::maxY)
                .thenComparingInt(BoundingBox::maxZ)
        );

        int added = 0;
        for (BoundingBox box : ordered) {
            int previousSize = selected.size();
            this.addPieceBoxSelection(selected, box, limit);
            if (selected.size() > previousSize && ++added >= count) {
                break;
            }
            if (selected.size() >= limit) {
                break;
            }
        }
    }

    /**
     * Picks indices at a fixed stride so the remaining slots sample the whole list. Example: 200
     * boxes and 56 free slots give step 200/56 ≈ 3.571, so indices 1, 5, 8 and so on are taken,
     * clamped to 199.
     */
    private void addEvenlyDistributedBoxes(Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, int limit) {
        if (selected.size() >= limit || boxes.isEmpty()) {
            return;
        }

        int remaining = limit - selected.size();
        double step = Math.max(1.0D, (double) boxes.size() / Math.max(1, remaining));
        for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
            int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5D) * step));
            this.addPieceBoxSelection(selected, boxes.get(index), limit);
            if (index >= boxes.size() - 1 && selected.size() >= remaining) {
                break;
            }
        }

        // When stride picks landed on boxes already selected, this pass tops up the remaining
        // slots in list order.
        for (BoundingBox box : boxes) {
            if (selected.size() >= limit) {
                break;
            }
            this.addPieceBoxSelection(selected, box, limit);
        }
    }

    /**
     * Keys on the six coordinates, so two boxes covering the same region take one slot and the
     * first one kept wins.
     */
    private void addPieceBoxSelection(Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
        if (box == null || selected.size() >= limit) {
            return;
        }

        selected.putIfAbsent(
            new BoundingBoxKey(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
            box
        );
    }

    /**
     * Measures the gap along each axis, which is zero when the coordinate lies within the box's
     * range. Example: pos (0,64,0) against a box with x 5..10, y 60..70, z -3..3 gives dx=5, dy=0,
     * dz=0, so 25.
     */
    private double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox boundingBox) {
        double dx = pos.getX() < boundingBox.minX()
            ? boundingBox.minX() - pos.getX()
            : pos.getX() > boundingBox.maxX() ? pos.getX() - boundingBox.maxX() : 0.0D;
        double dy = pos.getY() < boundingBox.minY()
            ? boundingBox.minY() - pos.getY()
            : pos.getY() > boundingBox.maxY() ? pos.getY() - boundingBox.maxY() : 0.0D;
        double dz = pos.getZ() < boundingBox.minZ()
            ? boundingBox.minZ() - pos.getZ()
            : pos.getZ() > boundingBox.maxZ() ? pos.getZ() - boundingBox.maxZ() : 0.0D;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Converts the inclusive block box to continuous bounds by adding 1 to each max. Clamped
     * coordinates track the eye but stay half a block inside; face coordinates sit a quarter block
     * outside the face nearer the eye. Example: x from 0 to 9 gives minX 0, maxX 10, centreX 5,
     * and an eye at x=-3 gives faceX -0.25 and clampedX 0.5.
     */
    private List<Vec3> buildStructureVisibilitySamples(Vec3 eyePos,
                                                       BoundingBox boundingBox,
                                                       boolean isUnderground,
                                                       boolean playerInsideStructure) {
        double minX = boundingBox.minX();
        double minY = boundingBox.minY();
        double minZ = boundingBox.minZ();
        double maxX = boundingBox.maxX() + 1.0D;
        double maxY = boundingBox.maxY() + 1.0D;
        double maxZ = boundingBox.maxZ() + 1.0D;
        double centerX = (minX + maxX) * 0.5D;
        double centerY = (minY + maxY) * 0.5D;
        double centerZ = (minZ + maxZ) * 0.5D;
        double clampedX = this.clampToRange(eyePos.x, minX + 0.5D, maxX - 0.5D);
        double clampedY = this.clampToRange(eyePos.y, minY + 0.5D, maxY - 0.5D);
        double clampedZ = this.clampToRange(eyePos.z, minZ + 0.5D, maxZ - 0.5D);

        double faceX = eyePos.x <= centerX ? minX - 0.25D : maxX + 0.25D;
        double faceZ = eyePos.z <= centerZ ? minZ - 0.25D : maxZ + 0.25D;
        double topY = maxY + 0.25D;

        ArrayList<Vec3> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));
        // Inside the structure, seven extra points just past each face, in line with the player,
        // plus the centre, let looking out in any direction hit the structure.
        if (playerInsideStructure) {
            this.addVisibilitySample(samples, minX - 0.25D, clampedY, clampedZ);
            this.addVisibilitySample(samples, maxX + 0.25D, clampedY, clampedZ);
            this.addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25D);
            this.addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25D);
            this.addVisibilitySample(samples, clampedX, minY - 0.25D, clampedZ);
            this.addVisibilitySample(samples, clampedX, maxY + 0.25D, clampedZ);
            this.addVisibilitySample(samples, centerX, centerY, centerZ);
        }

        // The near-face samples use the eye height, but never below the box centre nor above a
        // quarter block under the top.
        double upperY = this.clampToRange(eyePos.y, centerY, maxY - 0.25D);
        this.addVisibilitySample(samples, faceX, upperY, clampedZ);
        this.addVisibilitySample(samples, clampedX, upperY, faceZ);
        this.addVisibilitySample(samples, centerX, topY, centerZ);

        // Underground boxes add three more points at eye height, six in all, and return before the
        // rooftop samples.
        if (isUnderground) {
            this.addVisibilitySample(samples, clampedX, clampedY, faceZ);
            this.addVisibilitySample(samples, faceX, clampedY, clampedZ);
            this.addVisibilitySample(samples, centerX, this.clampToRange(eyePos.y, minY + 1.0D, maxY - 0.25D), centerZ);
            return samples;
        }

        // Above ground, four points over the roof inset one block from the corners, plus one on
        // the near Z face two blocks above the centre, bring the outside count to eight.
        this.addVisibilitySample(samples, minX + 1.0D, topY, minZ + 1.0D);
        this.addVisibilitySample(samples, minX + 1.0D, topY, maxZ - 1.0D);
        this.addVisibilitySample(samples, maxX - 1.0D, topY, minZ + 1.0D);
        this.addVisibilitySample(samples, maxX - 1.0D, topY, maxZ - 1.0D);
        this.addVisibilitySample(samples, centerX, this.clampToRange(centerY + 2.0D, minY + 1.0D, maxY - 0.25D), faceZ);
        return samples;
    }

    private void addVisibilitySample(List<Vec3> samples, double x, double y, double z) {
        samples.add(new Vec3(x, y, z));
    }

    private double clampToRange(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Padding widens every side by that many blocks; with padding 1, a box 0..10 accepts -1..11.
     */
    private boolean isInsideAnyBoundingBox(BlockPos pos, List<BoundingBox> boundingBoxes, int padding) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isInsideBoundingBox(pos, boundingBox, padding)) {
                return true;
            }
        }

        return false;
    }

    private boolean isInsideBoundingBox(BlockPos pos, BoundingBox boundingBox, int padding) {
        return pos.getX() >= boundingBox.minX() - padding && pos.getX() <= boundingBox.maxX() + padding
            && pos.getY() >= boundingBox.minY() - padding && pos.getY() <= boundingBox.maxY() + padding
            && pos.getZ() >= boundingBox.minZ() - padding && pos.getZ() <= boundingBox.maxZ() + padding;
    }

    /**
     * Distance from value to the closed range [min, max], zero inside; for example value 3 with
     * range 5..9 gives 2.
     */
    private int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }

        if (value > max) {
            return value - max;
        }

        return 0;
    }

    /**
     * Cache entries are keyed by dimension id plus packed chunk position and stay valid while
     * their expiry is at or after the current cache time, which comes from StructureFilterRules.
     * On a miss the list is rebuilt and stored even when it is empty, for example because the
     * chunk is not loaded, using the short empty TTL.
     */
    private List<StructureCandidate> getOrBuildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
        ChunkCacheKey cacheKey = new ChunkCacheKey(level.dimension().identifier().toString(), this.toChunkKey(chunkX, chunkZ));
        long gameTime = StructureFilterRules.getCompatibleCacheTickTime(level);
        ChunkStructureCacheEntry cachedEntry = chunkStructureCache.get(cacheKey);
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.candidates();
        }

        // Pruning needs both a full cache and the prune interval to have passed, so a run of
        // misses cannot scan the map on every call.
        if (gameTime >= nextChunkCachePruneGameTime && chunkStructureCache.size() >= MAX_CHUNK_CACHE_ENTRIES) {
            this.pruneChunkStructureCache(gameTime);
            nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
        }

        List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
        long cacheTtl = candidates.isEmpty() ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS : STRUCTURE_CANDIDATE_CACHE_TICKS;
        chunkStructureCache.put(cacheKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
        if (FirstStepLog.isDebugEnabled()) {
            logServer(
                "server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
                chunkX,
                chunkZ,
                candidates.size(),
                cacheTtl,
                gameTime + cacheTtl
            );
        }
        return candidates;
    }

    /**
     * Removes expired entries first. If the cache is still at or above the cap, it removes size -
     * 512 + 1 more entries in HashMap iteration order, which is not age order, leaving 511 so that
     * the entry about to be added brings it back to 512. Example: 530 entries after expiry removal
     * leads to 19 removals.
     */
    private void pruneChunkStructureCache(long gameTime) {
        Iterator<Map.Entry<ChunkCacheKey, ChunkStructureCacheEntry>> iterator = chunkStructureCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChunkCacheKey, ChunkStructureCacheEntry> entry = iterator.next();
            if (entry.getValue().expiresAtGameTime() < gameTime) {
                iterator.remove();
            }
        }

        int overflow = chunkStructureCache.size() - MAX_CHUNK_CACHE_ENTRIES + 1;
        if (overflow <= 0) {
            return;
        }

        iterator = chunkStructureCache.entrySet().iterator();
        while (overflow > 0 && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
            overflow--;
        }
    }

    /**
     * Reads only a chunk that is already loaded, via getChunkNow, so this lookup never loads or
     * generates chunks. It returns the start only when it is valid and belongs to this structure,
     * and turns any exception into null.
     */
    private StructureStart resolveStructureStart(ServerLevel level,
                                                 ChunkAccess playerChunk,
                                                 Structure structure,
                                                 int startChunkX,
                                                 int startChunkZ) {
        LevelChunk startChunk = level.getChunkSource().getChunkNow(startChunkX, startChunkZ);
        if (startChunk == null) {
            return null;
        }

        try {
            Map<Structure, StructureStart> allStarts = startChunk.getAllStarts();
            if (allStarts == null || allStarts.isEmpty()) {
                return null;
            }

            StructureStart directStart = allStarts.get(structure);
            if (directStart == null || !directStart.isValid()) {
                return null;
            }

            return directStart;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the sorted candidate list for one loaded chunk. Normally each referenced structure
     * start is resolved and filtered; when the chunk exposes no references, the starts stored in
     * the chunk itself are used instead. Within each path, candidates with the same id and box are
     * kept only once, and failures are logged per entry so one bad structure does not drop the
     * rest.
     */
    private List<StructureCandidate> buildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk playerChunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (playerChunk == null) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
            }
            return List.of();
        }

        // Maps each structure to a set of packed chunk positions where that structure's starts
        // lie.
        Map<Structure, LongSet> references = playerChunk.getAllReferences();
        // When size-based auto-hiding is off, piece boxes are not collected at all. The size
        // record and small-structure filters below are then skipped too, and every structure with
        // an id and box becomes a candidate unless its detection is disabled.
        final boolean skipPieceBoxes = !ModConfig.getInstance().autoHideSmallStructuresBySize;
        if (references == null || references.isEmpty()) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer("buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts", chunkX, chunkZ);
            }
            // 回退：有些结构没有从当前区块的引用表中暴露出来，改为直接读取本区块的结构起点。
            Map<Structure, StructureStart> starts = playerChunk.getAllStarts();
            if (starts == null || starts.isEmpty()) {
                return List.of();
            }

            ArrayList<StructureCandidate> directCandidates = new ArrayList<>(starts.size());
            HashSet<StructureCandidateKey> directSeen = new HashSet<>();
            for (var entry : starts.entrySet()) {
                try {
                    Structure structure = entry.getKey();
                    StructureStart start = entry.getValue();
                    if (start == null || !start.isValid()) {
                        continue;
                    }

                    Identifier id = this.getCachedStructureId(level, structure);
                    if (id == null) {
                        continue;
                    }

                    BoundingBox boundingBox = start.getBoundingBox();
                    if (boundingBox == null) {
                        continue;
                    }

                    // In either path, size-based filtering needs the piece boxes, so they are
                    // collected only when that filtering is on; otherwise only the disabled check
                    // applies.
                    List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : this.collectPieceBoxes(start, boundingBox);
                    if (!skipPieceBoxes) {
                        // A true result means the recorded size for this id changed, so the cached
                        // small and disabled verdicts are dropped before being consulted just
                        // below.
                        if (StructureFilterRules.recordObservedStructureRadius(id.toString(), boundingBox, pieceBoxes)) {
                            this.invalidateStructureFilterCaches(id);
                        }

                        if (this.isAutoHiddenSmallStructure(id, boundingBox, pieceBoxes)
                            || this.isSmallStructure(id.getNamespace(), id.getPath())) {
                            continue;
                        }
                    } else if (this.isStructureDetectionDisabled(id.getNamespace(), id.getPath())) {
                        continue;
                    }

                    boolean underground = this.isUndergroundStructure(level, boundingBox, id.getPath());
                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                        id.toString(),
                        boundingBox.minX(),
                        boundingBox.minY(),
                        boundingBox.minZ(),
                        boundingBox.maxX(),
                        boundingBox.maxY(),
                        boundingBox.maxZ()
                    );
                    if (directSeen.add(candidateKey)) {
                        int priority = this.getStructurePriority(id);
                        directCandidates.add(new StructureCandidate(
                            id.toString(),
                            id.getPath(),
                            boundingBox,
                            pieceBoxes,
                            priority,
                            underground
                        ));
                    }
                } catch (Exception ignored) {
                    logServerError("buildChunkCandidates direct starts fallback failed in chunk (" + chunkX + ", " + chunkZ + ")", ignored);
                }
            }

            if (directCandidates.isEmpty()) {
                return List.of();
            }

            // Ascending order, so the lowest priority number, which is the most important
            // structure, comes first.
            directCandidates.sort(Comparator.comparingInt(StructureCandidate::priority));
            if (FirstStepLog.isDebugEnabled()) {
                logServer(
                    "buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {})",
                    directCandidates.size(),
                    chunkX,
                    chunkZ
                );
            }
            return List.copyOf(directCandidates);
        }

        ArrayList<StructureCandidate> candidates = new ArrayList<>(references.size());
        HashSet<StructureCandidateKey> seen = new HashSet<>();

        for (var entry : references.entrySet()) {
            try {
                Structure structure = entry.getKey();
                Identifier id = this.getCachedStructureId(level, structure);
                if (id == null) {
                    continue;
                }

                LongSet starts = entry.getValue();
                if (starts == null || starts.isEmpty()) {
                    continue;
                }

                // The priority depends only on the id, so it is computed once per structure rather
                // than once per start.
                int priority = this.getStructurePriority(id);

                var iterator = starts.iterator();
                while (iterator.hasNext()) {
                    long startChunkPos = iterator.next();
                    // Unpacks the chunk coordinates from the long produced by ChunkPos packing.
                    int startChunkX = ChunkPos.getX(startChunkPos);
                    int startChunkZ = ChunkPos.getZ(startChunkPos);
                    // Start chunks that are not loaded resolve to null and are skipped, so a
                    // structure reaching in from an unloaded chunk is missed until the cached list
                    // expires.
                    StructureStart start = this.resolveStructureStart(level, playerChunk, structure, startChunkX, startChunkZ);
                    if (start == null || !start.isValid()) {
                        continue;
                    }

                    BoundingBox boundingBox = start.getBoundingBox();
                    if (boundingBox == null) {
                        continue;
                    }

                    List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : this.collectPieceBoxes(start, boundingBox);
                    if (!skipPieceBoxes) {
                        if (StructureFilterRules.recordObservedStructureRadius(id.toString(), boundingBox, pieceBoxes)) {
                            this.invalidateStructureFilterCaches(id);
                        }

                        if (this.isAutoHiddenSmallStructure(id, boundingBox, pieceBoxes)
                            || this.isSmallStructure(id.getNamespace(), id.getPath())) {
                            continue;
                        }
                    } else if (this.isStructureDetectionDisabled(id.getNamespace(), id.getPath())) {
                        continue;
                    }

                    boolean underground = this.isUndergroundStructure(level, boundingBox, id.getPath());
                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                        id.toString(),
                        boundingBox.minX(),
                        boundingBox.minY(),
                        boundingBox.minZ(),
                        boundingBox.maxX(),
                        boundingBox.maxY(),
                        boundingBox.maxZ()
                    );
                    if (!seen.add(candidateKey)) {
                        continue;
                    }

                    candidates.add(new StructureCandidate(
                        id.toString(),
                        id.getPath(),
                        boundingBox,
                        pieceBoxes,
                        priority,
                        underground
                    ));

                    // At 32 candidates the list is sorted and returned at once, and any remaining
                    // references are not examined.
                    if (candidates.size() >= MAX_CANDIDATES_PER_CHUNK) {
                        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
                        return List.copyOf(candidates);
                    }

                    if (FirstStepLog.isDebugEnabled()) {
                        logServer(
                            "add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
                            chunkX,
                            chunkZ,
                            id,
                            priority,
                            underground,
                            boundingBox.minX(),
                            boundingBox.minY(),
                            boundingBox.minZ(),
                            boundingBox.maxX(),
                            boundingBox.maxY(),
                            boundingBox.maxZ()
                        );
                    }
                }
            } catch (Exception ignored) {
                logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", ignored);
            }
        }

        if (candidates.isEmpty()) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
            }
            return List.of();
        }

        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
        if (FirstStepLog.isDebugEnabled()) {
            logServer("buildChunkCandidates complete chunk=({}, {}) totalCandidates={}", chunkX, chunkZ, candidates.size());
        }
        return List.copyOf(candidates);
    }

    // 缓存地表Y坐标计算（用于近地面判定）
    private final Map<Long, Integer> surfaceYCache = new HashMap<>();
    
    /**
     * Outside the overworld, Integer.MIN_VALUE is returned as a no-surface value. Heights are
     * cached per chunk column with the same packing as toChunkKey, but the height is read at the
     * exact x and z of the first query in that column, so later positions in the column reuse it.
     */
    private int getSurfaceYForDetection(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return Integer.MIN_VALUE;
        }
        
        long key = ((long)(pos.getX() >> 4) << 32) ^ ((pos.getZ() >> 4) & 0xFFFFFFFFL);
        Integer cached = surfaceYCache.get(key);
        if (cached != null) return cached;
        
        int height = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            pos.getX(),
            pos.getZ()
        );
        surfaceYCache.put(key, height);
        
        // 限制缓存大小
        if (surfaceYCache.size() > 256) {
            surfaceYCache.clear();
        }
        
        return height;
    }

    /**
     * Uses only X and Z of the delta movement, so falling or climbing does not count as fast
     * movement; a null player counts as still.
     */
    private double getHorizontalSpeedSqr(ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }

        Vec3 delta = player.getDeltaMovement();
        return delta.x * delta.x + delta.z * delta.z;
    }

    /**
     * Raises the check interval for fast movers and never lowers it. Example: a configured 20
     * ticks at 0.5 blocks/tick (0.25 ≥ 0.1225) becomes 100, at 1.0 blocks/tick becomes 180, and a
     * configured 0 becomes 1.
     */
    private int getMovementAdjustedCheckInterval(ServerPlayer player, int baseInterval) {
        int interval = Math.max(1, baseInterval);
        double horizontalSpeedSqr = this.getHorizontalSpeedSqr(player);
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, VERY_FAST_MOVE_CHECK_INTERVAL);
        }

        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, FAST_MOVE_CHECK_INTERVAL);
        }

        return interval;
    }

    private int getActiveStructureVisibilityRecheckInterval(ServerPlayer player) {
        double horizontalSpeedSqr = this.getHorizontalSpeedSqr(player);
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }

        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }

        return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }

    /**
     * Keeps the existing record, and with it firstSeenTick, while the dimension, chunk and section
     * are unchanged; any change replaces it with a record stamped with the current tick.
     */
    private PlayerChunkObservation observePlayerChunk(UUID playerId,
                                                      String dimensionId,
                                                      int chunkX,
                                                      int chunkZ,
                                                      long chunkKey,
                                                      int sectionY,
                                                      int currentTick) {
        PlayerChunkObservation observation = playerChunkObservations.get(playerId);
        if (observation != null
                && observation.dimensionId().equals(dimensionId)
                && observation.chunkX() == chunkX
                && observation.chunkZ() == chunkZ
                && observation.chunkKey() == chunkKey
                && observation.sectionY() == sectionY) {
            return observation;
        }

        PlayerChunkObservation updated = new PlayerChunkObservation(dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
        playerChunkObservations.put(playerId, updated);
        return updated;
    }

    /**
     * Example: first seen at tick 100, the observation is unstable at tick 103 and stable from
     * tick 104.
     */
    private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
        return observation != null && currentTick - observation.firstSeenTick() >= SERVER_CHUNK_STABLE_TICKS;
    }

    /**
     * Returns the remembered structure while the player is in the same dimension and still inside
     * it or within detection range. Otherwise it forgets the structure and returns null. The
     * candidate's own underground flag chooses the style here, not the player's height.
     */
    private StructureCandidate getActiveStructureCandidate(UUID playerId, ServerLevel level, BlockPos pos) {
        ActiveStructureState activeState = playerActiveStructures.get(playerId);
        if (activeState == null || !activeState.dimensionId().equals(level.dimension().identifier().toString())) {
            return null;
        }

        StructureCandidate candidate = activeState.candidate();
        boolean isUnderground = candidate.underground();
        boolean insideStructure = this.isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground);
        int surfaceY = this.getSurfaceYForDetection(level, pos);
        if (insideStructure || this.isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
            return candidate;
        }

        playerActiveStructures.remove(playerId);
        return null;
    }

    /**
     * A null candidate means nothing was detected, so the remembered structure is dropped.
     */
    private void updateActiveStructureState(UUID playerId, String dimensionId, StructureCandidate candidate, int currentTick) {
        if (candidate == null) {
            playerActiveStructures.remove(playerId);
            return;
        }

        playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate, currentTick));
    }

    /**
     * The state record is always rewritten, and visibility is forced to false when there is no
     * structure id. A packet is sent only when the id or visibility differs from what was last
     * sent and the client accepts the packet type. The last-sent maps are updated only after a
     * send, so a client that cannot receive keeps being compared on later calls. A null id is sent
     * as an empty string.
     */
    private void syncPlayerDetectionState(ServerPlayer player,
                                          String dimensionId,
                                          long chunkKey,
                                          int sectionY,
                                          String structureId,
                                          boolean visible,
                                          int checkedTick) {
        UUID playerId = player.getUUID();
        boolean effectiveVisible = structureId != null && visible;
        playerDetectionState.put(playerId, new PlayerDetectionState(
            dimensionId,
            chunkKey,
            sectionY,
            structureId,
            effectiveVisible,
            checkedTick
        ));

        String lastId = playerLastStructure.get(playerId);
        Boolean lastVisible = playerLastVisibility.get(playerId);
        if (Objects.equals(lastId, structureId) && Objects.equals(lastVisible, effectiveVisible)) {
            return;
        }

        if (!ServerPlayNetworking.canSend(player, NetworkPackets.StructureDataPacket.TYPE)) {
            return;
        }

        ServerPlayNetworking.send(
            player,
            new NetworkPackets.StructureDataPacket(structureId != null ? structureId : "", effectiveVisible)
        );
        playerLastStructure.put(playerId, structureId);
        playerLastVisibility.put(playerId, effectiveVisible);
    }

    /**
     * A candidate qualifies when the player is inside its bounds, judged with the player-height
     * style, or within its detection range. The lowest priority number wins; on a tie the earlier
     * candidate stays, which in a sorted list is the one already first.
     */
    private StructureCandidate findBestCandidateInChunk(ServerLevel level, BlockPos pos, int chunkX, int chunkZ, int surfaceY) {
        List<StructureCandidate> candidates = this.getOrBuildChunkCandidates(level, chunkX, chunkZ);
        if (candidates.isEmpty()) {
            return null;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;
        for (StructureCandidate candidate : candidates) {
            boolean isUnderground = candidate.underground();
            boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
            boolean insideStructure = this.isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
            if (!insideStructure
                && !this.isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
                continue;
            }

            if (bestCandidate == null || candidate.priority() < bestPriority) {
                bestCandidate = candidate;
                bestPriority = candidate.priority();
            }
        }

        return bestCandidate;
    }

    /**
     * Any qualifying structure in the player's own chunk is returned even if a neighbour holds a
     * better priority. Neighbours are scanned X-major from the lowest corner, and ties keep the
     * first one found.
     */
    private StructureCandidate detectStructure(ServerLevel level, BlockPos pos, int chunkX, int chunkZ) {
        int surfaceY = this.getSurfaceYForDetection(level, pos);
        StructureCandidate currentChunkCandidate = this.findBestCandidateInChunk(level, pos, chunkX, chunkZ, surfaceY);
        if (currentChunkCandidate != null) {
            return currentChunkCandidate;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;

        for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX <= chunkX + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX++) {
            for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ <= chunkZ + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ++) {
                if (searchChunkX == chunkX && searchChunkZ == chunkZ) {
                    continue;
                }

                StructureCandidate candidate = this.findBestCandidateInChunk(level, pos, searchChunkX, searchChunkZ, surfaceY);
                if (candidate != null && (bestCandidate == null || candidate.priority() < bestPriority)) {
                    bestCandidate = candidate;
                    bestPriority = candidate.priority();
                }
            }
        }

        return bestCandidate;
    }

    /**
     * Null until onInitialize has run.
     */
    public static FirstStepsServerMod getInstance() {
        return instance;
    }

    // 公开方法：供外部拉取指定位置的结构信息
    public DetectedStructureSnapshot detectStructureSnapshot(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        StructureCandidate detected = detectStructure(level, pos, chunkX, chunkZ);
        if (detected == null) {
            return null;
        }
        return new DetectedStructureSnapshot(
            detected.id(),
            detected.path(),
            detected.boundingBox(),
            detected.pieceBoxes(),
            detected.underground()
        );
    }

    /**
     * Every per-player and per-structure result depends on config, so all of it is dropped.
     * Players are then re-sent their state on their next full check. structureIdCache is kept
     * because registry ids do not depend on config.
     */
    private void onConfigChanged() {
        playerLastStructure.clear();
        playerLastVisibility.clear();
        playerDetectionState.clear();
        playerChunkObservations.clear();
        playerActiveStructures.clear();
        priorityCache.clear();
        smallStructureCache.clear();
        disabledStructureCache.clear();
        surfaceYCache.clear();
        chunkStructureCache.clear();
        // Resetting the prune time lets the first cache miss after the change prune at once if the
        // cache fills up.
        nextChunkCachePruneGameTime = 0L;
        StructureFilterRules.onConfigChanged();
    }

    @Override
    public void onInitialize() {
        // The instance is published before config loading, so getInstance is non-null for the rest
        // of initialisation.
        instance = this;
        ModConfig.load();
        ModConfig.addOnConfigChangedListener(this::onConfigChanged);
        NetworkPackets.register();
        logServer("mod initialized");

        // On join, the hello packet goes first and then the style overrides; any failure is logged
        // and does not affect the join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            try {
                logServer("player joined {} sending hello/style sync", describePlayer(handler.player));
                sender.sendPacket(new NetworkPackets.HelloPacket("0.98"));
                // 发送服务端选择的样式/音效给客户端（覆盖客户端本地配置）
                sendServerStyleOverrides(server, sender);
            } catch (Exception e) {
                logServerError("failed during join sync for " + describePlayer(handler.player), e);
            }
        });

        // Each tick handles one window of players. For each player, the handler tries, in order:
        // reuse a recent result, keep a remembered structure, wait for the position to settle,
        // respect the detection budget, and only then run a full detection.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            int currentTick = server.getTickCount();
            ModConfig cfg = ModConfig.getInstance();
            // When the mod is disabled nothing runs, and existing per-player state stays as it
            // was.
            if (!cfg.enabled) return;

            List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
            if (allPlayers.isEmpty()) {
                return;
            }

            int playerCount = allPlayers.size();
            serverDetectionCount = 0;
            // The offset can be past the end after players leave, so it wraps before the window is
            // cut.
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }

            // Example: with 45 players, successive ticks handle indices 0-19, 20-39 and 40-44,
            // then wrap to 0, so each player is visited every third tick.
            int endIndex = Math.min(playerScanOffset + MAX_PLAYERS_PER_TICK, playerCount);
            List<ServerPlayer> players = allPlayers.subList(playerScanOffset, endIndex);
            playerScanOffset = endIndex;
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }

            for (ServerPlayer player : players) {
                // A spectator is first sent an empty, not-visible result, which goes out only if
                // it differs from the last one sent. Their state is then removed while the
                // last-sent values are kept, so the packet is not repeated every tick.
                if (player.isSpectator()) {
                    UUID spectatorId = player.getUUID();
                    syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
                    playerDetectionState.remove(spectatorId);
                    playerChunkObservations.remove(spectatorId);
                    playerActiveStructures.remove(spectatorId);
                    continue;
                }

                try {
                    UUID playerId = player.getUUID();
                    BlockPos pos = player.blockPosition();
                    ServerLevel serverLevel = player.level();
                    String dimensionId = serverLevel.dimension().identifier().toString();
                    int chunkX = pos.getX() >> 4;
                    int chunkZ = pos.getZ() >> 4;
                    long chunkKey = this.toChunkKey(chunkX, chunkZ);
                    int sectionY = pos.getY() >> 4;

                    // A cached result is reusable only for the same dimension, chunk column and
                    // 16-block section.
                    PlayerDetectionState cachedState = playerDetectionState.get(playerId);
                    boolean sameChunkSection = cachedState != null
                        && cachedState.dimensionId().equals(dimensionId)
                        && cachedState.chunkKey() == chunkKey
                        && cachedState.sectionY() == sectionY;

                    int effectiveCheckInterval = getMovementAdjustedCheckInterval(player, cfg.getEffectiveCheckInterval());
                    // Within the interval the cached result is re-synced with its original
                    // checkedTick, so the interval keeps counting from the last real check instead
                    // of restarting.
                    if (sameChunkSection && currentTick - cachedState.checkedTick() < effectiveCheckInterval) {
                        syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        continue;
                    }

                    // For an underground structure only the detection range counts; an
                    // above-ground one may also keep the player inside its bounds.
                    ActiveStructureState activeState = playerActiveStructures.get(playerId);
                    if (activeState != null && activeState.dimensionId().equals(dimensionId)) {
                        StructureCandidate active = activeState.candidate();
                        int surfaceY = this.getSurfaceYForDetection(serverLevel, pos);
                        boolean stillInside = active.underground()
                            ? isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), true, surfaceY)
                            : this.isPlayerInsideStructureBounds(pos, active.boundingBox(), active.pieceBoxes(), false)
                                || this.isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), false, surfaceY);
                        if (stillInside) {
                            // Before the recheck time, the remembered structure is reported as
                            // visible without running detection; once it is due, the recheck time
                            // is refreshed and processing falls through to a full detection.
                            boolean needsRecheck = currentTick - activeState.lastRecheckTick() >= ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;

                            if (!needsRecheck) {
                                syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, active.id(), true, currentTick);
                                continue;
                            }

                            playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, active, currentTick));
                        } else {
                            // Having left the remembered structure, the player goes straight on to
                            // a fresh detection.
                            playerActiveStructures.remove(playerId);
                        }
                    }

                    PlayerChunkObservation observation = this.observePlayerChunk(playerId, dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
                    // During the first 4 ticks in a new section no detection runs; a previous
                    // result is re-synced if there is one.
                    if (!this.isChunkObservationStable(observation, currentTick)) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }

                    // 每个 tick 限制 detectStructure 调用次数
                    if (serverDetectionCount >= MAX_DETECTIONS_PER_TICK) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }
                    serverDetectionCount++;

                    StructureCandidate detected = this.detectStructure(serverLevel, pos, chunkX, chunkZ);
                    // The active structure and the synced state are both updated from the same
                    // detection, so the shortcut above starts from this result next time.
                    this.updateActiveStructureState(playerId, dimensionId, detected, currentTick);
                    this.syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, detected != null ? detected.id() : null, detected != null, currentTick);
                } catch (Exception e) {
                    // An exception is caught per player, so one failing player does not stop the
                    // rest of the window.
                    logServerError("failed while processing player tick for " + describePlayer(player), e);
                }
            }
        });

        // On disconnect every per-player map entry is removed, so a reconnecting player starts
        // fresh and gets their state sent again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            logServer("player disconnect cleanup {}", describePlayer(handler.player));
            playerLastStructure.remove(uuid);
            playerLastVisibility.remove(uuid);
            playerDetectionState.remove(uuid);
            playerChunkObservations.remove(uuid);
            playerActiveStructures.remove(uuid);
        });
    }

    // 向加入的玩家推送服务端的样式和音效覆盖
    private void sendServerStyleOverrides(MinecraftServer server, PacketSender sender) {
        // Sends the server's style settings as key/value strings in a fixed order: booleans and
        // numbers via String.valueOf, colours as "#RRGGBB" from the low 24 bits (so 0xFF336699
        // becomes "#336699"), and a null sound as an empty string. A failure is logged and stops
        // the remaining packets.
        try {
            try {
                ModConfig cfg = ModConfig.getInstance();
                if (FirstStepLog.isDebugEnabled()) {
                    logServer(
                        "send server style overrides showTitle={} showSubtitle={} titleColor={} subtitleColor={} volume={} sound={}",
                        cfg.showTitle,
                        cfg.showSubtitle,
                        String.format("#%06X", cfg.titleColor & 0xFFFFFF),
                        String.format("#%06X", cfg.subtitleColor & 0xFFFFFF),
                        cfg.soundVolume,
                        cfg.enterSound
                    );
                }

                // show title / subtitle
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.showtitle", String.valueOf(cfg.showTitle)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.showsubtitle", String.valueOf(cfg.showSubtitle)));

                // title customization
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.opacity", String.valueOf(cfg.titleOpacity)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.posx", String.valueOf(cfg.titlePosX)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.posy", String.valueOf(cfg.titlePosY)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.scale", String.valueOf(cfg.titleScale)));

                // subtitle customization
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.color", String.format("#%06X", cfg.subtitleColor & 0xFFFFFF)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.opacity", String.valueOf(cfg.subtitleOpacity)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.posx", String.valueOf(cfg.subtitlePosX)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.posy", String.valueOf(cfg.subtitlePosY)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.scale", String.valueOf(cfg.subtitleScale)));

                // Aliases carrying the title settings
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.opacity", String.valueOf(cfg.titleOpacity)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.posx", String.valueOf(cfg.titlePosX)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.posy", String.valueOf(cfg.titlePosY)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.scale", String.valueOf(cfg.titleScale)));

                // sound
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.volume", String.valueOf(cfg.soundVolume)));
                sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.sound", cfg.enterSound != null ? cfg.enterSound : ""));
            } catch (Exception ignored) {
                logServerError("failed while sending server style overrides", ignored);
            }
        } catch (Exception ignored) {
            logServerError("failed entering sendServerStyleOverrides", ignored);
        }
    }

    /**
     * Exclusions are checked first, so "firststeps.config.color" is rejected despite its suffix.
     * Any key starting with "structure." is accepted, and anything else is accepted only with one
     * of the listed style suffixes, as in "foo.color".
     */
    private boolean isStyleKey(String key) {
        if (key.startsWith("_") || key.startsWith("firststeps.config.") || key.startsWith("firststeps.overworld") || key.startsWith("firststeps.the_") || key.startsWith("firststeps.unknown") || key.startsWith("firststeps.prefix.")) return false;
        if (key.startsWith("structure.")) return true;
        return key.endsWith(".show") || key.endsWith(".showtitle") || key.endsWith(".showsubtitle") || key.endsWith(".color") || key.endsWith(".opacity") || key.endsWith(".scale") || key.endsWith(".sound") || key.endsWith(".volume") || key.endsWith(".fadein") || key.endsWith(".stay") || key.endsWith(".fadeout") || key.endsWith(".posx") || key.endsWith(".posy") || key.endsWith(".bold") || key.endsWith(".italic") || key.endsWith(".underline") || key.endsWith(".strikethrough");
    }

    // 数据结构
    public record DetectedStructureSnapshot(String id, String path, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean underground) {}
    /**
     * Identity of a piece box by its six coordinates, used to merge duplicates during selection.
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    /**
     * Chunk cache key; the dimension id keeps identical chunk positions in different dimensions
     * apart.
     */
    private record ChunkCacheKey(String dimensionId, long chunkKey) {}

    /**
     * id is the full "namespace:path", priority follows the lower-is-more-important rule, and
     * underground comes from the level-aware check.
     */
    private record StructureCandidate(String id, String path, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, int priority, boolean underground) {}

    /**
     * Candidates with the same id and the same box are treated as one during a chunk build.
     */
    private record StructureCandidateKey(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    /**
     * Valid while the current cache time is at or before expiresAtGameTime.
     */
    private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {}

    /**
     * checkedTick uses the server tick count, not the cache game time used by chunk entries.
     */
    private record PlayerDetectionState(String dimensionId, long chunkKey, int sectionY, String structureId, boolean visible, int checkedTick) {}

    /**
     * firstSeenTick stays fixed while the player remains in this exact dimension, chunk and
     * section.
     */
    private record PlayerChunkObservation(String dimensionId, int chunkX, int chunkZ, long chunkKey, int sectionY, int firstSeenTick) {}

    /**
     * lastRecheckTick is the tick on which the structure was last confirmed by a full pass, and it
     * controls when the tick loop stops trusting it.
     */
    private record ActiveStructureState(String dimensionId, StructureCandidate candidate, int lastRecheckTick) {}
}
