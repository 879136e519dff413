/*
 * Implements the prompt as one non-cancelable dialog offering the pro app. Every show method opens
 * the same dialog, and its positive button opens the app's store listing. attachContext must come
 * first, since the dialog and the store intent both use the stored context. dismiss closes the
 * dialog and drops the context. Only showForCount also calls the result listener, passing null,
 * before it shows the dialog.
 */
package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;

public class ProUpgradePromptImpl implements ProUpgradePrompt {
    private Context context = null;
    private ResultListener resultListener = null;
    private AlertDialog upgradeDialog = null;

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void showForTrack(Track track) {
        showUpgradeDialog();
    }

    @Override
    public void showForCount(int trackCount) {
        if (resultListener != null) {
            resultListener.onResult(null);
        }

        showUpgradeDialog();
    }

    @Override
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Builds a new dialog on every call and keeps only the latest one in upgradeDialog, so dismiss
     * closes only that one.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.info_dialog_title);
        builder.setMessage(R.string.info_dialog_text);
        builder.setNegativeButton(R.string.info_negative_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.info_positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;

                // Prefer the store app, fall back to the web page
                Uri uri = Uri.parse("market://details?id=ru.zalrarel.livecajon.pro");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // An empty list from queryIntentActivities means no activity handles the market
                // scheme, so the https listing is opened instead.
                if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=ru.zalrarel.livecajon.pro");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }

                context.startActivity(intent);
                dialogInterface.dismiss();
            }
        });

        upgradeDialog = builder.create();
        upgradeDialog.show();
    }

    /**
     * Adds the page only while the track has at most 2 pages, so a third page is allowed. With 3
     * pages, 3 > 2 shows the dialog and the new page is not added.
     */
    public void addPage(Track track, TrackPage page) {
        if (track.getPages().size() > 2) {
            showUpgradeDialog();
            return;
        }

        track.addPage(page);
    }

    @Override
    public void showForUri(Uri uri) {
        showUpgradeDialog();
    }

    @Override
    public void dismiss() {
        // A showing dialog is closed and the context dropped; the listener stays set. A later show
        // call needs attachContext again.
        if (upgradeDialog != null) upgradeDialog.dismiss();
        this.context = null;
    }

    /**
     * Runs the callback at once on the calling thread.
     */
    public void runCallback(Callback callback) {
        callback.run();
    }

    /**
     * Clamps to 0..100: 150 gives 100, -5 gives 0 and 42 stays 42.
     */
    public static int clampPercent(int p) {
        p = p > 100 ? 100 : p;
        p = p < 0 ? 0 : p;

        return p;
    }
}
