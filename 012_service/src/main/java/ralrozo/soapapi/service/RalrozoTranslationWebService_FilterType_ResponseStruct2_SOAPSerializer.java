/*
 * Handles the SOAP encoding of a wrapper with one Response member in both directions. initialize
 * looks up the nested Response serializer, which doDeserialize and doSerializeInstance both call.
 * Reading takes a single optional child named response. If that child is still an unresolved
 * reference, the wrapper is registered with a builder and the pending state is returned instead.
 * The empty verifyName override leaves the outer element's name unchecked.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.DeserializationException;
import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;

public class RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer
    extends ObjectSerializerBase
    implements Initializable {
  /**
   * The only accepted child name, in the empty namespace.
   */
  private static final javax.xml.namespace.QName RESPONSE_QNAME =
    new javax.xml.namespace.QName("", "response");
  private static final javax.xml.namespace.QName RESPONSE_TYPE_QNAME =
    new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2",
                                  "Response");
  /**
   * Null until initialize runs, so that call must come before serialization or deserialization.
   */
  private CombinedSerializer responseSerializer;
  /**
   * Position of the single member, passed to the builder for deferred assignment.
   */
  private static final int RESPONSE_INDEX = 0;

  public RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer(javax.xml.namespace.QName type,
                                                                                boolean encodeType,
                                                                                boolean isNullable,
                                                                                java.lang.String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }

  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    // Registry lookup by SOAP encoding, Response class and XML type; the value is cast to
    // CombinedSerializer.
    responseSerializer =
      (CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/",
                                                  Response.class,
                                                  RESPONSE_TYPE_QNAME);
  }

  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader,
                              SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_ResponseStruct2 instance =
      new RalrozoTranslationWebService_FilterType_ResponseStruct2();
    Object member = null;
    RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPBuilder builder =
      null;
    boolean isComplete = true;
    // An empty wrapper yields END here, leaving response null in the returned instance.
    reader.nextElementContent();
    javax.xml.namespace.QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      if (elementName.equals(RESPONSE_QNAME)) {
        member =
            responseSerializer.deserialize(RESPONSE_QNAME, reader, context);
        // A state object means the Response is a reference that is decoded later.
        if (member instanceof SOAPDeserializationState) {
          if (builder ==
            null) {
            builder =
                  new RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPBuilder();
          }
          // The builder sets member 0 when the reference resolves, and this state becomes the
          // return value.
          state =
              registerWithMemberState(instance, state, member, RESPONSE_INDEX,
                                      builder);

          isComplete = false;
        } else {
          instance.setResponse((Response) member);
        }
        reader.nextElementContent();
      } else {
        throw new DeserializationException("soap.unexpectedElementName",
                                           new Object[] { RESPONSE_QNAME,
                                                          elementName });
      }
    }
    // Any element after the first child fails this check for the wrapper's end.
    XMLReaderUtil.verifyReaderState(reader, reader.END);
    return isComplete ? (Object) instance : state;
  }

  /**
   * No-op override, so the wrapper element's own name is never compared.
   */
  protected void verifyName(XMLReader reader, javax.xml.namespace.QName name) throws Exception {}

  public void doSerializeAttributes(Object obj, XMLWriter writer,
                                    SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_ResponseStruct2 instance =
      (RalrozoTranslationWebService_FilterType_ResponseStruct2) obj;
  }

  public void doSerializeInstance(Object obj, XMLWriter writer,
                                  SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_ResponseStruct2 instance =
      (RalrozoTranslationWebService_FilterType_ResponseStruct2) obj;
    // Writes the wrapped value as a response element through the nested serializer.
    responseSerializer.serialize(instance.getResponse(), RESPONSE_QNAME, null,
                                 writer, context);
  }
}
