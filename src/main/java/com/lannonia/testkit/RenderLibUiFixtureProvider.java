package com.lannonia.testkit;

/** Registers custom fixtures with the test catalog. */
@FunctionalInterface
public interface RenderLibUiFixtureProvider {
    /**
     * Receives the collector into which this provider adds its fixtures.
     */
    void register(RenderLibUiFixtures fixtures);
}
