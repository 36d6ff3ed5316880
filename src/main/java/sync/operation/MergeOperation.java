package sync.operation;

import core.CompoundWrite;
import core.Path;

import snapshot.ChildKey;

/**
 * Operation used to represent a partial update.
 */
public class MergeOperation extends Operation {

    /**
     * Writes relative to path. At an empty path they are split per child in operationForChild.
     */
    private final CompoundWrite children;

    public MergeOperation(OperationSource source, Path path, CompoundWrite children) {
        super(OperationType.Merge, source, path);
        this.children = children;
    }

    /**
     * Returns null when childKey is unaffected. A non-empty path must start with childKey to pass
     * down, e.g. path a/b for child a gives b, with the same children.
     */
    @Override
    public Operation operationForChild(ChildKey childKey) {
        if (path.isEmpty()) {
            CompoundWrite childTree = children.childCompoundWrite(new Path(childKey));
            if (childTree.isEmpty()) {
                // This child is unaffected
                return null;
            } else if (childTree.getRootWrite() != null) {
                // We have a snapshot for the child in question.  This becomes an overwrite of the
                // child.
                return new OverwriteOperation(source, Path.getEmptyPath(),
                        childTree.getRootWrite());
            } else {
                // This is a merge at a deeper level
                return new MergeOperation(source, Path.getEmptyPath(), childTree);
            }
        } else {
            ChildKey childPath = path.getFront();
            if (childPath.equals(childKey)) {
                // Operation is for this child
                return new MergeOperation(source, path.popFront(), children);
            } else {
                // Operation is for a different child
                return null;
            }
        }
    }

    public CompoundWrite getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return String.format("Merge { path=%s, source=%s, children=%s }", getPath(), getSource(), children);
    }
}
