/*
 * Counts activity lifecycle callbacks in static counters and keeps a static list of live
 * activities, so any code can ask whether the app is visible or in the foreground, or finish
 * activities in bulk. Visibility compares the started and stopped counts, and foreground status
 * compares the resumed and paused counts. The list gains an activity on create and loses it on
 * destroy, so it keeps creation order. The counters only change once an instance is registered as
 * the application's lifecycle callbacks.
 */
package com.garsatro.kusan.shankupersonal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garsatro.kusan.shankupersonal.frame.utils.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private static int destroyed;
    private static int created;
    private static List<Activity> activityList = new ArrayList<Activity>();

    public void onActivityCreated(Activity activity, Bundle bundle) {
    	created++;
		activityList.add(activity);
    }

    public void onActivityDestroyed(Activity activity) {
    	destroyed++;
    	activityList.remove(activity);
    }

    public void onActivityPaused(Activity activity) {
    	++paused;
    }

    public void onActivityResumed(Activity activity) {
    	++resumed;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    	++started;
    }

    public void onActivityStopped(Activity activity) {
    	++stopped;
    }

    /**
     * 如果application已显示并且可见,则返回true.
     */
    public static boolean isApplicationVisible() {
        // Example: two starts and one stop give 2 > 1, so the app counts as visible.
        return started > stopped;
    }

    /**
     * 如果application在前台运行，则返回true.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
    
    public static int getDestroyed() {
		return destroyed;
	}

	public static void setDestroyed(int destroyed) {
		LifecycleHandler.destroyed = destroyed;
	}
    
	public static int getCreated() {
		return created;
	}

	public static void setCreated(int created) {
		LifecycleHandler.created = created;
	}
	
	/**
	 * Finishes every listed activity except the one added last, which is taken to be the current
	 * one. With zero or one entry the loop bound is -1 or 0, so nothing is finished.
	 */
	public static void closeAllWithoutCurrent() {
		for (int i=0;i<activityList.size()-1;i++)  
        {  
            Activity activity = activityList.get(i);  
            activity.finish();
        }  
	}
	
	public static void exit() {
		for (Activity activity : activityList) {
			activity.finish();
			try {
				AnimateFirstDisplayListener.displayedImages.clear();
			} catch (NullPointerException e) {
			}
		}
	}
}
