// Stand-in for the Kotlin standard library's map capacity helper.
package collections;

public final class MapSizes {
    private MapSizes() {
    }

    /** A HashMap capacity that holds this many entries at the default load factor without rehashing. */
    public static int capacity(int entries) {
        return (int) (entries / 0.75f) + 1;
    }
}
