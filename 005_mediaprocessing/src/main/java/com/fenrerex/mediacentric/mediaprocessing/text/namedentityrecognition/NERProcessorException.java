package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition;

/**
 * NER processor exception handler
 *
 */
public class NERProcessorException extends Exception {

    /**
     * Construct a ner processor exception
     * @param msg the string message detailing the exception
     */
    public NERProcessorException(String msg){
        // All three constructors pass straight to Exception, so getMessage and getCause behave as
        // for any checked exception.
        super(msg);
    }

    /**
     * Construct a ner processor exception
     * @param t a throwable which was caused the exception
     */
    public NERProcessorException(Throwable t){
        super(t);
    }

    /**
     * Construct a ner processor exception
     * @param msg the string message detailing the exception
     * @param t a throwable which was caused the exception
     */
    public NERProcessorException(String msg, Throwable t){
        super(msg, t);
    }

}
