package sync.operation;

import core.Path;

import snapshot.ChildKey;

import utilities.ImmutableTree;
import utilities.Utilities;

/**
 * Operation used to acknowledge a user write.
 */
public class AckUserWriteOperation extends Operation {

    /**
     * A tree of all the pending writes that are being acknowledged in this operation.
     */
    private final ImmutableTree<Boolean> affectedTree;

    /**
     * If true, this was an undone write.
     */
    private final boolean revert;

    public AckUserWriteOperation(Path path, ImmutableTree<Boolean> affectedTree,
                                 boolean revert) {
        // Acknowledgements always come from the user source.
        super(Operation.OperationType.AckUserWrite, OperationSource.userSource, path);
        this.affectedTree = affectedTree;
        this.revert = revert;
    }

    /**
     * A non-empty path must start with childKey and is shortened by it, e.g. path a/b for child a
     * gives b. At an empty path, a root value acknowledges the whole subtree. Otherwise only the
     * child's part of affectedTree carries on.
     */
    @Override
    public Operation operationForChild(ChildKey childKey) {
        if (!path.isEmpty()) {
            Utilities.hardAssert(path.getFront().equals(childKey), "operationForChild called for " +
                    "unrelated child.");
            return new AckUserWriteOperation(path.popFront(), affectedTree, revert);
        } else if (affectedTree.getValue() != null) {
            Utilities.hardAssert(affectedTree.getChildren().isEmpty(), "affectedTree should not have " +
                    "overlapping affected paths.");
            // All child locations are affected as well; just return same operation.
            return this;
        } else {
            ImmutableTree<Boolean> childTree = affectedTree.subtree(
                    new Path(childKey));
            return new AckUserWriteOperation(Path.getEmptyPath(), childTree, revert);
        }
    }

    public ImmutableTree<Boolean> getAffectedTree() {
        return affectedTree;
    }

    public boolean isRevert() {
        return revert;
    }

    @Override
    public String toString() {
        return String.format("AckUserWrite { path=%s, revert=%s, affectedTree=%s }", getPath(),
                revert, affectedTree);
    }
}
