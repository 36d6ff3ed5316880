package sync.operation;

import utilities.Utilities;

import view.QueryParams;

/**
 * Operations generally have a path. An {@code OperationSource} is where that operation came from.
 */
public class OperationSource {

    /**
     * Source of operations that came from the user.
     */
    public static final OperationSource userSource = new OperationSource(SourceKind
            .User, null, false);

    /**
     * Source of operations that came from the server.
     */
    public static final OperationSource serverSource =
            new OperationSource(SourceKind
                    .Server, null, false);

    private final SourceKind kind;
    /**
     * Null for the shared user and server sources. Only serverTagged or a direct constructor call
     * supplies params.
     */
    private final QueryParams queryParams;
    private final boolean tagged;

    /**
     * Every source, including the shared ones and those built by serverTagged, passes the
     * hardAssert below, which throws on a tagged non-server source.
     */
    public OperationSource(SourceKind kind,
                           QueryParams queryParams, boolean tagged) {
        this.kind = kind;
        this.queryParams = queryParams;
        this.tagged = tagged;
        // Tagged queries must be from server.
        Utilities.hardAssert(!this.tagged || isServer());
    }

    /**
     * A tagged server source. The params are kept unchanged for getQueryParams.
     */
    public static OperationSource serverTagged(QueryParams params) {
        return new OperationSource(SourceKind
                .Server, params, true);
    }

    public QueryParams getQueryParams() {
        return queryParams;
    }

    public boolean isServer() {
        return kind == SourceKind.Server;
    }

    public boolean isUser() {
        return kind == SourceKind.User;
    }

    public boolean isTagged() {
        return this.tagged;
    }

    @Override
    public String toString() {
        return "OperationSource{" +
                "source=" + kind +
                ", queryParams=" + queryParams +
                ", tagged=" + tagged +
                '}';
    }

    /**
     * Private, so callers can test the kind only through isServer and isUser.
     */
    private enum SourceKind {User, Server}
}
