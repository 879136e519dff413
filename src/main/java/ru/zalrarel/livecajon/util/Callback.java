/*
 * Action with no arguments and no result, run by ProUpgradePromptImpl.runCallback.
 */
package ru.zalrarel.livecajon.util;

public interface Callback {
    void run();
}
