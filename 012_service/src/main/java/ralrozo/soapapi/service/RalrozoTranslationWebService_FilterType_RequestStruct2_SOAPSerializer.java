/*
 * Converts a wrapper containing one Request to SOAP-encoded XML and back. initialize resolves the
 * nested Request serializer. doDeserialize reads at most one child named request through that
 * serializer. doSerializeInstance writes the wrapped value under that name. When the child decodes
 * only to a pending reference state, the wrapper is registered with a builder so the field is
 * filled later, and that state is returned instead of the wrapper.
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

public class RalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer
    extends ObjectSerializerBase
    implements Initializable {
  /**
   * Required child name, no namespace; a mismatch raises a DeserializationException.
   */
  private static final javax.xml.namespace.QName REQUEST_QNAME =
    new javax.xml.namespace.QName("", "request");
  private static final javax.xml.namespace.QName REQUEST_TYPE_QNAME =
    new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2",
                                  "Request");
  /**
   * Must be filled by initialize before use; otherwise reading or writing fails on null.
   */
  private CombinedSerializer requestSerializer;
  /**
   * Tells the builder which member to set once a referenced value is decoded; there is only one.
   */
  private static final int REQUEST_INDEX = 0;

  public RalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type,
                                                                               boolean encodeType,
                                                                               boolean isNullable,
                                                                               java.lang.String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }

  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    // Finds the Request serializer for SOAP encoding and the given XML type, then casts it to
    // CombinedSerializer.
    requestSerializer =
      (CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/",
                                                  Request.class,
                                                  REQUEST_TYPE_QNAME);
  }

  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader,
                              SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_RequestStruct2 instance =
      new RalrozoTranslationWebService_FilterType_RequestStruct2();
    Object member = null;
    RalrozoTranslationWebService_FilterType_RequestStruct2_SOAPBuilder builder =
      null;
    boolean isComplete = true;
    // When the wrapper is empty the reader is already at END and the request remains null.
    reader.nextElementContent();
    javax.xml.namespace.QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      if (elementName.equals(REQUEST_QNAME)) {
        member =
            requestSerializer.deserialize(REQUEST_QNAME, reader, context);
        // A returned state rather than a Request signals a reference still waiting to be resolved.
        if (member instanceof SOAPDeserializationState) {
          if (builder ==
            null) {
            builder =
                  new RalrozoTranslationWebService_FilterType_RequestStruct2_SOAPBuilder();
          }
          // Member 0 is completed later by the builder; the method returns this state to the
          // caller.
          state =
              registerWithMemberState(instance, state, member, REQUEST_INDEX,
                                      builder);

          isComplete = false;
        } else {
          instance.setRequest((Request) member);
        }
        reader.nextElementContent();
      } else {
        throw new DeserializationException("soap.unexpectedElementName",
                                           new Object[] { REQUEST_QNAME,
                                                          elementName });
      }
    }
    // Throws if the reader is not on the wrapper's closing tag, for example when extra children
    // follow.
    XMLReaderUtil.verifyReaderState(reader, reader.END);
    return isComplete ? (Object) instance : state;
  }

  /**
   * Casts the argument and emits no attributes.
   */
  public void doSerializeAttributes(Object obj, XMLWriter writer,
                                    SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterType_RequestStruct2) obj;
  }

  public void doSerializeInstance(Object obj, XMLWriter writer,
                                  SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterType_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterType_RequestStruct2) obj;
    requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null,
                                writer, context);
  }
}
