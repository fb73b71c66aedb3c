/*
 * Reads and writes a Response as SOAP-encoded XML made of optional infotype, requestid and option
 * children, in that fixed order. initialize looks up the string and Option-array serializers and
 * must run before doDeserialize or doSerializeInstance, which use them. During reading, any member
 * that comes back pending is registered with a Response_SOAPBuilder under its index. The method
 * then returns the deserialization state, which later fills the Response through that builder's
 * setMember.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;

public class Response_SOAPSerializer
	extends ObjectSerializerBase
	implements Initializable 
{
	
	private final static javax.xml.namespace.QName INFOTYPE_QNAME = new javax.xml.namespace.QName("", "infotype");
	private final static javax.xml.namespace.QName STRING_TYPE_QNAME = com.sun.xml.rpc.wsdl.document.schema.SchemaConstants.QNAME_TYPE_STRING;
	private com.sun.xml.rpc.encoding.CombinedSerializer stringSerializer;
	private final static javax.xml.namespace.QName REQUESTID_QNAME = new javax.xml.namespace.QName("", "requestid");
	private final static javax.xml.namespace.QName OPTION_QNAME = new javax.xml.namespace.QName("", "option");
	private final static javax.xml.namespace.QName ARRAY_OF_OPTION_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "ArrayOfOption");
	private com.sun.xml.rpc.encoding.CombinedSerializer optionArraySerializer;
	/**
	 * These must equal the indexes in Response_SOAPBuilder's switch; otherwise a pending value
	 * would be written into the wrong property or rejected.
	 */
	private static final int INFOTYPE_INDEX = 0;
	private static final int REQUESTID_INDEX = 1;
	private static final int OPTION_INDEX = 2;

	public Response_SOAPSerializer(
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
		Response instance = new Response();
		Response_SOAPBuilder builder = null;
        // Stays true only while every member is set directly. One pending member flips it and
        // changes the return value.
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
		Object member;

		// Steps from the Response element's start tag onto its first child or its end tag.
		reader.nextElementContent();

		elementName = reader.getName();
		// Missing members are allowed. With only <option/> present, both string checks fail,
		// infotype and requestid stay null, and the third check reads option.
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(INFOTYPE_QNAME)) {
			member = stringSerializer.deserialize(INFOTYPE_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new Response_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, INFOTYPE_INDEX, builder);
                isComplete = false;
			} else {
				instance.setInfotype((String)member);
			}
			// Moving past the consumed element lets the next check see the following sibling.
			reader.nextElementContent();
		}

		elementName = reader.getName();
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(REQUESTID_QNAME)) {
			member = stringSerializer.deserialize(REQUESTID_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new Response_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, REQUESTID_INDEX, builder);
                isComplete = false;
			} else {
				instance.setRequestid((String)member);
			}
			reader.nextElementContent();
		}

		elementName = reader.getName();
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(OPTION_QNAME)) {
			member = optionArraySerializer.deserialize(OPTION_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new Response_SOAPBuilder();
				}
				// The returned state replaces state, is passed into any later registration, and is
				// returned at the end.
				state = registerWithMemberState(instance, state, member, OPTION_INDEX, builder);
                isComplete = false;
			} else {
				instance.setOption((ralrozo.soapapi.service.Option[])(ralrozo.soapapi.service.Option[])member);
			}
			reader.nextElementContent();
		}

		// Anything other than the closing tag here, such as a repeated infotype after option,
		// fails this check.
		com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);

		return isComplete ? (Object)instance : (Object)state;	}
	
	public void doSerializeAttributes(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	Response instance = (Response)obj;

	}

	public void doSerializeInstance(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	Response instance = (Response)obj;

			// Writes the three children in the order doDeserialize checks them; swapping these
			// lines would produce messages this class cannot read back.
			stringSerializer.serialize(instance.getInfotype(), INFOTYPE_QNAME, null, writer, context);
			stringSerializer.serialize(instance.getRequestid(), REQUESTID_QNAME, null, writer, context);
			optionArraySerializer.serialize(instance.getOption(), OPTION_QNAME, null, writer, context);
	}

}
