/*
 * Lets Unity code call into Android with a string command. callAndroid() reads the command name
 * from arg[0] and, for the web view command, starts WebActivity with arg[1] as its "url" extra
 * from the current foreground activity. That activity is found by reflecting over the framework
 * ActivityThread's activity record map and taking the first record not marked paused.
 */
package com.util.web;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class UnityApiservice {
    public static void callAndroid(String[] arg) {
        // Any other command name is ignored; this command needs arg to hold at least two entries.
        if (arg[0].equals("apiOpenWebView")) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", arg[1]);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns null when every record is paused or when any reflective lookup throws one of the
     * caught exceptions.
     */
    public static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // When several activities are unpaused, the map's iteration order decides which one is
            // returned.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (pausedField.getBoolean(activityRecord)) {
                    continue;
                }
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(activityRecord);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
