/*
 * Converts the TermExtract request wrapper to and from SOAP-encoded XML; its one member is a
 * Request carried as an unqualified request element. initialize looks up the Request serializer by
 * class and type QName, and both directions delegate the member to it. Reading takes at most one
 * child element; when that member cannot be completed yet, the half-built instance is registered
 * with the member's state and that state is returned in place of the instance.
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
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer
  extends ObjectSerializerBase
  implements Initializable {
  private static final javax.xml.namespace.QName requestQName = new javax.xml.namespace.QName("", "request");
  private static final javax.xml.namespace.QName requestTypeQName = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Request");
  /**
   * Null until initialize runs; both doSerializeInstance and doDeserialize dereference it.
   */
  private com.sun.xml.rpc.encoding.CombinedSerializer requestSerializer;
  /**
   * Identifies the request member when the instance is registered against a pending member state.
   */
  private static final int REQUEST_INDEX = 0;

  public RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
    super(type, encodeType, isNullable, encodingStyle);
  }
  
  public void initialize(InternalTypeMappingRegistry registry) throws Exception {
    
    requestSerializer = (
      (CombinedSerializer) registry.getSerializer(
      SOAPConstants.URI_ENCODING,
      ralrozo.soapapi.service.Request.class,
      requestTypeQName));
  }
  
  public Object doDeserialize(SOAPDeserializationState  state, XMLReader reader, SOAPDeserializationContext 
    context) throws Exception {
    
    RalrozoTranslationWebService_TermExtract_RequestStruct2    instance =
      new RalrozoTranslationWebService_TermExtract_RequestStruct2();
    RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPBuilder
      builder = null;
    boolean isComplete = true;
    QName elementName;
    reader.nextElementContent();
    elementName = reader.getName();
    // With no child element the request stays unset and only the end check below runs; for example
    // a TermExtract element with no children yields an instance with no request.
    if (reader.getState() == XMLReader.START) {
      // Any other first child, such as one with a namespace, fails before the member serializer is
      // used.
      if (!elementName.equals(requestQName)) {
        throw new DeserializationException(
          "soap.unexpectedElementName",
          new Object[] { requestQName, elementName });
      }
      Object member = requestSerializer.deserialize(requestQName, reader, 
        context);
      // A SOAPDeserializationState here means the Request is not finished yet, so the instance is
      // tied to that state and its request is filled in later through the builder.
      if (member instanceof SOAPDeserializationState) {
        if (builder == null) {
          builder = new RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPBuilder();
        }
        state = registerWithMemberState(
          instance, state, member, REQUEST_INDEX, builder);
        isComplete = false;
      } else {
        instance.setRequest((ralrozo.soapapi.service.Request)member);
      }
      // Steps past the request element so the check below sees the wrapper's end; a second child
      // would fail there.
      reader.nextElementContent();
    }
    XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
    
    return (isComplete ? (Object) instance : (Object) state);
  }
  
  /**
   * Writes no attributes, since the wrapper's only member is an element.
   */
  public void doSerializeAttributes(Object obj, 
                                    XMLWriter writer, 
                                    SOAPSerializationContext context) throws Exception {
    RalrozoTranslationWebService_TermExtract_RequestStruct2    instance =
      (RalrozoTranslationWebService_TermExtract_RequestStruct2) obj;
    
  }
  
  public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context)
    throws Exception {
    RalrozoTranslationWebService_TermExtract_RequestStruct2    instance =
      (RalrozoTranslationWebService_TermExtract_RequestStruct2) obj;
    // A null request is handed to requestSerializer as is; Request is registered as nullable.
    requestSerializer.serialize(
      instance.getRequest(), requestQName, null, writer, context);
  }
}
