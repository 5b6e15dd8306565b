/*
 * Registers the example fixtures with the test kit: the counter view, both plain and in a
 * prefilled "filled" state, a managed status HUD that the R key steps, an immediate clock HUD, the
 * sketch pad screen, and two scripted scenarios. The first scenario targets the counter view by
 * its class name and checks component state, a pixel and a checkpoint while recording a video. The
 * second targets the sketch pad through "screen:" plus its label, and drives raw input in GUI
 * coordinates. The tests select fixtures by the labels and ids made here.
 */
package com.lannonia.example;

import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.GuiCanvas;
import com.lannonia.testkit.RenderLibUiFixtureProvider;
import com.lannonia.testkit.RenderLibUiFixtures;
import com.lannonia.testkit.UiTestScenario;

import java.util.List;

import net.minecraft.client.DeltaTracker;

/** The example's fixtures and scenarios, as a mod using the test kit registers them. */
public final class ExampleFixtures implements RenderLibUiFixtureProvider {
    /** GLFW's code for R, the status HUD's preview key: it steps the HUD once. */
    private static final int PREVIEW_STEP_KEY = 82;

    @Override
    public void register(RenderLibUiFixtures fixtures) {
        // The fixture id is the view's class name, the same string the first scenario uses as its
        // target.
        fixtures.view(CounterView.class, CounterView::new);
        // The last argument runs on each view the factory builds, so the "filled" entry (id with
        // "#filled") always starts with "Ada" in its field.
        fixtures.viewState("filled", CounterView.class, CounterView::new, view -> view.name().type("Ada"));
        // The handler gets the HUD runtime and the key event. Returning false lets other keys pass
        // on, and each R press ticks every element once, so the bar grows by one pixel per press.
        fixtures.managedHud("Status HUD", ExampleFixtures::statusHud, (runtime, event) -> {
            if (event.key() != PREVIEW_STEP_KEY) {
                return false;
            }
            runtime.elements().forEach(element -> element.tick());
            return true;
        });
        // Drawn straight to the canvas each frame, with no elements and no ticking.
        fixtures.immediateHud("Clock HUD", (canvas, delta) -> {
            canvas.rect(20, 40, 140, 60, RenderColor.hex("#CC000000"));
            canvas.text("12:00", 26, 46, RenderColor.hex("#FFFFFFFF"));
        });
        // Registered under the id "screen:Sketch pad", which the second scenario and the tests
        // target.
        fixtures.screen("Sketch pad", SketchScreen::new);

        // Steps run in order: a click and a check that the count is 1, then a video that covers
        // clicking "name" and typing "Ada". The report for this scenario is expected to hold three
        // assertions (both assertThat steps and assertPixel) and one checkpoint file.
        fixtures.scenario("Counter clicks", CounterView.class.getName(), UiTestScenario.builder()
                .clickComponent("counter")
                .assertThat("the counter counted one click",
                        context -> context.component("counter", CounterView.Counter.class).clicks() == 1)
                .startVideo("typing")
                .clickComponent("name")
                .type("Ada")
                .stopVideo()
                .assertThat("the field took the text",
                        context -> context.component("name", CounterView.TextField.class).text().equals("Ada"))
                .assertPixel("the counter is green", 700, 420, CounterView.COUNTER_COLOR, 2)
                .checkpoint("after typing")
                .build());
        // With GUI coordinates the numbers are the screen's own. waitFrames(1) after mouseMove
        // lets a frame render with the new pointer before the assertion reads it.
        fixtures.scenario("Sketch pad input", "screen:Sketch pad", UiTestScenario.builder()
                .coordinates(UiTestScenario.Coordinates.GUI)
                .mouseMove(100, 80)
                .waitFrames(1)
                .assertThat("the frame was drawn at the scenario pointer",
                        context -> context.screen() instanceof SketchScreen sketch
                                && sketch.mouseX() == 100 && sketch.mouseY() == 80)
                .click(40, 40, 0)
                .drag(40, 40, 140, 90, 4)
                .scroll(60, 60, 0, 2)
                .key(65, 0)
                .type("hi")
                .animationTime(1.0)
                .advanceFrames(3, 0.5)
                .assertThat("the sketch pad saw every input", context -> {
                    SketchScreen sketch = (SketchScreen) context.screen();
                    // Expected values: the click and the drag's press give 2 presses, the drag
                    // from (40, 40) to (140, 90) covers hypot(100, 50) ≈ 111.8 > 100, scrolling
                    // gives 2, and the animation time is 1.0 + 3 × 0.5 = 2.5.
                    return sketch.presses() == 2 && sketch.dragged() > 100 && sketch.scrolled() == 2
                            && sketch.lastKey() == 65 && sketch.typed().equals("hi")
                            && context.animationTimeSeconds() == 2.5;
                })
                .build());
    }

    /** One element: a bar that grows each tick. */
    private static ManagedHudLayout statusHud() {
        // Each call builds a new layout, so every element it returns starts with ticks at zero.
        return new ManagedHudLayout(List.of(new ManagedHudLayout.Element() {
            private int ticks;

            @Override
            public void tick() {
                // The tick count is also the bar's width in pixels.
                ticks++;
            }

            @Override
            public void render(GuiCanvas canvas, int width, int height, DeltaTracker delta) {
                // The width is clamped to width − 40, which keeps 20-pixel margins on both sides:
                // at width 640 after 700 ticks the bar ends at 20 + 600 = 620.
                canvas.rect(20, height - 30, 20 + Math.min(ticks, width - 40), height - 20, RenderColor.hex("#FF42A5F5"));
                canvas.text("Status", 20, height - 44, RenderColor.hex("#FFFFFFFF"));
            }
        }));
    }
}
