package com.fenrerex.mediacentric.snacore.datareading;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

/**
 * InterruptedGraphLoadingException is the class representing the exceptions
 * raised in case of interruption during the graph data loading module.
 */
public class InterruptedGraphLoadingException extends CanceledGraphAnalysisException {

    /** Version of the class (for serialization). **/
    private static final long serialVersionUID = 1L;

    /**
     * Simple constructor.
     */
    public InterruptedGraphLoadingException() {
        // Extends CanceledGraphAnalysisException, so a loading interruption is handled wherever a
        // cancelled analysis is caught.
        super("The graph loading has been interrupted");
    }

    /**
     * Constructor with a loaded graph name as parameter.
     *
     * @param graphName Name of the loaded graph when the exception happened
     */
    public InterruptedGraphLoadingException(String graphName) {
        // A null name is written as "null" in the message by string concatenation.
        super("The loading of the graph " + graphName + " has been interrupted");
    }

    /**
     * Constructor with a source throwable exception.
     *
     * @param cause the exception explaining the interruption
     */
    public InterruptedGraphLoadingException(Throwable cause) {
        // Keeps the original exception as the cause, so the reason for the interruption is not
        // lost.
        super("The graph loading has been interrupted", cause);
    }

    /**
     * Constructor with a loaded graph name as parameter, and a source throwable exception.
     *
     * @param graphName Name of the loaded graph when the exception happened
     * @param cause the exception explaining the interruption
     */
    public InterruptedGraphLoadingException(String graphName, Throwable cause) {
        super("The loading of the graph " + graphName + " has been interrupted", cause);
    }
}
