/*
 * Holds the outcome of starting a file translation: either an async job id to wait on, or a result
 * path when the translation finished at once.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation;

import org.apache.commons.lang3.StringUtils;

/**
 * Handle translation request, both sync or async
 */
public class FileTranslationRequest {

    private String asyncJobId;
    private String resultPath;

    public FileTranslationRequest( String asyncJobId, String resultPath ) {
        this.asyncJobId = asyncJobId;
        this.resultPath = resultPath;
    }

    /**
     * The request counts as async only when the job id is non-null and non-empty, so a request
     * built with an empty id is treated as synchronous.
     */
    public boolean isAsync() {
        return StringUtils.isNotEmpty( this.asyncJobId );
    }

    public String getAsyncJobId() {
        return asyncJobId;
    }

    public void setAsyncJobId( String asyncJobId ) {
        this.asyncJobId = asyncJobId;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath( String resultPath ) {
        this.resultPath = resultPath;
    }
}
