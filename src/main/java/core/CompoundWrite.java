package core;

import java.util.Collections;

import snapshot.Node;
import utilities.ImmutableTree;

/**
 * A set of writes, each a node at a path relative to where the set is applied.
 */
public final class CompoundWrite {
    private final ImmutableTree<Node> writeTree;

    public CompoundWrite(ImmutableTree<Node> writeTree) {
        this.writeTree = writeTree;
    }

    /**
     * The writes below path. A write at or above path covers it whole: its node for that path
     * becomes the root write.
     */
    public CompoundWrite childCompoundWrite(Path path) {
        ImmutableTree<Node> tree = writeTree;
        for (Path rest = path; !rest.isEmpty(); rest = rest.popFront()) {
            if (tree.getValue() != null) {
                Node node = tree.getValue();
                for (; !rest.isEmpty(); rest = rest.popFront()) {
                    node = node.getImmediateChild(rest.getFront());
                }
                return new CompoundWrite(new ImmutableTree<>(node, Collections.emptyMap()));
            }
            tree = tree.subtree(new Path(rest.getFront()));
        }
        return new CompoundWrite(tree);
    }

    public boolean isEmpty() {
        return writeTree.getValue() == null && writeTree.getChildren().isEmpty();
    }

    public Node getRootWrite() {
        return writeTree.getValue();
    }

    @Override
    public String toString() {
        return "CompoundWrite { " + writeTree + " }";
    }
}
