/*
 * Holds the single RequestInfo value that the UpdateInfo request serializer reads into and writes
 * out as the request element.
 */
package ralrozo.soapapi.service;

public class RalrozoTranslationWebService_UpdateInfo_RequestStruct2 {
	protected RequestInfo request;

	public RalrozoTranslationWebService_UpdateInfo_RequestStruct2() {
	}

	public RalrozoTranslationWebService_UpdateInfo_RequestStruct2(
			RequestInfo request) {
		this.request = request;
	}

	public RequestInfo getRequest() {
		return this.request;
	}

	public void setRequest(RequestInfo param) {
		this.request = param;
	}

}
