package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the interruption of the
 * greatest communities searching event.
 */
public class InterruptedGreatestCommsSearchingException extends CanceledGraphAnalysisException {
    /**
     * Subclass of CanceledGraphAnalysisException, so handlers for canceled analyses catch this as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>InterruptedGreatestCommsSearchingException</code>
     * with the default detail message.
     */
    public InterruptedGreatestCommsSearchingException() {
        super("The searching of the greatest communities has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedGreatestCommsSearchingException</code>
     * with the default detail message and specific graph name.
     *
     * @param graphName Graph identifier.
     */
    public InterruptedGreatestCommsSearchingException(String graphName) {
        // The single String is a graph name placed inside a fixed sentence, not a full message as
        // in the parent; null prints as "null".
        super("The searching of the greatest communities for the graph " + graphName + " has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedGreatestCommsSearchingException</code> with
     * the default detail message and the specific cause.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedGreatestCommsSearchingException(Throwable cause) {
        // Default message kept; the cause's text is not merged into it.
        super("The searching of the greatest communities has been interrupted", cause);
    }

    /**
     * Constructs a <code>InterruptedGreatestCommsSearchingException</code> with
     * the default detail message and specific graph name and the specific cause.
     *
     * @param graphName Graph identifier.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedGreatestCommsSearchingException(String graphName, Throwable cause) {
        // Same sentence as the graph-name constructor, with the cause attached.
        super("The searching of the greatest communities for the graph " + graphName + " has been interrupted", cause);
    }
}
