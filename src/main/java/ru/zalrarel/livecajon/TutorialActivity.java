/*
 * Shows a swipeable series of image-and-text pages with a row of position dots and next, close and
 * finish buttons. The ON_BOARDING intent extra chooses one of two page sets. Onboarding shows
 * three pages with no close button, and finishing it first records in the "onboarding_prefs"
 * preferences that first startup is done. Started from the menu, it shows thirteen pages and
 * finish just closes the activity. The mode is kept across recreation through the saved instance
 * state. startIfFirstRun reads that same per-device flag off the main thread and opens onboarding
 * only while the flag is still unset.
 */
package ru.zalrarel.livecajon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.ui.ThemeActivity;
import ru.zalrarel.livecajon.ui.adapter.TutorialPagerAdapter;
import ru.zalrarel.livecajon.util.DeviceId;

/*
 * Tutorial pages shown at app start/menu option
 */

public class TutorialActivity extends ThemeActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Tag for the Log.d calls in the preference observables.
     */
    private static final String TAG = "TutorialActivity";

    private ViewPager viewPager;
	private ImageButton nextButton;
	private ImageButton closeButton;
	private ImageButton finishButton;
	private LinearLayout viewPagerCountDots;
	/**
	 * Copied from the adapter in setUiPageViewController; the next button and onPageSelected use
	 * it as the page count.
	 */
	private int pageCount;
    /**
     * One dot view per page, indexed like the pager positions.
     */
    private ImageView[] ivArrayDotsPager;
    private boolean onBoarding = false;
    private TutorialPagerAdapter adapter;
    /**
     * Filled by addOnboardingPages or addTutorialPages before initViews gives it to the pager
     * adapter; each fill clears it first, so pages are never doubled.
     */
    private List<PageItem> pageItems = new ArrayList<>();

    /**
     * Describes one page: an image resource, a title string resource and the text position in
     * pixels, resolved from dimension resources when the page is built.
     */
    public class PageItem {
        private final int imageRes;
        private final int titleRes;
        private final int textX;
        private final int textY;

        public PageItem(int imageRes, int titleRes, int textX, int textY) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.textX = textX;
            this.textY = textY;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getTextX() {
            return textX;
        }

        public int getTextY() {
            return textY;
        }
    }


    /**
     * Starts the onboarding tutorial if this is the first startup.
     */
    public static void startIfFirstRun(final Context context) {
        // The flag is read on the io scheduler and the activity is started on the main thread.
        // Errors are ignored, so a failed read means the tutorial is not shown.
        isFirstStartup(context).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() { /*NO-OP*/ }

            @Override
            public void onError(Throwable e) { /*NO-OP*/ }

            @Override
            public void onNext(Boolean result) {
                if (result) {
                    Intent i = new Intent(context, TutorialActivity.class);
                    i.putExtra("ON_BOARDING", true);
                    context.startActivity(i);
                }
            }
        });
    }
    public static void startFromMenu(Context context) {
        Intent i = new Intent(context, TutorialActivity.class);
        i.putExtra("ON_BOARDING", false);
        context.startActivity(i);
    }

	/***** Called when the activity is first created. *****/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set. Here it is done before
		// super.onCreate too, along with the fullscreen flag.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        if (savedInstanceState == null) {
            // On a fresh start the mode comes from the launching intent. After recreation it comes
            // from onSaveInstanceState and defaults to false.
            onBoarding = getIntent().getExtras().getBoolean("ON_BOARDING");
        } else {
            onBoarding = savedInstanceState.getBoolean("ON_BOARDING", false);
        }

        // The pages must be chosen before initViews, because the adapter and the dot count are
        // built from pageItems.
        if (onBoarding) {
            addOnboardingPages();
        } else {
            addTutorialPages();
        }

        initViews();

		// Custom screen view hit.
		getTracker().setScreenName(this.getClass().getName());
		getTracker().send(new HitBuilders.ScreenViewBuilder()
				.set("&cd", "Tutorial Screen")
				.build());
	}

	private void addOnboardingPages() {
        pageItems.clear();
        // The first two onboarding pages use the ta_text_pos_x2/y2 text position; the third uses
        // the same position as the regular tutorial pages.
        pageItems.add(new PageItem(R.mipmap.t13, R.string.t13, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x2), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y2)));
        pageItems.add(new PageItem(R.mipmap.t14, R.string.t14, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x2), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y2)));
        pageItems.add(new PageItem(R.mipmap.t01, R.string.t01, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
    }

    private void addTutorialPages() {
        pageItems.clear();
        // Thirteen pages: t01 to t12 without t08's predecessor t07, then t13 and t14, which use
        // the alternate ta_text_pos_x2/y2 position.
        pageItems.add(new PageItem(R.mipmap.t01, R.string.t01, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t02, R.string.t02, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t03, R.string.t03, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t04, R.string.t04, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t05, R.string.t05, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t06, R.string.t06, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t08, R.string.t08, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t09, R.string.t09, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t10, R.string.t10, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t11, R.string.t11, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t12, R.string.t12, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y)));
        pageItems.add(new PageItem(R.mipmap.t13, R.string.t13, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x2), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y2)));
        pageItems.add(new PageItem(R.mipmap.t14, R.string.t14, getResources().getDimensionPixelSize(R.dimen.ta_text_pos_x2), getResources().getDimensionPixelSize(R.dimen.ta_text_pos_y2)));
   }

	/***** Find the Views in the layout *****/
	public void initViews() {
		viewPager = (ViewPager) findViewById(R.id.pager_introduction);
		nextButton = (ImageButton) findViewById(R.id.btn_next);
		closeButton = (ImageButton) findViewById(R.id.btn_close);
		finishButton = (ImageButton) findViewById(R.id.btn_finish);
		viewPagerCountDots = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        // During onboarding there is no close button, so the finish button on the last page is the
        // on-screen way out, and it stores the first-startup flag.
        closeButton.setVisibility(onBoarding ? View.GONE : View.VISIBLE);

		nextButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);

        // Instantiate the PagerAdapter.
        adapter = new TutorialPagerAdapter(this, pageItems);
		// The adapter must be set before setUiPageViewController, which reads its count. The page
		// listener is added after setCurrentItem(0), so no onPageSelected fires for page 0.
		viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(this);
		setUiPageViewController();
	}

	/***** Set pagination circles *****/
	private void setUiPageViewController() {
		pageCount = adapter.getCount();
		ivArrayDotsPager = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
            ivArrayDotsPager[i] = new ImageView(this);
            ivArrayDotsPager[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nonselecteditem_dot));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are raw pixels, 4 on each side, not density-scaled.
			params.setMargins(4, 0, 4, 0);

			viewPagerCountDots.addView(ivArrayDotsPager[i], params);
		}

        // Highlighted by hand because onPageSelected is not called for the first page. Both page
        // lists are non-empty, so index 0 always exists.
        ivArrayDotsPager[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selecteditem_dot));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_close:
				finish();
                break;
            case R.id.btn_next:
                // Moves forward one page; with three pages, page 1 goes to 2. On the last page the
                // next button is hidden by onPageSelected, so finish is shown there instead.
                viewPager.setCurrentItem((viewPager.getCurrentItem() < pageCount) ? viewPager.getCurrentItem() + 1 : 0);
                break;
            case R.id.btn_finish:
                if (!onBoarding) {
                    // Simply close the tutorial (for in-session starts).
					finish();
				} else {
					// The flag is written on the io scheduler and the activity finishes only in
					// onCompleted. If the write fails, onError does nothing and the tutorial stays
					// open.
					markFirstStartupDone(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean result) { /*NO-OP*/ }

						@Override
						public void onError(Throwable e) {/*NO-OP*/}

                        @Override
                        public void onCompleted() { TutorialActivity.this.finish(); }

                    });
                }
                break;
        }
    }

	/***** Show/hide the next/finish buttons *****/
	@Override
	public void onPageSelected(int position) {
		// Every dot is reset before the selected one is highlighted, so only one is marked at a
		// time.
		for (int i = 0; i < pageCount; i++) {
			ivArrayDotsPager[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nonselecteditem_dot));
		}

		ivArrayDotsPager[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selecteditem_dot));

		// With three pages, position 2 is the last one: the next button is hidden and the finish
		// button shown.
		if (position + 1 == pageCount) {
			nextButton.setVisibility(View.GONE);
			finishButton.setVisibility(View.VISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			finishButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//NO-OP
	}

	@Override
	public void onPageScrollStateChanged(int state) {
        //NO-OP
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the mode so onCreate can restore it after recreation without relying on the
        // intent.
        outState.putBoolean("ON_BOARDING", onBoarding);
    }

    /**
     * Reads the first-startup flag when subscribed. The key is "FIRST_STARTUP_" plus the device
     * id, and the default is true, so a fresh install or new device id reads as a first startup.
     * It emits one value and completes, or logs the error and passes it on.
     */
    public static Observable<Boolean> isFirstStartup(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SharedPreferences prefs = context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE);
                try {
                    subscriber.onNext(prefs.getBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(context), true));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets the same per-device key to false with commit, which writes synchronously, so callers
     * subscribe on the io scheduler. It emits true and completes without checking commit's return
     * value.
     */
    public static Observable<Boolean> markFirstStartupDone(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SharedPreferences prefs = context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                try {
                    prefsEditor.putBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(context), false);
                    prefsEditor.commit();
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    subscriber.onError(e);
                }
            }
        });
    }

}
