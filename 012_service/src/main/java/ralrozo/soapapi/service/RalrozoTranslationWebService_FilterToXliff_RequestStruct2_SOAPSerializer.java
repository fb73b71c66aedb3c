/*
 * Maps a wrapper holding a single Request between Java and SOAP-encoded XML. Once initialize has
 * obtained the nested Request serializer, doDeserialize consumes one optional child called
 * request. doSerializeInstance writes the wrapped Request out again under that name. A nested
 * value that is still an unresolved reference is registered with a builder, and the method returns
 * the pending deserialization state in place of the object.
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

public class RalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer
    extends ObjectSerializerBase
    implements Initializable {
  /**
   * Name the only child element must have; it has an empty namespace URI.
   */
  private static final javax.xml.namespace.QName REQUEST_QNAME =
    new javax.xml.namespace.QName("", "request");
  private static final javax.xml.namespace.QName REQUEST_TYPE_QNAME =
    new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2",
                                  "Request");
  /**
   * Set by initialize; calling either direction earlier would dereference null.
   */
  private CombinedSerializer requestSerializer;
  /**
   * Index the builder fills for the sole member when a deferred reference resolves.
   */
  private static final int REQUEST_INDEX = 0;

  public RalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type,
                                                                                  boolean encodeType,
                                                                                  boolean isNullable,
                                                                                  java.lang.String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }

  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    // Asks the registry for the SOAP-encoding serializer of Request with its XML type; the result
    // is cast to CombinedSerializer.
    requestSerializer =
      (CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/",
                                                  Request.class,
                                                  REQUEST_TYPE_QNAME);
  }

  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader,
                              SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterToXliff_RequestStruct2 instance =
      new RalrozoTranslationWebService_FilterToXliff_RequestStruct2();
    Object member = null;
    RalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPBuilder builder =
      null;
    boolean isComplete = true;
    // An empty wrapper puts the reader on END, so the branch is skipped and the request stays
    // null.
    reader.nextElementContent();
    javax.xml.namespace.QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      if (elementName.equals(REQUEST_QNAME)) {
        member =
            requestSerializer.deserialize(REQUEST_QNAME, reader, context);
        // A state result marks a Request not yet available, for example one defined elsewhere in
        // the message.
        if (member instanceof SOAPDeserializationState) {
          if (builder ==
            null) {
            builder =
                  new RalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPBuilder();
          }
          // The builder records member 0 for later assignment; the updated state is what the
          // caller gets back.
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
    // Rejects any content after the one child, since the reader must now be at the wrapper's end.
    XMLReaderUtil.verifyReaderState(reader, reader.END);
    return isComplete ? (Object) instance : state;
  }

  /**
   * Nothing is written as attributes; the cast alone checks the argument type.
   */
  public void doSerializeAttributes(Object obj, XMLWriter writer,
                                    SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterToXliff_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterToXliff_RequestStruct2) obj;
  }

  public void doSerializeInstance(Object obj, XMLWriter writer,
                                  SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_FilterToXliff_RequestStruct2 instance =
      (RalrozoTranslationWebService_FilterToXliff_RequestStruct2) obj;
    requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null,
                                writer, context);
  }
}
