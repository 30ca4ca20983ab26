package embedding;

import android.app.Activity;
import android.content.Intent;

import common.ActivityResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's activity binding: holds the host activity and hands its
 * activity results to the listeners added here.
 */
public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /** Called with the host activity's result; true when a listener took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : listeners) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
