/*
 * Converts an update-info request wrapper to and from SOAP-encoded XML that has one child element,
 * request, whose encoded type is RequestInfo. initialize must first fetch the RequestInfo
 * serializer used by both directions. doDeserialize produces either the filled wrapper or a
 * pending state when the child is still unresolved.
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

public class RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer extends ObjectSerializerBase implements Initializable {
  /**
   * Element name request, while the type is RequestInfo. The two QNames are distinct and are used
   * for matching and for lookup respectively.
   */
  private static final QName REQUEST_QNAME = new QName("", "request");
  private static final QName REQUEST_INFO_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "RequestInfo");
  private CombinedSerializer requestInfoSerializer;
  private static final int REQUEST_INDEX = 0;
  
  public RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }
  
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    // Looked up by encoding style, RequestInfo class and XML type, then cast to
    // CombinedSerializer.
    requestInfoSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", RequestInfo.class, REQUEST_INFO_TYPE_QNAME);
  }
  
  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_UpdateInfo_RequestStruct2 instance = new RalrozoTranslationWebService_UpdateInfo_RequestStruct2();
    RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPBuilder builder = null;
    boolean isComplete = true;
    reader.nextElementContent();
    QName elementName = reader.getName();
    // Only a start tag counts as a child. An empty wrapper keeps request null.
    if (reader.getState() == XMLReader.START) {
      if (!elementName.equals(REQUEST_QNAME))
        throw new DeserializationException("soap.unexpectedElementName", new Object[] { REQUEST_QNAME, elementName }); 
      Object member = requestInfoSerializer.deserialize(REQUEST_QNAME, reader, context);
      // A pending state is registered at REQUEST_INDEX with a builder created here. isComplete
      // becomes false so the state is returned.
      if (member instanceof SOAPDeserializationState) {
        if (builder == null)
          builder = new RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPBuilder(); 
        state = registerWithMemberState(instance, state, member, REQUEST_INDEX, builder);
        isComplete = false;
      } else {
        // The direct case, where the child was fully decoded in place.
        instance.setRequest((RequestInfo)member);
      } 
      reader.nextElementContent();
    } 
    // Requires the wrapper's end tag next, so extra siblings after request cause an exception.
    XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
    return isComplete ? instance : state;
  }
  
  public void doSerializeAttributes(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_UpdateInfo_RequestStruct2 instance = (RalrozoTranslationWebService_UpdateInfo_RequestStruct2)obj;
  }
  
  public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_UpdateInfo_RequestStruct2 instance = (RalrozoTranslationWebService_UpdateInfo_RequestStruct2)obj;
    // Writes only the request child. doSerializeAttributes adds nothing before it.
    requestInfoSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null, writer, context);
  }
}
