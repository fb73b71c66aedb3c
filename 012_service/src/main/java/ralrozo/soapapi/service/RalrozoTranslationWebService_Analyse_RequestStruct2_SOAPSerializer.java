/*
 * Converts a RalrozoTranslationWebService_Analyse_RequestStruct2 to and from SOAP-encoded XML. The
 * wrapper has one member, a Request, held under the element name request. initialize looks up the
 * Request serializer from the registry, and it must run before reading or writing because
 * requestSerializer stays null until then. doDeserialize reads the optional request child through
 * that serializer, and doSerializeInstance writes it back through the same serializer.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;

public class RalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer
	extends ObjectSerializerBase
	implements Initializable 
{
	
	/**
	 * The element name has an empty namespace, so only an unqualified request child matches during
	 * reading.
	 */
	private final static javax.xml.namespace.QName REQUEST_QNAME = new javax.xml.namespace.QName("", "request");
	private final static javax.xml.namespace.QName REQUEST_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Request");
	private com.sun.xml.rpc.encoding.CombinedSerializer requestSerializer;
	private static final int REQUEST_INDEX = 0;

	public RalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer(
	        javax.xml.namespace.QName type,
	        boolean encodeType,
	        boolean isNullable,
	        String encodingStyle) {
		super(type, encodeType, isNullable, encodingStyle);
	}

	public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws Exception {
		requestSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer(
			"http://schemas.xmlsoap.org/soap/encoding/", 
			ralrozo.soapapi.service.Request.class,
			REQUEST_TYPE_QNAME);
	}

	public Object doDeserialize(
		com.sun.xml.rpc.encoding.SOAPDeserializationState state,
		com.sun.xml.rpc.streaming.XMLReader reader,
		com.sun.xml.rpc.encoding.SOAPDeserializationContext context) 
	throws java.lang.Exception 
	{
		RalrozoTranslationWebService_Analyse_RequestStruct2 instance = new RalrozoTranslationWebService_Analyse_RequestStruct2();
		RalrozoTranslationWebService_Analyse_RequestStruct2_SOAPBuilder builder = null;
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
		Object member;

		reader.nextElementContent();

		elementName = reader.getName();
		// If the wrapper has no child, the reader is already at its end tag, this block is skipped
		// and request stays null. Any other child name throws soap.unexpectedElementName instead
		// of being ignored.
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START) {
			if(!elementName.equals(REQUEST_QNAME))
				throw new com.sun.xml.rpc.encoding.DeserializationException(
					"soap.unexpectedElementName", new Object[] { REQUEST_QNAME, elementName });
			member = requestSerializer.deserialize(REQUEST_QNAME, reader, context);
			// A SOAPDeserializationState means the Request is not available yet. The builder and
			// REQUEST_INDEX are registered so the value is set on instance later, and the method
			// returns the state instead of the instance.
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new RalrozoTranslationWebService_Analyse_RequestStruct2_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, REQUEST_INDEX, builder);
                isComplete = false;
			} else {
				instance.setRequest((ralrozo.soapapi.service.Request)member);
			}
			// Moves past the request element so the END check below sees the wrapper's closing
			// tag.
			reader.nextElementContent();
		}

		com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);

		return isComplete ? (Object)instance : (Object)state;	}
	
	public void doSerializeAttributes(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	// Only the cast happens here; no XML attributes are written for this type.
	   	RalrozoTranslationWebService_Analyse_RequestStruct2 instance = (RalrozoTranslationWebService_Analyse_RequestStruct2)obj;

	}

	public void doSerializeInstance(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	RalrozoTranslationWebService_Analyse_RequestStruct2 instance = (RalrozoTranslationWebService_Analyse_RequestStruct2)obj;

			requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null, writer, context);
	}

}
