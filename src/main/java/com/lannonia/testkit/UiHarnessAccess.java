package com.lannonia.testkit;

/**
 * Public bridge to the harness's catalog navigation for fixture screens outside this package.
 */
public final class UiHarnessAccess {
    private UiHarnessAccess() { }

    public static boolean handleManagedViewNavigation(int key) {
        return UiHarness.handleManagedViewNavigation(key);
    }

    /**
     * Navigation only happens when modifiers equal the Alt mask; the result says whether the key
     * was consumed.
     */
    public static boolean handleManagedViewNavigation(int key, int modifiers) {
        return UiHarness.handleManagedViewNavigation(key, modifiers);
    }

    public static boolean returnToCatalog() {
        return UiHarness.returnToCatalog();
    }
}
