/*
 * Marks that a non-user listen at a path has completed, and narrows that marker to one child at a
 * time as it moves down the tree.
 */
package sync.operation;

import core.Path;

import snapshot.ChildKey;

import utilities.Utilities;

/**
 * Operation used to indicate that a listen has completed.
 */
public class ListenCompleteOperation extends Operation {
    public ListenCompleteOperation(OperationSource operationSource,
                                   Path path) {
        super(OperationType.ListenComplete, operationSource, path);
        // Child operations keep the same source, so this check holds all the way down the tree.
        Utilities.hardAssert(!operationSource.isUser(), "Can't have a listen complete from a user source");
    }

    @Override
    public Operation operationForChild(ChildKey childKey) {
        // At the target path every child counts as complete too. Above it, the front key is
        // dropped without being compared to childKey.
        if (path.isEmpty()) {
            return new ListenCompleteOperation(source, Path.getEmptyPath());
        } else {
            return new ListenCompleteOperation(source, path.popFront());
        }
    }

    @Override
    public String toString() {
        return String.format("ListenComplete { path=%s, source=%s }", getPath(), getSource());
    }

}
