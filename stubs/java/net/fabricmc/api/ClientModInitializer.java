/* Stand-in for Fabric Loader's client entrypoint interface (not the real loader). */
package net.fabricmc.api;

/** Called by the loader once the client exists. */
public interface ClientModInitializer {
    void onInitializeClient();
}
