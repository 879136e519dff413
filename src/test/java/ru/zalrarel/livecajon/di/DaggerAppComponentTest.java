/*
 * Builds DaggerAppComponent by hand with the four modules the application uses, each made from the
 * running LiveCajonApplication. One test checks that build() refuses to finish while any module is
 * unset, naming the first missing one in the order LeakCanary, Pool, Analytics, Bus, and that a
 * null module is refused. The other injects two ThemeActivity instances and a CallStateListener
 * from one component and checks they receive the very same bus, settings and tracker objects.
 */
package ru.zalrarel.livecajon.di;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalrarel.livecajon.LiveCajonApplication;
import ru.zalrarel.livecajon.service.CallStateListener;
import ru.zalrarel.livecajon.ui.ThemeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** The object graph the application builds: all four modules required, one bus shared. */
@RunWith(RobolectricTestRunner.class)
public class DaggerAppComponentTest {

    private final LiveCajonApplication app = (LiveCajonApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.onTerminate();
    }

    /**
     * An incomplete build must throw IllegalStateException with the missing module's canonical
     * name plus " must be set", e.g. "ru.zalrarel.livecajon.di.BusModule must be set"; the
     * AssertionError from fail is not caught, since only IllegalStateException is.
     */
    private static void assertMissing(DaggerAppComponent.Builder builder, Class<?> module) {
        try {
            builder.build();
            fail("built without " + module.getSimpleName());
        } catch (IllegalStateException e) {
            assertEquals(module.getCanonicalName() + " must be set", e.getMessage());
        }
    }

    @Test
    public void everyModuleIsRequiredInOrder() {
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        // Each setter fills one module and the next build names the next one, which shows the
        // order in which the builder checks them.
        assertMissing(builder, LeakCanaryModule.class);
        builder.setLeakCanaryModule(new LeakCanaryModule(app));
        assertMissing(builder, PoolModule.class);
        builder.setPoolModule(new PoolModule(app));
        assertMissing(builder, AnalyticsModule.class);
        builder.setAnalyticsModule(new AnalyticsModule(app));
        assertMissing(builder, BusModule.class);
        try {
            // A null module throws NullPointerException at once, and the builder still reports
            // BusModule missing afterwards, so the rejected call set nothing.
            builder.setBusModule(null);
            fail("null module accepted");
        } catch (NullPointerException expected) {
        }
        assertMissing(builder, BusModule.class);
    }

    @Test
    public void screensAndCallListenerShareOneBus() {
        AppComponent component = DaggerAppComponent.builder()
                .setLeakCanaryModule(new LeakCanaryModule(app))
                .setPoolModule(new PoolModule(app))
                .setAnalyticsModule(new AnalyticsModule(app))
                .setBusModule(new BusModule(app))
                .build();
        ThemeActivity first = new ThemeActivity();
        ThemeActivity second = new ThemeActivity();
        CallStateListener calls = new CallStateListener();

        component.inject(first);
        component.inject(second);
        component.inject(calls);

        // assertSame, not equals: the bus, settings and tracker are single instances shared by
        // everything one component injects, not new per injection.
        assertSame(first.bus, second.bus);
        assertSame(first.bus, calls.bus);
        assertSame(first.settings, second.settings);
        assertSame(first.tracker, second.tracker);
    }
}
