/*
 * Declares the two kinds of objects the component fills: themed activities and call-state
 * listeners.
 */
package ru.zalrarel.livecajon.di;

import ru.zalrarel.livecajon.service.CallStateListener;
import ru.zalrarel.livecajon.ui.ThemeActivity;

public interface AppComponent {
    void inject(ThemeActivity activity);
    void inject(CallStateListener listener);
}
