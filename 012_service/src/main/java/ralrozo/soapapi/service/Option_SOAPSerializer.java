/*
 * Converts an Option to and from SOAP-encoded XML as two unqualified String child elements, name
 * then value. initialize must run before any read or write, because it fetches the String
 * serializer from the registry. Reading accepts the elements only in that order. An unavailable
 * value can be handed to an Option_SOAPBuilder, in which case the deserialization state is
 * returned instead of the object. Writing emits both elements in the same order.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.ObjectSerializerBase;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;

import javax.xml.namespace.QName;

public class Option_SOAPSerializer extends ObjectSerializerBase implements Initializable {
   private static final QName nameQName;
   private static final QName stringTypeQName;
   private CombinedSerializer stringSerializer;
   private static final QName valueQName;
   /**
    * These indices are registered with Option_SOAPBuilder for late values and must stay equal to
    * the builder's.
    */
   private static final int NAME_INDEX = 0;
   private static final int VALUE_INDEX = 1;

   public Option_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
      super(type, encodeType, isNullable, encodingStyle);
   }

   public void initialize(InternalTypeMappingRegistry registry) throws Exception {
      this.stringSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", String.class, stringTypeQName);
   }

   /**
    * Example: for a name element holding a and a value element holding b, both are read directly,
    * isComplete stays true and the filled Option is returned. A missing value element simply
    * leaves value unset.
    */
   public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
      Option instance = new Option();
      Option_SOAPBuilder builder = null;
      boolean isComplete = true;
      reader.nextElementContent();
      QName elementName = reader.getName();
      Object member;
      if (reader.getState() == XMLReader.START && elementName.equals(nameQName)) {
         member = this.stringSerializer.deserialize(nameQName, reader, context);
         // An unresolved name is registered under NAME_INDEX so the builder can set it later, and
         // the final result becomes the state.
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new Option_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, NAME_INDEX, builder);
            isComplete = false;
         } else {
            instance.setName((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(valueQName)) {
         member = this.stringSerializer.deserialize(valueQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new Option_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, VALUE_INDEX, builder);
            isComplete = false;
         } else {
            instance.setValue((String)member);
         }

         reader.nextElementContent();
      }

      // After both optional checks, the reader must end on the Option's closing tag.
      XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
      return isComplete ? instance : state;
   }

   public void doSerializeAttributes(Object obj_, XMLWriter writer, SOAPSerializationContext context) throws Exception {
      Option instance = (Option)obj_;
   }

   /**
    * Writes name before value, matching the order in which doDeserialize reads them.
    */
   public void doSerializeInstance(Object obj_, XMLWriter writer, SOAPSerializationContext context) throws Exception {
      Option instance = (Option)obj_;
      this.stringSerializer.serialize(instance.getName(), nameQName, null, writer, context);
      this.stringSerializer.serialize(instance.getValue(), valueQName, null, writer, context);
   }

   static {
      nameQName = new QName("", "name");
      stringTypeQName = SchemaConstants.QNAME_TYPE_STRING;
      valueQName = new QName("", "value");
   }
}
