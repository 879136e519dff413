/*
 * Shows one track for editing and playback, keeping two timeline views, a bound PlayerService and
 * the stored track in step. The track id comes from the launch intent or saved state. The service
 * is started and bound, and only once it connects is the track read through TrackDao on an IO
 * thread and handed to the views and the service. Timeline listeners and
 * PlayerService.PlaybackListener callbacks share currentRepeat, currentPage and repeatPageIndex,
 * so a cursor move from either side updates both. Many handlers use !! on track and playerService,
 * so they rely on the service having connected and the track having loaded.
 */
package ru.zalrarel.livecajon

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.databinding.DataBindingUtil
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.otto.Subscribe

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import ru.zalrarel.livecajon.databinding.ActivityTrackBinding
import ru.zalrarel.livecajon.db.TrackDao
import ru.zalrarel.livecajon.encoder.Mp3Encoder
import ru.zalrarel.livecajon.free.R
import ru.zalrarel.livecajon.model.Track
import ru.zalrarel.livecajon.model.TrackPage
import ru.zalrarel.livecajon.service.PlayerService
import ru.zalrarel.livecajon.service.phone.PhoneStateChangedEvent
import ru.zalrarel.livecajon.ui.PageTimeLine
import ru.zalrarel.livecajon.ui.ThemeActivity
import ru.zalrarel.livecajon.ui.TrackTimeLine
import ru.zalrarel.livecajon.util.Callback
import ru.zalrarel.livecajon.util.ExceptionLogger
import ru.zalrarel.livecajon.util.PrefsStore
import ru.zalrarel.livecajon.util.ProUpgradePromptImpl
import ru.zalrarel.livecajon.util.ThemeUtil

import java.io.File
import java.io.IOException

/**
 * Implements PlayerService.PlaybackListener so the service can report repeat changes, notes, play
 * state and audio samples back to this screen.
 */
class TrackActivity : ThemeActivity(), PlayerService.PlaybackListener {

    companion object {

        /**
         * The same key is used for the launch extra and for the saved-instance bundle, so both
         * paths in onCreate read it the same way.
         */
        private val TRACK_ID_KEY = "TRACK_ID"
        private val TAG = "TrackActivity"

        /**
         * Packs the id into the intent extras and applies a fade animation;
         * overridePendingTransition has to follow startActivity to affect this transition.
         */
        fun start(ctx: Activity, trackId: Long) {
            val intent = Intent(ctx, TrackActivity::class.java)
            val extras = Bundle()
            extras.putLong(TRACK_ID_KEY, trackId)
            intent.putExtras(extras)
            ctx.startActivity(intent)
            ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Reacts to the track timeline: scrolling, cursor clicks, toggling page repetitions and long
     * selection of a page.
     */
    private val trackTimeLineListener = object : TrackTimeLine.TimeLineListener {

        // Grows the track by 20 repetitions when the user scrolls past the end, for example 40
        // becomes 60. The track is then reloaded into the service and assigned again to the
        // timeline so both see the new count.
        override fun onScrolledToEnd() {
            track!!.numberOfRepetitions = track!!.numberOfRepetitions + 20
            playerService!!.loadTrack(track!!)
            trackTimeLine!!.track = track
        }

        // The timeline view itself moved, so only the activity state and the page panel are
        // updated here, not trackTimeLine.
        override fun onScrollPositionChanged(pageIndex: Int, repeat: Int) {
            currentRepeat = repeat
            showPage(pageIndex)

        }

        override fun onPageRepeatSelected(pageIndex: Int, repeat: Int) {
            if (pageIndex == -1) {
                //click to move cursor
                currentRepeat = repeat
                trackTimeLine!!.currentRepeat = repeat
                val pageIndexInRepeat = track!!.getPageIndexInRepeat(currentRepeat)
                showPage(pageIndexInRepeat)
                updateRepeatControls()
                lastRepeat = currentRepeat
            } else {
                // click on time line to set button
                val enable = !track!!.isActiveRepetitions(pageIndex, repeat)
                if (enable) {
                    if (!track!!.hasMusicInRepeat(repeat))
                        track!!.setRepetitions(pageIndex, repeat, enable)
                    else {
                        currentRepeat = repeat
                        trackTimeLine!!.currentRepeat = repeat
                        val pageIndexInRepeat = track!!.getPageIndexInRepeat(currentRepeat)
                        showPage(pageIndexInRepeat)
                        updateRepeatControls()
                        lastRepeat = currentRepeat
                    }
                } else
                    track!!.setRepetitions(pageIndex, repeat, enable)
            }


        }

        // currentPage must be set before the dialog, because its Yes button removes whatever page
        // currentPage names when pressed.
        override fun onPageSelected(pageIndex: Int) {
            currentPage = pageIndex
            confirmRemovePage()
        }

    }

    private val pageTimeLineListener = object : PageTimeLine.TimeLineListener {

        // Writes the selected sample and time into the page that is currently shown.
        override fun onSelectionChanged(sample: Int, time: Int) {
            track!!.setMusic(currentPage, sample, time)
        }

    }


    /**
     * Used both for the save button callback and for adding pages; attachContext is called in
     * onCreate before any of these uses.
     */
    private val trackRepository = ProUpgradePromptImpl()
    private lateinit var mp3Encoder: Mp3Encoder
    /**
     * -1 means no id yet; onServiceConnected loads the track only when the id is above -1.
     */
    private var trackId: Long = -1
    private var track: Track? = null
    /**
     * Index into track.pages; -1 means the cursor sits outside any page.
     */
    private var currentPage: Int = 0
    private var currentRepeat: Int = 0
    private var lastRepeat = 0
    private var repeatPageEnabled: Boolean = false
    /**
     * Page kept on repeat, or -1 when page repeat is off; this value is what setRepeatPage
     * receives.
     */
    private var repeatPageIndex = -1
    /**
     * While true, stream samples go to mp3Encoder, and the next stop of playback finishes the file
     * and posts a notification.
     */
    private var recording: Boolean = false
    private var binding: ActivityTrackBinding? = null
    private var trackTimeLine: TrackTimeLine? = null
    private var pageTimeLine: PageTimeLine? = null
    private var playerSubscription: Subscription? = null
    private var loadSubscription: Subscription? = null
    /**
     * These subscriptions are released in onDestroy if still active.
     */
    private var pendingSubscription: Subscription? = null
    private var playerService: PlayerService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set only after a connection, so onDestroy unbinds only a service that was actually bound.
     */
    private var serviceBound = false
    private val notificationChannelId = "live_cajon_channel"
    private var theme: Resources.Theme? = null
    /**
     * Toggled from the menu; when on, the service beat is set to currentRepeat, when off to -1.
     */
    private var playlistMode : Boolean = false;

    /**
     * A denial only shows a toast; grant and the rationale callback do nothing.
     */
    private class PhonePermissionListener constructor(private val activity: TrackActivity) : PermissionListener {

        override fun onPermissionGranted(response: PermissionGrantedResponse) {}

        override fun onPermissionDenied(response: PermissionDeniedResponse) {
            Toast.makeText(activity, R.string.ta_phone_state_permission_declined, Toast.LENGTH_SHORT).show()
        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {

        }
    }

    /**
     * The connection object is built at construction time so it already exists when onCreate
     * passes it to startTrackService.
     */
    init {
        serviceConnection = object : ServiceConnection {

            // Loading waits for the connection so that loadTrack's completion can hand the track
            // to a non-null playerService.
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as PlayerService.LocalBinder
                playerService = binder.getService()
                playerService!!.setListener(this@TrackActivity)
                if (trackId > -1) loadTrack(trackId)
                serviceBound = true
            }

            override fun onServiceDisconnected(name: ComponentName) {
                playerService = null
                serviceBound = false
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features and flags are set before super.onCreate and setContentView;
        // requestWindowFeature has to come before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView<ActivityTrackBinding>(this, R.layout.activity_track)
        trackRepository.attachContext(this)

        // set layout data
        binding!!.playing = true
        binding!!.repeating = false
        val toolbar = binding!!.root.findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        pageTimeLine = binding!!.root.findViewById<View>(R.id.page_time_line) as PageTimeLine
        pageTimeLine!!.setListener(pageTimeLineListener)
        trackTimeLine = binding!!.root.findViewById<View>(R.id.track_time_line) as TrackTimeLine
        trackTimeLine!!.setListener(trackTimeLineListener)
        // The permission backs phoneStateChanged, which stops playback when the phone rings.
        requestPhonePermission()
        theme = getTheme()

        binding!!.pageSaveButton.setOnClickListener {
            trackRepository.runCallback(object : Callback {
                override fun run() {
                    trackRepository.showForCount(-1)
                }
            })
        }

        binding!!.pageSettingsButton.setOnClickListener {
            // Saves the current edits before opening page settings; onActivityResult reloads the
            // track on return.
            persistTrack()
            PageSettingsActivity.start(this@TrackActivity, track!!.id, currentPage)
        }

        binding!!.repeatPageButton.setOnClickListener {
            // Turning page repeat on pins the current page; turning it off sends -1 to the
            // service.
            repeatPageEnabled = !repeatPageEnabled
            if (repeatPageEnabled) repeatPageIndex = currentPage else repeatPageIndex = -1
            if (playerService != null) playerService!!.setRepeatPage(repeatPageIndex)
            updateRepeatControls()
        }

        binding!!.addPageButton.setOnClickListener {
            // Names the new page after the next page number, so with 3 pages it gets the default
            // name followed by 4.
            val trackPage = TrackPage(getString(R.string.default_page_name) + " " + (track!!.numOfPages + 1))
            trackRepository.addPage(track!!, trackPage)
        }

        binding!!.removePageButton.setOnClickListener { confirmRemovePage() }

        // First launch reads the id from the intent; after recreation it comes from
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            trackId = intent.extras!!.getLong(TRACK_ID_KEY)
        } else trackId = savedInstanceState.getLong(TRACK_ID_KEY)

        // The track is not loaded here; loading starts in onServiceConnected once the service is
        // bound.
        PlayerService.startTrackService(this, serviceConnection, trackId)
        initPlayback()
        updateRepeatControls()
        tracker.setScreenName(javaClass.name)
        tracker.send(HitBuilders.ScreenViewBuilder().set("&cd", "Track Screen").build())
        TutorialActivity.startIfFirstRun(this)
    }

    private fun requestPhonePermission() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_PHONE_STATE)
                .withListener(PhonePermissionListener(this))
                .check()
    }


    /**
     * Does nothing until the service is bound; otherwise shows or hides the repeat panel and picks
     * the matching themed icon.
     */
    private fun updateRepeatControls() {

        if (playerService == null) return

        if (repeatPageEnabled) {
            binding!!.repeatLayout.visibility = View.VISIBLE
            binding!!.repeatPageButton.setImageResource(ThemeUtil.resolveResourceId(this, R.attr.btnRepeatPage))
        } else {
            binding!!.repeatLayout.visibility = View.GONE
            binding!!.repeatPageButton.setImageResource(ThemeUtil.resolveResourceId(this, R.attr.btnRepeatPageDisabled))
        }
    }

    private fun refreshMenu() {
        invalidateOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putLong(TRACK_ID_KEY, trackId)
    }

    /**
     * Queries on the IO scheduler and delivers on the main thread; a load error closes the screen.
     * The subscription is kept so onDestroy can cancel it.
     */
    private fun loadTrack(trackId: Long) {
        binding!!.playing = true
        // track loading
        loadSubscription = TrackDao.rxFindById(trackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Track>() {

                    // This body reads track, which the onNext(track) override below assigns. Views,
                    // service and menu are refreshed here from that track, and the last-track id
                    // is stored.
                    override fun onCompleted() {
                        binding!!.playing = false
                        trackTimeLine!!.track = track
                        trackTimeLine!!.currentPage = currentPage
                        // Only the view's repeat is reset to 0; the activity's currentRepeat keeps
                        // its value.
                        trackTimeLine!!.currentRepeat = 0
                        // Guards against -1 or an index past the end, for example after pages were
                        // removed in settings.
                        if (currentPage >= 0 && currentPage < track!!.pages.size) {
                            pageTimeLine!!.page = track!!.pages[currentPage]
                            binding!!.pageNameText.text = track!!.pages[currentPage].name
                        }
                        if (playerService != null)
                            playerService!!.loadTrack(track)
                        invalidateOptionsMenu()
                        updateRepeatControls()
                        saveLastTrackId()
                    }

                    override fun onNext(track: Track) {
                        this@TrackActivity.track = track
                        binding!!.track = track
                    }

                    override fun onError(e: Throwable) {
                        finish()
                        ExceptionLogger.logException(e)
                    }
                })
    }

    /**
     * Stores the id of the loaded track asynchronously; the result is ignored and errors are only
     * logged.
     */
    private fun saveLastTrackId() {
        PrefsStore.saveLastTrackId(this, track!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LastTrackIdSaveSubscriber())
    }

    private class LastTrackIdSaveSubscriber : Subscriber<Boolean>() {
        override fun onCompleted() {}

        override fun onNext(b: Boolean) {}

        override fun onError(e: Throwable) {
            ExceptionLogger.logException(e)
        }
    }

    /**
     * Page repeat counts as on only when the shown page is the pinned one: with repeatPageIndex 2,
     * showPage(2) gives true and showPage(3) false. For -1 the state is updated but the page views
     * are left as they are.
     */
    private fun showPage(pageIndex: Int) {
        repeatPageEnabled = if (repeatPageIndex == pageIndex && repeatPageIndex != -1)
            true
        else
            false
        updateRepeatControls()
        currentPage = pageIndex
        if (pageIndex == (-1)) return
        pageTimeLine!!.page = track!!.pages[pageIndex]
        binding!!.pageNameText.text = track!!.pages[pageIndex].name
    }

    private fun initPlayback() {
        preparePlayer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Sends an analytics hit naming the chosen item as id:title, with an empty title when
        // there is none.
        tracker.send(HitBuilders.ScreenViewBuilder().set("&item", item.itemId.toString() + ":" + if (item.title != null) item.title.toString() else "").build())
        if (id == R.id.action_to_start) { // to start
            moveToStart()
            return true
        } else if (id == R.id.action_help) { // help
            TutorialActivity.startFromMenu(this)
            return true
        }
        else if (id == R.id.action_pl)
        {
            playlistMode = !playlistMode
            // Example: with currentRepeat 4, turning playlist mode on sets beat 4; turning it off
            // sets -1.
            playerService!!.setBeat(if (!playlistMode) -1 else currentRepeat)
            invalidateOptionsMenu()
            return true
        }
        else if (id == R.id.action_drum) {
            // Each toggle below flips a service flag and invalidates the menu so
            // onPrepareOptionsMenu redraws the icon.
            playerService!!.setDrumOnStart(!playerService!!.isDrumOnStart)
            invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_metro) {
            playerService!!.setShowMetro(!playerService!!.isShowMetro)
            invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_track_repeat) {
            playerService!!.setTrackLoop(!playerService!!.isTrackLoop)
            invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_play) {
            togglePlayback()
            return true
        } else if (id == R.id.action_temp) {
            showBpmDialog()
            return true
        } else if (id == R.id.action_track_settings) {
            persistTrack()
            TrackSettingsActivity.start(this, track!!.id)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rewinds to the first beat. With page repeat on, the current repeat is kept; otherwise it
     * goes to 0, and the page is the one at that repeat. The service cursor is moved only while
     * playing.
     */
    private fun moveToStart() {
        val wasPlaying = playerService!!.isPlaying
        lastRepeat = 0
        currentRepeat = if (repeatPageEnabled) currentRepeat else 0
        // Keeps the pinned page when the cursor is outside pages with page repeat on, since there
        // is no repeat to look up.
        currentPage = if (currentRepeat == -1 && repeatPageEnabled) {
            currentPage
        } else
            track!!.getPageIndexInRepeat(currentRepeat)
        playerService!!.setBeat(0)
        trackTimeLine!!.currentRepeat = currentRepeat
        trackTimeLine!!.currentPage = currentPage
        pageTimeLine!!.page = track!!.getPage(currentPage)
        if (wasPlaying)
            playerService!!.moveCursor(currentRepeat, 0)
    }

    private fun showBpmDialog() {
        val dialog = Dialog(this)
        dialog.setTitle(R.string.ta_set_bpm)
        dialog.setContentView(R.layout.dialog_bpm)
        val okButton = dialog.findViewById<View>(R.id.button) as Button
        val cancelButton = dialog.findViewById<View>(R.id.button2) as Button
        val tempPicker = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker
        // Limits tempo to 20 to 620 bpm, starting from the track's value without wrapping.
        tempPicker.maxValue = 620
        tempPicker.minValue = 20
        tempPicker.value = track!!.bpm
        tempPicker.wrapSelectorWheel = false
        okButton.setOnClickListener {
            try {
                // Errors from the setter are logged and the dialog still closes; invalidating the
                // menu refreshes the bpm shown in the tempo item.
                track!!.bpm = tempPicker.value
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }

            invalidateOptionsMenu()
            dialog.dismiss()
        }
        cancelButton.setOnClickListener(DismissOnClickListener(dialog))
        dialog.show()
    }

    private class DismissOnClickListener constructor(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Bus handler that stops playback only when the phone is ringing during play.
     */
    @Subscribe
    fun phoneStateChanged(event: PhoneStateChangedEvent) {
        if (playerService!!.isPlaying && event.isPhoneRinging)
            playerService!!.stopPlayback()
    }

    /**
     * Asks for confirmation before removing the page at currentPage; No just closes the dialog.
     */
    private fun confirmRemovePage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ta_remove_page_dialog_title)
        builder.setMessage(R.string.ta_remove_page_dialog_text)
        builder.setPositiveButton(R.string.ta_remove_page_dialog_yes) { dialog, _ ->
            track!!.removePage(track!!.getPage(currentPage))
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.ta_remove_page_dialog_no, DismissDialogClickListener)
        builder.create().show()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val playItem = menu.findItem(R.id.action_play)

        // Returning false before the service connects keeps the menu from being shown, since every
        // icon below reads service state.
        if (playerService == null) return false

        val playIcon = if (!playerService!!.isPlaying)
            ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_24dp)
        else
            ContextCompat.getDrawable(this, R.drawable.ic_pause_24dp)
        playItem.setIcon(playIcon)

        val tempItem = menu.findItem(R.id.action_temp)
        if (track != null)
            // The tempo item shows the bpm as its title.
            tempItem.title = "" + track!!.bpm

        val repeatItem = menu.findItem(R.id.action_track_repeat)
        val repeatIcon = ContextCompat.getDrawable(this, if (playerService!!.isTrackLoop)
            R.drawable.ic_all_inclusive_white_24px
        else
            R.drawable.ic_all_inclusive_white_24px_disable
        )
        repeatItem.setIcon(repeatIcon)

        val metroItem = menu.findItem(R.id.action_metro)
        val metroIcon = ContextCompat.getDrawable(this, if (playerService!!.isShowMetro)
            R.drawable.cajon__metro
        else
            R.drawable.cajon__metro_disable
        )
        metroItem.setIcon(metroIcon)

        val drumItem = menu.findItem(R.id.action_drum)
        val drumIcon = ContextCompat.getDrawable(this, if (playerService!!.isDrumOnStart)
            R.drawable.cajon__stick
        else
            R.drawable.cajon__stick_disable)
        drumItem.setIcon(drumIcon)

        return true
    }

    /**
     * Saves first, then starts or stops. Starting from outside any page with no repetitions left
     * from the current repeat rewinds first; play begins at currentRepeat, beat 0, honouring page
     * repeat. Editing buttons stay disabled while playing.
     */
    private fun togglePlayback() {
        persistTrack()
        if (playerService == null) return
        if (playerService!!.isPlaying == false) {
            // cursor out of pages
            if (currentPage == -1) {
                if (track!!.repititionsIsEmptyFromPos(currentRepeat)) {
                    moveToStart()
                }
            }
            playerService!!.requestPlay(currentRepeat, 0, repeatPageEnabled)
            setControlsDisabled(true)
        } else {
            playerService!!.stopPlayback()
            setControlsDisabled(false)
        }
        refreshMenu()
    }

    /**
     * Unbinds and stops the service, saves the track, cancels pending work and releases the
     * keep-screen-on flag before the activity goes away.
     */
    override fun onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection!!)
            serviceBound = false
        }
        serviceConnection = null
        playerService = null
        PlayerService.stopTrackService(this)
        persistTrack()
        // subscriptions dispose
        if (playerSubscription != null) {
            if (!playerSubscription!!.isUnsubscribed()) {
                playerSubscription!!.unsubscribe()
                playerSubscription = null
            }
        }
        if (pendingSubscription != null) {
            if (!pendingSubscription!!.isUnsubscribed()) pendingSubscription!!.unsubscribe()
        }
        if (loadSubscription != null) {
            if (!loadSubscription!!.isUnsubscribed()) loadSubscription!!.unsubscribe()
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Saves on the IO scheduler without waiting; errors are only logged.
     */
    private fun persistTrack() {
        TrackDao.rxSave(track)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(TrackSaveSubscriber())
    }

    private class TrackSaveSubscriber : Subscriber<Boolean>() {
        override fun onCompleted() {}

        override fun onNext(b: Boolean) {}

        override fun onError(e: Throwable) {
            ExceptionLogger.logException(e)
        }
    }

    /**
     * Reloads the track when resultCode matches either settings screen's constant, so changes made
     * there appear here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == PageSettingsActivity.REQUEST_CODE -> loadTrack(track!!.id)
            resultCode == TrackSettingsActivity.requestCode -> loadTrack(track!!.id)
        }
    }

    /**
     * When playback stops the buttons come back; if a recording was running, the encoder is
     * finished and a notification points to the saved file.
     */
    override fun onPlayStateChanged(playing: Boolean) {
        invalidateOptionsMenu()
        if (!playing) {
            setControlsDisabled(false)
            if (recording) {
                binding!!.repeating = false
                recording = false
                mp3Encoder.finish()
                showSavedNotification(mp3Encoder.name, track!!.name)
            }
        }
    }

    private fun showSavedNotification(path: String, title: String) {
        val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating channel since API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(notificationChannelId) == null) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(notificationChannelId, getString(R.string.app_name), importance)
                notificationChannel.setLightColor(Color.YELLOW)
                notificationChannel.enableVibration(true)
                manager.createNotificationChannel(notificationChannel)
            }
        }
        val file = File(path)
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The authority is the package name plus ".ru.zalrarel.livecajon.provider" and must match the
        // FileProvider declared in the manifest. setDataAndType replaces the file URI given to the
        // Intent constructor, so the read grant applies to this content URI.
        val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".ru.zalrarel.livecajon.provider", file)
        intent.setDataAndType(uri, "audio/*")
        val intentChooser = Intent.createChooser(intent, getString(R.string.ta_select_the_app))
        // Request code 0 and notification id 0 are fixed, so a new saved-file notification
        // replaces the previous one.
        val pendingIntent = PendingIntent.getActivity(this, 0, intentChooser, 0)
        manager.notify(0,
                NotificationCompat.Builder(this, notificationChannelId)
                        .setContentTitle(getString(R.string.ta_composition_stored))
                        .setContentText(title)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .build())
    }

    /**
     * Dims to half opacity and disables the four page-editing buttons, or restores them.
     */
    private fun setControlsDisabled(disabled: Boolean) {
        Log.d(TAG, "changeButtonsStatus:$disabled")

        val alpha = if (disabled) 0.5f else 1.0f

        binding!!.pageSaveButton.alpha = alpha
        binding!!.pageSaveButton.isEnabled = !disabled


        binding!!.addPageButton.alpha = alpha
        binding!!.addPageButton.isEnabled = !disabled

        binding!!.removePageButton.alpha = alpha
        binding!!.removePageButton.isEnabled = !disabled

        binding!!.pageSettingsButton.alpha = alpha
        binding!!.pageSettingsButton.isEnabled = !disabled
    }

    override fun onPageChanged(repeat: Int) {
        // When page repeat is on and the reported repeat equals repeatPageIndex, the update is
        // ignored so the pinned page stays shown.
        if (repeatPageEnabled) if (repeatPageIndex == repeat) return
        currentRepeat = repeat
        trackTimeLine!!.currentRepeat = repeat
        val pageIndexInRepeat = track!!.getPageIndexInRepeat(currentRepeat)
        trackTimeLine!!.currentRepeat = currentRepeat
        trackTimeLine!!.currentPage = pageIndexInRepeat
        // -1 means the repeat has no page, so the page panel keeps its content while the timeline
        // still moves.
        if (pageIndexInRepeat != -1) showPage(pageIndexInRepeat)
        updateRepeatControls()
        lastRepeat = currentRepeat
    }

    override fun onNoteChanged(note: Int) {
        // Highlights the note now playing on the page timeline.
        pageTimeLine!!.currentMusic = note
    }

    @Throws(IOException::class)
    override fun onStreamDataReceived(samples: ShortArray?) {
        // Samples are encoded only while a bound service is playing and a recording is active.
        if (playerService == null || !playerService!!.isPlaying || !recording) return
        try {
            // mp3Encoder is lateinit; if it was never assigned the access throws
            // UninitializedPropertyAccessException, which is swallowed here so the stream callback
            // keeps going.
            mp3Encoder.encode(samples!!)
        } catch (ignored: UninitializedPropertyAccessException) {
        }

    }

    private fun preparePlayer() {}

    /**
     * Shared listener that just closes the dialog; used for the No button in confirmRemovePage.
     */
    internal object DismissDialogClickListener : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }

}
