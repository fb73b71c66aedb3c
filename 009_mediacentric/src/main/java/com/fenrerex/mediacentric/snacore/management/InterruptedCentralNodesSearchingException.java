package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the interruption
 * of the searching of central nodes analysis.
 */
public class InterruptedCentralNodesSearchingException extends CanceledGraphAnalysisException {
    /**
     * Subclass of CanceledGraphAnalysisException, so handlers for canceled analyses catch this as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>InterruptedCentralNodesSearchingException</code>
     * with the default detail message.
     */
    public InterruptedCentralNodesSearchingException() {
        super("The searching of the most central nodes has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedCentralNodesSearchingException</code>
     * with the default detail message and specific graph name.
     *
     * @param graphName Graph identifier.
     */
    public InterruptedCentralNodesSearchingException(String graphName) {
        // The single String is a graph name placed inside a fixed sentence, not a full message as
        // in the parent; null prints as "null".
        super("The searching of the most central nodes in graph " + graphName + " has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedCentralNodesSearchingException</code> with
     * the default detail message and the specific cause.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedCentralNodesSearchingException(Throwable cause) {
        // Default message kept; the cause's text is not merged into it.
        super("The searching of the most central nodes has been interrupted", cause);
    }

    /**
     * Constructs a <code>InterruptedCentralNodesSearchingException</code> with
     * the default detail message specific graph name and the specific cause.
     *
     * @param graphName Graph identifier.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedCentralNodesSearchingException(String graphName, Throwable cause) {
        // Same sentence as the graph-name constructor, with the cause attached.
        super("The searching of the most central nodes in graph " + graphName + " has been interrupted", cause);
    }
}
