package com.fenrerex.mediacentric.indexer.clustering;

/**
 * Class for managing clustering exceptions
 */

public class ClusteringException extends Exception {

    /**
     * Creates a new instance of ClusteringException.
     * 
     * @param	 msg	the message as String value
     */
    public ClusteringException(String msg){
	// Message-only form, thrown by ClusteringController when the algorithm name matches neither
	// "lingo" nor "stc".
	super(msg);

    }

    /**
     * Creates a new instance of ClusteringException.
     * 
     * @param	 t the Throwable value
     */
    public ClusteringException(Throwable t){
	super(t);
    }


    /**
     * Creates a new instance of ClusteringException.
     *
     * @param	 msg	the message as String value
     * @param	 t      the Throwable value
     */
    public ClusteringException(String msg, Throwable t){
	// Keeps both the message and the cause.
	super(msg, t);
    }
}
