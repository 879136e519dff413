package io.fabric.sdk.android;

/**
 * Stand-in for the crash-reporting framework's kit type, which no registry serves. A kit is what
 * the framework's start (Fabric.with) is handed.
 */
public interface Kit {
}
