package com.lannonia.testkit;

/** A request provider for the tests: a scenario whose assertion fails. */
public final class TestFixtures implements RenderLibUiFixtureProvider {
    @Override
    public void register(RenderLibUiFixtures fixtures) {
        fixtures.scenario("Always fails", "screen:Sketch pad", UiTestScenario.builder()
                .coordinates(UiTestScenario.Coordinates.GUI)
                .assertThat("never true", context -> false)
                .build());
    }
}
