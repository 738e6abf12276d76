/*
 * Runs the mod end to end without a launcher. It reads fabric.mod.json from the classpath, creates
 * each main entrypoint and then each client entrypoint by reflection, and initializes them. It
 * then builds an overworld holding three registered structures and moves one server player through
 * five positions, ticking the integrated server after each move. After every server tick, tick
 * prints the packets, title changes and sounds the client gained since the last check, and static
 * counters keep anything from being printed twice. Finally it opens the config screen from the
 * first modmenu entrypoint and prints the text of three tabs.
 */
package example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The start: does the game's part and no more. It reads the mod's entrypoints as Fabric Loader does,
 * builds a small overworld on the stand-ins, walks one player through a village and out again, and
 * opens the config screen as Mod Menu does. The config goes to run/config.
 */
public final class FirstStepsExample {
    /**
     * The one client instance read by moveTo, tick and printScreen; main sets its server, level
     * and player before any of them runs.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Number of received packets already printed; tick resumes from this index, so each packet is
     * printed once across all calls.
     */
    private static int packetsPrinted;
    /**
     * The title last printed, compared by identity, so only a Component newly set on the gui is
     * printed again.
     */
    private static Component titleShown;
    /**
     * Number of played sounds already printed, carried across tick calls like packetsPrinted.
     */
    private static int soundsHeard;

    private FirstStepsExample() {
    }

    public static void main(String[] args) throws Exception {
        // Set before any entrypoint runs, so any path derived from the game directory during
        // initialization resolves under run.
        System.setProperty("fabric.gameDir", "run");
        JsonObject entrypoints;
        try (InputStreamReader reader = new InputStreamReader(
                FirstStepsExample.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only the entrypoints object is kept; the reader closes as soon as the JSON is
            // parsed.
            entrypoints = new Gson().fromJson(reader, JsonObject.class).getAsJsonObject("entrypoints");
        }
        // Every main entrypoint is initialized before any client one, so client setup can use what
        // the common side registered.
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(main.getAsString())).onInitialize();
        }
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(client.getAsString())).onInitializeClient();
        }

        // One structure registry is shared by the server level and the client level through the
        // same RegistryAccess, so the ids registered in buildOverworld are known to both.
        Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
        RegistryAccess registries = new RegistryAccess(structures);
        IntegratedServer server = new IntegratedServer();
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, registries);
        buildOverworld(overworld, structures);
        // The client gets the integrated server before any tick, which is what
        // warmObservedStructureRadiiAroundPlayer looks up through getSingleplayerServer.
        CLIENT.setSingleplayerServer(server);
        CLIENT.level = new ClientLevel(Level.OVERWORLD, registries);
        CLIENT.player = new LocalPlayer(CLIENT.level, "Alex");

        // The server player is separate from CLIENT.player; moveTo keeps both at the same
        // coordinates.
        ServerPlayer player = new ServerPlayer(overworld, "Alex");
        System.out.println("== Alex joins at -40, 70, 8");
        // Positioned before placeNewPlayer, so the first detection after joining sees -40, 70, 8,
        // which lies outside every placed box.
        moveTo(player, -40, 70, 8);
        server.getPlayerList().placeNewPlayer(player);
        // Thirty ticks let the join packets and, at the default checkInterval of 20, at least one
        // detection go through before the first move.
        tick(server, 30);
        System.out.println("== Alex walks into the plains village at 8, 71, 8 and stays");
        // Inside the first village piece, which spans x 2–14, y 70–78, z 2–13.
        moveTo(player, 8, 71, 8);
        tick(server, 60);
        System.out.println("== Alex digs down into the mineshaft at 20, -37, 26");
        // Inside the first mineshaft piece (x 0–40, y -40 to -34, z 24–28); with the surface at 70
        // the player is 107 blocks below it.
        moveTo(player, 20, -37, 26);
        tick(server, 60);
        System.out.println("== Alex walks to the swamp hut at 70, 71, 7 (small enough to be hidden)");
        // Inside the swamp hut box, x 67–73, z 3–9.
        moveTo(player, 70, 71, 7);
        tick(server, 60);
        System.out.println("== Alex walks out to -60, 70, 8");
        // No placed box contains -60, 70, 8.
        moveTo(player, -60, 70, 8);
        tick(server, 60);
        System.out.println("== Alex disconnects");
        server.getPlayerList().remove(player);

        // Only the first modmenu entrypoint is used, and its factory is given a null parent
        // screen.
        ModMenuApi modMenu = (ModMenuApi) create(entrypoints.getAsJsonArray("modmenu").get(0).getAsString());
        CLIENT.setScreen(modMenu.getModConfigScreenFactory().create(null));
        printScreen("Global");
        // Each tab is printed right after its button is clicked, so the output follows the tab
        // switches.
        CLIENT.click("Personalization");
        printScreen("Personalization");
        CLIENT.click("Structures");
        printScreen("Structures");
    }

    private static Object create(String className) throws Exception {
        // Each entrypoint class needs an accessible no-argument constructor; reflection errors
        // propagate out of main.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * A flat overworld at Y 70: a plains village of two pieces across chunks 0 and 1, a swamp hut in
     * chunk 4, a mineshaft deep below, a strip of grass and a stone wall.
     */
    private static void buildOverworld(ServerLevel level, Registry<Structure> structures) {
        // Every column in x -64..79 and z -16..63 gets height 70, which covers each position the
        // player visits and every structure box horizontally.
        for (int x = -64; x < 80; x++) {
            for (int z = -16; z < 64; z++) {
                level.setHeight(x, z, 70);
            }
        }
        // The grass row at y 69, z 6 runs under both village pieces; the stone row at z 14 lies
        // just outside their z ranges of 2–13 and 3–12.
        for (int x = 0; x < 30; x++) {
            level.setBlockAndUpdate(new BlockPos(x, 69, 6), Blocks.GRASS_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(x, 70, 14), Blocks.STONE.defaultBlockState());
        }
        // Each structure is registered and placed in one call, with all its boxes: two for the
        // village, one for the hut and two for the mineshaft.
        level.placeStructure(structures.register(Identifier.withDefaultNamespace("village_plains"), new Structure()),
            new BoundingBox(2, 70, 2, 14, 78, 13), new BoundingBox(18, 70, 3, 29, 76, 12));
        level.placeStructure(structures.register(Identifier.withDefaultNamespace("swamp_hut"), new Structure()),
            new BoundingBox(67, 70, 3, 73, 77, 9));
        level.placeStructure(structures.register(Identifier.withDefaultNamespace("mineshaft"), new Structure()),
            new BoundingBox(0, -40, 24, 40, -34, 28), new BoundingBox(10, -40, 28, 14, -34, 44));
    }

    private static void moveTo(ServerPlayer player, double x, double y, double z) {
        // Both players move together, so server detection and the client's own position always
        // read the same coordinates.
        player.setPos(x, y, z);
        CLIENT.player.setPos(x, y, z);
    }

    private static void tick(IntegratedServer server, int ticks) {
        // Ticks one at a time and checks the client after each tick, so every printed line carries
        // the tick count that produced it.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            List<?> received = ClientPlayNetworking.received();
            // No initializer: packetsPrinted carries over between calls, so only entries added
            // since the last check are printed.
            for (; packetsPrinted < received.size(); packetsPrinted++) {
                System.out.println("  tick " + server.getTickCount() + " client got " + received.get(packetsPrinted));
            }
            List<SoundInstance> sounds = CLIENT.getSoundManager().getPlayed();
            // An identity check, so a title that is equal to the old one but newly set still
            // counts as a change.
            if (CLIENT.gui.getTitle() != titleShown) {
                titleShown = CLIENT.gui.getTitle();
                // %06X pads the 24-bit colour to six hex digits; 0xFF8800 prints FF8800 and 0xFF
                // prints 0000FF.
                System.out.printf("    client shows title \"%s\" #%06X, subtitle \"%s\", for %d ticks%n", titleShown.getString(),
                    titleShown.getStyle().getColor().getValue(), CLIENT.gui.getSubtitle().getString(), CLIENT.gui.getTitleStay());
            }
            // Like the packet loop, this resumes at soundsHeard and prints only sounds added since
            // the last check.
            for (; soundsHeard < sounds.size(); soundsHeard++) {
                System.out.printf("    client plays %s at volume %.2f%n", sounds.get(soundsHeard).getLocation(), sounds.get(soundsHeard).getVolume());
            }
        }
    }

    /** Prints the texts the open screen draws, a line for each height, left to right. */
    private static void printScreen(String tab) {
        System.out.println("== Config screen, " + tab + " tab");
        // A TreeMap keyed by y prints lines from top to bottom; texts at the same y are joined in
        // x order because the stream is sorted before forEach.
        Map<Integer, StringBuilder> lines = new TreeMap<>();
        CLIENT.extractScreen().drawn().stream()
            .filter(drawn -> drawn.text() != null && !drawn.text().isEmpty())
            .sorted(Comparator.comparingInt(GuiGraphicsExtractor.Drawn::y).thenComparingInt(GuiGraphicsExtractor.Drawn::x))
            .forEach(drawn -> lines.computeIfAbsent(drawn.y(), y -> new StringBuilder("  ")).append(drawn.text()).append("   "));
        // stripTrailing drops the three-space separator left after the last text on a line.
        lines.values().forEach(line -> System.out.println(line.toString().stripTrailing()));
    }
}
