/*
 * Converts a translation request wrapper to and from SOAP-encoded XML that has one child element,
 * request. initialize must fetch the Request serializer before any read or write. doDeserialize
 * returns the filled wrapper, or the pending state when the child is not yet available.
 * doSerializeInstance writes only that child.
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

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer extends ObjectSerializerBase implements Initializable {
  /**
   * The unqualified element name, which reading checks and writing emits.
   */
  private static final QName REQUEST_QNAME = new QName("", "request");
  private static final QName REQUEST_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Request");
  private CombinedSerializer requestSerializer;
  private static final int REQUEST_INDEX = 0;
  
  public RalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }
  
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    // Fetched from the registry by encoding style, class and XML type, and cast to
    // CombinedSerializer.
    requestSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", Request.class, REQUEST_TYPE_QNAME);
  }
  
  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_RequestStruct2 instance = new RalrozoTranslationWebService_Translate_RequestStruct2();
    RalrozoTranslationWebService_Translate_RequestStruct2_SOAPBuilder builder = null;
    boolean isComplete = true;
    reader.nextElementContent();
    QName elementName = reader.getName();
    // An empty wrapper skips this block and yields an instance whose request is null.
    if (reader.getState() == XMLReader.START) {
      if (!elementName.equals(REQUEST_QNAME))
        throw new DeserializationException("soap.unexpectedElementName", new Object[] { REQUEST_QNAME, elementName }); 
      Object member = requestSerializer.deserialize(REQUEST_QNAME, reader, context);
      // An unresolved child comes back as a deserialization state. The wrapper is registered
      // against it at REQUEST_INDEX, isComplete turns false, and the state is returned in place of
      // the instance.
      if (member instanceof SOAPDeserializationState) {
        if (builder == null)
          builder = new RalrozoTranslationWebService_Translate_RequestStruct2_SOAPBuilder(); 
        state = registerWithMemberState(instance, state, member, REQUEST_INDEX, builder);
        isComplete = false;
      } else {
        instance.setRequest((Request)member);
      } 
      // Moves past the child so the end-tag check below sees the wrapper's close.
      reader.nextElementContent();
    } 
    // Any element after request leaves the reader off its end tag, and this call throws.
    XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
    return isComplete ? instance : state;
  }
  
  public void doSerializeAttributes(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_RequestStruct2 instance = (RalrozoTranslationWebService_Translate_RequestStruct2)obj;
  }
  
  public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_RequestStruct2 instance = (RalrozoTranslationWebService_Translate_RequestStruct2)obj;
    // The element is written even when getRequest returns whatever value it holds, null included.
    // Nothing here skips it.
    requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null, writer, context);
  }
}
