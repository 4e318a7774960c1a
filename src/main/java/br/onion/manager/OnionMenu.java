package br.onion.manager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import br.onion.util.ApplicationUtil;
import br.onion.util.FabricUtils;

/**
 * The application: keeps its context for ApplicationUtil, starts Fabric and hands out the
 * Google Analytics tracker.
 */
public class OnionMenu extends Application {

    private static final String GA_TRACKING_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationUtil.setContext(getApplicationContext());
        FabricUtils.initFabric(this);
    }

    /**
     * APP_TRACKER is the only tracker, made on first use.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
        }
        return mTracker;
    }
}
