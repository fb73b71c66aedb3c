/*
 * Reads and writes the PartOfSpeechTagger request wrapper in SOAP encoding. The wrapper has one
 * Request member under the unqualified element "request". initialize has to run before use, since
 * it looks up the Request serializer that both reading and writing delegate to. If the member
 * cannot be finished while reading, the wrapper is attached to the member's pending state with a
 * builder, and that state is returned in place of the wrapper.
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

public class RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer
	extends ObjectSerializerBase implements Initializable {
	// fields
	private static final QName REQUEST_QNAME =
		new QName("", "request");
	/**
	 * Used only for the registry lookup. It names the Request type, unlike the GetInfo request,
	 * which uses RequestInfo.
	 */
	private static final QName REQUEST_TYPE_QNAME =
		new QName("http://www.systransoft.com/soap/api/5.2", "Request");
	/**
	 * Assigned in initialize and null before that.
	 */
	private CombinedSerializer requestSerializer;

	/**
	 * Index the builder uses to place a deferred Request into the wrapper. It is 0 for the only
	 * member.
	 */
	private static final int REQUEST_INDEX = 0;

	// constructors

	public RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer(
		QName type,
		boolean encodeType,
		boolean isNullable,
		String encodingStyle) {
		super(type, encodeType, isNullable, encodingStyle);
	}

	// methods

	public void initialize(InternalTypeMappingRegistry registry)
		throws Exception {
		requestSerializer =
			(CombinedSerializer) registry.getSerializer(
				"http://schemas.xmlsoap.org/soap/encoding/",
				Request.class,
				REQUEST_TYPE_QNAME);
	}

	public Object doDeserialize(
		SOAPDeserializationState state,
		XMLReader reader,
		SOAPDeserializationContext context)
		throws Exception {
		RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2 instance =
			new RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2();
		RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPBuilder builder =
			null;
		// Cleared only when the member is deferred, which decides whether the instance or the
		// state is returned.
		boolean isComplete = true;
		QName elementName;
		Object member;
		// Positions the reader on the first child, or on the wrapper's end tag if there is none.
		reader.nextElementContent();
		elementName = reader.getName();
		// An empty wrapper leaves request unset rather than failing.
		if (reader.getState() == reader.START) {
			// Any child other than "request" is rejected with a DeserializationException.
			if (!elementName.equals(REQUEST_QNAME)) {
				throw new DeserializationException(
					"soap.unexpectedElementName",
					new Object[] { REQUEST_QNAME, elementName });
			}
			// Returns the Request, or a pending SOAPDeserializationState when it refers to content
			// not yet read.
			member = requestSerializer.deserialize(REQUEST_QNAME, reader, context);
			if (member instanceof SOAPDeserializationState) {
				if (builder == null) {
					// The builder is created at most once, and only when needed.
					builder =
						new RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPBuilder();
				}
				// Hooks the instance onto the member's state so slot REQUEST_INDEX is filled on
				// completion. The returned state replaces the original.
				state =
					registerWithMemberState(
						instance,
						state,
						member,
						REQUEST_INDEX,
						builder);
				isComplete = false;
			} else {
				instance.setRequest(
					(Request) member);
			}
			// Leaves the member so the following check sees the wrapper's end tag.
			reader.nextElementContent();
		}
		// Exactly one child is allowed, so extra content makes this throw.
		XMLReaderUtil.verifyReaderState(reader, reader.END);
		return (isComplete) ? (Object) instance : (Object) state;
	}

	public void doSerializeAttributes(Object obj, XMLWriter writer, SOAPSerializationContext context)
		throws Exception {
		RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2 instance = (RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2)obj;
	}

	public void doSerializeInstance(Object obj, XMLWriter writer, SOAPSerializationContext context)
		throws Exception {
		RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2 instance = (RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2)obj;
		// Writes the Request as a "request" element using the serializer from initialize.
		requestSerializer.serialize(instance.getRequest(), REQUEST_QNAME, null, writer, context);
	}
}
