/*
 * Holds a tree in which each location has an optional value and children keyed by ChildKey.
 * subtree walks a Path one front segment at a time, recursing into the matching child.
 */
package utilities;

import java.util.Collections;
import java.util.Map;

import core.Path;
import snapshot.ChildKey;

/**
 * A tree that holds an optional value at each location.
 */
public final class ImmutableTree<T> {
    private final T value;
    private final Map<ChildKey, ImmutableTree<T>> children;

    public ImmutableTree(T value, Map<ChildKey, ImmutableTree<T>> children) {
        this.value = value;
        this.children = children;
    }

    public T getValue() {
        return value;
    }

    public Map<ChildKey, ImmutableTree<T>> getChildren() {
        return children;
    }

    /**
     * The tree at relativePath; an empty tree where nothing is stored.
     */
    public ImmutableTree<T> subtree(Path relativePath) {
        // An empty path ends the recursion and returns this node itself.
        if (relativePath.isEmpty()) {
            return this;
        }
        ImmutableTree<T> child = children.get(relativePath.getFront());
        // A missing child yields a fresh tree with a null value and no children, so a lookup below
        // an absent location never returns null.
        return child != null ? child.subtree(relativePath.popFront())
                : new ImmutableTree<>(null, Collections.emptyMap());
    }

    @Override
    public String toString() {
        return "ImmutableTree { value=" + value + ", children=" + children + " }";
    }
}
