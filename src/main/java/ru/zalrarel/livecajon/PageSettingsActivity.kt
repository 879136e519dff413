/*
 * Edits one page of a stored track. The screen is opened for a result with a track id and a page
 * index, loads the track from TrackDao on an IO thread, and binds the chosen page to the layout on
 * the main thread once the load completes. The done action copies the color spinner, name field
 * and both pickers into the page, saves the whole track, and finishes with a result. Across
 * recreation, the id, the index and the widget values go into the saved state and are reapplied
 * after the reload, so unsaved edits win over the stored page values.
 */
package ru.zalrarel.livecajon

import android.content.Intent
import android.databinding.DataBindingUtil
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.analytics.HitBuilders
import ru.zalrarel.livecajon.databinding.ActivityPageSettingsBinding
import ru.zalrarel.livecajon.db.TrackDao
import ru.zalrarel.livecajon.free.R
import ru.zalrarel.livecajon.model.Track
import ru.zalrarel.livecajon.model.TrackPage
import ru.zalrarel.livecajon.ui.ThemeActivity
import ru.zalrarel.livecajon.ui.adapter.ColorSpinnerAdapter
import ru.zalrarel.livecajon.util.ExceptionLogger
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PageSettingsActivity : ThemeActivity() {
    companion object {
        private const val POOL_ITEM_INDEX_KEY = "POOL_ITEM_INDEX"
        private val TRACK_ID_KEY = "TRACK_ID"
        private val PAGE_INDEX_KEY = "PAGE_INDEX"
        private val PAGE_COLOR_KEY = "PAGE_COLOR"
        private val PAGE_COLOR_POSITION_KEY = "PAGE_COLOR_POSITION"
        private val PAGE_NAME_KEY = "PAGE_NAME"
        private val PAGE_DIMENSION_DOWN_KEY = "PAGE_DIMENSION_DOWN"
        private val PAGE_DIMENSION_UP_KEY = "PAGE_DIMENSION_UP"
        /**
         * Passed to startActivityForResult in start and also used as the result code in
         * saveSettings, so the caller sees this value both as requestCode and as resultCode.
         */
        val REQUEST_CODE = 10008
        
        /**
         * Only the track id and page index travel as extras; the page itself is reloaded from
         * TrackDao inside this activity.
         */
        fun start(ctx: ThemeActivity, id: Long, index: Int) {
            ctx.startActivityForResult(Intent(ctx, PageSettingsActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putLong(TRACK_ID_KEY, id)
                    putInt(PAGE_INDEX_KEY, index)
                })
            }, PageSettingsActivity.REQUEST_CODE)
        }
    }
    
    private var binding: ActivityPageSettingsBinding? = null
    
    private var track: Track? = null
    private var trackId: Long = 0
    private var pageIndex: Int = 0
    private var trackPage: TrackPage? = null
    /**
     * Holds whichever subscription was started last, load or save; saveSettings replaces the load
     * subscription, so onDestroy can only cancel the latest one.
     */
    private var subscription: Subscription? = null
    private val invalidIndex = -1
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = DataBindingUtil.setContentView(this, R.layout.activity_page_settings)
        
        setSupportActionBar(binding!!.toolbar)
        
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        
        // Spinner positions are indexes into this list, and the saved selection position is
        // restored by index, so reordering it would restore a different color after recreation.
        val colors = arrayListOf(Color.WHITE, 0xffffe409.toInt(), 0xffe87d0c.toInt(), 0xffff001f.toInt(), 0xff8d0ce8.toInt(), 0xff0d64ff.toInt(), 0xff3fff00.toInt(), 0xffff5a00.toInt(), 0xff00e84c.toInt(), 0xff0c6be8.toInt(), 0xffffe108.toInt())
        val adapter = ColorSpinnerAdapter(this, R.layout.spinner_color_item, colors)
        
        binding!!.colorSpinner.adapter = adapter
        
        // The ranges must be set before values arrive from data binding or from saved state in
        // onCompleted.
        binding!!.dimensionUpPicker.maxValue = 10
        binding!!.dimensionUpPicker.minValue = 1
        
        binding!!.dimensionDownPicker.maxValue = 10
        binding!!.dimensionDownPicker.minValue = 1
        
        // A fresh launch reads the extras written by start; a launch without them fails on
        // extras!!. Recreation reads the same keys from the saved state instead.
        if (savedInstanceState == null) {
            intent.extras!!.apply {
                trackId = this.getLong(TRACK_ID_KEY)
                pageIndex = this.getInt(PAGE_INDEX_KEY)
            }
        } else {
            trackId = savedInstanceState.getLong(TRACK_ID_KEY)
            pageIndex = savedInstanceState.getInt(PAGE_INDEX_KEY)
        }
        
        // The UI stays unbound until onCompleted; if the track never emits, trackPage stays null
        // and the done action does nothing.
        subscription = TrackDao.rxFindById(trackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Track>() {
                    override fun onNext(track: Track) {
                        this@PageSettingsActivity.track = track
                        // trackPage is the page at pageIndex in the loaded track; the UI is bound
                        // to it only once the load completes, in onCompleted().
                        trackPage = track.getPage(pageIndex)
                    }
                    
                    override fun onError(e: Throwable) {
                        ExceptionLogger.logException(e)
                    }
                    
                    // executePendingBindings pushes the page values into the widgets now, so the
                    // saved-state values set after it overwrite them. Reversing the order would
                    // let the binding undo restored edits.
                    override fun onCompleted() {
                        
                        binding!!.page = trackPage
                        binding!!.executePendingBindings()
                        
                        savedInstanceState?.apply {
                            
                            binding!!.colorSpinner.setSelection(getInt(PAGE_COLOR_POSITION_KEY))
                            binding!!.nameEdit.setText(getString(PAGE_NAME_KEY))
                            binding!!.dimensionDownPicker.value = getInt(PAGE_DIMENSION_DOWN_KEY)
                            binding!!.dimensionUpPicker.value = getInt(PAGE_DIMENSION_UP_KEY)
                            
                        }
                    }
                })
        
        // Reports a screen view to the analytics tracker inherited from ThemeActivity.
        tracker.setScreenName(this.javaClass.name)
        tracker.send(HitBuilders.ScreenViewBuilder().set("&cd", "Page settings Screen").build())
    }
    
    
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_page_settings, menu)
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_done -> {
                saveSettings()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    
    override fun onDestroy() {
        
        // Cancelling here stops onCompleted from touching the binding or finishing after the
        // activity is gone.
        if (subscription?.isUnsubscribed() == false) {
            subscription?.unsubscribe()
        }
        
        super.onDestroy()
    }
    
    private fun saveSettings() {
        // This copies the widget values into trackPage, then saves the whole track. Until the load
        // has delivered the page, the tap is ignored.
        if (trackPage == null) return
        // The cast holds because the spinner items are the color ints from the list built in
        // onCreate.
        trackPage!!.color = binding!!.colorSpinner.selectedItem as Int
        trackPage!!.name = binding!!.nameEdit.text.toString()
        trackPage!!.dimensionDown = binding!!.dimensionDownPicker.value
        trackPage!!.dimensionUp = binding!!.dimensionUpPicker.value
        
        // The whole track is saved, not just the edited page.
        subscription = TrackDao.rxSave(track)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Boolean>() {
                    
                    // The Boolean from rxSave is ignored; only completion or error decides what
                    // happens next.
                    override fun onNext(b: Boolean?) {}
                    
                    override fun onError(e: Throwable) {
                        ExceptionLogger.logException(e)
                    }
                    
                    // The result is set and the screen closes only on success; on error the
                    // exception is logged and the screen stays open.
                    override fun onCompleted() {
                        setResult(REQUEST_CODE, Intent())
                        finish()
                    }
                })
    }
    
    /**
     * Widget values are stored alongside the id and index so that onCompleted can restore unsaved
     * edits after the track is reloaded.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(TRACK_ID_KEY, trackId)
        outState.putInt(PAGE_INDEX_KEY, pageIndex)
        outState.putInt(PAGE_COLOR_KEY, binding!!.colorSpinner.selectedItem as Int)
        outState.putInt(PAGE_COLOR_POSITION_KEY, binding!!.colorSpinner.selectedItemPosition)
        outState.putString(PAGE_NAME_KEY, binding!!.nameEdit.text.toString())
        outState.putInt(PAGE_DIMENSION_DOWN_KEY, binding!!.dimensionDownPicker.value)
        outState.putInt(PAGE_DIMENSION_UP_KEY, binding!!.dimensionUpPicker.value)
    }
}
