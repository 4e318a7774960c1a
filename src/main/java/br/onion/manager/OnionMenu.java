package br.onion.manager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import br.onion.util.ApplicationUtil;
import br.onion.util.FabricUtils;

/**
 * The application: keeps its context for ApplicationUtil, starts Fabric and hands out the
 * Google Analytics trackers.
 */
public class OnionMenu extends Application {

    private static final String GA_TRACKING_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationUtil.setContext(getApplicationContext());
        FabricUtils.initFabric(this);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID));
        }
        return mTrackers.get(trackerId);
    }
}
