package com.example.firststeps;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod once per test class as Fabric starts it, with the game folder in a temporary
 * folder, and gives each test a fresh game.
 */
abstract class GameTest {
    @TempDir
    static Path gameDir;

    protected TestGame game;

    @BeforeAll
    static void startMod() {
        // Set before the mods start, so the config file (config/firststeps.json) lives under the
        // temporary folder of this class.
        System.setProperty("fabric.gameDir", gameDir.toString());
        new FirstStepsServerMod().onInitialize();
        new FirstStepsClientMod().onInitializeClient();
    }

    @BeforeEach
    void newGame() {
        game = new TestGame();
    }
}
