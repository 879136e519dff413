/*
 * Sets up process-wide services once when the app process starts, and exposes the resulting
 * dependency graph through a static field. onCreate installs a default uncaught-exception handler
 * chain, registers Crashlytics, builds the Dagger AppComponent from four modules, opens the
 * database and starts OneSignal push handling. Callers read the component through getComponent or
 * Companion.getComponent, which are usable only after onCreate has run. onTerminate releases the
 * database opened in onCreate.
 */
package ru.zalrarel.livecajon;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.zalrarel.livecajon.db.DatabaseManager;
import ru.zalrarel.livecajon.di.AnalyticsModule;
import ru.zalrarel.livecajon.di.AppComponent;
import ru.zalrarel.livecajon.di.BusModule;
import ru.zalrarel.livecajon.di.DaggerAppComponent;
import ru.zalrarel.livecajon.di.LeakCanaryModule;
import ru.zalrarel.livecajon.di.PoolModule;
import ru.zalrarel.livecajon.util.DefaultExceptionHandlerChain;

public final class LiveCajonApplication extends Application {

	public static AppComponent component;
	public static final Companion Companion = new Companion(null);

	/**
	 * component stays null until onCreate assigns it. A null field is passed by name to
	 * Intrinsics.throwUninitializedPropertyAccessException before returning.
	 */
	public static final AppComponent getComponent() {
		AppComponent appComponent = component;
		if (appComponent == null) {
			Intrinsics.throwUninitializedPropertyAccessException("component");
		}
		return appComponent;
	}

	@Override
	public void onCreate()
	{
		// Installed before anything else so that exceptions thrown by the later setup steps
		// already reach this handler chain.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandlerChain());
		super.onCreate();


		Fabric.with(this, new Crashlytics());

		// This is the only place the component is assigned; until it runs, getComponent throws
		// instead of returning null.
		component = DaggerAppComponent.builder()
			.setLeakCanaryModule((new LeakCanaryModule(this)))
			.setPoolModule(new PoolModule(this))
			.setAnalyticsModule(new AnalyticsModule(this))
			.setBusModule(new BusModule(this))
			.build();

		// Uses the application context, which lives as long as the process;
		// DatabaseManager.release in onTerminate is the matching call.
		DatabaseManager.init(getApplicationContext());

		// Notifications arriving while the app is in the foreground are shown as normal
		// notifications, and the device is unsubscribed when the user disables notifications.
		OneSignal.startInit(this)
			.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
			.unsubscribeWhenNotificationsAreDisabled(true)
			.init();
	}

	@Override
	public void onTerminate()
	{
		DatabaseManager.release();
		super.onTerminate();
	}

	/**
	 * Gives static access to the component through an instance; the single instance is created at
	 * its field declaration by passing null as the marker.
	 */
	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final AppComponent getComponent() {
			return LiveCajonApplication.getComponent();
		}

	}

}
