/*
 * Converts a DictSearchRequest to and from SOAP-encoded XML as ten unqualified child elements in a
 * fixed order: lang, path, domain, pattern, searchMode, searchField, spellcheck, autocompletion,
 * limit_meanings and limit_expressions. initialize must run first, because it fetches the shared
 * String and Integer serializers that every read and write goes through. When reading, each
 * element is optional but must appear in this order. A String value that is not yet available is
 * handed to a DictSearchRequest_SOAPBuilder, which fills it in later. When writing, all ten
 * elements are emitted in the same order, so whatever this class writes it can read back.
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

public class DictSearchRequest_SOAPSerializer extends ObjectSerializerBase implements Initializable {
   /**
    * Element names use the empty namespace, so the child elements are unqualified. langQName is
    * set here and the rest are set in the static block below.
    */
   private static final QName langQName = new QName("", "lang");
   private static final QName stringTypeQName;
   /**
    * Set by initialize and null until then, so reading or writing before initialize fails.
    */
   private CombinedSerializer stringSerializer;
   private static final QName pathQName;
   private static final QName domainQName;
   private static final QName patternQName;
   private static final QName searchModeQName;
   private static final QName searchFieldQName;
   private static final QName spellcheckQName;
   private static final QName autocompletionQName;
   private static final QName intTypeQName;
   private CombinedSerializer integerSerializer;
   private static final QName limitMeaningsQName;
   private static final QName limitExpressionsQName;
   /**
    * These indices are passed to registerWithMemberState and must equal the ones in
    * DictSearchRequest_SOAPBuilder, which maps them back to setters. Only 0 to 6 are ever
    * registered, because the Integer members take no builder path.
    */
   private static final int LANG_INDEX = 0;
   private static final int PATH_INDEX = 1;
   private static final int DOMAIN_INDEX = 2;
   private static final int PATTERN_INDEX = 3;
   private static final int SEARCHMODE_INDEX = 4;
   private static final int SEARCHFIELD_INDEX = 5;
   private static final int SPELLCHECK_INDEX = 6;
   private static final int AUTOCOMPLETION_INDEX = 7;
   private static final int LIMIT_MEANINGS_INDEX = 8;
   private static final int LIMIT_EXPRESSIONS_INDEX = 9;

   /**
    * Passes the type name, type-encoding flag, nullability and encoding style straight to
    * ObjectSerializerBase.
    */
   public DictSearchRequest_SOAPSerializer(QName type, boolean encodeType, boolean isNullable, String encodingStyle) {
      super(type, encodeType, isNullable, encodingStyle);
   }

   /**
    * Looks up, in the SOAP encoding namespace, one serializer for String paired with the schema
    * string type and one for Integer paired with the schema int type. Any failure from the
    * registry propagates as the declared Exception.
    */
   public void initialize(InternalTypeMappingRegistry registry) throws Exception {
      this.stringSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", String.class, stringTypeQName);
      this.integerSerializer = (CombinedSerializer)registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", Integer.class, intTypeQName);
   }

   /**
    * Fills a new DictSearchRequest member by member. The builder is created lazily, at most once,
    * and is shared by every member that comes back unresolved.
    */
   public Object doDeserialize(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context) throws Exception {
      DictSearchRequest instance = new DictSearchRequest();
      DictSearchRequest_SOAPBuilder builder = null;
      boolean isComplete = true;
      // Moves to the first child element. If the request is empty, the reader lands on the end tag
      // and every member check below is skipped.
      reader.nextElementContent();
      QName elementName = reader.getName();
      Object member;
      // Each member is read only when the reader is on a start tag with exactly this name;
      // otherwise the reader is left where it is for the next check.
      if (reader.getState() == XMLReader.START && elementName.equals(langQName)) {
         member = this.stringSerializer.deserialize(langQName, reader, context);
         // A SOAPDeserializationState instead of a value means the string is not available yet.
         // The member is then registered under its index so the builder can set it later, and the
         // method returns the state rather than the instance.
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            // Keeps the state returned here, because later registrations and the final return both
            // use it.
            state = registerWithMemberState(instance, state, member, LANG_INDEX, builder);
            isComplete = false;
         } else {
            instance.setLang((String)member);
         }

         // Steps past this member so the next check sees the following element.
         reader.nextElementContent();
      }

      elementName = reader.getName();
      // Same pattern as lang, repeated for path, domain, pattern, searchMode, searchField and
      // spellcheck in that order. Reordering these blocks would change which element order is
      // accepted.
      if (reader.getState() == XMLReader.START && elementName.equals(pathQName)) {
         member = this.stringSerializer.deserialize(pathQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, PATH_INDEX, builder);
            isComplete = false;
         } else {
            instance.setPath((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(domainQName)) {
         member = this.stringSerializer.deserialize(domainQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, DOMAIN_INDEX, builder);
            isComplete = false;
         } else {
            instance.setDomain((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(patternQName)) {
         member = this.stringSerializer.deserialize(patternQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, PATTERN_INDEX, builder);
            isComplete = false;
         } else {
            instance.setPattern((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(searchModeQName)) {
         member = this.stringSerializer.deserialize(searchModeQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, SEARCHMODE_INDEX, builder);
            isComplete = false;
         } else {
            instance.setSearchMode((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(searchFieldQName)) {
         member = this.stringSerializer.deserialize(searchFieldQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, SEARCHFIELD_INDEX, builder);
            isComplete = false;
         } else {
            instance.setSearchField((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(spellcheckQName)) {
         member = this.stringSerializer.deserialize(spellcheckQName, reader, context);
         if (member instanceof SOAPDeserializationState) {
            if (builder == null) {
               builder = new DictSearchRequest_SOAPBuilder();
            }

            state = registerWithMemberState(instance, state, member, SPELLCHECK_INDEX, builder);
            isComplete = false;
         } else {
            instance.setSpellcheck((String)member);
         }

         reader.nextElementContent();
      }

      elementName = reader.getName();
      // The Integer members are cast and set directly, with no unresolved-value branch and no
      // builder index.
      if (reader.getState() == XMLReader.START && elementName.equals(autocompletionQName)) {
         member = this.integerSerializer.deserialize(autocompletionQName, reader, context);
         instance.setAutocompletion((Integer)member);
         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(limitMeaningsQName)) {
         member = this.integerSerializer.deserialize(limitMeaningsQName, reader, context);
         instance.setLimit_meanings((Integer)member);
         reader.nextElementContent();
      }

      elementName = reader.getName();
      if (reader.getState() == XMLReader.START && elementName.equals(limitExpressionsQName)) {
         member = this.integerSerializer.deserialize(limitExpressionsQName, reader, context);
         instance.setLimit_expressions((Integer)member);
         reader.nextElementContent();
      }

      // After the last optional member, the reader must be on the request's closing tag. An
      // unknown or out-of-order element would instead leave it on a start tag.
      XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
      // Example: if only spellcheck was unresolved, isComplete is false and the caller gets state,
      // not the partly filled instance.
      return isComplete ? instance : state;
   }

   /**
    * Writes no attributes; the cast only checks the object's type.
    */
   public void doSerializeAttributes(Object obj_, XMLWriter writer, SOAPSerializationContext context) throws Exception {
      DictSearchRequest instance = (DictSearchRequest)obj_;
   }

   /**
    * Writes all ten members in the order doDeserialize reads them. Each getter's value is passed
    * as it is, so any null handling is left to the String and Integer serializers.
    */
   public void doSerializeInstance(Object obj_, XMLWriter writer, SOAPSerializationContext context) throws Exception {
      DictSearchRequest instance = (DictSearchRequest)obj_;
      this.stringSerializer.serialize(instance.getLang(), langQName, null, writer, context);
      this.stringSerializer.serialize(instance.getPath(), pathQName, null, writer, context);
      this.stringSerializer.serialize(instance.getDomain(), domainQName, null, writer, context);
      this.stringSerializer.serialize(instance.getPattern(), patternQName, null, writer, context);
      this.stringSerializer.serialize(instance.getSearchMode(), searchModeQName, null, writer, context);
      this.stringSerializer.serialize(instance.getSearchField(), searchFieldQName, null, writer, context);
      this.stringSerializer.serialize(instance.getSpellcheck(), spellcheckQName, null, writer, context);
      this.integerSerializer.serialize(instance.getAutocompletion(), autocompletionQName, null, writer, context);
      this.integerSerializer.serialize(instance.getLimit_meanings(), limitMeaningsQName, null, writer, context);
      this.integerSerializer.serialize(instance.getLimit_expressions(), limitExpressionsQName, null, writer, context);
   }

   static {
      // The remaining names are set here. stringTypeQName and intTypeQName come from
      // SchemaConstants and decide which registered serializers initialize receives.
      stringTypeQName = SchemaConstants.QNAME_TYPE_STRING;
      pathQName = new QName("", "path");
      domainQName = new QName("", "domain");
      patternQName = new QName("", "pattern");
      searchModeQName = new QName("", "searchMode");
      searchFieldQName = new QName("", "searchField");
      spellcheckQName = new QName("", "spellcheck");
      autocompletionQName = new QName("", "autocompletion");
      intTypeQName = SchemaConstants.QNAME_TYPE_INT;
      limitMeaningsQName = new QName("", "limit_meanings");
      limitExpressionsQName = new QName("", "limit_expressions");
   }
}
