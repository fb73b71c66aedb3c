package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the canceled graph creation event.
 */
public class CanceledGraphCreationException extends Exception {
    /**
     * Kept fixed so serialized instances stay readable after this class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>CanceledGraphCreationException</code> with
     * the default detail message.
     */
    public CanceledGraphCreationException() {
        super("The graph creation has been canceled");
    }

    /**
     * Constructs a <code>CanceledGraphCreationException</code> with the 
     * specified detail message.
     *
     * @param message The detail message.
     */
    public CanceledGraphCreationException(String message) {
        // Message is used exactly as given, with none of the default text added.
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
    public CanceledGraphCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with a specific cause and
     * the default detail message.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public CanceledGraphCreationException(Throwable cause) {
        // Keeps the default message instead of the cause's text, unlike the plain
        // Exception(Throwable) constructor.
        super("The graph creation has been canceled", cause);
    }
}
