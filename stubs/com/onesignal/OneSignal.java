package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push-notification service, which no registry serves. Its start chain keeps the
 * settings it is given and logs that the service started; no push channel is opened.
 */
public final class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenNotificationsDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribeWhenNotificationsDisabled) {
            this.unsubscribeWhenNotificationsDisabled = unsubscribeWhenNotificationsDisabled;
            return this;
        }

        public void init() {
            Log.i("PushService", "started for " + context.getPackageName() + ": display " + displayOption
                    + ", unsubscribe when disabled " + unsubscribeWhenNotificationsDisabled);
        }
    }
}
