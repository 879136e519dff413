/*
 * Lets the user edit one stored track's name, tempo, two dimension values and repetition count,
 * then saves it and returns to the screen that opened it. start opens the screen for a result,
 * with the track id in the extras. onCreate sets the picker ranges, reads that id (or the saved
 * one after recreation) and loads the track on an IO thread, delivering it on the main thread.
 * onNext keeps the track; onCompleted binds it to the layout and, after recreation, lays the
 * values kept by onSaveInstanceState over it. The done item runs saveTrack, which copies the
 * widgets into the track, writes it on an IO thread and finishes once the write completes.
 */
package ru.zalrarel.livecajon

import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.analytics.HitBuilders
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import ru.zalrarel.livecajon.databinding.ActivityTrackSettingsBinding
import ru.zalrarel.livecajon.db.TrackDao
import ru.zalrarel.livecajon.free.R
import ru.zalrarel.livecajon.model.Track
import ru.zalrarel.livecajon.ui.ThemeActivity
import ru.zalrarel.livecajon.util.ExceptionLogger

class TrackSettingsActivity : ThemeActivity() {

    /**
     * Set in onCreate before any other use, which is why every later access relies on !!.
     */
    private var binding: ActivityTrackSettingsBinding? = null
    /**
     * Must survive recreation, so onSaveInstanceState writes it under the same key that start uses
     * for the launch extras.
     */
    private var trackId: Long = 0
    /**
     * Holds the latest load or save so onDestroy can cancel it; saveTrack replaces the load's
     * subscription with the save's.
     */
    private var subscription: Subscription? = null
    private var track: Track? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView<ActivityTrackSettingsBinding>(this, R.layout.activity_track_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Ranges are bpm 20 to 620, dimensions 1 to 10 and repetitions 1 to 10000.
        binding!!.bpmPicker.maxValue = 620
        binding!!.bpmPicker.minValue = 20

        binding!!.dimensionUpPicker.maxValue = 10
        binding!!.dimensionUpPicker.minValue = 1

        binding!!.dimensionDownPicker.maxValue = 10
        binding!!.dimensionDownPicker.minValue = 1

        binding!!.repeatPicker.maxValue = 10000
        binding!!.repeatPicker.minValue = 1

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // On first launch the id must be in the intent extras, because the !! throws if there are
        // none; after recreation it comes from the saved state.
        if (savedInstanceState == null) {
            val extras = intent.extras!!
            trackId = extras.getLong(ID_EXTRA)
        } else {
            trackId = savedInstanceState.getLong(ID_EXTRA)
        }

        subscription = TrackDao.rxFindById(trackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Track> {
                    // executePendingBindings fills the widgets at once, so the restored values
                    // written next are not later overwritten by a deferred binding pass.
                    override fun onCompleted() {
                        binding!!.track = track
                        binding!!.executePendingBindings()
                        // Restore the edited values over the loaded track
                        if (savedInstanceState != null) {
                            binding!!.bpmPicker.value = savedInstanceState.getInt(BPM_EXTRA)
                            binding!!.dimensionUpPicker.value = savedInstanceState.getInt(DIMENSION_UP_EXTRA)
                            binding!!.dimensionDownPicker.value = savedInstanceState.getInt(DIMENSION_DOWN_EXTRA)
                            binding!!.repeatPicker.value = savedInstanceState.getInt(REPETITIONS_EXTRA)
                            binding!!.nameEdit.setText(savedInstanceState.getString(NAME_EXTRA))
                        }
                    }

                    // After an error the track stays null, so the done item does nothing.
                    override fun onError(e: Throwable) {
                        ExceptionLogger.logException(e)
                    }

                    override fun onNext(track: Track) {
                        // saveTrack does nothing until this has run.
                        this@TrackSettingsActivity.track = track
                    }
                })


        tracker.setScreenName(javaClass.name)
        tracker.send(HitBuilders.ScreenViewBuilder().set("&cd", "Track Settings Screen").build())
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_track_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_done) {
            saveTrack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Cancelling here keeps a late callback from touching the binding or calling finish on a
     * destroyed screen.
     */
    override fun onDestroy() {
        if (subscription != null)
            if (!subscription!!.isUnsubscribed) {
                subscription!!.unsubscribe()
            }
        super.onDestroy()
    }

    private fun saveTrack() {
        // Until the load has delivered the track, the tap is ignored.
        if (track == null) return
        // Values are read from the widgets, so edits restored after recreation are what gets
        // saved.
        track!!.name = binding!!.nameEdit.text.toString()
        track!!.dimensionDown = binding!!.dimensionDownPicker.value
        track!!.dimensionUp = binding!!.dimensionUpPicker.value
        track!!.bpm = binding!!.bpmPicker.value
        track!!.numberOfRepetitions = binding!!.repeatPicker.value

        subscription = TrackDao.rxSave(track)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Boolean> {
                    override fun onNext(t: Boolean?) {
                    }

                    override fun onError(e: Throwable) {
                        ExceptionLogger.logException(e)
                    }

                    // Only a completed write sets the result and closes the screen; after an error
                    // the screen stays open with the edits in place. The caller receives
                    // requestCode as the result code, with an empty intent.
                    override fun onCompleted() {
                        val intent = Intent()
                        setResult(requestCode, intent)
                        finish()
                    }
                })
    }

    /**
     * Stores the widget values, not the track's, so unsaved edits survive recreation; onCompleted
     * puts them back once the track has reloaded.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ID_EXTRA, trackId)
        outState.putInt(BPM_EXTRA, binding!!.bpmPicker.value)
        outState.putInt(DIMENSION_UP_EXTRA, binding!!.dimensionUpPicker.value)
        outState.putInt(DIMENSION_DOWN_EXTRA, binding!!.dimensionDownPicker.value)
        outState.putInt(REPETITIONS_EXTRA, binding!!.repeatPicker.value)
        outState.putString(NAME_EXTRA, binding!!.nameEdit.text.toString())

    }

    companion object {
        private val BPM_EXTRA = "TRACK_BPM"
        private val DIMENSION_UP_EXTRA = "TRACK_DIMENSION_UP"
        private val DIMENSION_DOWN_EXTRA = "TRACK_DIMENSION_DOWN"
        private val REPETITIONS_EXTRA = "TRACK_NUMBER_OF_REPETITIONS"
        private val NAME_EXTRA = "TRACK_NAME"
        private val ID_EXTRA = "TRACK_ID"
        /**
         * Used as the request code in start and as the result code in saveTrack.
         */
        val requestCode = 10009

        /**
         * For example, start(activity, 42) puts 42 under ID_EXTRA, and onCreate then loads track
         * 42.
         */
        fun start(ctx: ThemeActivity, id: Long) {
            val intent = Intent(ctx, TrackSettingsActivity::class.java)

            val bundle = Bundle()
            bundle.putLong(ID_EXTRA, id)
            intent.putExtras(bundle)
            ctx.startActivityForResult(intent, requestCode)
        }
    }
}
