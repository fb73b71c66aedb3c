/*
 * Signals a depth first search that stopped before finishing; as a CanceledGraphAnalysisException
 * it can be caught with other canceled analyses, and each constructor builds a fixed message that
 * names the graph when one is given.
 */
package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

/**
 * Exception thrown when a depth first search was started but interrupted before it completed computing
 */
public class InterruptedDepthFirstSearchException extends CanceledGraphAnalysisException {

    private static final long serialVersionUID = 1L;

    public InterruptedDepthFirstSearchException(){
        super("The depth first search has been interrupted");
    }

    /**
     * String concatenation puts graphName in as given, so a null name shows as the text null.
     */
    public InterruptedDepthFirstSearchException(String graphName) {
        super("The depth first search in graph "+graphName+" has been interrupted");
    }

    public InterruptedDepthFirstSearchException(Throwable cause){
        super("The depth first search has been interrupted", cause);
    }

    public InterruptedDepthFirstSearchException(String graphName, Throwable cause){
        super("The depth first search in graph "+graphName+" has been interrupted", cause);
    }
}
