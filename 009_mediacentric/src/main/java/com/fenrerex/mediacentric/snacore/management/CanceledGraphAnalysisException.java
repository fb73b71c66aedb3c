package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define any canceled graph analysis event.
 */
public class CanceledGraphAnalysisException extends Exception {
    /**
     * Kept fixed so serialized instances stay readable after this class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>CanceledGraphAnalysisException</code> with
     * the default detail message.
     */
    public CanceledGraphAnalysisException() {
        super("The graph analysis has been canceled");
    }

    /**
     * Constructs a <code>CanceledGraphAnalysisException</code> with the 
     * specified detail message.
     *
     * @param message The detail message.
     */
    public CanceledGraphAnalysisException(String message) {
        // Message is used exactly as given; the interrupted-analysis subclasses pass their
        // composed text through here.
        super(message);
    }

    /**
     * Constructs a new exception with a specific detail message and cause.
     *
     * <p>Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param  message The detail message.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public CanceledGraphAnalysisException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with a specific cause and
     * the default detail message.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public CanceledGraphAnalysisException(Throwable cause) {
        // Keeps the default message instead of the cause's text, unlike the plain
        // Exception(Throwable) constructor.
        super("The graph analysis has been canceled", cause);
    }
}
