/*
 * Drives MainActivity under Robolectric with fixed device traffic counters and a faked network,
 * system services and dialogs. Each test starts a new activity through start(). The test then
 * either sets TrafficStats values and drains the main looper with idleUntil until the background
 * loops have posted their updates, or clicks buttons and menu items and reads the started intents.
 * A shared helper, idleUntil, is also used by MusicOfferTest.
 */
package com.peltanex.tethering.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peltanex.tethering.R;
import com.peltanex.tethering.util.TrafficMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starting values for the device's received and sent byte counters. The tests set later values
     * as offsets from these.
     */
    private static final int RX = 5_000_000;
    private static final int TX = 2_000_000;

    private ActivityController<MainActivity> controller;

    /** Runs the main thread's posted work until done, as the loops and the HEAD check post it. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. On timeout the method returns quietly,
        // and the assertions that follow report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void startCounters() {
        // Counters are set before the reset, so the monitor's baselines are exactly RX and TX.
        ShadowTrafficStats.setTotalRxBytes(RX);
        ShadowTrafficStats.setTotalTxBytes(TX);
        TrafficMonitor.getInstance().resetCounters();
    }

    @After
    public void finish() {
        // Lets finish serve both as the @After hook and as the cleanup step before each new start.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private MainActivity start() {
        // Tears down any earlier activity, so that only one set of loops and dialogs is live at a
        // time.
        finish();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads private MainActivity fields by name. Renaming those fields breaks the tests that use
     * this.
     */
    private static Object field(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void startSetsToolbarBindsViewsAndRunsTheIconFactory() {
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.app_name),
            ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Before any traffic, the download speed shows zero in the KB form.
        assertEquals("0.00 KB", text(activity, R.id.download_speed));
        // With no traffic in either direction, the download share is 50.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        // Boolean.TRUE in the iconics tag shows that IconicsFactory processed total_data during
        // inflation.
        assertSame(Boolean.TRUE,
            activity.findViewById(R.id.total_data).getTag(com.mikepenz.iconics.core.R.id.iconics_tag_id));
    }

    @Test
    public void eachSecondShowsSpeedsTotalAndDownloadShare() throws Exception {
        final MainActivity activity = start();
        // 300,000 bytes received and 1,500,000 bytes sent since the start.
        ShadowTrafficStats.setTotalRxBytes(RX + 300_000);
        ShadowTrafficStats.setTotalTxBytes(TX + 1_500_000);

        idleUntil(() -> !text(activity, R.id.download_speed).equals("0.00 KB"));

        // The download shows in KB and the upload in Mb, so the unit is picked for each value. The
        // upload's 1,500,000 bytes appears as 1.46 Mb.
        assertEquals("300 KB", text(activity, R.id.download_speed));
        assertEquals("1.46 Mb", text(activity, R.id.upload_speed));
        // The total is 300,000 + 1,500,000 = 1,800,000 bytes, formatted the way the platform's
        // Formatter does it.
        assertEquals(Formatter.formatFileSize(activity, 1_800_000), text(activity, R.id.total_data));
        // The download share is 300,000 / 1,800,000 = 16.7%, and the shown progress of 16 shows
        // that the fraction is dropped.
        assertEquals(16, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void clearDataZeroesTotalAndSpeeds() throws Exception {
        final MainActivity activity = start();
        ShadowTrafficStats.setTotalRxBytes(RX + 300_000);
        ShadowTrafficStats.setTotalTxBytes(TX + 100_000);
        // The click comes after traffic has built up, so the zero total can only come from
        // clearing.
        activity.findViewById(R.id.clearDataButton).performClick();

        idleUntil(() -> text(activity, R.id.total_data).equals(Formatter.formatFileSize(activity, 0)));

        assertEquals(Formatter.formatFileSize(activity, 0), text(activity, R.id.total_data));
        assertEquals("0.00 KB", text(activity, R.id.download_speed));
        assertEquals("0.00 KB", text(activity, R.id.upload_speed));
    }

    /** A connected network with the names that Android gives it. */
    private static NetworkInfo network(int type, String typeName, String subtypeName) {
        // ShadowNetworkInfo takes no type or subtype names, so they are written into NetworkInfo's
        // private fields below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void connectionLabelsShowTypeSubtypeWifiAndNone() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // For mobile, the type name labels the connection and the subtype name stands in for the
        // speed.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE"));
        MainActivity activity = start();
        assertEquals("MOBILE", text(activity, R.id.connectionType));
        assertEquals("LTE", text(activity, R.id.maxConnectionSpeed));

        // For Wi-Fi, the empty subtype is not shown, and a fixed "WI-FI speed" label appears
        // instead.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", ""));
        activity = start();
        assertEquals("WIFI", text(activity, R.id.connectionType));
        assertEquals("WI-FI speed", text(activity, R.id.maxConnectionSpeed));

        // With no active network, both labels read "None".
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = start();
        assertEquals("None", text(activity, R.id.connectionType));
        assertEquals("None", text(activity, R.id.maxConnectionSpeed));
    }

    @Test
    public void runOpensTetherSettingsOrTheSecondScreen() {
        MainActivity activity = start();
        // With no second settings screen registered, the click opens TetherSettings.
        activity.findViewById(R.id.runButton).performClick();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"),
            shadowOf(activity).getNextStartedActivity().getComponent());

        ComponentName second = new ComponentName("com.android.settings", "com.android.settings.tether.Tether");
        // Registering the second screen and turning on activity checks makes the same click open
        // that screen instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(second);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.runButton).performClick();
        assertEquals(second, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void autoStartCheckboxIsSavedAndShownAtTheNextStart() {
        MainActivity activity = start();
        CheckBox checkbox = activity.findViewById(R.id.checkbox);
        // Auto-start is on at the first start.
        assertTrue(checkbox.isChecked());

        // Unchecking is saved, so a new activity reads it back as off.
        checkbox.performClick();
        activity = start();
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void helpDialogsMoreOpensWebActivityWithTheShippedPage() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.helpButton).performClick();
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help), help.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.instruction), help.getContentView().getText().toString());

        // The dialog's positive button opens WebActivity. The recorded intent is reused to start
        // it below.
        help.getActionButton(DialogAction.POSITIVE).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView));
        assertEquals("file:///android_asset/help.html", page.getLastLoadedUrl());
        // The help page must be a real, non-empty asset, not just a URL that was loaded.
        assertTrue(web.getAssets().open("help.html").available() > 0);
    }

    @Test
    public void aboutAndRateOpenEmailAndStoreWithFallbacks() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative button wraps a mailto SENDTO intent in a chooser.
        about.getActionButton(DialogAction.NEGATIVE).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        about.getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals("market://search?q=pub:SampleStudio",
            shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("market://details?id=com.peltanex.tethering",
            shadowOf(activity).getNextStartedActivity().getDataString());

        // No email app and no store app: only a browser is installed.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        about.getActionButton(DialogAction.NEGATIVE).performClick();
        // Email has no fallback, only a toast.
        assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
        about.getActionButton(DialogAction.NEUTRAL).performClick();
        // The store links fall back to the same query on the web address.
        assertEquals("http://play.google.com/store/search?q=pub:SampleStudio",
            shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.peltanex.tethering",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedAdsAreLoadedAgainEveryThirtySecondsUntilDestroy() throws Exception {
        MainActivity activity = start();
        Handler handler = (Handler) field(activity, "handler");
        Runnable bannerRetry = (Runnable) field(activity, "adRetry");
        Runnable interstitialRetry = (Runnable) field(activity, "interstitialRetry");
        // Runs the first ad loads, after which both retry runnables must be queued on the handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.hasCallbacks(bannerRetry));
        assertTrue(handler.hasCallbacks(interstitialRetry));

        // Each retry loads the ad again; its new failure schedules the next retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(handler.hasCallbacks(bannerRetry));
        assertTrue(handler.hasCallbacks(interstitialRetry));

        // Destroying the activity must remove both pending retries from the handler.
        finish();
        assertFalse(handler.hasCallbacks(bannerRetry));
        assertFalse(handler.hasCallbacks(interstitialRetry));
    }

    @Test
    public void destroyEndsBothLoops() throws Exception {
        MainActivity activity = start();
        Thread speed = (Thread) field(activity, "speedUpdateThread");
        Thread connection = (Thread) field(activity, "connectionUpdateThread");
        // Both loops start as live threads at setup.
        assertTrue(speed.isAlive() && connection.isAlive());

        finish();
        // The joins are bounded, so a loop that never stops fails the assertions instead of
        // hanging the test.
        speed.join(2000);
        connection.join(2000);
        assertFalse(speed.isAlive());
        assertFalse(connection.isAlive());
    }
}
