package ru.zalrarel.livecajon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.service.PlayerService;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start in its host here, Robolectric (README: the start command; the test run leaves it
 * out). Robolectric makes LiveCajonApplication from the manifest; this starts the launcher activity,
 * then does the system's part for the activity it asks for, with PlayerService created, bound and
 * started. Each screen's title and texts are printed and its screenshot written to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup list = main.findViewById(R.id.track_list);
        idleUntil(() -> list.getChildCount() > 0 && shadowOf(main).peekNextStartedActivity() != null);
        show(main, "main");

        Intent next = shadowOf(main).getNextStartedActivity();
        Activity opened = startWithPlayer(next).activity.get();
        show(opened, "track");
    }

    /** What Android does for an activity that starts and binds PlayerService as it is created. */
    static Screen startWithPlayer(Intent intent) throws Exception {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class);
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, service).create();
        IBinder binder = player.get().onBind(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                service, new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), binder);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), player);
        player.startCommand(0, 1);
        idleUntil(() -> false, 1500);
        return screen;
    }

    /** An activity and the PlayerService Android made for it. */
    static final class Screen {
        final ActivityController<? extends Activity> activity;
        final ServiceController<PlayerService> player;

        Screen(ActivityController<? extends Activity> activity, ServiceController<PlayerService> player) {
            this.activity = activity;
            this.player = player;
        }

        /** What Android does when the activity closes: it ends, then the service it stopped. */
        void close() {
            activity.pause().stop().destroy();
            player.destroy();
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10000);
    }

    /** The app's io work runs on other threads: the main looper is idled until it is done. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + name + " screen: " + toolbar.getTitle());
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/screen-" + name + ".png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
