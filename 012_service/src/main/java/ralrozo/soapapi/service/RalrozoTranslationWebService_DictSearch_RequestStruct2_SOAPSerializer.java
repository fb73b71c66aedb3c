/*
 * Converts the DictSearch request wrapper, with its request and dictSearchRequest members, to and
 * from SOAP-encoded XML by delegating each member to the serializer registered for its type.
 * initialize must run first, because it fetches both member serializers. On reading, the two child
 * elements may come in either order, and either may be missing. On writing, they are always
 * emitted request first, then dictSearchRequest. If a member is an unresolved reference, one
 * shared builder collects the pending members and the deserialization state is returned in place
 * of the instance.
 */
package ralrozo.soapapi.service;

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer extends com.sun.xml.rpc.encoding.ObjectSerializerBase implements com.sun.xml.rpc.encoding.Initializable {
    /**
     * Child element name for the request member, with no namespace.
     */
    private static final javax.xml.namespace.QName ns1_request_QNAME = new javax.xml.namespace.QName("", "request");
    private static final javax.xml.namespace.QName ns2_Request_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "Request");
    private com.sun.xml.rpc.encoding.CombinedSerializer ns2_myRequest_SOAPSerializer;
    /**
     * Child element name for the dictSearchRequest member, also with no namespace.
     */
    private static final javax.xml.namespace.QName ns1_dictSearchRequest_QNAME = new javax.xml.namespace.QName("", "dictSearchRequest");
    private static final javax.xml.namespace.QName ns2_DictSearchRequest_TYPE_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "DictSearchRequest");
    private com.sun.xml.rpc.encoding.CombinedSerializer ns2_myDictSearchRequest_SOAPSerializer;
    /**
     * Slot numbers tell the builder which member a late-resolving reference belongs to: 0 for
     * request, 1 for dictSearchRequest.
     */
    private static final int myREQUEST_INDEX = 0;
    private static final int myDICTSEARCHREQUEST_INDEX = 1;

    public RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer(javax.xml.namespace.QName type, boolean encodeType, boolean isNullable, java.lang.String encodingStyle) {
	super(type, encodeType, isNullable, encodingStyle);
    }

    public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws java.lang.Exception {
	ns2_myRequest_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.Request.class, ns2_Request_TYPE_QNAME);
	ns2_myDictSearchRequest_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.DictSearchRequest.class, ns2_DictSearchRequest_TYPE_QNAME);
    }

    public java.lang.Object doDeserialize(com.sun.xml.rpc.encoding.SOAPDeserializationState state,com.sun.xml.rpc.streaming.XMLReader reader,com.sun.xml.rpc.encoding.SOAPDeserializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2 instance = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2();
	boolean isComplete = true;
	RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPBuilder sb = null;
	
	// Positions the reader on the first child, or on the wrapper end tag when there are no
	// children.
	reader.nextElementContent();
        Object value;
        // members may appear in any order, each at most once
        for (int i=0; i<2; i++) {
            // The loop reads at most two children: for request then dictSearchRequest, pass 0
            // reads request and pass 1 reads dictSearchRequest, leaving the reader on END; with
            // only dictSearchRequest present, pass 0 reads it and pass 1 breaks on END, so request
            // stays null.
            javax.xml.namespace.QName elementName = reader.getName();
            if (reader.getState()==com.sun.xml.rpc.streaming.XMLReader.END) {
                break;
            }
            if (elementName.equals(ns1_request_QNAME)) {
                value = ns2_myRequest_SOAPSerializer.deserialize(ns1_request_QNAME, reader, context);

                if (value instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                    if (sb == null) {
                        sb = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPBuilder();
                    }
                    // Both branches share one builder, created on first need, so a wrapper with
                    // two pending members is tracked by a single builder and state.
                    state = registerWithMemberState(instance, state, value, myREQUEST_INDEX, sb);
                    // Once either member is pending, the state is returned rather than the
                    // instance.
                    isComplete = false;
                }
                else {
                    instance.setRequest((ralrozo.soapapi.service.Request)value);	
                }
                reader.nextElementContent();
            }
            else if (elementName.equals(ns1_dictSearchRequest_QNAME)) {
                value = ns2_myDictSearchRequest_SOAPSerializer.deserialize(ns1_dictSearchRequest_QNAME, reader, context);

                if (value instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                    if (sb == null) {
                        sb = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPBuilder();
                    }
                    state = registerWithMemberState(instance, state, value, myDICTSEARCHREQUEST_INDEX, sb);
                    isComplete = false;
                }
                else {
                    instance.setDictSearchRequest((ralrozo.soapapi.service.DictSearchRequest)value);	
                }
                reader.nextElementContent();
            }
            else
            {
                // Any unknown child element aborts deserialization, and the error names
                // dictSearchRequest as the expected element whatever position the unknown child is
                // in.
                throw new com.sun.xml.rpc.encoding.DeserializationException("soap.unexpectedElementName", new Object[] { ns1_dictSearchRequest_QNAME, elementName }); 
            }
	}
	// After at most two children the reader must be on the wrapper end tag, so a third child
	// element fails here.
	com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);	
	return isComplete ? (Object)instance : (Object)state;
    }

    public void doSerializeAttributes(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	// Writes no attributes; only the cast runs.
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2)obj;
    	
    }

    public void doSerializeInstance(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context) throws java.lang.Exception {
	ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2 instance = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2)obj;
	// Writes the members in a fixed order, request and then dictSearchRequest, whatever order they
	// were read in.
	ns2_myRequest_SOAPSerializer.serialize(instance.getRequest(), ns1_request_QNAME, null, writer, context);
	ns2_myDictSearchRequest_SOAPSerializer.serialize(instance.getDictSearchRequest(), ns1_dictSearchRequest_QNAME, null, writer, context);
    }
}
