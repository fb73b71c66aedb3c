package ralrozo.soapapi.service;

/**
 * Wrapper of the Translate request body: holds the one request member the serializer reads and writes.
 */
public class RalrozoTranslationWebService_Translate_RequestStruct2 {
    protected Request request;

    public Request getRequest() { return request; }

    public void setRequest(Request request) { this.request = request; }
}
