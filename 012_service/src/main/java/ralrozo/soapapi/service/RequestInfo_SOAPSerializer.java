/*
 * Maps RequestInfo to and from SOAP-encoded XML as up to three optional child elements: infotype
 * and requestid as strings, then option as an Option array. initialize must run first to fetch the
 * string and Option-array serializers, which stay null until then. doDeserialize matches the
 * children strictly in that order, and doSerializeInstance writes them in the same order, so
 * changing the order on one side breaks round trips. A member that a sub-serializer cannot resolve
 * yet is handed to a RequestInfo_SOAPBuilder, and the method then returns a deserialization state
 * instead of the object.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;

public class RequestInfo_SOAPSerializer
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
	 * These positions are passed with each pending member to registerWithMemberState so the later
	 * value reaches the right property.
	 */
	private static final int INFOTYPE_INDEX = 0;
	private static final int REQUESTID_INDEX = 1;
	private static final int OPTION_INDEX = 2;

	public RequestInfo_SOAPSerializer(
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
		RequestInfo instance = new RequestInfo();
		// The builder is created lazily, only when the first member comes back pending, and one
		// builder serves all three members.
		RequestInfo_SOAPBuilder builder = null;
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
		Object member;

		reader.nextElementContent();

		elementName = reader.getName();
		// Each child is optional. A missing or differently named element leaves the property null
		// and does not move the reader, so the next check sees the same element. For example, the
		// content <requestid/><option/> skips infotype and fills requestid and option.
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(INFOTYPE_QNAME)) {
			member = stringSerializer.deserialize(INFOTYPE_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new RequestInfo_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, INFOTYPE_INDEX, builder);
                isComplete = false;
			} else {
				instance.setInfotype((String)member);
			}
			reader.nextElementContent();
		}

		elementName = reader.getName();
		if(reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START &&
			elementName.equals(REQUESTID_QNAME)) {
			member = stringSerializer.deserialize(REQUESTID_QNAME, reader, context);
			if(member instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
				if(builder == null) {
					builder = new RequestInfo_SOAPBuilder();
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
					builder = new RequestInfo_SOAPBuilder();
				}
				state = registerWithMemberState(instance, state, member, OPTION_INDEX, builder);
                isComplete = false;
			} else {
				instance.setOption((ralrozo.soapapi.service.Option[])(ralrozo.soapapi.service.Option[])member);
			}
			reader.nextElementContent();
		}

		// A child in the wrong order is rejected here. For <option/><requestid/>, option is read,
		// and the reader then sits on the requestid start tag instead of the END state this check
		// requires.
		com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);

		return isComplete ? (Object)instance : (Object)state;	}
	
	public void doSerializeAttributes(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	// Only the cast happens here; RequestInfo has no XML attributes, so nothing is written.
	   	RequestInfo instance = (RequestInfo)obj;

	}

	public void doSerializeInstance(
		Object obj,
		com.sun.xml.rpc.streaming.XMLWriter writer,
		com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws Exception {
	   	RequestInfo instance = (RequestInfo)obj;

			// Each property is passed to its serializer whether or not it is null, in the same
			// order doDeserialize expects.
			stringSerializer.serialize(instance.getInfotype(), INFOTYPE_QNAME, null, writer, context);
			stringSerializer.serialize(instance.getRequestid(), REQUESTID_QNAME, null, writer, context);
			optionArraySerializer.serialize(instance.getOption(), OPTION_QNAME, null, writer, context);
	}

}
