/*
 * Converts a translation response wrapper to and from SOAP-encoded XML built around a single
 * response child. initialize has to run first to obtain the Response serializer that both
 * directions use. Reading either stores the decoded child or, when it is not ready yet, hands back
 * a pending state linked to the new wrapper. Writing emits the child alone.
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

public class RalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer extends ObjectSerializerBase implements Initializable {
  /**
   * Matched against the child's name with an empty namespace, so a namespaced response element is
   * rejected.
   */
  private static final QName RESPONSE_QNAME = new QName("", "response");
  private static final QName RESPONSE_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Response");
  /**
   * Set only by initialize. Calls made before that find it null.
   */
  private CombinedSerializer responseSerializer;
  private static final int RESPONSE_INDEX = 0;
  
  public RalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }
  
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    responseSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", Response.class, RESPONSE_TYPE_QNAME);
  }
  
  public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_ResponseStruct2 instance = new RalrozoTranslationWebService_Translate_ResponseStruct2();
    RalrozoTranslationWebService_Translate_ResponseStruct2_SOAPBuilder builder = null;
    boolean isComplete = true;
    // Advances from the wrapper's start tag to its first child, or to its end tag if there is no
    // child.
    reader.nextElementContent();
    QName elementName = reader.getName();
    if (reader.getState() == XMLReader.START) {
      // The error carries the expected and actual names, in that order.
      if (!elementName.equals(RESPONSE_QNAME))
        throw new DeserializationException("soap.unexpectedElementName", new Object[] { RESPONSE_QNAME, elementName }); 
      Object member = responseSerializer.deserialize(RESPONSE_QNAME, reader, context);
      // For example, a child that refers to a value defined later returns a state. Slot
      // RESPONSE_INDEX of this instance is then tied to that state via the builder, and the method
      // returns the state.
      if (member instanceof SOAPDeserializationState) {
        if (builder == null)
          builder = new RalrozoTranslationWebService_Translate_ResponseStruct2_SOAPBuilder(); 
        state = registerWithMemberState(instance, state, member, RESPONSE_INDEX, builder);
        isComplete = false;
      } else {
        instance.setResponse((Response)member);
      } 
      reader.nextElementContent();
    } 
    XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
    // Returns the instance only when every member was set directly.
    return isComplete ? instance : state;
  }
  
  public void doSerializeAttributes(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_ResponseStruct2 instance = (RalrozoTranslationWebService_Translate_ResponseStruct2)obj;
  }
  
  public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_Translate_ResponseStruct2 instance = (RalrozoTranslationWebService_Translate_ResponseStruct2)obj;
    // The null argument means no callback is passed. The child is written under RESPONSE_QNAME.
    responseSerializer.serialize(instance.getResponse(), RESPONSE_QNAME, null, writer, context);
  }
  
  // The outer element name is accepted without checking.
  protected void verifyName(XMLReader reader, QName expectedName) throws Exception {}
}
