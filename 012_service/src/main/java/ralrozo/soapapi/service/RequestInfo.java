/*
 * Holds an info type, a request id and an array of Option entries, with getters and setters for
 * each. Both the constructor and setOption store the array by reference, without copying it.
 */
package ralrozo.soapapi.service;

public class RequestInfo {
   protected String infotype;
   protected String requestid;
   protected Option[] option;

   public RequestInfo() {
   }

   public RequestInfo(String infotype, String requestid, Option[] option) {
      this.infotype = infotype;
      this.requestid = requestid;
      this.option = option;
   }

   public String getInfotype() {
      return this.infotype;
   }

   public void setInfotype(String infotype) {
      this.infotype = infotype;
   }

   public String getRequestid() {
      return this.requestid;
   }

   public void setRequestid(String requestid) {
      this.requestid = requestid;
   }

   public Option[] getOption() {
      return this.option;
   }

   public void setOption(Option[] option) {
      this.option = option;
   }
}
