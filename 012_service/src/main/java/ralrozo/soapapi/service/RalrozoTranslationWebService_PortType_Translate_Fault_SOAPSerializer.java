/*
 * Converts the Translate fault detail between SOAP XML and an Error object holding one string,
 * sent as the error child of detail. initialize must be called first, since both directions depend
 * on the string serializers it obtains from the registry. Reading turns a matching error element
 * into an Error. If the value is not complete yet, a builder for member 0 is registered instead.
 * Other content goes to the inherited two-argument deserializeDetail. Writing emits detail with
 * that one child.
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

public class RalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer extends SOAPFaultInfoSerializer {
    private static final QName ERROR_QNAME;
    private static final QName STRING_TYPE_QNAME;
    /**
     * initialize sets both: the outer serializer is used to read, and the innermost one writes
     * plain strings and is tested for array support.
     */
    private CombinedSerializer stringSerializer;
    private CombinedSerializer innermostStringSerializer;
    private static final int RALROZO_SOAPAPI_SERVICE_ERROR_INDEX = 0;

    public RalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer(boolean encodeType, boolean isNullable) {
        super(encodeType, isNullable);
    }

    /**
     * Skipping this call leaves both serializer fields null, so reading or writing would fail.
     */
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        super.initialize(registry);
        this.stringSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", String.class, STRING_TYPE_QNAME);
        this.innermostStringSerializer = this.stringSerializer.getInnermostSerializer();
    }

    protected Object deserializeDetail(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context, SOAPFaultInfo instance) throws Exception {
        boolean isComplete = true;
        QName elementType = null;
        SOAPInstanceBuilder builder = null;
        Object detail = null;
        Object obj = null;
        reader.nextElementContent();
        // An empty detail goes to the inherited two-argument deserializeDetail.
        if (reader.getState() == XMLReader.END) {
            return this.deserializeDetail(reader, context);
        } else {
            XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
            QName elementName = reader.getName();
            elementType = this.getType(reader);
            // error is accepted if it carries no xsi:type, the string type, or the SOAP array type
            // when the innermost serializer is array based. An error typed as xsd:int, for
            // example, drops to the inherited reader below.
            if (elementName.equals(ERROR_QNAME) && (elementType == null || elementType.equals(this.stringSerializer.getXmlType()) || this.innermostStringSerializer instanceof ArraySerializerBase && elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = this.stringSerializer.deserialize(ERROR_QNAME, reader, context);
                // A state object signals an unfinished value, such as a reference to an element
                // that comes later. The builder completes member 0 later, and the state is
                // returned instead of an Error.
                if (obj instanceof SOAPDeserializationState) {
                    builder = new RalrozoTranslationWebService_PortType_Translate_Fault_SOAPBuilder();
                    state = this.registerWithMemberState(instance, state, obj, RALROZO_SOAPAPI_SERVICE_ERROR_INDEX, builder);
                    isComplete = false;
                } else {
                    detail = new Error((String)obj);
                }

                // Moves beyond error and any other entries, then requires the reader to be on the
                // detail end tag.
                reader.nextElementContent();
                this.skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? (Object)detail : state;
            } else {
                return this.deserializeDetail(reader, context);
            }
        }
    }

    protected void serializeDetail(Object detail, XMLWriter writer, SOAPSerializationContext context) throws Exception {
        if (detail == null) {
            throw new SerializationException("soap.unexpectedNull");
        } else {
            writer.startElement(DETAIL_QNAME);
            boolean pushedEncodingStyle = false;
            // The pop below runs only if this push took effect, which keeps the context's style
            // stack balanced.
            if (this.encodingStyle != null) {
                pushedEncodingStyle = context.pushEncodingStyle(this.encodingStyle, writer);
            }

            // A detail that is not an Error results in an empty detail element.
            if (detail instanceof Error) {
                this.innermostStringSerializer.serialize(((Error)detail).getError(), ERROR_QNAME, null, writer, context);
            }

            writer.endElement();
            if (pushedEncodingStyle) {
                context.popEncodingStyle();
            }

        }
    }

    static {
        ERROR_QNAME = new QName("http://www.systransoft.com/soap/api/5.2", "error");
        STRING_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    }
}
