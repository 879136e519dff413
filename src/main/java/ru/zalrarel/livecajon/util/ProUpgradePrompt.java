/*
 * Contract for an upgrade prompt shown for a track, a track count or a URI, bound to a Context,
 * with an optional listener that receives a track.
 */
package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.net.Uri;

import ru.zalrarel.livecajon.model.Track;

public interface ProUpgradePrompt {
    interface ResultListener {
        void onResult(Track track);
    }

    void attachContext(Context context);

    void showForTrack(Track track);

    void showForCount(int trackCount);

    void showForUri(Uri uri);

    void setResultListener(ResultListener listener);

    void dismiss();
}
