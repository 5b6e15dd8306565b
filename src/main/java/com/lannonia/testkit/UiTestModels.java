/*
 * Plain data classes for JSON exchange. Index describes the discovered views, fixtures and
 * providers, and Request carries the settings for one capture or scenario run; both are mutable
 * field bags with no behavior.
 */
package com.lannonia.testkit;

import java.util.ArrayList;
import java.util.List;

/** Wire models for the discovery snapshot and the per-request contract. */
final class UiTestModels {
    private UiTestModels() { }

    static final class Index {
        int schemaVersion;
        List<View> views = new ArrayList<>();
        List<Fixture> fixtures = new ArrayList<>();
        List<String> providers = new ArrayList<>();
    }

    static final class View {
        String className, simpleName, packageName, sourceSet;
        boolean publicType, publicNoArgConstructor;
    }

    static final class Fixture {
        String id, simpleName, packageName, sourceSet;
        boolean usable;
        String detail;
    }

    static final class Request {
        int schemaVersion;
        String requestId, createdAt, pluginVersion, mode;
        /**
         * Field initializers act as defaults, because Gson builds these classes through their
         * implicit no-argument constructor and leaves fields absent from the JSON untouched.
         */
        int startupTimeoutSeconds = 120;
        int readbackTimeoutSeconds = 30;
        String fixtureCategory = "all";
        String classSelector, scenarioSelector;
        int videoFps = 30;
        int videoMaxFrames = 300;
        String ffmpegExecutable = "ffmpeg";
        String indexFile, captureDirectory;
        int viewportWidth = 1280, viewportHeight = 720, guiScale = 2;
        String locale = "en_us", background = "#FF07101D";
        int settleFrames = 6;
        /**
         * Boxed Double, so an omitted value stays null instead of becoming 0.0.
         */
        Double animationTimeSeconds;
        List<Integer> cropInsets = List.of(0, 0, 0, 0);
        boolean transparentHud;
        List<String> providers = new ArrayList<>();
    }
}
