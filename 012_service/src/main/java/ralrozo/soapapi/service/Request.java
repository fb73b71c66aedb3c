/*
 * Plain holder for a request id and an array of Option entries. The constructor and setter store
 * the array reference itself, so later changes to the array are shared.
 */
package ralrozo.soapapi.service;

public class Request {
   protected String requestid;
   protected Option[] option;

   public Request() {
   }

   public Request(String requestid, Option[] option) {
      this.requestid = requestid;
      this.option = option;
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
