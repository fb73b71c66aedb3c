/*
 * Fills in the members of a RequestInfo whose values arrived late during SOAP deserialization. The
 * target object comes in through setInstance, and each value arrives through setMember with its
 * index and is written straight into that object.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.DeserializationException;
import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.util.exception.LocalizableExceptionAdapter;

public class RequestInfo_SOAPBuilder implements SOAPInstanceBuilder {
   private RequestInfo _instance;
   private String infotype;
   private String requestid;
   private Option[] option;
   private static final int INFOTYPE_INDEX = 0;
   private static final int REQUESTID_INDEX = 1;
   private static final int OPTION_INDEX = 2;

   public RequestInfo_SOAPBuilder() {
   }

   public void setInfotype(String infotype) {
      this.infotype = infotype;
   }

   public void setRequestid(String requestid) {
      this.requestid = requestid;
   }

   public void setOption(Option[] option) {
      this.option = option;
   }

   /**
    * Reports gate type code 6 for indices 0 to 2 and rejects any other index with
    * IllegalArgumentException.
    */
   public int memberGateType(int memberIndex) {
      switch (memberIndex) {
         case INFOTYPE_INDEX:
            return 6;
         case REQUESTID_INDEX:
            return 6;
         case OPTION_INDEX:
            return 6;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void construct() {
   }

   /**
    * setInstance must be called first, because _instance is null until then. Index 0 sets
    * infotype, 1 sets requestid and 2 sets the Option array; a value of the wrong type raises
    * ClassCastException.
    */
   public void setMember(int index, Object memberValue) {
      try {
         switch (index) {
            case INFOTYPE_INDEX:
               this._instance.setInfotype((String)memberValue);
               break;
            case REQUESTID_INDEX:
               this._instance.setRequestid((String)memberValue);
               break;
            case OPTION_INDEX:
               this._instance.setOption((Option[])((Option[])memberValue));
               break;
            default:
               throw new IllegalArgumentException();
         }

      } catch (RuntimeException e) {
         // Runtime exceptions propagate as they are; checked exceptions are wrapped in a
         // DeserializationException.
         throw e;
      } catch (Exception e) {
         throw new DeserializationException(new LocalizableExceptionAdapter(e));
      }
   }

   public void initialize() {
   }

   /**
    * Only a RequestInfo is accepted; any other type fails the cast.
    */
   public void setInstance(Object _instance) {
      this._instance = (RequestInfo)_instance;
   }

   public Object getInstance() {
      return this._instance;
   }
}
