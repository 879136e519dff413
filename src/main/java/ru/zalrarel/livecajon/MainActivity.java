/*
 * Main screen that lists saved tracks in a paged RecyclerView and starts the app's opening flow.
 * The adapter asks for pages, which are read from TrackDao on the io scheduler and delivered on
 * the main thread. On the first run it builds and saves a default track, stores its id as the last
 * track and opens it. On later runs it passes an incoming intent URI to the ProUpgradePrompt
 * controller, or reopens the last track if there is none. Deleting a track after a confirm dialog
 * also resets the stored last-track id when it pointed to that track.
 */
package ru.zalrarel.livecajon;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.List;

import ru.zalrarel.livecajon.db.TrackDao;
import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;
import ru.zalrarel.livecajon.ui.ThemeActivity;
import ru.zalrarel.livecajon.ui.adapter.TrackListAdapter;
import ru.zalrarel.livecajon.ui.recyclerview.DividerItemDecoration;
import ru.zalrarel.livecajon.util.ExceptionLogger;
import ru.zalrarel.livecajon.util.PrefsStore;
import ru.zalrarel.livecajon.util.ProUpgradePrompt;
import ru.zalrarel.livecajon.util.ProUpgradePromptImpl;

public class MainActivity extends ThemeActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Attached to this activity in onCreate and dismissed in onDestroy; its results come back
	 * through trackListener.
	 */
	ProUpgradePrompt controller = new ProUpgradePromptImpl();

	private Toolbar toolbar;
	private RecyclerView trackList;
	private RecyclerView.LayoutManager layoutManager;
	private TrackListAdapter adapter;
	private FloatingActionButton fab;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Holds only the most recent page load, because each loadPage call overwrites it, so onDestroy
	 * can cancel only that one.
	 */
	private Subscription subscription;

	/**
	 * A null track adds nothing, but the loading state is still cleared, which ends the
	 * setLoading(true) started by the FAB click.
	 */
	private ProUpgradePrompt.ResultListener trackListener = new ProUpgradePrompt.ResultListener() {
		@Override
		public void onResult(final Track track) {
			if (track != null) adapter.addTrack(track, false);
			adapter.clearLoadingState();
		}
	};


	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_main);
		// The context and listener are set before any showFor call can happen from the click
		// handlers below.
		controller.attachContext(this);
		controller.setResultListener(trackListener);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		trackList = (RecyclerView) findViewById(R.id.track_list);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		trackList.addItemDecoration(new DividerItemDecoration(this));
		trackList.setHasFixedSize(true);


		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Loading is shown first and cleared later by trackListener when the controller
				// reports a result; the current item count is passed to the controller.
				adapter.setLoading(true);
				controller.showForCount(adapter.getItemCount());
			}
		});

		// The adapter calls loadPage when it needs more rows; the page size is passed to
		// rxQueryPage as the first argument and the page index as the second.
		adapter = new TrackListAdapter() {

			@Override
			public void loadPage(int page, int pageSize) {
				subscription = TrackDao
						.rxQueryPage(pageSize, page)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<List<Track>>() {

							@Override
							public void onCompleted() {
								// On success the loading state is cleared and the pull-to-refresh
								// spinner stopped; onError removes the loading footer instead, so
								// no partial page is left marked as loading.
								adapter.clearLoadingState();
								refreshLayout.setRefreshing(false);
							}

							@Override
							public void onError(Throwable e) {
								ExceptionLogger.logException(e);
								adapter.removeLoadingFooter();
								refreshLayout.setRefreshing(false);
							}

							@Override
							public void onNext(List<Track> tracks) {
								adapter.appendTracks(tracks);
							}

						});
			}

		};

		adapter.setListener(new TrackListAdapter.OnTrackActionListener() {

			@Override
			public void onTrackClick(Track track) {
				TrackActivity.Companion.start(MainActivity.this, track.getId());
			}

			@Override
			public void onTrackMenu(Track track, View view) {
				// The row position is captured when the menu is opened, so a confirmed delete
				// removes the row that was tapped.
				int position = trackList.getChildAdapterPosition(view);
				confirmRemoveTrack(track, position);
			}

			@Override
			public void onTrackLongClick(Track track) {
				MainActivity.this.controller.showForTrack(track);
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(R.color.colorPrimary);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only resets the adapter; the refresh spinner is stopped by the page-load
				// subscriber when the reload finishes or fails.
				adapter.reset();
			}
		});
		adapter.attachToRecyclerView(trackList);
		// Runs only on a fresh start, so recreating the activity (for example after rotation) does
		// not reopen the last track or recreate the default track.
		if (savedState == null) checkFirstRun();
		getTracker().setScreenName(this.getClass().getName());
		getTracker().send(new HitBuilders.ScreenViewBuilder()
				.set("&cd", "Main Screen")
				.build());
	}

	/**
	 * Returns true only when a URI was handed to the controller, which tells checkFirstRun to skip
	 * opening the last track.
	 */
	private boolean handleIntentData() {
		// Hand incoming intent data, if any, to the controller
		if (getIntent().getData() == null) return false;
		Uri uri = getIntent().getData();
		controller.showForUri(uri);
		return true;
	}

	private void checkFirstRun() {
		PrefsStore.loadFirstStartup(this)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() { /*NO-OP*/ }

					@Override
					public void onError(Throwable e) {
						ExceptionLogger.logException(e);
					}

					@Override
					public void onNext(Boolean isFirstRun) {
						// On the first run the incoming intent data is not looked at; only later
						// runs choose between the intent URI and the last track.
						if (isFirstRun) {
							//First run, so create the default track and mark the first startup as done.
							createDefaultTrack();
							// Started independently of createDefaultTrack's save chain, so neither
							// waits for the other to finish.
							markFirstStartupDone();
						} else {
							// Handle incoming intent data if there is any
							if (!handleIntentData()) {
								// Else open the last track
								openLastTrack();
							}
						}
					}
				});
	}

	private void markFirstStartupDone() {
		PrefsStore.setFirstStartupDone(this)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() { /*NO-OP*/ }

					@Override
					public void onError(Throwable e) {
						ExceptionLogger.logException(e);
					}

					@Override
					public void onNext(Boolean result) { /*NO-OP*/ }
				});
	}

	private void createDefaultTrack() {
		// The default track runs at 120 bpm in 4/4 with one page named from a resource plus " 1",
		// and 100 repetitions.
		Track t = new Track();
		t.setName(getResources().getString(R.string.default_track_name));
		t.setBpm(120);
		t.setDimensionDown(4);
		t.setDimensionUp(4);
		t.addPage(new TrackPage(getResources().getString(R.string.default_page_name) + " 1"));
		t.setNumberOfRepetitions(100);

		t.setRepetitions(0, 0, true);
		t.setRepetitions(0, 1, true);
		t.setRepetitions(0, 2, true);
		t.setRepetitions(0, 3, true);

		// Sets sixteen entries on page 0 with third argument 0 to 15; the second argument follows
		// the eight-step pattern 0,4,4,4,1,4,4,4, played twice.
		t.setMusic(0, 0, 0);
		t.setMusic(0, 4, 1);
		t.setMusic(0, 4, 2);
		t.setMusic(0, 4, 3);
		t.setMusic(0, 1, 4);
		t.setMusic(0, 4, 5);
		t.setMusic(0, 4, 6);
		t.setMusic(0, 4, 7);
		t.setMusic(0, 0, 8);
		t.setMusic(0, 4, 9);
		t.setMusic(0, 4, 10);
		t.setMusic(0, 4, 11);
		t.setMusic(0, 1, 12);
		t.setMusic(0, 4, 13);
		t.setMusic(0, 4, 14);
		t.setMusic(0, 4, 15);

		// The chain saves the track, reads the largest stored id and stores it as the last track
		// id. The id is read after the save so that it is the id of the new track. Each step runs
		// on the io scheduler, and the result arrives on the main thread.
		TrackDao.rxSave(t).flatMap(new Func1<Boolean, Observable<Long>>() {
			@Override
			public Observable<Long> call(Boolean saved) {
				return TrackDao.rxQueryMaxId();
			}
		}).flatMap(new Func1<Long, Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call(Long trackId) {
				return PrefsStore.saveLastTrackId(MainActivity.this, trackId.longValue());
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() { /*NO-OP*/ }

					@Override
					public void onError(Throwable e) {
						ExceptionLogger.logException(e);
					}

					@Override
					public void onNext(Boolean result) {
						// The list is reloaded so the new track shows up, and then the track is
						// opened.
						adapter.reset();
						openLastTrack();
					}
				});
	}

	/**
	 * Reads the stored last track id and opens it on the main thread. Errors are only logged, and
	 * the activity stays on the list.
	 */
	private void openLastTrack() {
		PrefsStore.loadLastTrackId(this)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Long>() {
					@Override
					public void onCompleted() { /*NO-OP*/ }

					@Override
					public void onError(Throwable e) {
						ExceptionLogger.logException(e);
					}

					@Override
					public void onNext(Long trackId) {
						// 0 means there is no last track; clearLastTrackIdIfDeleted writes 0 after
						// the stored track is deleted.
						if (trackId.longValue() > 0) {
							TrackActivity.Companion.start(MainActivity.this, trackId.longValue());
						}
					}
				});
	}

	private void confirmRemoveTrack(final Track track, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ma_remove_page_dialog_title);
		builder.setMessage(R.string.ma_remove_page_dialog_text);
		builder.setPositiveButton(R.string.ma_remove_page_dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The loading state is set before the delete. The completion callback clears it,
				// and the error callback removes the footer.
				adapter.setLoading(true);
				TrackDao.rxDeleteById(track.getId())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<Boolean>() {
							@Override
							public void onCompleted() {
								// The stored last-track id is reset only after the delete has
								// completed, not when it fails.
								adapter.clearLoadingState();
								// Clear the "last open track" shared preferences value.
								clearLastTrackIdIfDeleted(track.getId());
							}

							@Override
							public void onError(Throwable e) {
								ExceptionLogger.logException(e);
								adapter.removeLoadingFooter();
							}

							@Override
							public void onNext(Boolean result) {
								// The row is removed only when the DAO reports that something was
								// deleted; a false result leaves the list unchanged.
								if (result) {
									// Remove the requested item id (position)
									adapter.removeAt(position);
								}
							}
						});
				// The dialog closes right away; the delete keeps running in the background, and
				// its callbacks update the list later.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.ma_remove_page_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * If the stored last track was the deleted one, it is set to 0. Otherwise it is written back
	 * unchanged. For example, after deleting 5 a stored 5 becomes 0, while a stored 7 is saved as
	 * 7 again.
	 */
	private void clearLastTrackIdIfDeleted(final long deletedTrackId) {
		PrefsStore.loadLastTrackId(this).flatMap(new Func1<Long, Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call(final Long lastTrackId) {
				return PrefsStore.saveLastTrackId(MainActivity.this, (deletedTrackId == lastTrackId.longValue()) ? 0 : lastTrackId.longValue());
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
			@Override
			public void onCompleted() { /*NO-OP*/ }

			// Failures here are dropped silently; a stale id then stays stored.
			@Override
			public void onError(Throwable e) { /*NO-OP*/ }

			@Override
			public void onNext(Boolean result) { /*NO-OP*/ }
		});

	}

	@Override
	public void onDestroy() {
		// Cancels a page load still in flight, so its callbacks do not touch the adapter or the
		// refresh layout after the activity is destroyed.
		if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
		controller.dismiss();
		super.onDestroy();
	}


}
