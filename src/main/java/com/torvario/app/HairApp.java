/*
 * Configures the BaasBox client once at process start from MyConstant's host, port and app code,
 * and keeps a static reference to the running application. Analytics trackers are created on first
 * request and cached per TrackerName. It can also wipe the app's data directory by deleting each
 * entry recursively.
 */
package com.torvario.app;

import android.app.Application;

import com.baasbox.android.BaasBox;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.torvario.utils.MyConstant;

import java.io.File;
import java.util.HashMap;

/**
 * The application: configures the backend once and hands out the analytics tracker.
 */
public class HairApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static HairApp instance;
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the backend is configured; getInstance returns null until onCreate has run.
        instance = this;
        BaasBox.builder(this).setApiDomain(MyConstant.BACKEND_HOST).setPort(MyConstant.BACKEND_PORT)
                .setAppCode(MyConstant.APP_CODE).init();
    }

    public static HairApp getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two threads asking for the same id at once cannot both create and store
     * a tracker; every later call returns the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // the tracker id is a placeholder: hits are built but never sent
            analytics.setDryRun(true);
            mTrackers.put(trackerId, analytics.newTracker("UA-XXXXXXXX-X"));
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Deletes the app's data folders (preferences, databases, files, caches), all but lib.
     */
    public void clearApplicationData() {
        File appDir = new File(getApplicationInfo().dataDir);
        String[] children = appDir.list();
        // list() returns null when dataDir cannot be read, and then nothing is deleted.
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib")) {
                    deleteDir(new File(appDir, child));
                }
            }
        }
    }

    /**
     * Depth-first: a directory's children are removed before the directory itself, because
     * File.delete fails on a directory that still has entries. The result tells only whether dir
     * itself was deleted.
     */
    static boolean deleteDir(File dir) {
        String[] children = dir.list();
        if (children != null) {
            for (String child : children) {
                deleteDir(new File(dir, child));
            }
        }
        return dir.delete();
    }
}
