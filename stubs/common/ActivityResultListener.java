package common;

import android.content.Intent;

/** Stand-in for the Flutter engine's listener of activity results. */
public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
