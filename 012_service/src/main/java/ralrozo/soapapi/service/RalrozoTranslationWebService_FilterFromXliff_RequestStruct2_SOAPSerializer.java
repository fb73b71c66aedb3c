/*
 * Converts a wrapper object that holds one Request to and from SOAP-encoded XML. initialize
 * fetches the nested Request serializer, and both directions then delegate to it. doDeserialize
 * reads the single child element named request. doSerializeInstance writes the value back under
 * that name. If the nested value is an unresolved reference, the wrapper is handed to a builder
 * and the pending state is returned instead of the object.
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

public class RalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer
    extends ObjectSerializerBase
    implements Initializable {
  /**
   * Child element name in the empty namespace; any other first child makes deserialization throw.
   */
  private static final javax.xml.namespace.QName REQUEST_QNAME =
    new javax.xml.namespace.QName("", "request");
  private static final javax.xml.namespace.QName REQUEST_TYPE_QNAME =
    new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2",
                                  "Request");
  /**
   * Null until initialize runs, so initialize must be called before any read or write.
   */
  private CombinedSerializer requestSerializer;
  /**
   * Slot the builder fills once a forward reference resolves; zero because the wrapper has one
   * member.
   */
  private static final int REQUEST_INDEX = 0;

  public RalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type,
                                                                                    boolean encodeType,
                                                                                    boolean isNullable,
                                                                                    java.lang.String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }

  /**
   * The lookup key is the SOAP encoding URI, the Request class and its XML type; the cast assumes
   * the registry returns a CombinedSerializer.
   */
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    requestSerializer =
      (CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/",
                                                  Request.class,
                                                  REQUEST_TYPE_QNAME);
  }

  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader,
                              SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterFromXliff_RequestStruct2 instance =
      new RalrozoTranslationWebService_FilterFromXliff_RequestStruct2();
    Object member = null;
    RalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPBuilder builder =
      null;
    boolean isComplete = true;
    // For an empty wrapper this lands on the end tag, the START test fails, and an instance with a
    // null request is returned.
    reader.nextElementContent();
    javax.xml.namespace.QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      if (elementName.equals(REQUEST_QNAME)) {
        member =
            requestSerializer.deserialize(REQUEST_QNAME, reader, context);
        // A state object in place of a Request means the value is a reference not yet resolved, so
        // the member cannot be set now.
        if (member instanceof SOAPDeserializationState) {
          if (builder ==
            null) {
            builder =
                  new RalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPBuilder();
          }
          // The builder will set member 0 once the reference resolves, and the returned state
          // replaces the caller's.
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
    // A second child element leaves the reader off END, so this check fails.
    XMLReaderUtil.verifyReaderState(reader, reader.END);
    return isComplete ? (Object) instance : state;
  }

  /**
   * Only casts, so a wrong argument type fails here; no attributes are written.
   */
  public void doSerializeAttributes(Object obj, XMLWriter writer,
                                    SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterFromXliff_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterFromXliff_RequestStruct2) obj;
  }

  public void doSerializeInstance(Object obj, XMLWriter writer,
                                  SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterFromXliff_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterFromXliff_RequestStruct2) obj;
    requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null,
                                writer, context);
  }
}
