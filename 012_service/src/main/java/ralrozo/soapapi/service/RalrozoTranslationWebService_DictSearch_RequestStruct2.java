/*
 * Holds the two inputs of a DictSearch call, a general Request and a DictSearchRequest, behind
 * plain getters and setters, for the SOAP serializer to fill and read.
 */
package ralrozo.soapapi.service;

public class RalrozoTranslationWebService_DictSearch_RequestStruct2 {
    /**
     * Both members stay null unless set; the no-argument constructor leaves them that way so the
     * deserializer can fill them one at a time.
     */
    protected ralrozo.soapapi.service.Request request;
    protected ralrozo.soapapi.service.DictSearchRequest dictSearchRequest;

    public RalrozoTranslationWebService_DictSearch_RequestStruct2() {
    }

    public RalrozoTranslationWebService_DictSearch_RequestStruct2(ralrozo.soapapi.service.Request request, ralrozo.soapapi.service.DictSearchRequest dictSearchRequest) {
	this.request = request;
	this.dictSearchRequest = dictSearchRequest;
    }

    public ralrozo.soapapi.service.Request getRequest() {
	return request;
    }

    public void setRequest(ralrozo.soapapi.service.Request request) {
	this.request = request;
    }

    public ralrozo.soapapi.service.DictSearchRequest getDictSearchRequest() {
	return dictSearchRequest;
    }

    public void setDictSearchRequest(ralrozo.soapapi.service.DictSearchRequest dictSearchRequest) {
	this.dictSearchRequest = dictSearchRequest;
    }
}
