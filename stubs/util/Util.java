package util;

import java.util.Objects;

/** Stand-in for the media library's equality helper, which this project does not pull in. */
public final class Util {
    private Util() {}

    public static boolean areEqual(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }
}
