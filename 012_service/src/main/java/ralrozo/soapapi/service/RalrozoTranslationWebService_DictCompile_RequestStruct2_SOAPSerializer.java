/*
 * Converts the DictCompile request wrapper to and from SOAP-encoded XML, delegating its one
 * request member to the serializer registered for the Request type. initialize must be called
 * first, because deserializing and serializing both use the member serializer field it sets.
 * Deserialization either returns a filled instance or, when the member is a still-unresolved
 * reference, a deserialization state that completes the instance later through a builder.
 */
package ralrozo.soapapi.service;

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer extends com.sun.xml.rpc.encoding.ObjectSerializerBase implements com.sun.xml.rpc.encoding.Initializable {
    /**
     * The only child element name accepted on input and written on output.
     */
    private static final javax.xml.namespace.QName ns1_request_QNAME = new javax.xml.namespace.QName("", "request");
    private static final javax.xml.namespace.QName ns2_Request_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Request");
    /**
     * Assigned in initialize; until then serializing or deserializing throws NullPointerException.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer ns2_myRequest_SOAPSerializer;
    /**
     * Tells the builder which member an unresolved reference belongs to.
     */
    private static final int myREQUEST_INDEX = 0;

    public RalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type, boolean encodeType, boolean isNullable, java.lang.String encodingStyle) {
	super(type, encodeType, isNullable, encodingStyle);
    }

    public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws java.lang.Exception {
	ns2_myRequest_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.Request.class, ns2_Request_TYPE_QNAME);
    }

    public java.lang.Object doDeserialize(com.sun.xml.rpc.encoding.SOAPDeserializationState state,com.sun.xml.rpc.streaming.XMLReader reader,com.sun.xml.rpc.encoding.SOAPDeserializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2 instance = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2();
	boolean isComplete = true;
	RalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPBuilder sb = null;
	
	// Advances to the first child or, for an empty wrapper, straight to its end tag.
	reader.nextElementContent();
	javax.xml.namespace.QName elementName = reader.getName();
	// Skipped when there is no child, which leaves request null rather than raising an error.
	if (reader.getState()==com.sun.xml.rpc.streaming.XMLReader.START)
	{
	    if (!elementName.equals(ns1_request_QNAME)) {
		throw new com.sun.xml.rpc.encoding.DeserializationException("soap.unexpectedElementName", new Object[] { ns1_request_QNAME, elementName });
	    }
            Object value = ns2_myRequest_SOAPSerializer.deserialize(ns1_request_QNAME, reader, context);

	    // The member serializer returns a state object when the value is a reference it cannot
	    // resolve yet; the wrapper is then handed back as part of that state, not as a finished
	    // instance.
	    if (value instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
		if (sb == null) {
		    sb = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPBuilder();
		}
		state = registerWithMemberState(instance, state, value, myREQUEST_INDEX, sb);
		isComplete = false;
	    }
	    else {
		instance.setRequest((ralrozo.soapapi.service.Request)value);
	    }
	    // Moves past the request element so the reader sits on the wrapper end tag; any extra
	    // child fails the END check below.
	    reader.nextElementContent();
	}
	com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);	
	return isComplete ? (Object)instance : (Object)state;
    }

   

    /**
     * No attributes to write; only the cast runs, so a wrong object type fails here.
     */
    public void doSerializeAttributes(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2)obj;
    	
    }

    public void doSerializeInstance(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2)obj;
	// Writes the request member as a single child element named request.
	ns2_myRequest_SOAPSerializer.serialize(instance.getRequest(), ns1_request_QNAME, null, writer, context);

    }
}
