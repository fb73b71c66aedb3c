package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the interruption of
 * the computing of the cores of a graph analysis.
 */
public class InterruptedCoresComputingException extends CanceledGraphAnalysisException {
    /**
     * Subclass of CanceledGraphAnalysisException, so handlers for canceled analyses catch this as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>InterruptedCoresComputingException</code> with
     * the default detail message.
     */
    public InterruptedCoresComputingException() {
        super("The cores computing has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedCoresComputingException</code>
     * with the default detail message and specific graph name.
     *
     * @param graphName Graph identifier.
     */
    public InterruptedCoresComputingException(String graphName) {
        // The single String is a graph name placed inside a fixed sentence, not a full message as
        // in the parent; null prints as "null".
        super("The cores computing of graph " + graphName + " has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedCoresComputingException</code> with the
     * default detail message and the specific cause.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedCoresComputingException(Throwable cause) {
        // Default message kept; the cause's text is not merged into it.
        super("The cores computing has been interrupted", cause);
    }

    /**
     * Constructs a <code>InterruptedCoresComputingException</code> with
     * the default detail message and specific graph name and the specific cause.
     *
     * @param graphName Graph identifier.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedCoresComputingException(String graphName, Throwable cause) {
        // Same sentence as the graph-name constructor, with the cause attached.
        super("The cores computing of graph " + graphName + " has been interrupted", cause);
    }
}
