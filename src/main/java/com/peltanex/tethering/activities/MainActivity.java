/*
 * Drives a screen that shows live network traffic and connection labels, opens the system
 * tethering settings, and hosts banner and interstitial ads plus several dialogs. onCreate wires
 * the views and then starts two background threads that sleep and post work to the UI thread. One
 * thread refreshes traffic every second through the shared TrafficMonitor singleton; the other
 * refreshes the connection labels every ten seconds. At startup a UrlCheckTask sends a HEAD
 * request, and when it gets 200 and the stored flag allows, it offers a store dialog. Ad retries
 * go through one Handler, and onDestroy interrupts the threads, cancels the task and clears that
 * Handler's queue.
 */
package com.peltanex.tethering.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.peltanex.tethering.R;
import com.peltanex.tethering.util.TetheringPrefs;
import com.peltanex.tethering.util.TrafficMonitor;

import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {


    private TextView connectionTypeView;
    private TextView maxSpeedView;

    private TextView downloadSpeedView;
    private TextView uploadSpeedView;
    private TextView totalDataView;
    private ProgressBar progressBar;
    /**
     * Process-wide singleton obtained in onCreate, so its start readings survive the activity
     * being recreated; updateTrafficViews and resetTrafficCounters check for null before using it.
     */
    private TrafficMonitor trafficMonitor;

    /**
     * Both loop threads are created in onCreate and interrupted in onDestroy. Each ends when
     * interrupted, caught either by the loop test or by sleep throwing.
     */
    private Thread speedUpdateThread;
    private Thread connectionUpdateThread;
    /**
     * Kept so onDestroy can cancel it and dismiss its progress dialog.
     */
    private UrlCheckTask urlCheckTask;


    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Shared by onResume and the help and clear buttons. onResume resets it once it exceeds 2, the
     * buttons once it exceeds 4, so increments from each source add up: after two resumes, the
     * third click is the first to pass 4.
     */
    private int interstitialClickCount = 0;

    /**
     * Created on the main thread, so the retry runnables run there; onDestroy removes every
     * callback posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Returns null when no network is active; updateConnectionType relies on the resulting
     * NullPointerException to show its fallback labels.
     */
    private NetworkInfo getCurrentNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Sends a fresh request. The listener set in onCreate calls this again when the ad closes, and
     * schedules interstitialRetry when a load fails.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
            .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Every resume counts, including the first one right after onCreate. On the third resume
        // from 0 the counter resets and an interstitial is shown if one is ready.
        interstitialClickCount++;
        if(interstitialClickCount > 2) {
            interstitialClickCount = 0;
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        // Requests a new ad whenever none is ready, so one is usually loaded before the next
        // threshold is reached.
        if (!interstitialAd.isLoaded()) {
            loadInterstitial();
        }
    }

    /**
     * Posted 30 seconds after an interstitial load fails. It builds its own request instead of
     * calling loadInterstitial, with the same effect.
     */
    private Runnable interstitialRetry = new Runnable() {
        @Override
        public void run() {
            AdRequest adRequest = new AdRequest.Builder()
                .build();
            interstitialAd.loadAd(adRequest);
        }
    };


    /**
     * Posted 30 seconds after a banner load fails. A further failure posts it again through the
     * same listener, so retries repeat until a load succeeds or onDestroy clears the handler.
     */
    private Runnable adRetry = new Runnable() {
        @Override
        public void run() {
            AdRequest adRequest = new AdRequest.Builder()
                .build();
            adView.loadAd(adRequest);
        }
    };


    private void startSpeedUpdates() {
        speedUpdateThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Sleeps before each refresh, so the first tick comes one second after start;
                    // onCreate draws the first values directly. The view update is posted to the
                    // UI thread because views may only be touched there.
                    while(!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTrafficViews();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // An interrupt during sleep lands here and ends the thread; an interrupt
                    // between sleeps is caught by the loop test instead.
                    e.printStackTrace();
                }
            }
        };

        speedUpdateThread.start();
    }

    private void startConnectionUpdates() {
        connectionUpdateThread = new Thread() {
            @Override
            public void run() {
                try {
                    while(!isInterrupted()) {
                        // Ten-second period. The first labels come from the direct call in
                        // onCreate.
                        Thread.sleep(10000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateConnectionType();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        connectionUpdateThread.start();
    }


    /**
     * Wi-Fi gets a fixed label; any other type shows its subtype name. Each label does its own
     * network lookup.
     */
    private void updateConnectionType(){
        try{
            // If any of the three lookups returns null, the call on it throws and the catch below
            // sets both labels.
            this.connectionTypeView.setText(this.getCurrentNetworkInfo(this.getApplicationContext()).getTypeName());
            if(this.getCurrentNetworkInfo(this.getApplicationContext()).getType()==ConnectivityManager.TYPE_WIFI){
                this.maxSpeedView.setText("WI-FI speed");
            }
            else{
                this.maxSpeedView.setText(this.getCurrentNetworkInfo(this.getApplicationContext()).getSubtypeName());
            }
        }
        catch (NullPointerException e){
            // No active network
            this.maxSpeedView.setText("None");
            this.connectionTypeView.setText("None");
        }
    }

    /**
     * Moves the monitor's start and base readings to now, so the total restarts at 0 and the next
     * speed tick measures from this moment.
     */
    private void resetTrafficCounters(){
        if(trafficMonitor != null) {
            trafficMonitor.resetCounters();
        }
    }

    /**
     * Only the positive button acts, opening WebActivity; closing the dialog any other way does
     * nothing more.
     */
    public void showHelpDialog(){
        new MaterialDialog.Builder(this)
            .title(R.string.help)
            .iconRes(R.mipmap.icon2)
            .content(R.string.instruction)
            .contentColor(Color.BLACK)
            .contentGravity(GravityEnum.CENTER)

            .positiveText(R.string.more)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            })
            .show();
    }

    /**
     * Three buttons: negative composes an email through a chooser, neutral opens a publisher
     * search in the store, and positive only closes the dialog.
     */
    public void showAboutDialog(){
        new MaterialDialog.Builder(this)
            .title(R.string.about_app)
            .iconRes(R.mipmap.ic_launcher)
            .content(R.string.about_developer)
            .contentColor(Color.BLACK)
            .contentGravity(GravityEnum.CENTER)

            .negativeText(R.string.send_email)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps. The
                    // recipient is also passed in EXTRA_EMAIL from a string resource.
                    String mailto = "mailto:" +
                        Uri.encode("support@developer.example");
                    Uri uri = Uri.parse(mailto);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_developer)});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Application: USB Tethering Pro");
                    email.putExtra(Intent.EXTRA_TEXT, "Hello, dear developer. I want to tell you something:");
                    email.setData(uri);
                    try {
                        startActivity(Intent.createChooser(email, "Send email..."));
                    }
                    catch (ActivityNotFoundException e){
                        // No email app can handle the intent, so a short toast is shown instead.
                        Toast.makeText(MainActivity.this, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
                    }
                }
            })

            .positiveText(R.string.exit)
            .neutralText(R.string.more_apps)
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                    // The market scheme opens the store app. The flags open it as a separate
                    // document that is not kept in the history stack.
                    Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(goMarket);
                    } catch (ActivityNotFoundException e) {
                        // With no store app installed, the same search opens as a web URL in any
                        // viewer.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
                    }

                }
            })
            .show();
    }


    /**
     * Shown only by UrlCheckTask, after the HEAD check succeeds while the stored download flag is
     * still true.
     */
    public void showMusicDownloadDialog(){
        new MaterialDialog.Builder(this)
            .title(R.string.music_download)
            .content(R.string.download_music)
            .contentColor(Color.BLACK)
            .contentGravity(GravityEnum.CENTER)

            .positiveText(R.string.download)
            .iconRes(R.mipmap.ic_launcher)
            .negativeText(R.string.cancel)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    // Cancel clears the flag so later startup checks never show this dialog again.
                    // Choosing download leaves the flag set, so the dialog can reappear on the
                    // next launch.
                    TetheringPrefs.setDownloadStartUp(getApplicationContext(),false);
                }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                    // Opens the store details page in the store app, falling back to the web page
                    // when no app handles the market scheme.
                    Uri uri = Uri.parse("market://details?id=com.mp3.music.downloader.free.archive");
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(goMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.mp3.music.downloader.free.archive")));
                    }

                }
            })
            .show();
    }

    /**
     * Called once from onCreate and then each second from the speed thread. Every getter reads the
     * system counters anew against the same base, so the percent, the unit choice and each
     * formatted speed may reflect slightly different readings.
     */
    public void updateTrafficViews() {
        if (trafficMonitor != null) {
            progressBar.setProgress(trafficMonitor.getDownloadPercent());

            // Switches to megabytes at 1000 KB. For example, 850 KB shows as KB, while 1500 KB,
            // which is 1,500,000 bytes, shows as 1.46 Mb.
            if (trafficMonitor.getDownloadSpeedKb() < 1000) {
                downloadSpeedView.setText(trafficMonitor.formatDownloadSpeedKb());
            } else {
                downloadSpeedView.setText(trafficMonitor.formatDownloadSpeedMb());
            }

            if (trafficMonitor.getUploadSpeedKb() < 1000) {
                uploadSpeedView.setText(trafficMonitor.formatUploadSpeedKb());
            } else {
                uploadSpeedView.setText(trafficMonitor.formatUploadSpeedMb());
            }


            totalDataView.setText(trafficMonitor.formatTotalData(this.getApplicationContext()));


            // This must run last: it moves the base to the current reading, so the next tick
            // measures only about one second's worth of bytes.
            trafficMonitor.updateBaselines();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Install the icon-aware view factory before any view is inflated
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new com.mikepenz.iconics.a.IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout's toolbar becomes the action bar, which is where onCreateOptionsMenu puts its
        // items.
        setSupportActionBar(findViewById(R.id.toolbar));


        // For ad view
        adView = findViewById(R.id.adMobAdView);
        // The banner starts loading at once. The listener added below handles failures by posting
        // adRetry after 30 seconds.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                handler.postDelayed(adRetry, 30000);
            }
        });

        // For interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Closing an interstitial starts loading the next one, and a failed load schedules
        // interstitialRetry after 30 seconds.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                handler.postDelayed(interstitialRetry, 30000);
            }
        });


        // The same instance comes back on every recreation, so totals count from its first
        // creation or the last reset, not from this activity.
        this.trafficMonitor = TrafficMonitor.getInstance();
        Button run = findViewById(R.id.runButton);
        Button help = findViewById(R.id.helpButton);
        Button clearData = findViewById(R.id.clearDataButton);
        this.connectionTypeView = this.findViewById(R.id.connectionType);
        this.maxSpeedView = this.findViewById(R.id.maxConnectionSpeed);

        CheckBox chk = findViewById(R.id.checkbox);
        // The box mirrors the stored auto-start flag, which reads true when it was never set. Each
        // toggle writes it back at once.
        chk.setChecked(TetheringPrefs.getAutoStartUp(this.getApplicationContext()));
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TetheringPrefs.setAutoStartUp(getApplicationContext(), isChecked);
            }
        });

        totalDataView = this.findViewById(R.id.total_data);
        downloadSpeedView = this.findViewById(R.id.download_speed);
        uploadSpeedView = this.findViewById(R.id.upload_speed);
        progressBar = this.findViewById(R.id.progress_bar);

        // Show the current traffic right away
        updateTrafficViews();

        // Refresh the traffic every second
        startSpeedUpdates();

        // Update the connection type
        updateConnectionType();
        // Refresh the connection type every 10 seconds
        startConnectionUpdates();

        // Runs once per creation. Its progress dialog stays up until the HEAD request finishes.
        urlCheckTask = new UrlCheckTask();
        urlCheckTask.execute("https://play.google.com/store/apps/details?id=com.mp3.music.downloader.free.archive");


        // Opens the system tethering settings by explicit component name. If that activity is not
        // found, it tries the other known component name.
        run.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings.tether.Tether");
                    startActivity(intent);
                }
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same counter as onResume. Once it passes 4, it resets and a loaded ad is shown
                // before the help dialog opens.
                interstitialClickCount++;
                if (interstitialClickCount > 4) {
                    interstitialClickCount = 0;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                if (!interstitialAd.isLoaded()) {
                    loadInterstitial();
                }
                MainActivity.this.showHelpDialog();
            }
        });


        clearData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                interstitialClickCount++;
                if (interstitialClickCount > 4) {
                    interstitialClickCount = 0;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                if (!interstitialAd.isLoaded()) {
                    loadInterstitial();
                }
                // The ad logic above runs first, then both the total and the speed baseline
                // restart from the current readings.
                MainActivity.this.resetTrafficCounters();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }


    @Override
    public void onDestroy() {
        // Stops both loops, the HEAD check and the ad retries; otherwise they keep posting UI
        // updates and dialogs after the activity is gone.
        speedUpdateThread.interrupt();
        connectionUpdateThread.interrupt();
        urlCheckTask.cancel(true);
        // The task's dialog must be dismissed here, because after cancel onPostExecute does not
        // run and the dialog would otherwise stay open.
        urlCheckTask.progressDialog.dismiss();
        // A null token removes every pending callback and message, including both ad retries.
        handler.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() ) {
            case R.id.menu_about:
                this.showAboutDialog();
                break;
            case R.id.menu_rate:
                // The rate item opens this app's own store page by package name, with a web
                // fallback when no store app handles the market scheme.
                Uri uri = Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName());
                Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName())));
                }
                break;
            default:
                // Items not handled here go to the superclass, and its result is returned.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    // Offers the music app only when its store page answers with HTTP 200
    private class UrlCheckTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, or in onDestroy if the task is
         * cancelled.
         */
        private MaterialDialog progressDialog;

        protected Boolean doInBackground(String... urls) {
            Boolean result = false;
            try {
                // A static setting that applies to every HttpURLConnection in the process. With
                // redirects off, a redirect returns its 3xx code and the result is false.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con =
                    (HttpURLConnection) new URL(urls[0]).openConnection();
                // HEAD asks only for the status line and headers, not the page body.
                con.setRequestMethod("HEAD");
                System.out.println(con.getResponseCode());
                result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate spinner dialog, shown on the UI thread before the request starts.
            progressDialog = new MaterialDialog.Builder(MainActivity.this)
                .content(R.string.wait)
                .progress(true, 0)
                .show();

            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the dialogs can be closed and shown from here.
            progressDialog.dismiss();
            onUrlChecked(result);
        }

        protected void onUrlChecked(Boolean exist) {
            // Both conditions must hold: the page answered 200, and the download flag, which
            // defaults to true, has not been cleared by cancelling the dialog.
            if(exist && TetheringPrefs.getDownloadStartUp(MainActivity.this.getApplicationContext())) {
                MainActivity.this.showMusicDownloadDialog();
            }
        }

    }
}
