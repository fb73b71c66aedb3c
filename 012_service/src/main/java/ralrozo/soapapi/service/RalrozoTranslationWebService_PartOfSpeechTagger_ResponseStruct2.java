package ralrozo.soapapi.service;

/**
 * Wrapper of the PartOfSpeechTagger response body: holds the one response member the serializer reads and writes.
 */
public class RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2 {
    protected Response response;

    public Response getResponse() { return response; }

    public void setResponse(Response response) { this.response = response; }
}
