package app.pool;

@Deprecated
public class PooledConnection extends b7.c_2 {
    /**
     * I() is called on the freshly built connection before it is returned to a caller.
     */
    protected PooledConnection(ConnectionManager pool, b7.b_2 entry) {
        super(pool, entry);
        this.I();
    }

    @Override
    protected void h0() {
        super.h0();
    }

    @Override
    protected p6.b_2 i0() {
        return super.i0();
    }

    @Override
    protected b7.b_2 n0() {
        return super.n0();
    }
}
