/*
 * Supplies Mod Menu with a settings screen and implements that screen as three tabs over the
 * shared ModConfig singleton: global settings, a personalization editor, and a searchable
 * structure list. Each init rebuilds the known structure list from the bundled language file, the
 * config's own maps and, when a world is loaded, the structure registry, and then builds only the
 * current tab's widgets. Most actions replace the screen with a fresh ConfigScreen through
 * rebuildWithState or switchTab, copying the tab, selection, search text, editor draft and
 * snapshot across. Personalization edits go into a draft that is compacted against a per-structure
 * base before it is stored in customStructures. A JSON snapshot of the config, taken while
 * building that tab, is written back when the user leaves it other than by applying or resetting.
 * Widgets are either fixed or scrollable, and only scrollable ones move with the offset, are
 * clipped to the scroll area and lose input when out of view.
 */
package com.example.firststeps.modmenu;

import com.example.firststeps.FirstStepLog;
import com.example.firststeps.FirstStepsClientMod;
import com.example.firststeps.StructureFilterRules;
import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Mod Menu entry point; its single override hands Mod Menu the factory for the settings screen.
 */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference matches the factory's parent-screen argument, so every opening
        // builds a new ConfigScreen whose Done and close actions return to that parent.
        return ConfigScreen::new;
    }

    /**
     * Holds all tab logic. Instances are short-lived: rebuildWithState and switchTab replace the
     * current instance with a new one and copy the user-visible state onto it, while each init
     * clears and recreates every widget from the config.
     */
    public static class ConfigScreen extends Screen {
        private final Screen parent;
        /**
         * Tab that init builds. It changes only by creating a new screen through switchTab, except
         * for the error view's reset button, which sets it to TAB_GLOBAL and calls init on this
         * instance.
         */
        private int currentTab = TAB_GLOBAL;
        /**
         * Pixels the content is scrolled up. Tab builders start laying out at TOP_MARGIN minus
         * this value, so a rebuilt screen with the copied offset places widgets at the same
         * scrolled position; later changes move existing widgets instead of rebuilding.
         */
        private int scrollOffset = 0;
        /**
         * Largest allowed scrollOffset, recomputed at the end of each tab builder. Zero means
         * everything fits, which hides the scrollbar, makes the hitbox test fail and makes wheel
         * scrolling return false.
         */
        private int maxScrollOffset = 0;
        /**
         * True between a left click on the scrollbar and the matching release; while set, mouse
         * moves and drags drive the offset and the thumb is drawn in the lighter colour.
         */
        private boolean isDraggingScrollbar = false;
        /**
         * Distance from the thumb's top edge to the point grabbed, kept so the thumb stays under
         * the same spot of the cursor instead of jumping when dragging starts.
         */
        private double scrollbarDragOffsetY = 0.0D;

        /**
         * Tab indices compared in init, switchTab, the tab buttons and the scroll-area
         * calculation.
         */
        private static final int TAB_GLOBAL = 0;
        private static final int TAB_PERSONALIZATION = 1;
        private static final int TAB_STRUCTURE_LIST = 2;

        private static final int BUTTON_WIDTH = 200;
        private static final int BUTTON_HEIGHT = 20;
        private static final int COMPACT_INPUT_WIDTH = 90;
        private static final int COMPACT_INPUT_GAP = 12;
        /**
         * Vertical step between full-height rows such as toggles and action buttons.
         */
        private static final int SPACING = 28;
        /**
         * Top of the scroll area on the global and personalization tabs; the list tab uses a lower
         * top to fit its control rows.
         */
        private static final int TOP_MARGIN = 50;
        /**
         * Space below the scroll area that holds Done and, on the list tab, the two count labels.
         */
        private static final int BOTTOM_MARGIN = 35;
        private static final int SCROLLBAR_VISUAL_WIDTH = 8;
        /**
         * The hitbox is 24 pixels wide against an 8-pixel bar, so clicks up to 8 pixels either
         * side of the drawn bar still grab it.
         */
        private static final int SCROLLBAR_HITBOX_WIDTH = 24;
        private static final int SCROLLBAR_RIGHT_MARGIN = 12;
        /**
         * Floor for the thumb height so very long content still leaves a thumb large enough to
         * grab.
         */
        private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 20;
        /**
         * Structure names read from the bundled language file, loaded on first use and shared by
         * every ConfigScreen for the life of the class; it stays null until then and nothing here
         * reloads it.
         */
        private static Map<String, String> cachedBaseStructures = null;

        /**
         * Known structure ids mapped to a fallback display name, kept in insertion order. It is
         * cleared and refilled by loadStructuresFromJson on every init and keyed by canonical id
         * once deduplication has run.
         */
        private final Map<String, String> allStructures = new LinkedHashMap<>();
        /**
         * Per-id results of getStructureListDisplayName, cleared in init so a language change
         * shows up on the next rebuild.
         */
        private final Map<String, String> displayNameCache = new HashMap<>();
        /**
         * Per-id row labels, which include a member count for structure sets; cleared in init.
         */
        private final Map<String, String> buttonTextCache = new HashMap<>();
        /**
         * Results of the small-structure check keyed by id, radius and flag, so a radius change is
         * never answered from an entry made under the old radius even before init clears the map.
         */
        private final Map<String, Boolean> autoDisabledCache = new HashMap<>();
        /**
         * Ids ticked in the list. A set row shows as selected only when every member is in here,
         * and clicking a set adds or removes all of its members at once.
         */
        private final Set<String> selectedStructures = new HashSet<>();
        /**
         * Together with the target list, decides what the personalization tab edits: true edits
         * every known structure, false with an empty list edits the global defaults, and otherwise
         * the listed ids are edited.
         */
        private boolean editingAllStructures = false;
        private List<String> targetStructuresForPersonalization = new ArrayList<>();
        /**
         * Unsaved editor values. Widgets on the personalization tab write straight into this
         * object, and rebuilds hand the same object to the new screen, so typed values survive the
         * frequent screen swaps.
         */
        private ModConfig.Personalization editorPersonalization;
        /**
         * Context the draft was created for; getEditorPersonalization discards the draft and dirty
         * set when the current context key differs from this one.
         */
        private String editorContextKey = "";
        /**
         * Names of fields the user changed in the editor. Batch saves copy only these onto each
         * target, so fields left untouched keep each structure's own values.
         */
        private final Set<String> dirtyPersonalizationFields = new HashSet<>();
        /**
         * Gson JSON of the whole config taken while building the personalization tab; null means
         * there is nothing to restore.
         */
        private transient String personalizationSnapshot;
        /**
         * Time of the last radius warm-up request, used to throttle requests to one per 1500
         * milliseconds unless forced; zero lets the next request through.
         */
        private long lastStructureListWarmAtMs = 0L;
        /**
         * Short text of the throwable that made init fall back to the error view.
         */
        private String screenBuildError = null;

        /**
         * Search field of the list tab, recreated on every build; the add and delete handlers read
         * its current text.
         */
        private EditBox searchBox;
        /**
         * Lowercased search text, copied across rebuilds and matched as a substring of ids and
         * display names.
         */
        private String searchQuery = "";
        /**
         * When true the list shows only structures counted as disabled, including auto-hidden ones
         * that the normal view leaves out.
         */
        private boolean showingDisabledStructures = false;
        /**
         * Counts from the last list build, read afterwards by init for the two labels beside Done.
         */
        private int filteredStructureCount = 0;
        private int filteredModCount = 0;

        /**
         * Widgets that move with scrolling and are drawn inside the scissor of the scroll area.
         */
        private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
        /**
         * Widgets drawn at fixed positions without clipping, such as tabs, the search row, action
         * buttons and Done.
         */
        private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
        /**
         * What children() returns, so it decides input routing: all fixed widgets first, then the
         * scrollable widgets currently overlapping the scroll area.
         */
        private final List<GuiEventListener> activeChildren = new ArrayList<>();

        private static final List<String> STRUCTURE_CATEGORY_ORDER = List.of(
                "settlements",
                "temples",
                "towers",
                "dungeons",
                "ruins",
                "nature",
                "other"
        );

        /**
         * Starts with no personalization targets, draft or snapshot; callers that rebuild copy
         * their own state onto the new instance after this runs.
         */
        public ConfigScreen(Screen parent) {
            super(Component.literal("First Steps Config"));
            this.parent = parent;
            resetPersonalizationEditorState();
        }

        /**
         * Prefers the language file served by the game's resource manager and falls back to the
         * copy packaged on the classpath when the client or manager is missing, the file is absent
         * or the lookup throws. The caller owns and closes the stream; null is returned when
         * neither source has the file.
         */
        private static InputStream openBaseLanguageStream() {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft != null && minecraft.getResourceManager() != null) {
                    Optional<Resource> resource = minecraft.getResourceManager().getResource(Identifier.parse("firststeps:lang/en_us.json"));
                    if (resource.isPresent()) {
                        return resource.get().open();
                    }
                }
            } catch (Exception ignored) {
            }

            return ConfigScreen.class.getResourceAsStream("/assets/firststeps/lang/en_us.json");
        }

        /**
         * Builds a map from structure id to English name out of the language file's "structure."
         * keys. Any exception, such as an unreadable file or a non-string value, stops the loop
         * and returns whatever was collected so far, wrapped as unmodifiable.
         */
        private static Map<String, String> loadBaseStructuresFromJson() {
            Map<String, String> loadedStructures = new LinkedHashMap<>();
            try (InputStream is = openBaseLanguageStream()) {
                // With no file at all the list starts empty and loadStructuresFromJson relies on
                // the config and the registry for ids.
                if (is == null) return Collections.emptyMap();
                try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    if (json == null) return Collections.emptyMap();

                    for (String key : json.keySet()) {
                        if (!key.startsWith("structure.")) continue;
                        // These suffixes mark per-structure setting keys, the same shape
                        // getStructureBooleanSetting reads, such as
                        // "structure.minecraft.igloo.show"; without this filter each setting key
                        // would become a bogus id of its own.
                        if (key.endsWith(".show") || key.endsWith(".showtitle") || key.endsWith(".showsubtitle")
                            || key.endsWith(".color") || key.endsWith(".opacity")
                            || key.endsWith(".scale") || key.endsWith(".posx") || key.endsWith(".posy")
                            || key.endsWith(".shadow") || key.endsWith(".stay") || key.endsWith(".fadein")
                            || key.endsWith(".fadeout") || key.endsWith(".bold") || key.endsWith(".italic")
                            || key.endsWith(".underline") || key.endsWith(".strikethrough")
                            || key.endsWith(".volume") || key.endsWith(".sound")) continue;

                        // Example: "structure.minecraft.village.plains" becomes
                        // "minecraft:village/plains".
                        String id = structureTranslationKeyToId(key);
                        if (id == null) continue;

                        // A later key that maps to the same id overwrites the earlier name.
                        loadedStructures.put(id, json.get(key).getAsString());
                    }
                }
            } catch (Exception ignored) {
            }
            return Collections.unmodifiableMap(loadedStructures);
        }

        /**
         * Splits after the prefix at the first dot: the part before is the namespace and the
         * remaining dots become path slashes. Without a second dot the id goes in the minecraft
         * namespace, so "structure.stronghold" becomes "minecraft:stronghold". Returns null for
         * null or unprefixed keys.
         */
        private static String structureTranslationKeyToId(String key) {
            if (key == null || !key.startsWith("structure.")) return null;
            String id = key.substring("structure.".length());
            int firstDot = id.indexOf('.');
            if (firstDot != -1) {
                String ns = id.substring(0, firstDot);
                String path = id.substring(firstDot + 1).replace('.', '/');
                return ns + ":" + path;
            } else {
                return "minecraft:" + id.replace('.', '/');
            }
        }

        /**
         * Title-cases the underscore-separated words of the id's path: "minecraft:ancient_city"
         * gives "Ancient City". Slashes are not separators, so "minecraft:village/plains" gives
         * "Village/plains". A path with no words, as in "minecraft:", returns the id unchanged,
         * and a null id is formatted from the text "null" into "Null".
         */
        private static String formatStructureNameForList(String id) {
            String path = (id == null) ? "null" : (id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
            String[] parts = path.split("_");
            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    if (result.length() > 0) result.append(' ');
                    result.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) result.append(part.substring(1).toLowerCase(Locale.ROOT));
                }
            }
            return result.length() > 0 ? result.toString() : (id == null ? "null" : id);
        }

        /**
         * Maps a null config string to empty text before it is put into an EditBox.
         */
        private static String safeInputValue(String value) {
            return value == null ? "" : value;
        }

        /**
         * Resolves the label shown for an id. It tries structure.<ns>.<path> and its lowercase
         * form, then <ns>.<path> and its lowercase form, keeping the name formatted from the id
         * when nothing resolves. A lookup counts as resolved only when the text is non-empty and
         * differs from the key asked for; any exception leaves the current result.
         */
        private String getStructureListDisplayName(String id) {
            if (id == null || id.isBlank()) {
                // Null or blank ids are returned as text and not cached, so null gives "null".
                return String.valueOf(id);
            }

            String cached = displayNameCache.get(id);
            if (cached != null) {
                return cached;
            }

            int separator = id.indexOf(':');
            // An id without a colon is read as a path in the minecraft namespace.
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = separator >= 0 ? id.substring(separator + 1) : id;
            String translationPath = StructureFilterRules.pathToTranslationSegments(path);
            String key = "structure." + ns + "." + translationPath;
            String result = formatStructureNameForList(id);

            try {
                String translated = I18n.get(key);
                if (translated != null && !translated.isEmpty() && !translated.equals(key)) {
                    result = translated;
                } else {
                    String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                    // The lowercase retry is skipped when the key is already lowercase, since it
                    // would repeat the lookup that just failed.
                    if (!lowerKey.equals(key)) {
                        translated = I18n.get(lowerKey);
                        if (translated != null && !translated.isEmpty() && !translated.equals(lowerKey)) {
                            result = translated;
                        }
                    }
                }

                // The bare-key forms run only while the result equals the lookup key or the raw
                // id; a formatted fallback that differs from the id does not trigger them.
                if (result == null || result.equals(key) || result.equals(id)) {
                    String altKey1 = ns + "." + translationPath;
                    translated = I18n.get(altKey1);
                    if (translated != null && !translated.isEmpty() && !translated.equals(altKey1)) {
                        result = translated;
                    } else {
                        String altKey2 = ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                        if (!altKey2.equals(altKey1)) {
                            translated = I18n.get(altKey2);
                            if (translated != null && !translated.isEmpty() && !translated.equals(altKey2)) {
                                result = translated;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Fallback names are cached as well, so a translation that appears later is seen only
            // after init clears the cache.
            displayNameCache.put(id, result);
            return result;
        }

        /**
         * Trims, lowercases and adds the minecraft namespace when there is no colon: " Igloo "
         * becomes "minecraft:igloo". Null or blank input gives empty text, which callers treat as
         * nothing to add.
         */
        private static String normalizeKnownStructureId(String rawId) {
            if (rawId == null) return "";
            String normalized = rawId.trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) return "";
            if (!normalized.contains(":")) {
                normalized = "minecraft:" + normalized;
            }
            return normalized;
        }

        private void appendKnownStructureId(String rawId) {
            appendKnownStructureId(rawId, null);
        }

        /**
         * putIfAbsent keeps a name set by an earlier source, so a language-file name beats the
         * formatted fallback computed here; a blank fallback name is replaced by the formatted
         * one.
         */
        private void appendKnownStructureId(String rawId, String fallbackName) {
            String normalized = normalizeKnownStructureId(rawId);
            if (normalized.isEmpty()) {
                return;
            }
            String fallback = (fallbackName != null && !fallbackName.isBlank())
                    ? fallbackName : formatStructureNameForList(normalized);
            allStructures.putIfAbsent(normalized, fallback);
        }

        /**
         * Drops nulls and collapses repeats in first-seen order before adding each id.
         */
        private void appendKnownStructureIds(Collection<String> ids) {
            if (ids == null) {
                return;
            }
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            for (String id : ids) {
                if (id != null) {
                    uniqueIds.add(id);
                }
            }
            for (String id : uniqueIds) {
                appendKnownStructureId(id);
            }
        }

        /**
         * Adds every structure the loaded level's registry lists. Without a level, as on the title
         * screen, nothing is added, and any lookup failure is swallowed, leaving the list as built
         * so far.
         */
        private void appendRuntimeStructuresFromRegistry() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return;
            }

            try {
                Registry<Structure> registry = minecraft.level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
                LinkedHashSet<String> runtimeIds = new LinkedHashSet<>();
                // The LinkedHashSet keeps the registry's order while dropping repeated ids.
                registry.listElements().forEach(reference -> {
                    Identifier key = reference.key().identifier();
                    if (key != null) {
                        runtimeIds.add(key.toString());
                    }
                });
                for (String id : runtimeIds) {
                    appendKnownStructureId(id);
                }
                // Registry ids can be aliases of ids already listed, so the list is canonicalised
                // again right away.
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Rebuilds allStructures in a fixed order: bundled names, then ids the config knows about
         * (added, customised, auto-hidden, observed radii), then the registry. Because later
         * sources use putIfAbsent, the earliest source that lists an id supplies its name.
         */
        private void loadStructuresFromJson() {
            // Cleared first because init calls this on every rebuild and entries from an earlier
            // build must not linger.
            allStructures.clear();

            // The file is read once per class lifetime; later screens reuse the stored map.
            if (cachedBaseStructures == null) {
                cachedBaseStructures = loadBaseStructuresFromJson();
            }

            allStructures.putAll(cachedBaseStructures);
            // Canonicalising the bundled ids first means the final pass meets them before any
            // alias added later, so their names win when both collapse to one id.
            dedupeStructureListPreservingOrder();

            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null) {
                appendKnownStructureIds(cfg.addedStructures);
                appendKnownStructureIds(cfg.customStructures != null ? cfg.customStructures.keySet() : null);
                appendKnownStructureIds(cfg.autoDisabledStructures != null ? cfg.autoDisabledStructures.keySet() : null);
                appendKnownStructureIds(cfg.observedStructureHorizontalRadii != null ? cfg.observedStructureHorizontalRadii.keySet() : null);
            }
            appendRuntimeStructuresFromRegistry();
            // Final pass folds config and registry aliases into their canonical ids.
            dedupeStructureListPreservingOrder();
        }

        /**
         * Rewrites allStructures keyed by canonical id, keeping the first entry met for each
         * canonical id together with its name and dropping blank ids. Example: entries for one
         * alias and then for its canonical id collapse into a single canonical entry that carries
         * the alias entry's name.
         */
        private void dedupeStructureListPreservingOrder() {
            LinkedHashMap<String, String> deduped = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : allStructures.entrySet()) {
                String id = entry.getKey();
                if (id == null || id.isBlank()) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                if (deduped.containsKey(canonicalId)) {
                    continue;
                }
                deduped.put(canonicalId, entry.getValue());
            }
            allStructures.clear();
            allStructures.putAll(deduped);
        }

        /**
         * Maps an id to the one the list shows. Ids in one particular namespace are rewritten to
         * the prefix of another namespace; otherwise, when StructureFilterRules reports two or
         * more equivalent ids, the first element the returned set yields is used. A null or
         * single-element set leaves the id unchanged.
         */
        private String getCanonicalStructureListId(String id) {
            if (id == null || id.isBlank()) {
                return id;
            }
            if (id.startsWith("qrafty:") && !id.startsWith("qraftyfied:")) {
                return "qraftyfied:" + id.substring("qrafty:".length());
            }
            Set<String> equivalents = StructureFilterRules.getEquivalentStructureIdsForList(id);
            if (equivalents != null && equivalents.size() > 1) {
                return equivalents.iterator().next();
            }
            return id;
        }

        /**
         * Registers the widget with Screen and records it as one that moves with scrolling and is
         * clipped to the scroll area.
         */
        private <T extends AbstractWidget> T addScrollableWidget(T widget) {
            super.addRenderableWidget(widget);
            scrollableWidgets.add(widget);
            return widget;
        }

        /**
         * Registers the widget with Screen and records it as one drawn at a fixed position outside
         * the scroll clipping.
         */
        private <T extends AbstractWidget> T addFixedWidget(T widget) {
            super.addRenderableWidget(widget);
            fixedWidgets.add(widget);
            return widget;
        }

        /**
         * Recomputes which scrollable widgets show and rebuilds activeChildren: fixed widgets
         * always, scrollable ones only while they overlap the scroll area. With a top of 50, a
         * 20-high widget at y 35 spans 35 to 55 and stays visible but partly clipped by the
         * scissor, while one at y 30 ends at 50 and is hidden.
         */
        private void updateScrollableWidgetsVisibility() {
            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();

            activeChildren.clear();
            activeChildren.addAll(fixedWidgets);

            for (AbstractWidget widget : scrollableWidgets) {
                boolean visible = (widget.getY() + widget.getHeight() > scrollAreaTop) && (widget.getY() < scrollAreaBottom);
                widget.visible = visible;
                if (visible) {
                    activeChildren.add(widget);
                }
            }
        }

        /**
         * Clamps the offset to 0..maxScrollOffset and shifts each scrollable widget by the change,
         * because their y already includes the old offset. Example: max 120, offset 100, request
         * 140 gives 120, so every widget moves up 20; a request that clamps to the current offset
         * returns without touching anything.
         */
        private void setScrollOffsetClamped(int newOffset) {
            int clampedOffset = Math.max(0, Math.min(newOffset, maxScrollOffset));
            int diff = clampedOffset - scrollOffset;
            if (diff == 0) {
                return;
            }

            scrollOffset = clampedOffset;
            for (AbstractWidget widget : scrollableWidgets) {
                widget.setY(widget.getY() - diff);
            }
            updateScrollableWidgetsVisibility();
        }

        /**
         * Returns a new Personalization holding the current global values, with sound and volume
         * taken from enterSound and soundVolume. It serves as the base for comparisons and as the
         * starting draft for global editing.
         */
        private ModConfig.Personalization createPersonalizationFromGlobal(ModConfig cfg) {
            ModConfig.Personalization p = new ModConfig.Personalization();
            p.showTitle = cfg.showTitle;
            p.titleColor = cfg.titleColor;
            p.titleOpacity = cfg.titleOpacity;
            p.titlePosX = cfg.titlePosX;
            p.titlePosY = cfg.titlePosY;
            p.titleScale = cfg.titleScale;
            p.titleStay = cfg.titleStay;
            p.titleShadow = cfg.titleShadow;
            p.showSubtitle = cfg.showSubtitle;
            p.subtitleColor = cfg.subtitleColor;
            p.subtitleOpacity = cfg.subtitleOpacity;
            p.subtitlePosX = cfg.subtitlePosX;
            p.subtitlePosY = cfg.subtitlePosY;
            p.subtitleScale = cfg.subtitleScale;
            p.subtitleStay = cfg.subtitleStay;
            p.subtitleShadow = cfg.subtitleShadow;
            p.showPrefix = cfg.showPrefix;
            p.prefixColor = cfg.prefixColor;
            p.sound = cfg.enterSound;
            p.volume = cfg.soundVolume;
            return p;
        }

        /**
         * True only when auto-hiding is on and StructureFilterRules classes the id as small. The
         * cache key looks like "minecraft:igloo|16|true"; its flag part is always true because an
         * off flag returns before the key is built.
         */
        private boolean isAutoDisabledSmallStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || !cfg.autoHideSmallStructuresBySize) {
                return false;
            }
            String key = id + "|"
                    + cfg.smallStructureMaxHorizontalRadius + "|"
                    + cfg.autoHideSmallStructuresBySize;
            Boolean cached = autoDisabledCache.get(key);
            if (cached != null) {
                return cached;
            }
            boolean result = StructureFilterRules.isAutoDisabledSmallStructureId(id);
            autoDisabledCache.put(key, result);
            return result;
        }

        /**
         * Reads a per-structure boolean from a language key "structure.<ns>.<path>.<setting>", the
         * path's slashes written as dots. If the exact key is missing, it tries an all-lowercase
         * version. Null means the value is not set or cannot be parsed.
         */
        private Boolean getStructureBooleanSetting(String id, String setting) {
            // A null or blank id or setting cannot form a key, so it reads as unset.
            if (id == null || id.isBlank() || setting == null || setting.isBlank()) {
                return null;
            }

            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = StructureFilterRules.pathToTranslationSegments(separator >= 0 ? id.substring(separator + 1) : id);
            String key = "structure." + ns + "." + path + "." + setting;

            try {
                String translated = I18n.get(key);
                Boolean parsed = parseBool(translated, key);
                if (parsed != null) {
                    return parsed;
                }

                String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + path.toLowerCase(Locale.ROOT) + "." + setting.toLowerCase(Locale.ROOT);
                // An identical lowercase key would only repeat the failed lookup.
                if (lowerKey.equals(key)) {
                    return null;
                }

                translated = I18n.get(lowerKey);
                return parseBool(translated, lowerKey);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Parses a language value as a boolean after trimming and lowercasing: true, yes and 1
         * give true; false, no and 0 give false. Null, empty, a value equal to the unresolved key,
         * or any other text gives null, so " No " is false and "maybe" is null.
         */
        private Boolean parseBool(String value, String unresolvedKey) {
            if (value == null || value.isEmpty() || value.equals(unresolvedKey)) {
                return null;
            }
            String lower = value.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("yes") || lower.equals("1")) return true;
            if (lower.equals("false") || lower.equals("no") || lower.equals("0")) return false;
            return null;
        }

        /**
         * Only an explicit false for the "show" setting counts; a missing or unparseable value
         * leaves the structure enabled.
         */
        private boolean isLangDisabledStructure(String id) {
            return Boolean.FALSE.equals(getStructureBooleanSetting(id, "show"));
        }

        /**
         * Structures hidden by the language file get the all-off base in
         * getPersonalizationBaseForStructure and in batch fallbacks.
         */
        private boolean isDefaultDisabledStructure(String id) {
            return isLangDisabledStructure(id);
        }

        private boolean isAutoDisabledOnly(String id) {
            return isAutoDisabledStructure(id);
        }

        /**
         * Whether the list marks an id as disabled. Structures the language file disables return
         * false first, so they are never marked even though their base is off; other ids count
         * when auto-hidden, explicitly overridden to off, or off after merging. The cfg read here
         * may be null, which isEffectivelyDisabledStructure answers with false.
         */
        private boolean isListedDisabledStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (isLangDisabledStructure(id)) return false;
            return isAutoDisabledStructure(id)
                    || isStructureExplicitlyConfiguredDisabled(id)
                    || isEffectivelyDisabledStructure(cfg, id);
        }

        private String getStructureDisableReason(String id) {
            return "";
        }

        private void syncAutoDisabledSelection(ModConfig cfg) {
            if (cfg == null) return;
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
            }

            cfg.autoDisabledStructures.clear();

            List<String> ids = new ArrayList<>(allStructures.keySet());
            for (String id : ids) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Auto-hidden entries copy the globals but switch title and subtitle off and set an empty
         * sound with volume 0, which isSoundDisabled reads as off.
         */
        private ModConfig.Personalization createAutoDisabledPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * Removes overrides of structures the language file disables, unless they are also
         * auto-hidden, when the stored entry is null or itself leaves everything off. Only the
         * stored fields are checked: an entry that sets just titleColor has null showTitle,
         * showSubtitle and sound, so it reads as fully off and is removed.
         */
        private void pruneDefaultDisabledStructures(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) return;
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                String id = entry.getKey();
                if (!isLangDisabledStructure(id) || isAutoDisabledOnly(id)) {
                    continue;
                }
                ModConfig.Personalization p = entry.getValue();
                if (p == null || (!Boolean.TRUE.equals(p.showTitle)
                        && !Boolean.TRUE.equals(p.showSubtitle)
                        && isSoundDisabled(p.sound, p.volume))) {
                    // Removing through the iterator lets the loop delete entries while walking the
                    // live map.
                    iterator.remove();
                }
            }
        }

        /**
         * Drops any override, whatever it contains, for known structures that the language file
         * disables; it walks a copy of the known ids.
         */
        private void rebuildCustomStructureState(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) return;
            List<String> explicitlyConfigured = new ArrayList<>(allStructures.keySet());
            for (String id : explicitlyConfigured) {
                if (isLangDisabledStructure(id)) {
                    cfg.customStructures.remove(id);
                }
            }
        }

        /**
         * Runs the tidy-up steps in order: prune overrides of language-disabled structures, drop
         * the rest of theirs, recompute auto-hidden entries from the current list and settings,
         * remove empty overrides, and re-canonicalise the list. Callers run it after any change
         * that can alter which structures count as disabled.
         */
        private void rebuildAllStructureState(ModConfig cfg) {
            if (cfg == null) return;
            pruneDefaultDisabledStructures(cfg);
            rebuildCustomStructureState(cfg);
            rebuildAutoDisabledOnlyState(cfg);
            normalizeCustomStructures(cfg);
            dedupeStructureListPreservingOrder();
        }

        /**
         * Base for structures the language file disables: the globals with title, subtitle and
         * sound all off.
         */
        private ModConfig.Personalization createDisabledDefaultPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * Fallback for a batch draft: the all-off base only when every target is
         * language-disabled; no targets, or any enabled target, gives the global base.
         */
        private ModConfig.Personalization createPersonalizationBaseForTargets(ModConfig cfg, List<String> targets) {
            if (targets == null || targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            boolean allDefaultDisabled = targets.stream().allMatch(this::isDefaultDisabledStructure);
            return allDefaultDisabled ? createDisabledDefaultPersonalization(cfg) : createPersonalizationFromGlobal(cfg);
        }

        /**
         * Builds a new base object on every call, which matters because
         * mergePersonalizationWithBase writes into its first argument. The base is the global or
         * all-off default, then overlaid with any override stored under the structure's set
         * parent. A null config gives an empty Personalization.
         */
        private ModConfig.Personalization getPersonalizationBaseForStructure(ModConfig cfg, String id) {
            if (cfg == null) {
                return new ModConfig.Personalization();
            }
            ModConfig.Personalization base = isDefaultDisabledStructure(id)
                    ? createDisabledDefaultPersonalization(cfg)
                    : createPersonalizationFromGlobal(cfg);
            String setParent = StructureFilterRules.getStructureSetParent(id);
            if (setParent != null && cfg.customStructures != null && cfg.customStructures.containsKey(setParent)) {
                ModConfig.Personalization setOverride = cfg.customStructures.get(setParent);
                if (setOverride != null) {
                    base = mergePersonalizationWithBase(base, setOverride);
                }
            }
            return base;
        }

        /**
         * Deletes the structure's override so it falls back to its base. Expects customStructures
         * to be non-null, which init's normalizeCustomStructures call provides.
         */
        private void resetStructurePersonalization(ModConfig cfg, String id) {
            cfg.customStructures.remove(id);
        }

        /**
         * Returns a parent only if there are at least two targets, all targets share the first
         * target's parent, and they are exactly the members of that set. A single target never
         * matches.
         */
        private String findCommonStructureSetParent(List<String> targets) {
            if (targets == null || targets.size() < 2) {
                return null;
            }
            String firstParent = StructureFilterRules.getStructureSetParent(targets.get(0));
            if (firstParent == null) {
                return null;
            }
            Set<String> expectedMembers = StructureFilterRules.getStructureSetMembers(firstParent);
            // The two containsAll checks compare the collections as sets, so target order and
            // repeated ids do not matter.
            if (!expectedMembers.containsAll(targets) || !targets.containsAll(expectedMembers)) {
                return null;
            }
            for (String t : targets) {
                if (!firstParent.equals(StructureFilterRules.getStructureSetParent(t))) {
                    return null;
                }
            }
            return firstParent;
        }

        /**
         * Sound reads as off when no event is named, the name is "minecraft:empty", or the volume
         * is zero or below; a null volume alone does not switch it off. Example:
         * ("entity.experience_orb.pickup", 0) is off.
         */
        private boolean isSoundDisabled(String sound, Integer volume) {
            return sound == null || sound.isBlank()
                    || "minecraft:empty".equals(sound)
                    || (volume != null && volume <= 0);
        }

        /**
         * Disabled in effect when, after merging the base with the stored override, neither title
         * nor subtitle is explicitly on and the sound is off. Expects customStructures to be
         * non-null.
         */
        private boolean isEffectivelyDisabledStructure(ModConfig cfg, String id) {
            if (cfg == null || id == null) {
                return false;
            }
            ModConfig.Personalization effective = mergePersonalizationWithBase(
                    getPersonalizationBaseForStructure(cfg, id),
                    cfg.customStructures.get(id)
            );
            return !Boolean.TRUE.equals(effective.showTitle)
                    && !Boolean.TRUE.equals(effective.showSubtitle)
                    && isSoundDisabled(effective.sound, effective.volume);
        }

        /**
         * Starts from the full filtered list including auto-hidden ids (true argument) and keeps
         * only those the list marks disabled.
         */
        private List<String> getFilteredDisabledStructures() {
            return getFilteredStructures(true).stream()
                    .filter(this::isListedDisabledStructure)
                    .collect(Collectors.toList());
        }

        /**
         * True only when a non-null override is stored and the merged result is fully off, so a
         * language-disabled structure without an override is not reported here.
         */
        private boolean isStructureExplicitlyConfiguredDisabled(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || cfg.customStructures == null || !cfg.customStructures.containsKey(id)) {
                return false;
            }
            ModConfig.Personalization personalization = cfg.customStructures.get(id);
            return personalization != null && isEffectivelyDisabledStructure(cfg, id);
        }

        private boolean isAutoDisabledStructure(String id) {
            return isAutoDisabledSmallStructure(id);
        }

        /**
         * Recomputes autoDisabledStructures from scratch: it is created or cleared, then filled
         * with an all-off personalization for each known id the small-structure check flags.
         */
        private void rebuildAutoDisabledOnlyState(ModConfig cfg) {
            if (cfg == null) return;
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            } else {
                cfg.autoDisabledStructures.clear();
            }

            List<String> ids = new ArrayList<>(allStructures.keySet());
            for (String id : ids) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Returns the editor to global editing with no draft; used at construction, when leaving
         * the tab and on close.
         */
        private void resetPersonalizationEditorState() {
            editingAllStructures = false;
            targetStructuresForPersonalization.clear();
            clearPersonalizationEditorDraft();
        }

        /**
         * Drops the draft, its context key, the dirty set and the snapshot, so nothing is restored
         * afterwards.
         */
        private void clearPersonalizationEditorDraft() {
            editorPersonalization = null;
            editorContextKey = "";
            dirtyPersonalizationFields.clear();
            clearPersonalizationSnapshot();
        }

        /**
         * Serialises the whole config so restorePersonalizationSnapshot can later bring back its
         * display fields and structure collections.
         */
        private void takePersonalizationSnapshot() {
            personalizationSnapshot = new Gson().toJson(ModConfig.getInstance());
        }

        private void clearPersonalizationSnapshot() {
            personalizationSnapshot = null;
        }

        /**
         * Writes back only the global display fields and the three structure collections from the
         * snapshot; settings such as enabled or checkInterval keep their current values. The
         * collections go into new HashMap and ArrayList instances. The snapshot is cleared after a
         * restore or a parse exception, while a null parse result returns early and keeps it.
         */
        private void restorePersonalizationSnapshot() {
            if (personalizationSnapshot == null) {
                return;
            }
            try {
                ModConfig snap = new Gson().fromJson(personalizationSnapshot, ModConfig.class);
                if (snap == null) {
                    return;
                }
                ModConfig cfg = ModConfig.getInstance();
                cfg.showTitle = snap.showTitle;
                cfg.showSubtitle = snap.showSubtitle;
                cfg.showPrefix = snap.showPrefix;
                cfg.titleColor = snap.titleColor;
                cfg.titleOpacity = snap.titleOpacity;
                cfg.titlePosX = snap.titlePosX;
                cfg.titlePosY = snap.titlePosY;
                cfg.titleScale = snap.titleScale;
                cfg.titleStay = snap.titleStay;
                cfg.titleShadow = snap.titleShadow;
                cfg.subtitleColor = snap.subtitleColor;
                cfg.subtitleOpacity = snap.subtitleOpacity;
                cfg.subtitlePosX = snap.subtitlePosX;
                cfg.subtitlePosY = snap.subtitlePosY;
                cfg.subtitleScale = snap.subtitleScale;
                cfg.subtitleStay = snap.subtitleStay;
                cfg.subtitleShadow = snap.subtitleShadow;
                cfg.prefixColor = snap.prefixColor;
                cfg.enterSound = snap.enterSound;
                cfg.soundVolume = snap.soundVolume;
                cfg.customStructures = snap.customStructures != null ? new HashMap<>(snap.customStructures) : new HashMap<>();
                cfg.autoDisabledStructures = snap.autoDisabledStructures != null ? new HashMap<>(snap.autoDisabledStructures) : new HashMap<>();
                cfg.addedStructures = snap.addedStructures != null ? new ArrayList<>(snap.addedStructures) : new ArrayList<>();
            } catch (Exception ignored) {
            }
            personalizationSnapshot = null;
        }

        /**
         * Applies a change to the small-structure filter: recompute derived state, save, reset the
         * client mod's state, and request fresh radius data when a rebuild follows or the list tab
         * is open; the screen is rebuilt only on request.
         */
        private void refreshStructureFilterState(boolean rebuildScreen) {
            ModConfig cfg = ModConfig.getInstance();
            rebuildAllStructureState(cfg);
            ModConfig.save();

            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }

            // Zeroing the timestamp means that, when no forced request is made here, the next list
            // build's unforced request is not throttled.
            lastStructureListWarmAtMs = 0L;
            if (rebuildScreen || currentTab == TAB_STRUCTURE_LIST) {
                maybeWarmObservedStructureRadii(true);
            }

            if (rebuildScreen) {
                rebuildWithState();
            }
        }

        /**
         * Asks the client mod to warm radii around the player at most once per 1500 milliseconds
         * unless forced. With the last request at 10000 ms, a call at 11000 is skipped and one at
         * 11600 goes through; the timestamp moves only when a request is made, and nothing happens
         * without a client mod instance.
         */
        private void maybeWarmObservedStructureRadii(boolean force) {
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod == null) {
                return;
            }

            long now = System.currentTimeMillis();
            if (!force && now - lastStructureListWarmAtMs < 1500L) {
                return;
            }

            clientMod.warmObservedStructureRadiiAroundPlayer();
            lastStructureListWarmAtMs = now;
        }

        /**
         * Global editing is the state with no all-structures flag and no targets.
         */
        private boolean isEditingGlobalPersonalization() {
            return !editingAllStructures && targetStructuresForPersonalization.isEmpty();
        }

        /**
         * Batch editing covers every structure or more than one target, and decides whether
         * savePers copies only dirty fields.
         */
        private boolean isBatchPersonalizationEdit() {
            return editingAllStructures || getActivePersonalizationTargets().size() > 1;
        }

        /**
         * Drops nulls and repeats and sorts case-insensitively by display name, not by the
         * vanilla-first list order; context keys rely on this order being repeatable.
         */
        private List<String> sortStructureIds(Collection<String> ids) {
            return ids.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(Comparator.comparing(this::getStructureListDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        /**
         * Targets in display-name order: every known id when editing all structures, otherwise the
         * chosen targets.
         */
        private List<String> getActivePersonalizationTargets() {
            if (editingAllStructures) {
                return sortStructureIds(allStructures.keySet());
            }
            return sortStructureIds(targetStructuresForPersonalization);
        }

        /**
         * Heading for all-structures mode. An untranslated key gives "All structures"; otherwise
         * the " (%s)" and "%s" placeholders are removed, so "Every structure (%s)" becomes "Every
         * structure".
         */
        private String getAllStructuresTargetText() {
            String translated = Component.translatable("firststeps.config.target.every_structure").getString();
            if ("firststeps.config.target.every_structure".equals(translated)) {
                return "All structures";
            }
            return translated.replace(" (%s)", "").replace("%s", "").trim();
        }

        /**
         * "global", "all", or the sorted target ids joined by "|", such as
         * "minecraft:desert_pyramid|minecraft:igloo"; choosing different targets yields a
         * different key and so a new draft.
         */
        private String getPersonalizationEditorContextKey() {
            if (isEditingGlobalPersonalization()) {
                return "global";
            }
            if (editingAllStructures) {
                return "all";
            }
            return String.join("|", getActivePersonalizationTargets());
        }

        /**
         * Creates the draft lazily for the current context and reuses it while the key stays the
         * same, so rebuilds between keystrokes keep the edits; the dirty set is reset together
         * with a new draft.
         */
        private ModConfig.Personalization getEditorPersonalization(ModConfig cfg) {
            String contextKey = getPersonalizationEditorContextKey();
            if (editorPersonalization == null || !Objects.equals(editorContextKey, contextKey)) {
                editorPersonalization = createInitialEditorPersonalization(cfg);
                editorContextKey = contextKey;
                dirtyPersonalizationFields.clear();
            }
            return editorPersonalization;
        }

        /**
         * Initial draft values: the globals when editing globals or with no targets, the merged
         * values of a single target, or a mix built from several targets.
         */
        private ModConfig.Personalization createInitialEditorPersonalization(ModConfig cfg) {
            if (isEditingGlobalPersonalization()) {
                return createPersonalizationFromGlobal(cfg);
            }
            List<String> targets = getActivePersonalizationTargets();
            if (targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            if (targets.size() == 1) {
                return getEffectivePersonalization(cfg, targets.get(0));
            }
            return createBatchEditorPersonalization(cfg, targets);
        }

        /**
         * Batch draft: each field shows the value all targets share after merging, and a field on
         * which targets differ shows the fallback's value. With titleScale 120 and 150 the
         * fallback's scale is shown; with both at 120 it shows 120. Since batch saves copy only
         * dirty fields, a mixed field shown this way changes nothing unless the user edits it.
         */
        private ModConfig.Personalization createBatchEditorPersonalization(ModConfig cfg, List<String> targets) {
            ModConfig.Personalization fallback = createPersonalizationBaseForTargets(cfg, targets);
            List<ModConfig.Personalization> effectiveTargets = targets.stream()
                    .map(id -> getEffectivePersonalization(cfg, id))
                    .collect(Collectors.toList());

            ModConfig.Personalization editor = fallback.copy();
            editor.showTitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showTitle, fallback.showTitle);
            editor.titleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleColor, fallback.titleColor);
            editor.titleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleOpacity, fallback.titleOpacity);
            editor.titlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosX, fallback.titlePosX);
            editor.titlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosY, fallback.titlePosY);
            editor.titleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleScale, fallback.titleScale);
            editor.titleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleStay, fallback.titleStay);
            editor.titleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleShadow, fallback.titleShadow);
            editor.showSubtitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showSubtitle, fallback.showSubtitle);
            editor.subtitleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleColor, fallback.subtitleColor);
            editor.subtitleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleOpacity, fallback.subtitleOpacity);
            editor.subtitlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosX, fallback.subtitlePosX);
            editor.subtitlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosY, fallback.subtitlePosY);
            editor.subtitleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleScale, fallback.subtitleScale);
            editor.subtitleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleStay, fallback.subtitleStay);
            editor.subtitleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleShadow, fallback.subtitleShadow);
            editor.showPrefix = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showPrefix, fallback.showPrefix);
            editor.prefixColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.prefixColor, fallback.prefixColor);
            editor.sound = resolveSharedPersonalizationValue(effectiveTargets, value -> value.sound, fallback.sound);
            editor.volume = resolveSharedPersonalizationValue(effectiveTargets, value -> value.volume, fallback.volume);
            return editor;
        }

        /**
         * Merged values used by the editor, savePers and descriptions. Auto-hidden structures take
         * overrides from autoDisabledStructures and ignore customStructures, others use
         * customStructures; either way the overrides are merged onto a new base.
         */
        private ModConfig.Personalization getEffectivePersonalization(ModConfig cfg, String id) {
            ModConfig.Personalization overrides = null;
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    overrides = cfg.autoDisabledStructures.get(id);
                } else if (cfg.customStructures != null) {
                    overrides = cfg.customStructures.get(id);
                }
            }
            return mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, id), overrides);
        }

        /**
         * Returns the getter's value when it is equal across all entries, using Objects.equals so
         * all-null counts as shared, and the fallback otherwise; a null or empty list also gives
         * the fallback.
         */
        private <T> T resolveSharedPersonalizationValue(List<ModConfig.Personalization> values, Function<ModConfig.Personalization, T> getter, T fallback) {
            if (values == null || values.isEmpty()) {
                return fallback;
            }
            T first = getter.apply(values.get(0));
            for (int i = 1; i < values.size(); i++) {
                if (!Objects.equals(first, getter.apply(values.get(i)))) {
                    return fallback;
                }
            }
            return first;
        }

        /**
         * Null or blank names are ignored; stored names must match those tested in
         * applyDirtyFieldsToPersonalization.
         */
        private void markPersonalizationFieldDirty(String fieldName) {
            if (fieldName != null && !fieldName.isBlank()) {
                dirtyPersonalizationFields.add(fieldName);
            }
        }

        /**
         * Copies every non-null override field onto merged and returns that same object, so
         * callers must pass a base they own; null overrides return merged unchanged.
         */
        private ModConfig.Personalization mergePersonalizationWithBase(
                ModConfig.Personalization merged,
                ModConfig.Personalization overrides) {
            if (overrides == null) {
                return merged;
            }
            if (overrides.showTitle != null) merged.showTitle = overrides.showTitle;
            if (overrides.titleColor != null) merged.titleColor = overrides.titleColor;
            if (overrides.titleOpacity != null) merged.titleOpacity = overrides.titleOpacity;
            if (overrides.titlePosX != null) merged.titlePosX = overrides.titlePosX;
            if (overrides.titlePosY != null) merged.titlePosY = overrides.titlePosY;
            if (overrides.titleScale != null) merged.titleScale = overrides.titleScale;
            if (overrides.titleStay != null) merged.titleStay = overrides.titleStay;
            if (overrides.titleShadow != null) merged.titleShadow = overrides.titleShadow;
            if (overrides.showSubtitle != null) merged.showSubtitle = overrides.showSubtitle;
            if (overrides.subtitleColor != null) merged.subtitleColor = overrides.subtitleColor;
            if (overrides.subtitleOpacity != null) merged.subtitleOpacity = overrides.subtitleOpacity;
            if (overrides.subtitlePosX != null) merged.subtitlePosX = overrides.subtitlePosX;
            if (overrides.subtitlePosY != null) merged.subtitlePosY = overrides.subtitlePosY;
            if (overrides.subtitleScale != null) merged.subtitleScale = overrides.subtitleScale;
            if (overrides.subtitleStay != null) merged.subtitleStay = overrides.subtitleStay;
            if (overrides.subtitleShadow != null) merged.subtitleShadow = overrides.subtitleShadow;
            if (overrides.showPrefix != null) merged.showPrefix = overrides.showPrefix;
            if (overrides.prefixColor != null) merged.prefixColor = overrides.prefixColor;
            if (overrides.sound != null) merged.sound = overrides.sound;
            if (overrides.volume != null) merged.volume = overrides.volume;
            return merged;
        }

        private ModConfig.Personalization compactPersonalization(ModConfig cfg, ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(createPersonalizationFromGlobal(cfg), source);
        }

        /**
         * Compacts against the structure's own base, so values equal to that base, including
         * values inherited from its set parent, are not stored.
         */
        private ModConfig.Personalization compactPersonalizationForStructure(ModConfig cfg, String id, ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
        }

        /**
         * Returns a new Personalization keeping only the source fields that are non-null and
         * differ from the base, or null when none differ, which callers use to delete the entry.
         * With a base titleScale of 100, a source value of 100 is dropped and 120 is kept; a null
         * source gives null.
         */
        private ModConfig.Personalization compactPersonalizationAgainstBase(
                ModConfig.Personalization base,
                ModConfig.Personalization source) {
            if (source == null) {
                return null;
            }
            ModConfig.Personalization compact = new ModConfig.Personalization();
            if (source.showTitle != null && !Objects.equals(source.showTitle, base.showTitle)) compact.showTitle = source.showTitle;
            if (source.titleColor != null && !Objects.equals(source.titleColor, base.titleColor)) compact.titleColor = source.titleColor;
            if (source.titleOpacity != null && !Objects.equals(source.titleOpacity, base.titleOpacity)) compact.titleOpacity = source.titleOpacity;
            if (source.titlePosX != null && !Objects.equals(source.titlePosX, base.titlePosX)) compact.titlePosX = source.titlePosX;
            if (source.titlePosY != null && !Objects.equals(source.titlePosY, base.titlePosY)) compact.titlePosY = source.titlePosY;
            if (source.titleScale != null && !Objects.equals(source.titleScale, base.titleScale)) compact.titleScale = source.titleScale;
            if (source.titleStay != null && !Objects.equals(source.titleStay, base.titleStay)) compact.titleStay = source.titleStay;
            if (source.titleShadow != null && !Objects.equals(source.titleShadow, base.titleShadow)) compact.titleShadow = source.titleShadow;
            if (source.showSubtitle != null && !Objects.equals(source.showSubtitle, base.showSubtitle)) compact.showSubtitle = source.showSubtitle;
            if (source.subtitleColor != null && !Objects.equals(source.subtitleColor, base.subtitleColor)) compact.subtitleColor = source.subtitleColor;
            if (source.subtitleOpacity != null && !Objects.equals(source.subtitleOpacity, base.subtitleOpacity)) compact.subtitleOpacity = source.subtitleOpacity;
            if (source.subtitlePosX != null && !Objects.equals(source.subtitlePosX, base.subtitlePosX)) compact.subtitlePosX = source.subtitlePosX;
            if (source.subtitlePosY != null && !Objects.equals(source.subtitlePosY, base.subtitlePosY)) compact.subtitlePosY = source.subtitlePosY;
            if (source.subtitleScale != null && !Objects.equals(source.subtitleScale, base.subtitleScale)) compact.subtitleScale = source.subtitleScale;
            if (source.subtitleStay != null && !Objects.equals(source.subtitleStay, base.subtitleStay)) compact.subtitleStay = source.subtitleStay;
            if (source.subtitleShadow != null && !Objects.equals(source.subtitleShadow, base.subtitleShadow)) compact.subtitleShadow = source.subtitleShadow;
            if (source.showPrefix != null && !Objects.equals(source.showPrefix, base.showPrefix)) compact.showPrefix = source.showPrefix;
            if (source.prefixColor != null && !Objects.equals(source.prefixColor, base.prefixColor)) compact.prefixColor = source.prefixColor;
            if (source.sound != null && !Objects.equals(source.sound, base.sound)) compact.sound = source.sound;
            if (source.volume != null && !Objects.equals(source.volume, base.volume)) compact.volume = source.volume;
            return hasCustomValues(compact) ? compact : null;
        }

        /**
         * True when any of the twenty fields is set.
         */
        private boolean hasCustomValues(ModConfig.Personalization p) {
            return p != null && (
                    p.showTitle != null || p.titleColor != null || p.titleOpacity != null || p.titlePosX != null || p.titlePosY != null
                            || p.titleScale != null || p.titleStay != null || p.titleShadow != null || p.showSubtitle != null
                            || p.subtitleColor != null || p.subtitleOpacity != null || p.subtitlePosX != null || p.subtitlePosY != null
                            || p.subtitleScale != null || p.subtitleStay != null || p.subtitleShadow != null || p.showPrefix != null
                            || p.prefixColor != null || p.sound != null || p.volume != null
            );
        }

        /**
         * Makes sure customStructures exists and removes null or all-null entries, so later
         * lookups need no null check on the map and empty overrides never count as customised.
         */
        private void normalizeCustomStructures(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
                return;
            }
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                if (entry.getValue() == null || !hasCustomValues(entry.getValue())) {
                    iterator.remove();
                }
            }
        }

        /**
         * Writes the draft into the global fields, using built-in defaults for unset fields; these
         * match resetGlobalPersonalization, so a null titleStay becomes 60 and a null volume
         * becomes 10.
         */
        private void applyPersonalizationToGlobal(ModConfig cfg, ModConfig.Personalization p) {
            cfg.showTitle = p.showTitle != null ? p.showTitle : true;
            cfg.titleColor = p.titleColor != null ? p.titleColor : 0xFFFFFF;
            cfg.titleOpacity = p.titleOpacity != null ? p.titleOpacity : 100;
            cfg.titlePosX = p.titlePosX != null ? p.titlePosX : 0;
            cfg.titlePosY = p.titlePosY != null ? p.titlePosY : 0;
            cfg.titleScale = p.titleScale != null ? p.titleScale : 100;
            cfg.titleStay = p.titleStay != null ? p.titleStay : 60;
            cfg.titleShadow = p.titleShadow != null ? p.titleShadow : true;
            cfg.showSubtitle = p.showSubtitle != null ? p.showSubtitle : true;
            cfg.subtitleColor = p.subtitleColor != null ? p.subtitleColor : 0xFFFFFF;
            cfg.subtitleOpacity = p.subtitleOpacity != null ? p.subtitleOpacity : 100;
            cfg.subtitlePosX = p.subtitlePosX != null ? p.subtitlePosX : 0;
            cfg.subtitlePosY = p.subtitlePosY != null ? p.subtitlePosY : 0;
            cfg.subtitleScale = p.subtitleScale != null ? p.subtitleScale : 100;
            cfg.subtitleStay = p.subtitleStay != null ? p.subtitleStay : 60;
            cfg.subtitleShadow = p.subtitleShadow != null ? p.subtitleShadow : true;
            cfg.showPrefix = p.showPrefix != null ? p.showPrefix : false;
            cfg.prefixColor = p.prefixColor != null ? p.prefixColor : 0xFFAA00;
            cfg.enterSound = p.sound != null ? p.sound : "entity.experience_orb.pickup";
            cfg.soundVolume = p.volume != null ? p.volume : 10;
        }

        /**
         * Restores the built-in global display values, then tidies and recomputes structure state;
         * per-structure overrides are kept.
         */
        private void resetGlobalPersonalization(ModConfig cfg) {
            cfg.showTitle = true;
            cfg.titleColor = 0xFFFFFF;
            cfg.titleOpacity = 100;
            cfg.titlePosX = 0;
            cfg.titlePosY = 0;
            cfg.titleScale = 100;
            cfg.titleStay = 60;
            cfg.titleShadow = true;
            cfg.showSubtitle = true;
            cfg.subtitleColor = 0xFFFFFF;
            cfg.subtitleOpacity = 100;
            cfg.subtitlePosX = 0;
            cfg.subtitlePosY = 0;
            cfg.subtitleScale = 100;
            cfg.subtitleStay = 60;
            cfg.subtitleShadow = true;
            cfg.showPrefix = false;
            cfg.prefixColor = 0xFFAA00;
            cfg.enterSound = "entity.experience_orb.pickup";
            cfg.soundVolume = 10;
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
        }

        /**
         * Reset action for whatever the editor targets: the globals, every override, or the listed
         * targets' overrides. The draft is cleared first so the next build reads its values fresh
         * from the config.
         */
        private void resetPersonalizationTargets(ModConfig cfg) {
            clearPersonalizationEditorDraft();
            if (isEditingGlobalPersonalization()) {
                resetGlobalPersonalization(cfg);
                return;
            }
            if (editingAllStructures) {
                cfg.customStructures.clear();
                rebuildAllStructureState(cfg);
                return;
            }
            for (String target : getActivePersonalizationTargets()) {
                resetStructurePersonalization(cfg, target);
            }
            rebuildAllStructureState(cfg);
        }

        /**
         * Replaces this screen with a new instance carrying tab, selection, search text, disabled
         * filter, scroll offset, editor targets, draft, dirty fields and snapshot; setScreen then
         * initialises the new instance, and nothing happens without a client.
         */
        private void rebuildWithState() {
            ConfigScreen newScreen = new ConfigScreen(parent);
            newScreen.currentTab = currentTab;
            newScreen.selectedStructures.addAll(selectedStructures);
            newScreen.searchQuery = searchQuery;
            newScreen.showingDisabledStructures = showingDisabledStructures;
            newScreen.scrollOffset = scrollOffset;
            newScreen.editingAllStructures = editingAllStructures;
            newScreen.targetStructuresForPersonalization.addAll(targetStructuresForPersonalization);
            newScreen.editorPersonalization = editorPersonalization;
            newScreen.editorContextKey = editorContextKey;
            newScreen.dirtyPersonalizationFields.addAll(dirtyPersonalizationFields);
            newScreen.personalizationSnapshot = personalizationSnapshot;
            if (Objects.nonNull(minecraft)) {
                minecraft.setScreen(newScreen);
            }
        }

        /**
         * Leaving for any tab other than personalization first writes the snapshot back,
         * discarding unapplied personalization changes, and clears the editor; entering
         * personalization keeps the targets the caller set. The config is saved before the new
         * screen is built, and scrollOffset is not copied, so the new tab starts at the top.
         */
        private void switchTab(int tabIndex) {
            if (tabIndex != TAB_PERSONALIZATION) {
                restorePersonalizationSnapshot();
                resetPersonalizationEditorState();
            }
            ModConfig.save();
            ConfigScreen newScreen = new ConfigScreen(parent);
            newScreen.currentTab = tabIndex;
            newScreen.selectedStructures.addAll(this.selectedStructures);
            newScreen.searchQuery = this.searchQuery;
            newScreen.showingDisabledStructures = this.showingDisabledStructures;
            newScreen.editingAllStructures = this.editingAllStructures;
            newScreen.targetStructuresForPersonalization.addAll(this.targetStructuresForPersonalization);
            newScreen.editorPersonalization = editorPersonalization;
            newScreen.editorContextKey = editorContextKey;
            newScreen.dirtyPersonalizationFields.addAll(dirtyPersonalizationFields);
            newScreen.personalizationSnapshot = personalizationSnapshot;
            if (Objects.nonNull(minecraft)) {
                minecraft.setScreen(newScreen);
            }
        }

        /**
         * Runs when the screen is shown or resized and rebuilds everything from scratch: old
         * widgets are removed and caches cleared, then the tab content, tab buttons, count labels
         * and Done are added. Any throwable during the build is logged and switches to the error
         * view.
         */
        @Override
        protected void init() {
            scrollableWidgets.forEach(w -> {
                try {
                    this.removeWidget(w);
                } catch (Exception ignored) {
                }
            });
            fixedWidgets.forEach(w -> {
                try {
                    this.removeWidget(w);
                } catch (Exception ignored) {
                }
            });
            // Clearing Screen's own lists as well ensures no widget from an earlier build stays
            // registered.
            super.clearWidgets();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            isDraggingScrollbar = false;
            scrollbarDragOffsetY = 0.0D;
            // Ends any drag in progress so a rebuild during a drag does not leave the screen
            // believing the mouse is still held.
            setDragging(false);
            screenBuildError = null;

            try {
                ModConfig cfg = ModConfig.getInstance();
                if (cfg == null) {
                    throw new IllegalStateException("Config unavailable");
                }
                // Makes customStructures non-null for the helpers that read it without checking.
                normalizeCustomStructures(cfg);
                loadStructuresFromJson();

                // The tab is built before the count labels below, because building the list tab
                // computes filteredStructureCount and filteredModCount.
                if (currentTab == TAB_GLOBAL) {
                    buildGlobalTab();
                } else if (currentTab == TAB_PERSONALIZATION) {
                    buildPersonalizationTab();
                } else if (currentTab == TAB_STRUCTURE_LIST) {
                    buildStructureListTab();
                }

                int tabWidth = 110;
                int tabSpacing = 6;
                // Centres three 110-pixel tabs and two 6-pixel gaps, 342 pixels in all; with a
                // width of 854, startX is 427 - 171 = 256.
                int startX = width / 2 - (tabWidth * 3 + tabSpacing * 2) / 2;
                Button tabGlobal = Button.builder(Component.translatable("firststeps.config.tab.global"), btn -> switchTab(TAB_GLOBAL))
                        .bounds(startX, 10, tabWidth, BUTTON_HEIGHT)
                        .build();
                // The current tab's button is inactive so it cannot be re-entered.
                tabGlobal.active = (currentTab != TAB_GLOBAL);
                addFixedWidget(tabGlobal);

                // Resets the editor first so this tab opens on the global defaults; the list tab's
                // personalize button enters with targets instead.
                Button tabPers = Button.builder(Component.translatable("firststeps.config.tab.personalization"), btn -> {
                            resetPersonalizationEditorState();
                            switchTab(TAB_PERSONALIZATION);
                        })
                        .bounds(startX + tabWidth + tabSpacing, 10, tabWidth, BUTTON_HEIGHT)
                        .build();
                tabPers.active = (currentTab != TAB_PERSONALIZATION);
                addFixedWidget(tabPers);

                Button tabList = Button.builder(Component.translatable("firststeps.config.tab.structures"), btn -> switchTab(TAB_STRUCTURE_LIST))
                        .bounds(startX + (tabWidth + tabSpacing) * 2, 10, tabWidth, BUTTON_HEIGHT)
                        .build();
                tabList.active = (currentTab != TAB_STRUCTURE_LIST);
                addFixedWidget(tabList);

                int doneX = width / 2 - BUTTON_WIDTH / 2;
                // Done sits 27 pixels above the bottom edge, inside the bottom margin.
                int doneY = height - BOTTOM_MARGIN + 8;
                if (currentTab == TAB_STRUCTURE_LIST) {
                    String totalText = Component.translatable("firststeps.config.info.total", filteredStructureCount).getString();
                    String modText = Component.translatable("firststeps.config.info.modules", filteredModCount).getString();
                    // Places the labels 8 pixels right of Done, pulled left when the wider label
                    // would overflow the right edge. With width 854 and doneX 327, the spot right
                    // of Done is 535 and the limit for a 60-pixel label is 854 - 60 - 8 = 786, so
                    // x is 535.
                    int infoX = Math.min(width - Math.max(font.width(totalText), font.width(modText)) - 8, doneX + BUTTON_WIDTH + 8);
                    addFixedLabel(totalText, infoX, doneY + 1, 0xFFFFFF99);
                    addFixedLabel(modText, infoX, doneY + 11, 0xFFFFFF99);
                }

                // Done saves and closes; onClose still writes back an unapplied personalization
                // snapshot and saves again.
                addFixedWidget(Button.builder(Component.translatable("gui.done"), btn -> {
                    ModConfig.save();
                    onClose();
                }).bounds(doneX, doneY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
                // Fills activeChildren for the first time after the clear above; until then no
                // widget receives input.
                updateScrollableWidgetsVisibility();
            } catch (Throwable throwable) {
                FirstStepLog.error("modmenu config screen init failed", throwable);
                buildErrorFallback(throwable);
            }
        }

        /**
         * Gives "Class: message", or just the class name when the message is blank, and "unknown"
         * for null.
         */
        private String summarizeThrowable(Throwable throwable) {
            if (throwable == null) return "unknown";
            String message = throwable.getMessage();
            if (message != null && !message.isBlank()) {
                return throwable.getClass().getSimpleName() + ": " + message;
            }
            return throwable.getClass().getSimpleName();
        }

        /**
         * Replaces the screen with fixed widgets only: a heading, the error text wrapped at 280
         * pixels, a button that resets the whole config and retries, and Done. Zero maximum offset
         * turns scrolling off.
         */
        private void buildErrorFallback(Throwable throwable) {
            clearWidgets();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            screenBuildError = summarizeThrowable(throwable);
            maxScrollOffset = 0;
            scrollOffset = 0;

            int centerX = width / 2;
            int y = TOP_MARGIN + 2;
            String titleText = "First Steps 配置页加载失败";
            addFixedLabel(titleText, centerX - font.width(titleText) / 2, y, 0xFFFF8080);
            y += 18;

            List<FormattedCharSequence> lines = font.split(Component.literal(screenBuildError), BUTTON_WIDTH + 80);
            // When splitting yields no lines, the text is shown unwrapped as one line.
            if (lines.isEmpty()) {
                lines = List.of(Component.literal(screenBuildError).getVisualOrderText());
            }
            for (FormattedCharSequence line : lines) {
                addFixedFormattedLabel(line, centerX - font.width(line) / 2, y, 0xFFE0E0E0);
                y += 11;
            }

            y += 12;
            // Resets the config, editor, selection and search, reloads the structure list and
            // calls init on this same screen instead of building a new one.
            addFixedWidget(Button.builder(Component.literal("重置 First Steps 配置"), btn -> {
                ModConfig.reset();
                resetPersonalizationEditorState();
                selectedStructures.clear();
                searchQuery = "";
                loadStructuresFromJson();
                currentTab = TAB_GLOBAL;
                // Set before init so the retry builds the global tab.
                init();
            }).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

            y += SPACING;
            addFixedWidget(Button.builder(Component.translatable("gui.done"), btn -> onClose())
                    .bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());

            updateScrollableWidgetsVisibility();
        }

        /**
         * Builds the global tab. Toggles and most inputs write straight into cfg without saving,
         * leaving the save to tab switches, Done or close; the sound and volume boxes and the two
         * small-structure controls save immediately.
         */
        private void buildGlobalTab() {
            ModConfig cfg = ModConfig.getInstance();
            int centerX = width / 2;
            // Layout starts offset by scrollOffset so a rebuilt screen keeps its scroll position.
            int y = TOP_MARGIN - scrollOffset;

            addScrollableWidget(CycleButton.onOffBuilder(cfg.enabled)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.enabled"), (btn, val) -> cfg.enabled = val));
            y += SPACING;

            addScrollableWidget(CycleButton.onOffBuilder(cfg.showTitle)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.show_title"), (btn, val) -> cfg.showTitle = val));
            y += SPACING;

            addScrollableWidget(CycleButton.onOffBuilder(cfg.showSubtitle)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.show_subtitle"), (btn, val) -> cfg.showSubtitle = val));
            y += SPACING;

            addScrollableWidget(CycleButton.onOffBuilder(cfg.showPrefix)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.show_prefix"), (btn, val) -> cfg.showPrefix = val));
            y += SPACING;

            // Three-valued mode 0, 1 or 2, each with its own translated label; any other value is
            // labelled "Unknown".
            addScrollableWidget(CycleButton.builder((Integer val) -> {
                        return switch (val) {
                            case 0 -> Component.translatable("firststeps.config.first_time_mode.off");
                            case 1 -> Component.translatable("firststeps.config.first_time_mode.session");
                            case 2 -> Component.translatable("firststeps.config.first_time_mode.world");
                            default -> Component.literal("Unknown");
                        };
                    }, cfg.firstTimeMode).withValues(0, 1, 2)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.first_time_mode"), (btn, val) -> cfg.firstTimeMode = val));
            y += SPACING;

            // Interval in ticks clamped to 1..600, with fastDetection on at 40 or below: "700"
            // stores 600 with fastDetection off, "20" turns it on. Blank or non-numeric text
            // leaves both unchanged.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.detection_speed").getString() + " (ticks)", String.valueOf(cfg.checkInterval), val -> {
                try {
                    if (val == null || val.isBlank()) {
                        return;
                    }
                    int interval = Integer.parseInt(val);
                    cfg.checkInterval = Math.max(1, Math.min(600, interval));
                    cfg.fastDetection = cfg.checkInterval <= 40;
                } catch (Exception ignored) {
                }
            });
            y += 4;

            addTextLabel(Component.translatable("firststeps.config.sound").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            EditBox soundInput = new EditBox(font, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Sound"));
            soundInput.setValue(safeInputValue(cfg.enterSound));
            soundInput.setMaxLength(100);
            // Each change stores the trimmed text and saves at once.
            soundInput.setResponder(val -> {
                cfg.enterSound = val == null ? "" : val.trim();
                ModConfig.save();
            });
            addScrollableWidget(soundInput);
            y += 24;

            addTextLabel(Component.translatable("firststeps.config.volume").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            EditBox volumeInput = new EditBox(font, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Volume"));
            volumeInput.setValue(String.valueOf(cfg.soundVolume));
            volumeInput.setMaxLength(3);
            // Blank text sets volume 0 and saves; numbers are clamped to 0..100 and non-numeric
            // text is ignored. The three-character limit still allows "100".
            volumeInput.setResponder(val -> {
                if (val == null || val.isBlank()) {
                    cfg.soundVolume = 0;
                    ModConfig.save();
                    return;
                }
                try {
                    cfg.soundVolume = Math.max(0, Math.min(100, Integer.parseInt(val.trim())));
                    ModConfig.save();
                } catch (NumberFormatException ignored) {
                }
            });
            addScrollableWidget(volumeInput);

            y += 24;
            y += 10;

            addTextLabel(Component.translatable("firststeps.config.section.global_title_params").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;

            // Colour is shown as six upper-case hex digits; parseHex accepts an optional "#", and
            // a failed parse keeps the previous value.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", cfg.titleColor), val -> {
                try {
                    cfg.titleColor = parseHex(val);
                } catch (Exception ignored) {
                }
            });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(cfg.titleOpacity), val -> {
                try {
                    cfg.titleOpacity = Integer.parseInt(val);
                } catch (Exception ignored) {
                }
            });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(cfg.titlePosX), val -> {
                try {
                    cfg.titlePosX = Integer.parseInt(val);
                } catch (Exception ignored) {
                }
            });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(cfg.titlePosY), val -> {
                try {
                    cfg.titlePosY = Integer.parseInt(val);
                } catch (Exception ignored) {
                }
            });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(cfg.titleScale), val -> {
                try {
                    cfg.titleScale = Integer.parseInt(val);
                } catch (Exception ignored) {
                }
            });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(cfg.titleStay), val -> {
                try {
                    cfg.titleStay = Integer.parseInt(val);
                } catch (Exception ignored) {
                }
            });

            y += 10;
            addTextLabel(Component.translatable("firststeps.config.section.detection_range").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;

            // Values outside 0..300, or text that does not parse, store the default 85; clearing
            // the box therefore stores 85 while the box itself stays empty.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.above_ground").getString(), String.valueOf(cfg.detectionRangeAboveGround), val -> {
                try {
                    int v = Integer.parseInt(val);
                    if (v < 0 || v > 300) v = 85;
                    cfg.detectionRangeAboveGround = v;
                } catch (Exception ignored) {
                    cfg.detectionRangeAboveGround = 85;
                }
            });
            // Same handling with a default of 75 for underground detection.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.underground").getString(), String.valueOf(cfg.detectionRangeUnderground), val -> {
                try {
                    int v = Integer.parseInt(val);
                    if (v < 0 || v > 300) v = 75;
                    cfg.detectionRangeUnderground = v;
                } catch (Exception ignored) {
                    cfg.detectionRangeUnderground = 75;
                }
            });
            // Same handling with a default of 75 for other dimensions.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.other_dimension").getString(), String.valueOf(cfg.detectionRangeOtherDimension), val -> {
                try {
                    int v = Integer.parseInt(val);
                    if (v < 0 || v > 300) v = 75;
                    cfg.detectionRangeOtherDimension = v;
                } catch (Exception ignored) {
                    cfg.detectionRangeOtherDimension = 75;
                }
            });
            // Depth threshold limited to 0..128, with out-of-range or unparsable text storing 64.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.underground_depth_threshold").getString(), String.valueOf(cfg.undergroundDepthThreshold), val -> {
                try {
                    int v = Integer.parseInt(val);
                    if (v < 0 || v > 128) v = 64;
                    cfg.undergroundDepthThreshold = v;
                } catch (Exception ignored) {
                    cfg.undergroundDepthThreshold = 64;
                }
            });

            y += 10;
            addTextLabel(Component.translatable("firststeps.config.section.small_structure_filter").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // Toggling recomputes auto-hidden state and saves without rebuilding the screen.
            addScrollableWidget(CycleButton.onOffBuilder(cfg.autoHideSmallStructuresBySize)
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.auto_hide_small_structures"), (btn, val) -> {
                        cfg.autoHideSmallStructuresBySize = val;
                        refreshStructureFilterState(false);
                    }));

            y += SPACING;
            // Radius clamped to 1..128, so "0" stores 1 and "500" stores 128; every valid
            // keystroke refreshes and saves, and blank text is ignored.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.small_structure_radius").getString(), String.valueOf(cfg.smallStructureMaxHorizontalRadius), val -> {
                if (val == null || val.isBlank()) {
                    return;
                }
                try {
                    int v = Integer.parseInt(val.trim());
                    if (v < 1) v = 1;
                    if (v > 128) v = 128;
                    cfg.smallStructureMaxHorizontalRadius = v;
                    refreshStructureFilterState(false);
                } catch (Exception ignored) {
                }
            });

            y += 25;
            // Two-step confirmation: the first click appends " ❓" to the label; a second click,
            // seeing that marker, resets the whole config and clears targets, selection and
            // scroll. The rebuild restores the plain label.
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.reset_all"), btn -> {
                if (btn.getMessage().getString().contains("❓")) {
                    ModConfig.reset();
                    targetStructuresForPersonalization.clear();
                    selectedStructures.clear();
                    scrollOffset = 0;
                    rebuildWithState();
                } else btn.setMessage(btn.getMessage().copy().append(" ❓"));
            }).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

            y += 25;
            // y is the scrolled bottom of the content, so adding scrollOffset gives its unscrolled
            // height; the overflow past the visible bottom plus 10 pixels of padding is the
            // maximum. With height 480 the visible bottom is 445, so content ending at 700
            // unscrolled gives 265.
            maxScrollOffset = Math.max(0, y - (height - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        /**
         * Builds the personalization tab: a heading naming the target (global, all, or grouped
         * names), then title, subtitle and sound controls bound to the draft, then reset and
         * apply.
         */
        private void buildPersonalizationTab() {
            ModConfig cfg = ModConfig.getInstance();
            // Retaken on every build, so a later restore returns the config as it stood at the
            // latest build of this tab.
            takePersonalizationSnapshot();
            int centerX = width / 2;
            int y = TOP_MARGIN - scrollOffset;

            if (isEditingGlobalPersonalization()) {
                String allTargetText = Component.translatable("firststeps.config.target.all").getString();
                addTextLabel(allTargetText, centerX - font.width(allTargetText) / 2, y, 0xFFFFFF00);
                y += 15;
            } else if (editingAllStructures) {
                String allTargetText = getAllStructuresTargetText();
                addTextLabel(allTargetText, centerX - font.width(allTargetText) / 2, y, 0xFFFFFF00);
                y += 15;
            } else {
                // Groups the targets under their display namespace in sorted order; names the list
                // marks disabled are red, and each group's line is wrapped at 300 pixels.
                Map<String, List<String>> grouped = new LinkedHashMap<>();
                for (String t : getActivePersonalizationTargets()) {
                    String ns = getDisplayNamespace(t);
                    grouped.computeIfAbsent(ns, k -> new ArrayList<>()).add(t);
                }
                for (Map.Entry<String, List<String>> groupEntry : grouped.entrySet()) {
                    String nsLabel = groupEntry.getKey();
                    List<String> ids = groupEntry.getValue();
                    int nsW = font.width(nsLabel);
                    addTextLabel(nsLabel, centerX - nsW / 2, y, 0xFFFF80A0);
                    y += 12;
                    MutableComponent line = Component.literal("");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) line.append(", ");
                        String name = getStructureListDisplayName(ids.get(i));
                        boolean disabled = isListedDisabledStructure(ids.get(i));
                        if (disabled) {
                            line.append(Component.literal(name).withStyle(ChatFormatting.RED));
                        } else {
                            line.append(Component.literal(name));
                        }
                    }
                    List<FormattedCharSequence> lines = font.split(line, BUTTON_WIDTH + 100);
                    for (FormattedCharSequence l : lines) {
                        int lw = font.width(l);
                        addTextLabel(l, centerX - lw / 2, y, 0xFFFFFF00);
                        y += 10;
                    }
                    y += 4;
                }
                y += 5;
            }

            // p is the draft shared with editorPersonalization; the responders below change it and
            // mark fields dirty, and nothing reaches the config until Apply.
            ModConfig.Personalization p = getEditorPersonalization(cfg);

            addTextLabel(Component.translatable("firststeps.config.section.maintitle").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;

            // Boolean.TRUE.equals shows an unset toggle as off.
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.showTitle))
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.show_title"),
                            (btn, val) -> { p.showTitle = val; markPersonalizationFieldDirty("showTitle"); }));
            y += SPACING;

            // A failed parse keeps the previous draft value and does not mark the field dirty.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", p.titleColor), val -> {
                try {
                    p.titleColor = parseHex(val);
                    markPersonalizationFieldDirty("titleColor");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(p.titleOpacity), val -> {
                try {
                    p.titleOpacity = Integer.parseInt(val);
                    markPersonalizationFieldDirty("titleOpacity");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(p.titlePosX), val -> {
                try {
                    p.titlePosX = Integer.parseInt(val);
                    markPersonalizationFieldDirty("titlePosX");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(p.titlePosY), val -> {
                try {
                    p.titlePosY = Integer.parseInt(val);
                    markPersonalizationFieldDirty("titlePosY");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(p.titleScale), val -> {
                try {
                    p.titleScale = Integer.parseInt(val);
                    markPersonalizationFieldDirty("titleScale");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(p.titleStay), val -> {
                try {
                    p.titleStay = Integer.parseInt(val);
                    markPersonalizationFieldDirty("titleStay");
                } catch (Exception ignored) {
                }
            });
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.titleShadow))
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.title_shadow"),
                            (btn, val) -> { p.titleShadow = val; markPersonalizationFieldDirty("titleShadow"); }));
            y += SPACING;

            y += 10;
            addTextLabel(Component.translatable("firststeps.config.section.subtitle").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;

            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.showSubtitle))
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.show_subtitle"),
                            (btn, val) -> { p.showSubtitle = val; markPersonalizationFieldDirty("showSubtitle"); }));
            y += SPACING;

            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", p.subtitleColor), val -> {
                try {
                    p.subtitleColor = parseHex(val);
                    markPersonalizationFieldDirty("subtitleColor");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(p.subtitleOpacity), val -> {
                try {
                    p.subtitleOpacity = Integer.parseInt(val);
                    markPersonalizationFieldDirty("subtitleOpacity");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(p.subtitlePosX), val -> {
                try {
                    p.subtitlePosX = Integer.parseInt(val);
                    markPersonalizationFieldDirty("subtitlePosX");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(p.subtitlePosY), val -> {
                try {
                    p.subtitlePosY = Integer.parseInt(val);
                    markPersonalizationFieldDirty("subtitlePosY");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(p.subtitleScale), val -> {
                try {
                    p.subtitleScale = Integer.parseInt(val);
                    markPersonalizationFieldDirty("subtitleScale");
                } catch (Exception ignored) {
                }
            });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(p.subtitleStay), val -> {
                try {
                    p.subtitleStay = Integer.parseInt(val);
                    markPersonalizationFieldDirty("subtitleStay");
                } catch (Exception ignored) {
                }
            });
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.subtitleShadow))
                    .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.translatable("firststeps.config.subtitle_shadow"),
                            (btn, val) -> { p.subtitleShadow = val; markPersonalizationFieldDirty("subtitleShadow"); }));
            y += SPACING;

            y += 10;
            addTextLabel(Component.translatable("firststeps.config.section.sound").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // Shows the global sound while the draft has none, but p.sound stays null until
            // edited; edits are trimmed.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.sound").getString(), p.sound != null ? p.sound : cfg.enterSound, val -> {
                p.sound = val == null ? "" : val.trim();
                markPersonalizationFieldDirty("sound");
            });
            // Blank text stores volume 0 and marks the field, which makes the sound read as off;
            // other numbers are stored as typed.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.volume").getString(), String.valueOf(p.volume != null ? p.volume : cfg.soundVolume), val -> {
                if (val == null || val.isBlank()) {
                    p.volume = 0;
                    markPersonalizationFieldDirty("volume");
                    return;
                }
                try {
                    p.volume = Integer.parseInt(val);
                    markPersonalizationFieldDirty("volume");
                } catch (Exception ignored) {
                }
            });

            y += 10;
            // Clears the snapshot first so leaving the tab later does not undo the reset, then
            // resets, saves and rebuilds from the top.
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.reset_pers"), btn -> {
                        clearPersonalizationSnapshot();
                        resetPersonalizationTargets(cfg);
                        ModConfig.save();
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());

            y += 25;
            // Writes the draft through savePers, drops the snapshot so switchTab does not restore
            // over the applied changes, saves, and opens the list tab.
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.apply"), btn -> {
                savePers(p);
                clearPersonalizationSnapshot();
                ModConfig.save();
                resetPersonalizationEditorState();
                scrollOffset = 0;
                switchTab(TAB_STRUCTURE_LIST);
            }).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

            y += 25;
            maxScrollOffset = Math.max(0, y - (height - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        /**
         * Builds the list tab: two fixed control rows, search with selection buttons and then
         * actions, followed by scrollable rows grouped by namespace. Each build makes a throttled
         * radius warm-up request.
         */
        private void buildStructureListTab() {
            maybeWarmObservedStructureRadii(false);
            int centerX = width / 2;
            int y = TOP_MARGIN - scrollOffset;
            int controlsY = 35;
            int compactGap = 4;
            int searchWidth = 108;
            int selectAllW = 58;
            int selectDisabledW = 108;
            int deselectAllW = 58;
            // Row one is 108 search + 8 gap + 58 + 4 + 108 + 4 + 58 = 348 pixels, centred on the
            // screen.
            int row1ButtonsWidth = selectAllW + selectDisabledW + deselectAllW + compactGap * 2;
            int row1TotalWidth = searchWidth + 8 + row1ButtonsWidth;
            int row1StartX = centerX - row1TotalWidth / 2;
            int row1ButtonsStartX = row1StartX + searchWidth + 8;

            searchBox = new EditBox(font, row1StartX, controlsY, searchWidth, 16,
                    Component.translatable("firststeps.config.search"));
            searchBox.setValue(safeInputValue(searchQuery));
            // Each keystroke rebuilds the screen, and focus is given to the new screen's search
            // box. Without that, typing would stop after one character.
            searchBox.setResponder(val -> {
                searchQuery = (val == null ? "" : val.toLowerCase(Locale.ROOT));
                scrollOffset = 0;
                rebuildWithState();
                if (minecraft != null && minecraft.screen instanceof ConfigScreen newScreen && newScreen.searchBox != null) {
                    newScreen.setFocused(newScreen.searchBox);
                }
            });
            addFixedWidget(searchBox);

            // Adds every row the current view lists; the disabled view adds only disabled ones,
            // and the existing selection is kept.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.select_all"), btn -> {
                        if (showingDisabledStructures) {
                            selectedStructures.addAll(getFilteredDisabledStructures());
                        } else {
                            selectedStructures.addAll(getFilteredStructures());
                        }
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(row1ButtonsStartX, controlsY + 1, selectAllW, 14)
                    .build());

            // Switching views clears the selection so rows that become hidden do not stay
            // selected.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.select_disabled"), btn -> {
                        showingDisabledStructures = !showingDisabledStructures;
                        selectedStructures.clear();
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(row1ButtonsStartX + selectAllW + compactGap, controlsY + 1, selectDisabledW, 14)
                    .build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.deselect_all"), btn -> {
                        selectedStructures.clear();
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(row1ButtonsStartX + selectAllW + compactGap + selectDisabledW + compactGap, controlsY + 1, deselectAllW, 14)
                    .build());

            int row2Y = controlsY + 18;
            int actionGap = 4;
            int personalizeW = 76;
            int resetW = 76;
            int addW = 72;
            int deleteW = 72;
            // Row two is 76 + 76 + 72 + 72 plus three 4-pixel gaps, 308 pixels, centred.
            int row2StartX = centerX - (personalizeW + resetW + addW + deleteW + actionGap * 3) / 2;

            // An empty selection means editing every structure; otherwise the targets are the
            // selection in display-name order, and switchTab into personalization keeps them.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.enable_pers"), btn -> {
                        editingAllStructures = selectedStructures.isEmpty();
                        targetStructuresForPersonalization.clear();
                        if (!editingAllStructures) {
                            targetStructuresForPersonalization.addAll(sortStructureIds(selectedStructures));
                        }
                        switchTab(TAB_PERSONALIZATION);
                    }).bounds(row2StartX, row2Y, personalizeW, 14)
                    .build());

            // Deletes the overrides of every selected id, recomputes state, clears the selection
            // and saves; with nothing selected it does nothing.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.reset_selected"), btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        if (selectedStructures.isEmpty()) {
                            return;
                        }
                        for (String id : selectedStructures) {
                            resetStructurePersonalization(cfg, id);
                        }
                        rebuildAllStructureState(cfg);
                        selectedStructures.clear();
                        ModConfig.save();
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(row2StartX + personalizeW + actionGap, row2Y, resetW, 14)
                    .build());

            // Adds the typed id to addedStructures once and to the list, then selects only that id
            // and searches for it; "Igloo" becomes "minecraft:igloo". The new entry uses the id as
            // its name until the next init reloads the list.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.add_struct"), btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        String rawInput = searchBox != null ? searchBox.getValue() : searchQuery;
                        String val = normalizeStructureIdInput(rawInput);

                        if (val.isEmpty()) {
                            return;
                        }
                        if (!cfg.addedStructures.contains(val)) {
                            cfg.addedStructures.add(val);
                        }
                        allStructures.putIfAbsent(val, val);
                        selectedStructures.clear();
                        selectedStructures.add(val);
                        searchQuery = val;
                        if (searchBox != null) {
                            searchBox.setValue(val);
                        }
                        ModConfig.save();
                        scrollOffset = 0;
                        rebuildWithState();
                    }).bounds(row2StartX + personalizeW + actionGap + resetW + actionGap, row2Y, addW, 14)
                    .build());

            // Removes only ids found in addedStructures, together with their overrides and
            // selection; other ids are ignored. The typed id is used only when nothing is
            // selected, and the search is cleared and the screen rebuilt only when something was
            // removed.
            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.del_struct"), btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        String rawInput = searchBox != null ? searchBox.getValue() : searchQuery;
                        String typedId = normalizeStructureIdInput(rawInput);
                        LinkedHashSet<String> targetsToDelete = new LinkedHashSet<>(selectedStructures);
                        if (targetsToDelete.isEmpty() && !typedId.isEmpty()) {
                            targetsToDelete.add(typedId);
                        }

                        boolean changed = false;
                        for (String id : targetsToDelete) {
                            if (cfg.addedStructures.remove(id)) {
                                allStructures.remove(id);
                                cfg.customStructures.remove(id);
                                selectedStructures.remove(id);
                                changed = true;
                            }
                        }

                        if (changed) {
                            searchQuery = "";
                            if (searchBox != null) {
                                searchBox.setValue("");
                            }
                            ModConfig.save();
                            scrollOffset = 0;
                            rebuildWithState();
                        }
                    }).bounds(row2StartX + personalizeW + actionGap + resetW + actionGap + addW + actionGap, row2Y, deleteW, 14)
                    .build());

            // Counts reflect the rows shown; the mod count counts distinct display namespaces.
            List<String> filtered = showingDisabledStructures ? getFilteredDisabledStructures() : getFilteredStructures();
            Map<String, List<String>> groupedStructures = groupStructuresByCategory(filtered);
            filteredStructureCount = filtered.size();
            filteredModCount = (int) filtered.stream().map(this::getDisplayNamespace).distinct().count();
            int listStartY = row2Y + 20;
            y = listStartY - scrollOffset;
            ModConfig cfg = ModConfig.getInstance();

            for (Map.Entry<String, List<String>> entry : groupedStructures.entrySet()) {
                // Rows within each group follow the vanilla-first, namespace, then name order.
                entry.getValue().sort(this::compareStructureListOrder);
                // Adds a 4-pixel gap before every group header except the first.
                if (y != listStartY - scrollOffset) {
                    y += 4;
                }

                String categoryDisplayName = getStructureCategoryDisplayName(entry.getKey());
                addTextLabel(categoryDisplayName, centerX - font.width(categoryDisplayName) / 2, y, 0xFFFFFF00);
                y += 10;

                for (String id : entry.getValue()) {
                    boolean isSelected;
                    boolean isDisabled;
                    String displayDesc;
                    // Set rows are selected when every member is selected, are never drawn as
                    // disabled and carry no description.
                    boolean isSet = StructureFilterRules.isStructureSet(id);
                    if (isSet) {
                        Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                        long selectedCount = members.stream().filter(selectedStructures::contains).count();
                        isSelected = selectedCount == members.size();
                        isDisabled = false;
                        displayDesc = "";
                    } else {
                        isSelected = selectedStructures.contains(id);
                        isDisabled = isListedDisabledStructure(id);
                        String desc = getCustomDescription(cfg, id);
                        String disableReason = getStructureDisableReason(id);
                        displayDesc = disableReason.isEmpty()
                                ? desc
                                : desc.isEmpty() ? disableReason : (disableReason + "；" + desc);
                    }

                    // 310 pixels wide starting at centre minus 155, so rows are centred and wider
                    // than the buttons above.
                    StructureButton btn = new StructureButton(centerX - BUTTON_WIDTH / 2 - 55, y, BUTTON_WIDTH + 110, 16,
                            getStructureListButtonText(id), isSelected, isDisabled, displayDesc, isSet, b -> {
                        // A set row toggles the whole membership: all selected deselects every
                        // member, otherwise every missing member is added.
                        if (isSet) {
                            Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                            long selectedCount = members.stream().filter(selectedStructures::contains).count();
                            if (selectedCount == members.size()) {
                                selectedStructures.removeAll(members);
                            } else {
                                selectedStructures.addAll(members);
                            }
                        } else {
                            if (selectedStructures.contains(id)) {
                                selectedStructures.remove(id);
                            } else {
                                selectedStructures.add(id);
                            }
                        }
                        // Rebuilds so markers and labels redraw; the selection is copied to the
                        // new screen.
                        rebuildWithState();
                    });
                    addScrollableWidget(btn);
                    y += 18;
                }
            }

            y += 10;
            // Same maximum-offset rule as the other tabs, measured from the end of the last row.
            maxScrollOffset = Math.max(0, y - (height - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        private List<String> getFilteredStructures() {
            return getFilteredStructures(false);
        }

        /**
         * Builds the candidate rows: canonicalise each id, keep one per namespace plus lowercase
         * display name with the first winning, keep those whose id or name contains the search
         * text, drop auto-hidden ids unless showDisabledOnly, then sort vanilla first. Two ids in
         * one namespace both named "Ruins" give a single row.
         */
        private List<String> getFilteredStructures(boolean showDisabledOnly) {
            String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT);
            LinkedHashMap<String, String> uniqueByDisplayKey = new LinkedHashMap<>();
            for (String id : allStructures.keySet()) {
                if (id == null) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                String displayKey = getStructureNamespace(canonicalId).toLowerCase(Locale.ROOT)
                        + "|" + getStructureListDisplayName(canonicalId).toLowerCase(Locale.ROOT);
                uniqueByDisplayKey.putIfAbsent(displayKey, canonicalId);
            }

            return uniqueByDisplayKey.values().stream()
                    .filter(id -> {
                        String translatedName = getStructureListDisplayName(id);
                        String safeTranslatedName = translatedName == null ? id : translatedName;

                        return id.toLowerCase(Locale.ROOT).contains(q)
                                || safeTranslatedName.toLowerCase(Locale.ROOT).contains(q);
                    })
                    .filter(id -> showDisabledOnly || !isAutoDisabledStructure(id))
                    .sorted(this::compareStructureListOrder)
                    .collect(Collectors.toList());
        }

        /**
         * Vanilla ids come first, then display namespace, then display name, both compared
         * case-insensitively.
         */
        private int compareStructureListOrder(String left, String right) {
            boolean leftVanilla = "minecraft".equals(getStructureNamespace(left));
            boolean rightVanilla = "minecraft".equals(getStructureNamespace(right));
            if (leftVanilla != rightVanilla) {
                return leftVanilla ? -1 : 1;
            }

            int namespaceCompare = getDisplayNamespace(left).compareToIgnoreCase(getDisplayNamespace(right));
            if (namespaceCompare != 0) {
                return namespaceCompare;
            }

            return getStructureListDisplayName(left).compareToIgnoreCase(getStructureListDisplayName(right));
        }

        /**
         * Text before the colon; a null, blank or colon-free id counts as minecraft.
         */
        private String getStructureNamespace(String id) {
            if (id == null || id.isBlank() || !id.contains(":")) {
                return "minecraft";
            }
            return id.substring(0, id.indexOf(':'));
        }

        /**
         * Label for an id's namespace: minecraft or blank gives "Minecraft", a fixed table maps
         * several namespaces to display labels, and any other namespace is shown as is.
         */
        private String getDisplayNamespace(String id) {
            String namespace = getStructureNamespace(id);
            if (namespace == null || namespace.isBlank() || "minecraft".equalsIgnoreCase(namespace)) {
                return "Minecraft";
            }

            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "terralith" -> "Terralith";
                case "trek" -> "Trek";
                case "mr_qraftyfied", "qrafty", "qraftyfied" -> "qraftyfied: STRUCTURES";
                case "repurposed_structures" -> "Repurposed Structures";
                case "biomesoplenty" -> "BiomesOPlenty";
                case "mvs" -> "MVS - Moog's Voyager Structures";
                case "structory" -> "Structory";
                case "additionalstructures" -> "AdditionalStructures";
                case "dungeonsandtaverns" -> "Dungeons and Taverns";
                default -> namespace;
            };
        }

        /**
         * Group key for a namespace: lowercased, with two alias namespaces folded into a third so
         * their structures share one list group.
         */
        private String getCanonicalNamespace(String namespace) {
            if (namespace == null || namespace.isBlank()) {
                return "minecraft";
            }

            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "mr_qraftyfied", "qrafty" -> "qraftyfied";
                default -> namespace.toLowerCase(Locale.ROOT);
            };
        }

        private String getStructureCategory(String id) {
            String normalized = normalizeKnownStructureId(id);
            String path = normalized.contains(":") ? normalized.substring(normalized.indexOf(':') + 1) : normalized;

            if (matchesCategoryRules(path,
                    "village", "town", "city", "settlement", "camp", "campsite", "outpost", "fort", "fortress",
                    "castle", "keep", "manor", "mansion", "residence", "citadel", "lodge", "barn", "smithy")) {
                return "settlements";
            }
            if (matchesCategoryRules(path,
                    "temple", "shrine", "pyramid", "monument", "church", "cathedral", "monastery", "mausoleum",
                    "sanctum", "sanctuary")) {
                return "temples";
            }
            if (matchesCategoryRules(path,
                    "tower", "watchtower", "lighthouse", "spire", "obelisk", "windmill", "watermill")) {
                return "towers";
            }
            if (matchesCategoryRules(path,
                    "dungeon", "crypt", "catacomb", "lair", "stronghold", "mineshaft", "chambers", "cave", "bunker",
                    "burrow", "sewer", "grotto", "vault")) {
                return "dungeons";
            }
            if (matchesCategoryRules(path,
                    "ruin", "ruins", "rubble", "fossil", "wreck", "portal", "remains", "remain", "debris", "shipwreck")) {
                return "ruins";
            }
            if (matchesCategoryRules(path,
                    "tree", "hive", "oasis", "spring", "waterfall", "island", "reef", "geode", "vent", "garden", "hill", "pool", "pit")) {
                return "nature";
            }
            return "other";
        }

        private boolean matchesCategoryRules(String path, String... rules) {
            if (path == null || path.isBlank() || rules == null) {
                return false;
            }

            String lowerPath = path.toLowerCase(Locale.ROOT);
            for (String rule : rules) {
                if (rule == null || rule.isBlank()) {
                    continue;
                }
                String lowerRule = rule.toLowerCase(Locale.ROOT);
                if (lowerPath.equals(lowerRule)
                        || lowerPath.startsWith(lowerRule + "_")
                        || lowerPath.endsWith("_" + lowerRule)
                        || lowerPath.contains("_" + lowerRule + "_")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns a group key, which is a namespace, into header text by passing "<key>:any" to
         * getDisplayNamespace; blank or minecraft keys give "Minecraft".
         */
        private String getStructureCategoryDisplayName(String categoryKey) {
            if (categoryKey == null || categoryKey.isBlank() || "minecraft".equalsIgnoreCase(categoryKey)) {
                return getDisplayNamespace("minecraft:any");
            }
            return getDisplayNamespace(categoryKey + ":any");
        }

        private String getStructureListModLabel(String id) {
            return getDisplayNamespace(id);
        }

        /**
         * Row label; sets get their member count appended, so a four-member set shows as "Name
         * (4)". Cached until init.
         */
        private String getStructureListButtonText(String id) {
            String cached = buttonTextCache.get(id);
            if (cached != null) {
                return cached;
            }

            String result = getStructureListDisplayName(id);
            if (StructureFilterRules.isStructureSet(id)) {
                result = result + " (" + StructureFilterRules.getStructureSetMembers(id).size() + ")";
            }
            buttonTextCache.put(id, result);
            return result;
        }

        /**
         * Groups ids by namespace. The minecraft group is inserted first so vanilla rows lead;
         * others are keyed by canonical namespace in first-seen order; repeated ids collapse, and
         * empty groups, including minecraft when no vanilla id is present, are removed.
         */
        private Map<String, List<String>> groupStructuresByCategory(List<String> ids) {
            LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
            grouped.put("minecraft", new ArrayList<>());
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            if (ids != null) {
                uniqueIds.addAll(ids);
            }

            for (String id : uniqueIds) {
                String namespace = getStructureNamespace(id);
                if ("minecraft".equalsIgnoreCase(namespace)) {
                    grouped.computeIfAbsent("minecraft", key -> new ArrayList<>()).add(id);
                    continue;
                }
                String canonical = getCanonicalNamespace(namespace);
                grouped.computeIfAbsent(canonical, key -> new ArrayList<>()).add(id);
            }

            grouped.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            return grouped;
        }

        /**
         * Same normalisation as normalizeKnownStructureId, applied to typed text; blank input
         * gives empty text.
         */
        private String normalizeStructureIdInput(String rawInput) {
            if (rawInput == null) {
                return "";
            }
            String val = rawInput.trim().toLowerCase(Locale.ROOT);
            if (val.isEmpty()) {
                return "";
            }
            if (!val.contains(":")) {
                val = "minecraft:" + val;
            }
            return val;
        }

        /**
         * Label on the left at y + 4 to line up with the 16-pixel box, and a 90-pixel box
         * right-aligned with the 200-pixel column; returns the y of the next row, 20 below.
         */
        private int addCompactGlobalInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            int inputRightX = centerX + BUTTON_WIDTH / 2;
            int inputX = inputRightX - COMPACT_INPUT_WIDTH;
            EditBox input = new EditBox(font, inputX, y, COMPACT_INPUT_WIDTH, 16, Component.literal(label));
            input.setValue(safeInputValue(value));
            input.setResponder(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Label on the left and a 100-pixel box in the right half of the 200-pixel column; returns
         * the y of the next row.
         */
        private int addPersInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            EditBox input = new EditBox(font, centerX - BUTTON_WIDTH / 2 + 100, y, 100, 16, Component.literal(label));
            input.setValue(safeInputValue(value));
            input.setResponder(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Draws pre-wrapped text as a scrollable widget, so it moves and clips with the content;
         * it is inactive, refuses clicks and has no narration.
         */
        private void addTextLabel(FormattedCharSequence text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, font.width(text), 10, Component.empty()) {
                {
                    this.active = false;
                }

                @Override
                protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.text(Minecraft.getInstance().font, text, getX(), getY(), color);
                }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Fixed counterpart for pre-wrapped text, used by the error view.
         */
        private void addFixedFormattedLabel(FormattedCharSequence text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, font.width(text), 10, Component.empty()) {
                {
                    this.active = false;
                }

                @Override
                protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.text(Minecraft.getInstance().font, text, getX(), getY(), color);
                }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Fixed label for plain text, used by the count labels and the error heading.
         */
        private void addFixedLabel(String text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, font.width(text), 10, Component.literal(text)) {
                {
                    this.active = false;
                }

                @Override
                protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.text(Minecraft.getInstance().font, text, getX(), getY(), color);
                }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * White scrollable label.
         */
        private void addTextLabel(String text, int x, int y) {
            addTextLabel(text, x, y, 0xFFFFFFFF);
        }

        /**
         * Scrollable label for plain text in the given ARGB colour.
         */
        private void addTextLabel(String text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, font.width(text), 10, Component.literal(text)) {
                {
                    this.active = false;
                }

                @Override
                protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.text(Minecraft.getInstance().font, text, getX(), getY(), color);
                }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Strips every "#" and parses the rest as hex through a long cast to int: "#FFAA00" gives
         * 16755200. Bad or null text throws, and every caller catches the exception.
         */
        private int parseHex(String val) {
            return (int) Long.parseLong(val.replace("#", ""), 16);
        }

        /**
         * Writes the draft to the config. Global editing applies it to the globals, then
         * recompacts each non-auto-hidden structure's merged values against the new globals, so
         * override fields now equal to a global are dropped; that path returns before the shared
         * tidy-up. Targets that exactly form one set store the result on the set parent; other
         * batches copy dirty fields; a single target compacts the draft against its base.
         */
        private void savePers(ModConfig.Personalization p) {
            ModConfig cfg = ModConfig.getInstance();

            if (isEditingGlobalPersonalization()) {
                applyPersonalizationToGlobal(cfg, p);
                ModConfig.Personalization newBase = createPersonalizationFromGlobal(cfg);
                for (String id : sortStructureIds(allStructures.keySet())) {
                    if (isAutoDisabledStructure(id)) {
                        continue;
                    }
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, id);
                    ModConfig.Personalization compact = compactPersonalizationAgainstBase(newBase, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(id);
                    } else {
                        cfg.customStructures.put(id, compact.copy());
                    }
                }
                clearPersonalizationEditorDraft();
                return;
            } else {
                List<String> targets = getActivePersonalizationTargets();
                String commonSetParent = findCommonStructureSetParent(targets);

                if (commonSetParent != null) {
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, commonSetParent);
                    // For a batch, only the fields the user touched are copied onto the parent's
                    // merged values.
                    if (isBatchPersonalizationEdit()) {
                        applyDirtyFieldsToPersonalization(effective, p);
                    } else {
                        effective = mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, commonSetParent), p);
                    }
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, commonSetParent, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(commonSetParent);
                    } else {
                        cfg.customStructures.put(commonSetParent, compact.copy());
                    }
                    // Members' own overrides are removed so the parent's values apply to all of
                    // them.
                    for (String target : targets) {
                        cfg.customStructures.remove(target);
                    }
                } else if (isBatchPersonalizationEdit()) {
                    // Each target keeps its own merged values except for the dirty fields, then is
                    // compacted against its base.
                    for (String target : targets) {
                        ModConfig.Personalization effective = getEffectivePersonalization(cfg, target);
                        applyDirtyFieldsToPersonalization(effective, p);
                        ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, effective);
                        if (compact == null) {
                            cfg.customStructures.remove(target);
                        } else {
                            cfg.customStructures.put(target, compact.copy());
                        }
                    }
                } else {
                    // A single target's unset draft fields fall back to its base when compacted.
                    for (String target : targets) {
                        ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, p);
                        if (compact == null) {
                            cfg.customStructures.remove(target);
                        } else {
                            cfg.customStructures.put(target, compact.copy());
                        }
                    }
                }
            }

            // Final tidy-up for the per-target paths, then the draft is discarded so the next
            // build reads saved values.
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
            clearPersonalizationEditorDraft();
        }

        /**
         * Copies only the fields named in dirtyPersonalizationFields; names must match the strings
         * passed to markPersonalizationFieldDirty.
         */
        private void applyDirtyFieldsToPersonalization(
                ModConfig.Personalization target,
                ModConfig.Personalization source) {
            if (dirtyPersonalizationFields.contains("showTitle")) target.showTitle = source.showTitle;
            if (dirtyPersonalizationFields.contains("titleColor")) target.titleColor = source.titleColor;
            if (dirtyPersonalizationFields.contains("titleOpacity")) target.titleOpacity = source.titleOpacity;
            if (dirtyPersonalizationFields.contains("titlePosX")) target.titlePosX = source.titlePosX;
            if (dirtyPersonalizationFields.contains("titlePosY")) target.titlePosY = source.titlePosY;
            if (dirtyPersonalizationFields.contains("titleScale")) target.titleScale = source.titleScale;
            if (dirtyPersonalizationFields.contains("titleStay")) target.titleStay = source.titleStay;
            if (dirtyPersonalizationFields.contains("titleShadow")) target.titleShadow = source.titleShadow;
            if (dirtyPersonalizationFields.contains("showSubtitle")) target.showSubtitle = source.showSubtitle;
            if (dirtyPersonalizationFields.contains("subtitleColor")) target.subtitleColor = source.subtitleColor;
            if (dirtyPersonalizationFields.contains("subtitleOpacity")) target.subtitleOpacity = source.subtitleOpacity;
            if (dirtyPersonalizationFields.contains("subtitlePosX")) target.subtitlePosX = source.subtitlePosX;
            if (dirtyPersonalizationFields.contains("subtitlePosY")) target.subtitlePosY = source.subtitlePosY;
            if (dirtyPersonalizationFields.contains("subtitleScale")) target.subtitleScale = source.subtitleScale;
            if (dirtyPersonalizationFields.contains("subtitleStay")) target.subtitleStay = source.subtitleStay;
            if (dirtyPersonalizationFields.contains("subtitleShadow")) target.subtitleShadow = source.subtitleShadow;
            if (dirtyPersonalizationFields.contains("showPrefix")) target.showPrefix = source.showPrefix;
            if (dirtyPersonalizationFields.contains("prefixColor")) target.prefixColor = source.prefixColor;
            if (dirtyPersonalizationFields.contains("sound")) target.sound = source.sound;
            if (dirtyPersonalizationFields.contains("volume")) target.volume = source.volume;
        }

        /**
         * Summarises how a structure differs from its base, for the row tag and hover text.
         * Returns the manual-disabled label when explicitly off, empty text when nothing differs
         * and no override is stored, and otherwise per-section lists joined with full-width
         * separators. With globals showing the title, an override of titleScale 120 and
         * showSubtitle false gives "<main title>：<scale>；<subtitle>：<off>".
         */
        private String getCustomDescription(ModConfig cfg, String id) {
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.translatable("firststeps.config.label.manually_disabled").getString();
            }
            ModConfig.Personalization source = getPersonalizationBaseForStructure(cfg, id);
            if (cfg != null) {
                // Auto-hidden overrides are merged before custom ones, so a custom value wins
                // where both are set.
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    ModConfig.Personalization autoEntry = cfg.autoDisabledStructures.get(id);
                    if (autoEntry != null) {
                        source = mergePersonalizationWithBase(source, autoEntry);
                    }
                }
                if (cfg.customStructures != null) {
                    ModConfig.Personalization customEntry = cfg.customStructures.get(id);
                    if (customEntry != null) {
                        source = mergePersonalizationWithBase(source, customEntry);
                    }
                }
            }
            // The merge above mutates its base, so compare against a fresh base
            ModConfig.Personalization p = compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
            if (p == null) {
                // When nothing differs but an entry is stored, the stored entry itself is
                // described.
                if (cfg.customStructures == null || !cfg.customStructures.containsKey(id)) return "";
                p = cfg.customStructures.get(id);
            }
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.translatable("firststeps.config.label.manually_disabled").getString();
            }
            String shadowText = Component.translatable("firststeps.config.prop.shadow").getString();
            String onText = Component.translatable("firststeps.config.prop.on").getString();
            String offText = Component.translatable("firststeps.config.prop.off").getString();
            String volumeText = Component.translatable("firststeps.config.prop.volume").getString();
            List<String> titleChanged = new ArrayList<>();
            // A title switched off reports only "off" and hides its other details; subtitle and
            // prefix follow the same rule below.
            if (p.showTitle != null && !p.showTitle) {
                titleChanged.add(offText);
            } else {
                if (p.showTitle != null) titleChanged.add(onText);
                if (p.titleColor != null) titleChanged.add(Component.translatable("firststeps.config.prop.color").getString());
                if (p.titleOpacity != null) titleChanged.add(Component.translatable("firststeps.config.prop.opacity").getString());
                if (p.titlePosX != null) titleChanged.add(Component.translatable("firststeps.config.prop.posx").getString());
                if (p.titlePosY != null) titleChanged.add(Component.translatable("firststeps.config.prop.posy").getString());
                if (p.titleScale != null) titleChanged.add(Component.translatable("firststeps.config.prop.scale").getString());
                if (p.titleStay != null) titleChanged.add(Component.translatable("firststeps.config.prop.stay").getString());
                if (p.titleShadow != null) titleChanged.add(shadowText + (p.titleShadow ? onText : offText));
            }

            List<String> subtitleChanged = new ArrayList<>();
            if (p.showSubtitle != null && !p.showSubtitle) {
                subtitleChanged.add(offText);
            } else {
                if (p.showSubtitle != null) subtitleChanged.add(onText);
                if (p.subtitleColor != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.color").getString());
                if (p.subtitleOpacity != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.opacity").getString());
                if (p.subtitlePosX != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.posx").getString());
                if (p.subtitlePosY != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.posy").getString());
                if (p.subtitleScale != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.scale").getString());
                if (p.subtitleStay != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.stay").getString());
                if (p.subtitleShadow != null) subtitleChanged.add(shadowText + (p.subtitleShadow ? onText : offText));
            }

            List<String> prefixChanged = new ArrayList<>();
            if (p.showPrefix != null && !p.showPrefix) {
                prefixChanged.add(offText);
            } else {
                if (p.showPrefix != null) prefixChanged.add(onText);
                if (p.prefixColor != null) prefixChanged.add(Component.translatable("firststeps.config.prop.color").getString());
            }

            List<String> soundChanged = new ArrayList<>();
            // Sound is judged on the resulting values, so an override that only sets volume 0
            // shows as off.
            String effectiveSound = p.sound != null ? p.sound : (source.sound != null ? source.sound : "");
            Integer effectiveVolume = p.volume != null ? p.volume : (source.volume != null ? source.volume : 0);
            boolean soundIsOff = isSoundDisabled(effectiveSound, effectiveVolume);
            if (soundIsOff) {
                soundChanged.add(offText);
            } else {
                if (p.sound != null) soundChanged.add(Component.translatable("firststeps.config.prop.replace").getString());
                if (p.volume != null) soundChanged.add(volumeText + " " + p.volume);
            }

            List<String> sections = new ArrayList<>();
            if (!titleChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.maintitle").getString() + "："
                    + String.join("/", titleChanged));
            if (!subtitleChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.subtitle").getString() + "："
                    + String.join("/", subtitleChanged));
            if (!prefixChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.show_prefix").getString() + "："
                    + String.join("/", prefixChanged));
            if (!soundChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.sound").getString() + "："
                    + String.join("/", soundChanged));

            String result = String.join("；", sections);
            // When every section is empty, for instance a stored sound override that leaves sound
            // on with no replacement, the generic modified label is used.
            return result.isEmpty() ? Component.translatable("firststeps.config.label.modified").getString() : result;
        }

        private boolean isPersonalizationFullyDisabled(ModConfig.Personalization p) {
            return p != null
                    && Boolean.FALSE.equals(p.showTitle)
                    && Boolean.FALSE.equals(p.showSubtitle)
                    && isSoundDisabled(p.sound, p.volume);
        }

        /**
         * The list tab's scroll area starts at 72, below its control rows at 35 and 53; other tabs
         * start at TOP_MARGIN.
         */
        private int getScrollAreaTop() {
            return currentTab == TAB_STRUCTURE_LIST ? 72 : TOP_MARGIN;
        }

        private int getScrollAreaBottom() {
            return height - BOTTOM_MARGIN;
        }

        private int getScrollbarVisualX() {
            return width - SCROLLBAR_RIGHT_MARGIN - SCROLLBAR_VISUAL_WIDTH;
        }

        /**
         * The hitbox starts 8 pixels left of the bar and spans 24 pixels, centring it on the
         * 8-pixel bar.
         */
        private int getScrollbarHitboxLeft() {
            return getScrollbarVisualX() - Math.max(0, (SCROLLBAR_HITBOX_WIDTH - SCROLLBAR_VISUAL_WIDTH) / 2);
        }

        private int getScrollbarHitboxRight() {
            return getScrollbarHitboxLeft() + SCROLLBAR_HITBOX_WIDTH;
        }

        /**
         * Floor of 1 keeps later divisions well defined on very short windows.
         */
        private int getScrollbarTrackHeight() {
            return Math.max(1, getScrollAreaBottom() - getScrollAreaTop());
        }

        /**
         * Thumb height follows the visible share, track squared over (max + track), at least 20:
         * track 395 with max 265 gives 236.
         */
        private int getThumbHeight(int trackHeight) {
            return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, (int) ((float) trackHeight / (maxScrollOffset + trackHeight) * trackHeight));
        }

        /**
         * The thumb moves across the track minus its own height in proportion to scrollOffset over
         * the maximum: with top 50, travel 159 and the offset at half the maximum, thumbY is 50 +
         * 80 = 130.
         */
        private int getThumbY(int scrollAreaTop, int trackHeight, int thumbHeight) {
            if (maxScrollOffset <= 0) {
                return scrollAreaTop;
            }
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                return scrollAreaTop;
            }
            return scrollAreaTop + Math.round(((float) scrollOffset / maxScrollOffset) * travel);
        }

        /**
         * Only when scrolling is possible, within the widened hitbox and vertically inside the
         * scroll area.
         */
        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            return maxScrollOffset > 0
                    && mouseX >= getScrollbarHitboxLeft()
                    && mouseX <= getScrollbarHitboxRight()
                    && mouseY >= getScrollAreaTop()
                    && mouseY <= getScrollAreaBottom();
        }

        /**
         * Converts the cursor position, minus the grab offset, into a fraction of the travel
         * clamped to 0..1 and scales it to the maximum offset; with no travel it scrolls to the
         * top.
         */
        private void updateScrollbarDrag(double mouseY) {
            int scrollAreaTop = getScrollAreaTop();
            int trackHeight = getScrollbarTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                setScrollOffsetClamped(0);
                return;
            }

            double scrollFraction = (mouseY - scrollAreaTop - scrollbarDragOffsetY) / travel;
            scrollFraction = Math.max(0.0D, Math.min(1.0D, scrollFraction));
            setScrollOffsetClamped((int) Math.round(scrollFraction * maxScrollOffset));
        }

        /**
         * Draws everything itself instead of using Screen's drawing: a translucent background,
         * visible scrollable widgets inside the scissor, fixed widgets unclipped, then the
         * scrollbar. Scrollables out of view are absent from activeChildren and so skipped.
         */
        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xCC101018);

            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();

            graphics.enableScissor(0, scrollAreaTop, width, scrollAreaBottom);

            // activeChildren also holds the fixed widgets; they are skipped here and drawn
            // unclipped below.
            for (GuiEventListener widget : activeChildren) {
                if (!fixedWidgets.contains(widget)) {
                    ((AbstractWidget) widget).extractRenderState(graphics, mouseX, mouseY, partialTick);
                }
            }

            graphics.disableScissor();

            for (AbstractWidget widget : fixedWidgets) {
                if (widget.visible) {
                    widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                }
            }

            // Track and thumb appear only when scrolling is possible, with the thumb lighter while
            // dragged.
            if (maxScrollOffset > 0) {
                int scrollBarX = getScrollbarVisualX();
                int trackHeight = getScrollbarTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(scrollAreaTop, trackHeight, thumbHeight);

                graphics.fill(scrollBarX, scrollAreaTop, scrollBarX + SCROLLBAR_VISUAL_WIDTH, scrollAreaBottom, 0xAA000000);
                graphics.fill(scrollBarX, thumbY, scrollBarX + SCROLLBAR_VISUAL_WIDTH, thumbY + thumbHeight,
                        isDraggingScrollbar ? 0xFFE0C56A : 0xFFD8B84A);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // A left click in the hitbox starts dragging, clears focus so text boxes stop taking
            // keys, and records where on the thumb it grabbed.
            if (event.button() == 0 && isMouseOverScrollbar(event.x(), event.y())) {
                isDraggingScrollbar = true;
                setDragging(true);
                setFocused(null);
                scrollbarDragOffsetY = event.y() - getThumbY(getScrollAreaTop(), getScrollbarTrackHeight(), getThumbHeight(getScrollbarTrackHeight()));
                return true;
            }

            // Clicks outside the scroll area must not reach the scrollable widgets
            int top = getScrollAreaTop();
            int bottom = getScrollAreaBottom();
            List<GuiEventListener> temporarilyRemoved = new ArrayList<>();
            if (event.y() < top || event.y() > bottom) {
                // Walking backwards keeps indices valid while removing; the removed widgets are
                // put back once the click has been handled.
                for (int i = activeChildren.size() - 1; i >= 0; i--) {
                    GuiEventListener w = activeChildren.get(i);
                    if (!fixedWidgets.contains(w)) {
                        temporarilyRemoved.add(w);
                        activeChildren.remove(i);
                    }
                }
            }

            // Screen dispatches the click over children(), which is activeChildren.
            boolean res = super.mouseClicked(event, doubleClick);

            if (!temporarilyRemoved.isEmpty()) {
                activeChildren.addAll(temporarilyRemoved);
            }
            return res;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            // Only left-button drags move the scrollbar; other drags go to Screen.
            if (isDraggingScrollbar && event.button() == 0) {
                updateScrollbarDrag(event.y());
                return true;
            }
            return super.mouseDragged(event, dragX, dragY);
        }

        @Override
        public void mouseMoved(double mouseX, double mouseY) {
            // Moves while the drag flag is set also update the offset, in addition to drag events.
            if (isDraggingScrollbar) {
                updateScrollbarDrag(mouseY);
            }
            super.mouseMoved(mouseX, mouseY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Releasing ends the drag, clears the grab offset and consumes the release.
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                scrollbarDragOffsetY = 0.0D;
                setDragging(false);
                return true;
            }
            return super.mouseReleased(event);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // 20 pixels per scroll unit; a positive scrollY lowers the offset. Returns false when
            // nothing can scroll.
            if (maxScrollOffset > 0) {
                setScrollOffsetClamped(scrollOffset - (int) Math.round(scrollY * 20.0D));
                return true;
            }
            return false;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Routing input through activeChildren means scrolled-away widgets, and scrollables
            // hidden during an outside click, receive nothing.
            return activeChildren;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The focused widget gets the key first; unhandled keys fall back to Screen's
            // handling, such as Escape.
            GuiEventListener focused = this.getFocused();
            if (focused != null && focused.keyPressed(event)) {
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            // Typed characters also go to the focused widget first, such as the search box.
            GuiEventListener focused = this.getFocused();
            if (focused != null && focused.charTyped(event)) {
                return true;
            }
            return super.charTyped(event);
        }

        @Override
        public void onClose() {
            // Writes back any unapplied personalization snapshot, clears the editor and selection,
            // saves, resets the client mod's state and returns to the parent screen.
            restorePersonalizationSnapshot();
            clearPersonalizationSnapshot();
            resetPersonalizationEditorState();
            selectedStructures.clear();
            ModConfig.save();

            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }

            Minecraft.getInstance().setScreen(parent);
        }

        /**
         * Row button for one structure or set: both labels are built once, the hover label
         * replaces the normal one while hovered, and the text colour follows the row kind.
         */
        private class StructureButton extends Button {
            private final String baseText;
            private final String desc;
            private final boolean selected;
            private final boolean disabled;
            private final boolean isStructureSet;
            private final Component normalMessage;
            private final Component hoverMessage;

            public StructureButton(int x, int y, int width, int height, String baseText, boolean selected, boolean disabled, String desc, boolean isStructureSet, OnPress onPress) {
                super(x, y, width, height, Component.literal(baseText), onPress, DEFAULT_NARRATION);
                this.baseText = baseText;
                this.selected = selected;
                this.disabled = disabled;
                this.isStructureSet = isStructureSet;
                this.desc = desc;
                this.normalMessage = buildNormalMessage();
                this.hoverMessage = buildHoverMessage();
                this.setMessage(normalMessage);
            }

            /**
             * Sets are grey, disabled structures red with a cross prefix, others plain.
             */
            private Component buildBaseLabel() {
                Component base;
                if (isStructureSet) {
                    base = Component.literal(baseText).withStyle(ChatFormatting.GRAY);
                } else if (disabled) {
                    base = Component.literal("✖ " + baseText).withStyle(ChatFormatting.RED);
                } else {
                    base = Component.literal(baseText);
                }
                return base;
            }

            /**
             * Selected rows get a check mark, yellow for sets and green otherwise; copying leaves
             * the passed message unchanged.
             */
            private Component appendSelectionMarker(Component message) {
                if (!selected) {
                    return message;
                }
                if (isStructureSet) {
                    return message.copy().append(Component.literal(" ✔").withStyle(ChatFormatting.YELLOW));
                }
                return message.copy().append(Component.literal(" ✔").withStyle(ChatFormatting.GREEN));
            }

            /**
             * The normal label adds a short yellow tag, the manual-disabled label when the
             * description is exactly that text and the generic modified label otherwise; sets
             * never get a tag.
             */
            private Component buildNormalMessage() {
                Component message = buildBaseLabel();
                if (!isStructureSet && !desc.isEmpty()) {
                    String manualDisabledText = Component.translatable("firststeps.config.label.manually_disabled").getString();
                    String label = desc.equals(manualDisabledText)
                            ? manualDisabledText
                            : Component.translatable("firststeps.config.label.modified").getString();
                    message = message.copy().append(Component.literal(" " + label).withStyle(ChatFormatting.YELLOW));
                }
                return appendSelectionMarker(message);
            }

            /**
             * Hover shows the full description after the base label; an empty description reuses
             * the normal message.
             */
            private Component buildHoverMessage() {
                if (desc.isEmpty()) {
                    return normalMessage;
                }
                String customizedText = Component.translatable("firststeps.config.label.modified").getString();
                String manualDisabledText = Component.translatable("firststeps.config.label.manually_disabled").getString();
                String hoverSuffix;
                if (desc.equals(manualDisabledText)) {
                    hoverSuffix = " " + manualDisabledText;
                } else if (desc.equals(customizedText)) {
                    hoverSuffix = " " + customizedText;
                } else {
                    hoverSuffix = " " + desc;
                }
                Component message = buildBaseLabel().copy().append(Component.literal(hoverSuffix).withStyle(ChatFormatting.YELLOW));
                return appendSelectionMarker(message);
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                // Only the two stored Component objects are ever set, so a reference check is
                // enough to avoid calling setMessage on every frame.
                Component expectedMessage = isHovered() && !desc.isEmpty() ? hoverMessage : normalMessage;
                if (this.getMessage() != expectedMessage) {
                    this.setMessage(expectedMessage);
                }

                int textColor;
                if (isStructureSet) {
                    textColor = 0xFFAAAAAA;
                } else if (disabled) {
                    textColor = 0xFFFF5555;
                } else {
                    textColor = active ? 0xFFFFFFFF : 0xFFA0A0A0;
                }

                // Centred, but kept at least 4 pixels from the left edge when the text is wider
                // than the button.
                int textX = getX() + Math.max(4, (getWidth() - font.width(expectedMessage)) / 2);
                // Centres 8-pixel text: a 16-high row puts it 4 pixels down.
                int textY = getY() + (getHeight() - 8) / 2;
                graphics.text(font, expectedMessage, textX, textY, textColor);
            }
        }
    }
}
