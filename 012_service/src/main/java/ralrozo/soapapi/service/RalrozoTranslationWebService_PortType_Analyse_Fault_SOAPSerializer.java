/*
 * Reads and writes the SOAP fault detail for the analyse operation. A detail whose first entry is
 * an "error" element with string content becomes an Error wrapping that string, and an Error is
 * written back as that same element. initialize must run first so the string serializers exist.
 * Any detail that does not match this shape is handed to the two-argument deserializeDetail
 * overload instead. When the string value is still pending, the fault info instance is registered
 * with a builder, and the state is returned in place of a detail.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.ArraySerializerBase;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPFaultInfoSerializer;
import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.encoding.SerializationException;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;

import javax.xml.namespace.QName;

public class RalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer
	extends SOAPFaultInfoSerializer {
	/**
	 * The detail entry name recognised as this fault. Both reading and writing use this
	 * namespace-qualified "error" name.
	 */
	private static final QName ERROR_QNAME =
		new QName("http://www.systransoft.com/soap/api/5.2", "error");
	private static final QName STRING_TYPE_QNAME =
		SchemaConstants.QNAME_TYPE_STRING;
	/**
	 * The wrapping string serializer, used to read the error entry and to check the entry's
	 * declared type.
	 */
	private CombinedSerializer stringSerializer;
	/**
	 * The serializer at the core of the string serializer. It writes the Error's text, and its
	 * type decides whether an array-typed entry is still accepted.
	 */
	private CombinedSerializer innermostStringSerializer;

	/**
	 * Slot the builder fills when the error string is deferred.
	 */
	private static final int ERROR_INDEX = 0;

	public RalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer(
		boolean encodeType,
		boolean isNullable) {
		super(encodeType, isNullable);
	}

	public void initialize(InternalTypeMappingRegistry registry)
		throws Exception {
		// Lets the base class set up its own fault field serializers before the string serializers
		// are fetched.
		super.initialize(registry);
		stringSerializer =
			(CombinedSerializer) registry.getSerializer(
				"http://schemas.xmlsoap.org/soap/encoding/",
				String.class,
				STRING_TYPE_QNAME);
		innermostStringSerializer = stringSerializer.getInnermostSerializer();
	}

	protected Object deserializeDetail(
		SOAPDeserializationState state,
		XMLReader reader,
		SOAPDeserializationContext context,
		SOAPFaultInfo instance)
		throws Exception {
		SOAPInstanceBuilder builder = null;
		boolean isComplete = true;
		Object detail = null;
		QName elementName;
		QName elementType = null;
		Object member = null;

		// Moves into the detail, to its first entry or to its end tag.
		reader.nextElementContent();
		// An empty detail goes straight to the general overload.
		if (reader.getState() == XMLReader.END) {
			detail = deserializeDetail(reader, context);
			return detail;
		}
		// Throws if the content is not an element start, for example stray text.
		XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
		elementName = reader.getName();
		elementType = getType(reader);
		// Only the first entry is examined. If it is not "error", the whole detail goes to the
		// general overload.
		if (!elementName.equals(ERROR_QNAME)) {
			detail = deserializeDetail(reader, context);
			return detail;
		}
		// An entry with no declared type is accepted as a string. A declared type must equal the
		// string type, with one exception.
		if ((elementType != null)
			&& (!elementType.equals(stringSerializer.getXmlType()))) {
			// The exception: an entry typed as a SOAP-encoded array is accepted only when the
			// innermost string serializer is an array serializer. Otherwise the detail is handed
			// on.
			if (!((innermostStringSerializer instanceof ArraySerializerBase)
				&& elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
				detail = deserializeDetail(reader, context);
				return detail;
			}
		}
		member =
			stringSerializer.deserialize(
				RalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer.ERROR_QNAME,
				reader,
				context);
		// When the string is pending, the fault info instance is tied to the member's state at
		// ERROR_INDEX, and detail stays null.
		if (member instanceof SOAPDeserializationState) {
			builder =
				new RalrozoTranslationWebService_PortType_Analyse_Fault_SOAPBuilder();
			state =
				registerWithMemberState(instance, state, member, ERROR_INDEX, builder);
			isComplete = false;
		} else
			detail = new Error((String) member);
		// Moves past the error entry.
		reader.nextElementContent();
		// Any entries after the first error element are skipped, so only the first is used.
		skipRemainingDetailEntries(reader);
		XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
		// A completed read returns the Error, and a deferred read returns the state for the
		// builder to finish.
		return (isComplete) ? (Object) detail : (Object) state;
	}

	protected void serializeDetail(
		Object detail,
		XMLWriter writer,
		SOAPSerializationContext context)
		throws Exception {
		// A fault must carry a detail, so null is rejected before anything is written.
		if (detail == null) {
			throw new SerializationException("soap.unexpectedNull");
		}

		// The detail wrapper is written for every non-null detail, even one that is not an Error.
		writer.startElement(DETAIL_QNAME);
		boolean pushedEncodingStyle = false;

		// The encoding style is pushed only when one is configured. The flag records whether it
		// was pushed, so it can be popped afterwards.
		if (encodingStyle != null) {
			pushedEncodingStyle = context.pushEncodingStyle(encodingStyle, writer);
		}
		// Only an Error gets an error entry, and any other detail object leaves the wrapper empty.
		if (detail instanceof Error) {
			innermostStringSerializer.serialize(((Error) detail).getError(), ERROR_QNAME, null, writer, context);
		}

		writer.endElement();

		// Pops only what this method pushed, so the context's style stack stays balanced.
		if (pushedEncodingStyle) {
			context.popEncodingStyle();
		}
	}
}
