package snapshot;

import java.util.Collections;
import java.util.Map;

/**
 * A snapshot of the data at one location: a leaf value, or named children. A missing child is the
 * empty node, never null.
 */
public final class Node {
    public static final Node EMPTY = new Node(Collections.emptyMap());

    private final Object value;
    private final Map<ChildKey, Node> children;

    public Node(Object value) {
        this.value = value;
        this.children = Collections.emptyMap();
    }

    public Node(Map<ChildKey, Node> children) {
        this.value = null;
        this.children = children;
    }

    public Node getImmediateChild(ChildKey key) {
        Node child = children.get(key);
        return child != null ? child : EMPTY;
    }

    @Override
    public String toString() {
        return value != null ? String.valueOf(value) : children.toString();
    }
}
