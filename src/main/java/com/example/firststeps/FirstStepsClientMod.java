package com.example.firststeps;

import net.fabricmc.api.ClientModInitializer;

public class FirstStepsClientMod implements ClientModInitializer {
    private static FirstStepsClientMod instance;

    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        instance = this;
    }

    public void resetState() {
    }

    public void warmObservedStructureRadiiAroundPlayer() {
    }
}
