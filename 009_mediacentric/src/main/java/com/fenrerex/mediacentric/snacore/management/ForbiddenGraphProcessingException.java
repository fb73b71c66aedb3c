package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the forbidden graph processing event.
 */
public class ForbiddenGraphProcessingException extends Exception {
    /**
     * Kept fixed so serialized instances stay readable after this class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>ForbiddenGraphProcessingException</code> with
     * the default detail message.
     */
    public ForbiddenGraphProcessingException() {
        // Checked exception declared by modifyGraphStatusOrAddMeta, so its callers must handle or
        // rethrow it.
        super("The graph processing is currently forbidden");
    }

    /**
     * Constructs a <code>ForbiddenGraphProcessingException</code> with the 
     * specified detail message.
     *
     * @param message The detail message.
     */
    public ForbiddenGraphProcessingException(String message) {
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
    public ForbiddenGraphProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with a specific cause and
     * the default detail message.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public ForbiddenGraphProcessingException(Throwable cause) {
        // Keeps the default message instead of the cause's text, unlike the plain
        // Exception(Throwable) constructor.
        super("The graph processing is currently forbidden", cause);
    }
}
