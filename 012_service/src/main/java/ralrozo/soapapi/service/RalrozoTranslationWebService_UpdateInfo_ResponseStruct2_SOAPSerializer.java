/*
 * Converts an update-info response wrapper to and from SOAP-encoded XML whose one child, response,
 * has the encoded type Response. initialize has to supply that type's serializer before use.
 * Reading returns the finished wrapper, or a state linked to it when the child's value is still
 * pending. Writing delegates the child to the same serializer.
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

public class RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer extends ObjectSerializerBase implements Initializable {
  /**
   * Unqualified child name, used both to check incoming XML and to name the written element.
   */
  private static final QName RESPONSE_QNAME = new QName("", "response");
  private static final QName RESPONSE_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Response");
  /**
   * Assigned in initialize. Read and write both depend on it.
   */
  private CombinedSerializer responseSerializer;
  private static final int RESPONSE_INDEX = 0;
  
  public RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }
  
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    responseSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", Response.class, RESPONSE_TYPE_QNAME);
  }
  
  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_UpdateInfo_ResponseStruct2 instance = new RalrozoTranslationWebService_UpdateInfo_ResponseStruct2();
    RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPBuilder builder = null;
    boolean isComplete = true;
    // Moves to the first child or, when the wrapper is empty, to its end tag.
    reader.nextElementContent();
    QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      // For example, a child named result instead of response throws here with both names in the
      // message.
      if (!elementName.equals(RESPONSE_QNAME))
        throw new DeserializationException("soap.unexpectedElementName", new Object[] { RESPONSE_QNAME, elementName }); 
      Object member = responseSerializer.deserialize(RESPONSE_QNAME, reader, context);
      // An unresolved Response comes back as a state. This instance is registered against it at
      // RESPONSE_INDEX, and the caller receives the state.
      if (member instanceof SOAPDeserializationState) {
        if (builder == null)
          builder = new RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPBuilder(); 
        state = registerWithMemberState(instance, state, member, RESPONSE_INDEX, builder);
        isComplete = false;
      } else {
        instance.setResponse((Response)member);
      } 
      reader.nextElementContent();
    } 
    // Throws unless the next event is the wrapper's end tag.
    XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
    return isComplete ? instance : state;
  }
  
  public void doSerializeAttributes(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    // Only casts the object, so a wrong type fails here and no attributes are written.
    RalrozoTranslationWebService_UpdateInfo_ResponseStruct2 instance = (RalrozoTranslationWebService_UpdateInfo_ResponseStruct2)obj;
  }
  
  public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_UpdateInfo_ResponseStruct2 instance = (RalrozoTranslationWebService_UpdateInfo_ResponseStruct2)obj;
    responseSerializer.serialize(instance.getResponse(), RESPONSE_QNAME, null, writer, context);
  }
  
  // The outer element name is accepted without checking.
  protected void verifyName(XMLReader reader, QName expectedName) throws Exception {}
}
