package util;

/** Stand-in for the media library's equality helper, which this project does not pull in. */
public final class Util {
    private Util() {}

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
