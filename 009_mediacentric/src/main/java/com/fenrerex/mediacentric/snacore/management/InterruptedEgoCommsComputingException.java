package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the interruption of the ego-centered
 * community detection of a graph analysis.
 */
public class InterruptedEgoCommsComputingException extends CanceledGraphAnalysisException {
    /**
     * Subclass of CanceledGraphAnalysisException, so handlers for canceled analyses catch this as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>InterruptedEgoCommsComputingException</code>
     * with the default detail message.
     */
    public InterruptedEgoCommsComputingException() {
        super("The ego-centered community detection has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedEgoCommsComputingException</code>
     * with the default detail message and specific graph name and
     * key value of the ego-centered vertex.
     *
     * @param graphName Graph identifier.
     * @param nodeKeyValue Key value of the ego-centered vertex.
     */
    public InterruptedEgoCommsComputingException(String graphName, Object nodeKeyValue) {
        // The vertex key goes in by string concatenation, so its toString is used and null prints
        // as "null"; the vertex comes before the graph name.
        super(
            "The ego-centered community detection of vertex " +
            nodeKeyValue + " in graph " + graphName +
            " has been interrupted"
        );
    }

    /**
     * Constructs a <code>InterruptedEgoCommsComputingException</code>
     * with the default detail message and the specific cause.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedEgoCommsComputingException(Throwable cause) {
        // Default message kept; the cause's text is not merged into it.
        super("The ego-centered community detection has been interrupted", cause);
    }

    /**
     * Constructs a <code>InterruptedEgoCommsComputingException</code> with
     * the default detail message and specific graph name and key value of the
     * ego-centered vertex and the specific cause.
     *
     * @param graphName Graph identifier.
     * @param nodeKeyValue Key value of the ego-centered vertex.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedEgoCommsComputingException(String graphName, Object nodeKeyValue, Throwable cause) {
        // Same sentence as the two-argument constructor, with the cause attached.
        super(
            "The ego-centered community detection of vertex " +
            nodeKeyValue + " in graph " + graphName +
            " has been interrupted",
            cause
        );
    }
}
