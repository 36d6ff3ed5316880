package periodic;

/**
 * The values a periodic recording session passes around: how the last upload went (Mode), what
 * went wrong locally during the last recording (Status), and the outcome of one round (Result).
 */
public class PeriodicTypes {

    /** STANDER: the upload of the round went through; NETWORK_ERROR: it did not. */
    public enum Mode {
        STANDER, NETWORK_ERROR
    }

    public enum Status {
        WEAK_SIGNAL
    }

    public static class Result {
        public final boolean success;
        public final String error;

        public Result(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
    }
}
