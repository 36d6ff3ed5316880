/*
 * Replaces the data at a path with a Node snapshot and is split per child as it moves down the
 * tree.
 */
package sync.operation;

import core.Path;

import snapshot.ChildKey;
import snapshot.Node;

/**
 * Operation used to represent a complete overwrite of the data at the specified path.
 */
public class OverwriteOperation extends Operation {
    private final Node snapshot;

    public OverwriteOperation(OperationSource source, Path path,
                              Node snapshot) {
        super(OperationType.Overwrite, source, path);
        this.snapshot = snapshot;
    }

    @Override
    public Operation operationForChild(ChildKey childKey) {
        // At the target path the child gets only its own part of the snapshot. Above it, the front
        // key is dropped without being checked against childKey, and the whole snapshot is kept.
        if (path.isEmpty()) {
            return new OverwriteOperation(source, Path.getEmptyPath(),
                    snapshot.getImmediateChild(childKey));
        } else {
            return new OverwriteOperation(source, path.popFront(), snapshot);
        }
    }

    public Node getSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        return String.format("Overwrite { path=%s, source=%s, snapshot=%s }", getPath(), getSource(), snapshot);
    }
}
