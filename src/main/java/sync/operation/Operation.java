/*
 * Base of the sync operations, each holding a fixed type, source and path. Subclasses restate
 * themselves relative to one child key.
 */
package sync.operation;

import core.Path;

import snapshot.ChildKey;

public abstract class Operation {
    protected final OperationType type;
    protected final OperationSource source;
    protected final Path path;

    protected Operation(OperationType type, OperationSource source, Path path) {
        this.type = type;
        this.source = source;
        this.path = path;
    }

    /**
     * May return null when the child is unaffected, as MergeOperation does.
     */
    public abstract Operation operationForChild(ChildKey childKey);

    public Path getPath() {
        return this.path;
    }

    public OperationSource getSource() {
        return this.source;
    }

    public OperationType getType() {
        return this.type;
    }

    public enum OperationType {
        Overwrite, Merge, AckUserWrite, ListenComplete
    }
}
