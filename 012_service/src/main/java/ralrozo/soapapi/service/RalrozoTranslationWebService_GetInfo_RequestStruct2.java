/*
 * Holds one RequestInfo set through a constructor or the setter and returned by getRequest; the
 * no-argument constructor leaves it null.
 */
package ralrozo.soapapi.service;

public class RalrozoTranslationWebService_GetInfo_RequestStruct2  {
  protected RequestInfo request;

  public RalrozoTranslationWebService_GetInfo_RequestStruct2() {}

  public RalrozoTranslationWebService_GetInfo_RequestStruct2(RequestInfo request) {
    this.request = request;
  }

  public RequestInfo getRequest() {
    return request;
  }

  public void setRequest(RequestInfo request) {
    this.request = request;
  }
}
