package media;

import android.os.Bundle;

/** Stand-in for the media library's interface of objects restored from a Bundle. */
public interface Bundleable {
    interface Creator<T extends Bundleable> {
        T fromBundle(Bundle bundle);
    }
}
