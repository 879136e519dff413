/*
 * Base activity that applies the theme saved in PrefsStore and toggles it when the device is
 * shaken. onCreate sets the theme, injects the shared fields and builds the shake detector. Shake
 * sensing runs from onStart to onStop, and bus registration runs from onResume to onPause. A shake
 * saves the other theme off the main thread and recreates the activity when the save completes.
 */
package ru.zalrarel.livecajon.ui

import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.google.android.gms.analytics.Tracker
import com.squareup.leakcanary.RefWatcher
import com.squareup.otto.Bus
import com.squareup.seismic.ShakeDetector

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import ru.zalrarel.livecajon.LiveCajonApplication
import ru.zalrarel.livecajon.free.R
import ru.zalrarel.livecajon.util.AppState
import ru.zalrarel.livecajon.util.PrefsStore

open class ThemeActivity : AppCompatActivity(), ShakeDetector.Listener {
    lateinit var refWatcher: RefWatcher
    lateinit var tracker: Tracker
    lateinit var settings: AppState
    lateinit var bus: Bus

    private var shakeDetector: ShakeDetector? = null
    private var sensorManager: SensorManager? = null

    private var themeId: Int = R.style.AppTheme

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the views created afterwards use
        // it.
        themeId = PrefsStore.getTheme(this)
        setTheme(themeId)
        super.onCreate(savedInstanceState)

        // Fills refWatcher, tracker, settings and bus, so none of these lateinit fields may be
        // read before this call.
        LiveCajonApplication.getComponent().inject(this)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shakeDetector = ShakeDetector(this)
    }

    override fun onStart() {
        super.onStart()
        // Relies on onCreate having built the detector.
        shakeDetector!!.start(sensorManager)
    }

    override fun onStop() {
        shakeDetector!!.stop()
        super.onStop()
    }

    override fun onPause() {
        // Bus events reach this activity only while it is resumed.
        bus.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        bus.register(this)
    }

    override fun onDestroy() {
        shakeDetector!!.stop()
        shakeDetector = null
        sensorManager = null
        super.onDestroy()
        // The activity is handed to the watcher only after super.onDestroy has run.
        refWatcher.watch(this)
    }

    // A shake switches between the light and the dark theme and recreates the activity
    override fun hearShake() {
        // For example, a stored AppTheme saves AppTheme_Dark, and any other value saves AppTheme.
        // The save runs on the io scheduler and is observed on the main thread, where recreate
        // must run.
        PrefsStore.setTheme(this, if (PrefsStore.getTheme(this) == R.style.AppTheme) R.style.AppTheme_Dark
                                  else R.style.AppTheme)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ThemeSubscriber())
    }

    inner class ThemeSubscriber : Subscriber<Boolean>() {
        override fun onCompleted() {
            // Recreating runs onCreate again, which reads the newly saved theme. The emitted value
            // is ignored, and an error does not recreate.
            recreate()
        }

        override fun onError(e: Throwable) {
        }

        override fun onNext(b: Boolean?) {
        }
    }
}
