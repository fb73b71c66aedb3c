/*
 * Maps Request to and from SOAP-encoded XML as two optional children: requestid as a string,
 * followed by option as an Option array. initialize fetches both sub-serializers from the registry
 * and must be called before any reading or writing. doDeserialize and doSerializeInstance use this
 * fixed order. When a member's value is still pending, a Request_SOAPBuilder takes it over and a
 * deserialization state is returned in place of the Request.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;

public class Request_SOAPSerializer
	extends ObjectSerializerBase
	implements Initializable 
{
	
	private final static javax.xml.namespace.QName REQUESTID_QNAME = new javax.xml.namespace.QName("", "requestid");
	private final static javax.xml.namespace.QName STRING_TYPE_QNAME = com.sun.xml.rpc.wsdl.document.schema.SchemaConstants.QNAME_TYPE_STRING;
	private com.sun.xml.rpc.encoding.CombinedSerializer stringSerializer;
	private final static javax.xml.namespace.QName OPTION_QNAME = new javax.xml.namespace.QName("", "option");
	private final static javax.xml.namespace.QName ARRAY_OF_OPTION_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "ArrayOfOption");
	private com.sun.xml.rpc.encoding.CombinedSerializer optionArraySerializer;
	/**
	 * Positions 0 and 1 identify requestid and option when a pending value is registered, and they
	 * follow the element order.
	 */
	private static final int REQUESTID_INDEX = 0;
	private static final int OPTION_INDEX = 1;

	public Request_SOAPSerializer(
	        javax.xml.namespace.QName type,
	        boolean encodeType,
	        boolean isNullable,
	        String encodingStyle) {
		super(type, encodeType, isNullable, encodingStyle);
	}

	public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws Exception {
		stringSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer(
			"http://schemas.xmlsoap.org/soap/encoding/", 
			java.lang.String.class,
			STRING_TYPE_QNAME);
		optionArraySerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer(
			"http://schemas.xmlsoap.org/soap/encoding/", 
			ralrozo.soapapi.service.Option[].class,
			ARRAY_OF_OPTION_TYPE_QNAME);
	}

	public Object doDeserialize(
		com.sun.xml.rpc.encoding.SOAPDeserializationState state,
		com.sun.xml.rpc.streaming.XMLReader reader,
		com.sun.xml.rpc.encoding.SOAPDeserializationContext context) 
	throws java.lang.Exception 
	{
		Request instance = new Request();
		Request_SOAPBuilder builder = null;
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
		Object member;

		// Moves from the Request element's own start tag to its first child, or to its end tag if
		// the element is empty.
		reader.nextElementContent();

		elementName = reader.getName();
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(REQUESTID_QNAME)) {
			member = stringSerializer.deserialize(REQUESTID_QNAME, reader, context);
			// A pending requestid leaves instance incomplete. The builder is created at most once
			// and is reused if option is pending too.
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new Request_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, REQUESTID_INDEX, builder);
                isComplete = false;
			} else {
				instance.setRequestid((String)member);
			}
			reader.nextElementContent();
		}

		elementName = reader.getName();
		// If requestid was absent, the reader still sits on the first child, so option is tested
		// against that same element.
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(OPTION_QNAME)) {
			member = optionArraySerializer.deserialize(OPTION_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new Request_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, OPTION_INDEX, builder);
                isComplete = false;
			} else {
				instance.setOption((ralrozo.soapapi.service.Option[])(ralrozo.soapapi.service.Option[])member);
			}
			reader.nextElementContent();
		}

		// An extra or reordered child, such as option before requestid, is still at START here and
		// fails this check.
		com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);

		// The caller gets either the filled Request or, if any member is pending, the state that
		// will complete it.
		return isComplete ? (Object)instance : (Object)state;	}
	
	public void doSerializeAttributes(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	Request instance = (Request)obj;

	}

	public void doSerializeInstance(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	Request instance = (Request)obj;

			stringSerializer.serialize(instance.getRequestid(), REQUESTID_QNAME, null, writer, context);
			optionArraySerializer.serialize(instance.getOption(), OPTION_QNAME, null, writer, context);
	}

}
