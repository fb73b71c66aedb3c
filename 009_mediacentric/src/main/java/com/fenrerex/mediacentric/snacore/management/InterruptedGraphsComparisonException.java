package com.fenrerex.mediacentric.snacore.management;

/**
 * General exception to define the interruption of the graphs 
 * comparison event.
 */
public class InterruptedGraphsComparisonException extends CanceledGraphAnalysisException {
    /**
     * Subclass of CanceledGraphAnalysisException, so handlers for canceled analyses catch this as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>InterruptedGraphsComparisonException</code>
     * with the default detail message.
     */
    public InterruptedGraphsComparisonException() {
        super("The graphs comparison has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedGraphsComparisonException</code>
     * with the default detail message and specific graph names.
     *
     * @param firstGraphName First graph identifier.
     * @param secondGraphName Second graph identifier.
     */
    public InterruptedGraphsComparisonException(String firstGraphName, String secondGraphName) {
        // Names appear in argument order, and a null name prints as "null".
        super("The comparison between graphs " + firstGraphName + " and " + secondGraphName + " has been interrupted");
    }

    /**
     * Constructs a <code>InterruptedGraphsComparisonException</code> with
     * the default detail message and the specific cause.
     *
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedGraphsComparisonException(Throwable cause) {
        // Default message kept; the cause's text is not merged into it.
        super("The graphs comparison has been interrupted", cause);
    }

    /**
     * Constructs a <code>InterruptedGraphsComparisonException</code> with
     * the default detail message and specific graph names and the specific cause.
     *
     * @param firstGraphName First graph identifier.
     * @param secondGraphName Second graph identifier.
     * @param  cause The cause object. A null value is permitted, and
     *               indicates that the cause is nonexistent or unknown.
     */
    public InterruptedGraphsComparisonException(String firstGraphName, String secondGraphName, Throwable cause) {
        // Same sentence as the two-name constructor, with the cause attached.
        super("The comparison between graphs " + firstGraphName + " and " + secondGraphName + " has been interrupted", cause);
    }
}
