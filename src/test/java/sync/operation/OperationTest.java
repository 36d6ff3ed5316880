package sync.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;

import core.CompoundWrite;
import core.Path;
import snapshot.ChildKey;
import snapshot.Node;
import utilities.ImmutableTree;
import view.QueryParams;

public class OperationTest {
    private static final ChildKey A = new ChildKey("a");
    private static final ChildKey B = new ChildKey("b");
    private static final ChildKey C = new ChildKey("c");

    private static <T> ImmutableTree<T> leaf(T value) {
        return new ImmutableTree<>(value, Map.of());
    }

    @Test
    public void overwriteForChildTakesTheChildSnapshotOrShortensThePath() {
        Node b = new Node(2L);
        Node root = new Node(Map.of(A, new Node(1L), B, b));
        OverwriteOperation atRoot = new OverwriteOperation(OperationSource.serverSource, Path.getEmptyPath(), root);
        OverwriteOperation forB = (OverwriteOperation) atRoot.operationForChild(B);
        assertSame(b, forB.getSnapshot());
        assertSame(Node.EMPTY, ((OverwriteOperation) forB.operationForChild(C)).getSnapshot());

        OverwriteOperation deep = (OverwriteOperation) new OverwriteOperation(OperationSource.userSource, new Path(A, B), root)
                .operationForChild(A);
        assertEquals("/b", deep.getPath().toString());
        assertSame(root, deep.getSnapshot());
        assertSame(OperationSource.userSource, deep.getSource());
    }

    @Test
    public void mergeForChildGivesAnOverwriteADeeperMergeOrNothing() {
        Node a = new Node(1L);
        Node c = new Node(3L);
        CompoundWrite writes = new CompoundWrite(new ImmutableTree<>(null,
                Map.of(A, leaf(a), B, new ImmutableTree<>(null, Map.of(C, leaf(c))))));
        MergeOperation atRoot = new MergeOperation(OperationSource.serverSource, Path.getEmptyPath(), writes);
        assertSame(a, ((OverwriteOperation) atRoot.operationForChild(A)).getSnapshot());
        MergeOperation forB = (MergeOperation) atRoot.operationForChild(B);
        assertSame(c, forB.getChildren().childCompoundWrite(new Path(C)).getRootWrite());
        assertNull(atRoot.operationForChild(C));

        MergeOperation deep = new MergeOperation(OperationSource.serverSource, new Path(A, B), writes);
        assertEquals("/b", deep.operationForChild(A).getPath().toString());
        assertNull(deep.operationForChild(B));
    }

    @Test
    public void ackForChildSplitsTheAffectedTreeAndAssertsItsRules() {
        ImmutableTree<Boolean> affected = new ImmutableTree<>(null, Map.of(A, leaf(true)));
        AckUserWriteOperation ack = new AckUserWriteOperation(Path.getEmptyPath(), affected, true);
        assertEquals(Boolean.TRUE, ((AckUserWriteOperation) ack.operationForChild(A)).getAffectedTree().getValue());
        assertNull(((AckUserWriteOperation) ack.operationForChild(B)).getAffectedTree().getValue());
        AckUserWriteOperation whole = new AckUserWriteOperation(Path.getEmptyPath(), leaf(true), false);
        assertSame(whole, whole.operationForChild(B));

        assertThrows(AssertionError.class, () -> new AckUserWriteOperation(new Path(A), affected, false).operationForChild(B));
        assertThrows(AssertionError.class, () -> new AckUserWriteOperation(Path.getEmptyPath(),
                new ImmutableTree<>(true, Map.of(A, leaf(true))), false).operationForChild(A));
    }

    @Test
    public void listenCompleteComesOnlyFromTheServer() {
        OperationSource tagged = OperationSource.serverTagged(new QueryParams());
        Operation forA = new ListenCompleteOperation(tagged, new Path(A, B)).operationForChild(A);
        assertEquals("/b", forA.getPath().toString());
        assertSame(tagged, forA.getSource());

        assertThrows(AssertionError.class, () -> new ListenCompleteOperation(OperationSource.userSource, Path.getEmptyPath()));
    }
}
