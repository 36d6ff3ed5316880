package core;

import java.util.Arrays;
import java.util.List;

import snapshot.ChildKey;

/**
 * A location in the data tree, as the keys from the root down.
 */
public final class Path {
    private static final Path EMPTY = new Path();

    private final List<ChildKey> keys;

    public Path(ChildKey... keys) {
        this(Arrays.asList(keys));
    }

    private Path(List<ChildKey> keys) {
        this.keys = keys;
    }

    public static Path getEmptyPath() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public ChildKey getFront() {
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * The path without its first key; the empty path stays empty.
     */
    public Path popFront() {
        return keys.isEmpty() ? this : new Path(keys.subList(1, keys.size()));
    }

    @Override
    public String toString() {
        if (keys.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (ChildKey key : keys) {
            sb.append('/').append(key);
        }
        return sb.toString();
    }
}
