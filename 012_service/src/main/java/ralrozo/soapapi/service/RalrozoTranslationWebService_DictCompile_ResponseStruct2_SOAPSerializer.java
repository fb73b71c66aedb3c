/*
 * Converts the DictCompile response wrapper to and from SOAP-encoded XML, delegating its single
 * response member to the serializer registered for the Response type. initialize must run before
 * use, since the member serializer it fetches is what doDeserialize and doSerializeInstance call.
 * When the member value arrives as an unresolved reference, the instance is registered with a
 * builder and the deserialization state is returned until the reference is filled in.
 */
package ralrozo.soapapi.service;

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer extends com.sun.xml.rpc.encoding.ObjectSerializerBase implements com.sun.xml.rpc.encoding.Initializable {
    /**
     * Child element name checked on input and written on output; it has no namespace.
     */
    private static final javax.xml.namespace.QName ns1_response_QNAME = new javax.xml.namespace.QName("", "response");
    private static final javax.xml.namespace.QName ns2_Response_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Response");
    /**
     * Set only by initialize.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer ns2_myResponse_SOAPSerializer;
    /**
     * Member slot the builder uses to place a value that resolves later.
     */
    private static final int myRESPONSE_INDEX = 0;

    public RalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer(javax.xml.namespace.QName type, boolean encodeType, boolean isNullable, java.lang.String encodingStyle) {
	super(type, encodeType, isNullable, encodingStyle);
    }

    public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws java.lang.Exception {
	ns2_myResponse_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.Response.class, ns2_Response_TYPE_QNAME);
    }

    public java.lang.Object doDeserialize(com.sun.xml.rpc.encoding.SOAPDeserializationState state, com.sun.xml.rpc.streaming.XMLReader reader, com.sun.xml.rpc.encoding.SOAPDeserializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2 instance = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2();
	boolean isComplete = true;
	RalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPBuilder sb = null;
	// Moves to the first child element, or to the wrapper end tag when the wrapper is empty.
	reader.nextElementContent();
	javax.xml.namespace.QName elementName = reader.getName();
	// An empty wrapper skips this block and yields an instance whose response is null.
	if (reader.getState()==com.sun.xml.rpc.streaming.XMLReader.START)
	{
	    if (!elementName.equals(ns1_response_QNAME)) {
		throw new com.sun.xml.rpc.encoding.DeserializationException("soap.unexpectedElementName", new Object[] { ns1_response_QNAME, elementName });
	    }
            Object value = ns2_myResponse_SOAPSerializer.deserialize(ns1_response_QNAME, reader, context);

	    // A returned state object means the member points at a value not yet read; the method then
	    // returns that state and the instance is completed when the value resolves.
	    if (value instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
		if (sb == null) {
		    sb = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPBuilder();
		}
		state = registerWithMemberState(instance, state, value, myRESPONSE_INDEX, sb);
		isComplete = false;
	    }
	    else {
		instance.setResponse((ralrozo.soapapi.service.Response)value);
	    }
            // Leaves the reader on the wrapper end tag, which the check below requires; a second
            // child makes it throw.
            reader.nextElementContent();
	}
	com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);	
	return isComplete ? (Object)instance : (Object)state;
    }

    /**
     * Replaces the base name check with a no-op, so the wrapper element may carry any name; the
     * child name is still checked in doDeserialize.
     */
    protected void verifyName(com.sun.xml.rpc.streaming.XMLReader reader, javax.xml.namespace.QName expectedName) throws java.lang.Exception {
	// element names are not verified here
    }

    /**
     * Nothing is written as attributes; the cast makes an argument of another type fail early.
     */
    public void doSerializeAttributes(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2)obj;
	
    }

    public void doSerializeInstance(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2)obj;
	// Writes the response member as one child element named response.
	ns2_myResponse_SOAPSerializer.serialize(instance.getResponse(), ns1_response_QNAME, null, writer, context);
    }
}
