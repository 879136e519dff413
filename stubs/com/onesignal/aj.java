package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push-notification service, which no registry serves. Its start chain keeps the
 * settings it is given and logs that the service started; no push channel is opened.
 */
public final class aj {
    public enum k { Notification }

    public static Builder b(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private k displayOption;
        private boolean unsubscribeWhenNotificationsDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder a(k displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder a(boolean unsubscribeWhenNotificationsDisabled) {
            this.unsubscribeWhenNotificationsDisabled = unsubscribeWhenNotificationsDisabled;
            return this;
        }

        public void a() {
            Log.i("PushService", "started for " + context.getPackageName() + ": display " + displayOption
                    + ", unsubscribe when disabled " + unsubscribeWhenNotificationsDisabled);
        }
    }
}
