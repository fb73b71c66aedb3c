/*
 * Builds the type-mapping registry that the service constructor hands to BasicService. Starting
 * from the library's standard registry, it adds entries to the SOAP 1.1 encoding mapping for every
 * type the port exchanges: a request and a response wrapper for each of eleven operations, plus
 * Request, Response, RequestInfo, Option, DictSearchRequest and an array of Option. Each entry
 * wraps a generated or array serializer in ReferenceableSerializerImpl and binds it to its Java
 * class and XML QName through registerSerializer. The TermExtract request serializer, for one,
 * later resolves its Request member from this registry during initialize.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.ObjectArraySerializer;
import com.sun.xml.rpc.encoding.ReferenceableSerializerImpl;
import com.sun.xml.rpc.encoding.SerializerConstants;
import com.sun.xml.rpc.encoding.SingletonDeserializerFactory;
import com.sun.xml.rpc.encoding.SingletonSerializerFactory;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.soap.SOAPVersion;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * Serializer registry class.
 */
public class RalrozoTranslationWebService_Service_SerializerRegistry implements SerializerConstants {
  /**
   * Returns a newly built registry with new serializer instances on every call; the service
   * constructor calls it once per service object.
   */
  public TypeMappingRegistry getRegistry() {
    // create the standard registry and register the service types in its SOAP 1.1 encoding mapping
    TypeMappingRegistry registry = BasicService.createStandardTypeMappingRegistry();

    registry.getTypeMapping("http://www.w3.org/2002/06/soap-encoding");
    // Only this SOAP 1.1 encoding mapping receives the service types; every registration below
    // goes into mapping11, matching the SOAP_11 version given to each wrapper and the URI_ENCODING
    // style given to each serializer.
    TypeMapping mapping11 = registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
    registry.getTypeMapping("");
    // qName, _systemSer and isSer are reused by every registration; each block sets all three
    // before calling registerSerializer, so a block added without one of these assignments would
    // register the previous type's value.
    QName qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliff");
    // The two flags are encodeType and isNullable, as the generated serializers' constructors name
    // them: operation wrapper structs like this one are registered with encodeType false and
    // nullable true.
    CombinedSerializer _systemSer = new RalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    // The first argument to ReferenceableSerializerImpl equals the encodeType flag in every
    // registration here: false for the operation wrappers, true for the shared data types and the
    // Option array.
    CombinedSerializer isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    // Binds the Java class and the XML QName in both directions, so one entry serves both writing
    // outgoing calls and reading replies.
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_RequestStruct2.class, qName, (Serializer)isSer);
    QName qName_1 = new QName("http://www.systransoft.com/soap/api/5.2", "ArrayOfOption");
    // Array items are unqualified elements named item, each typed as Option.
    QName qName_2 = new QName("", "item");
    QName qName_3 = new QName("http://www.systransoft.com/soap/api/5.2", "Option");
    // Maps Option[] to ArrayOfOption with its elements carried as item elements of the Option
    // class; unlike the operation wrappers it sets encodeType true.
    _systemSer = new ObjectArraySerializer(qName_1, true, true, SOAPConstants.URI_ENCODING, qName_2, qName_3, ralrozo.soapapi.service.Option.class, 1, null, SOAPVersion.SOAP_11);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.Option[].class, qName_1, (Serializer)isSer);
    
    
    // From here each operation gets a request wrapper registered under the operation's own name
    // and a response wrapper under that name plus Response, for example Analyse here and
    // AnalyseResponse further down. The pairs are not adjacent, so adding an operation means
    // adding two separate entries.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "Analyse");
    _systemSer = new RalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTagger");
    _systemSer = new RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "DictSearch");
    _systemSer = new RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfo");
    _systemSer = new RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_RequestStruct2.class, qName, (Serializer)isSer);
    
    // Response wrappers take the same flags as request wrappers: encodeType false, nullable true
    // and a non-referenceable wrapper.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "DictSearchResponse");
    _systemSer = new RalrozoTranslationWebService_DictSearch_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "DictCompile");
    _systemSer = new RalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "TermExtract");
    _systemSer = new RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterType");
    _systemSer = new RalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_RequestStruct2.class, qName, (Serializer)isSer);

    // Response is a shared data type, not an operation wrapper, so it is registered with
    // encodeType true and a referenceable wrapper; Option, DictSearchRequest, Request and
    // RequestInfo below follow the same pattern.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "Response");
    _systemSer = new Response_SOAPSerializer(qName, true, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.Response.class, qName, (Serializer)isSer);

    qName = new QName("http://www.systransoft.com/soap/api/5.2", "GetInfo");
    _systemSer = new RalrozoTranslationWebService_GetInfo_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "DictCompileResponse");
    _systemSer = new RalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer(qName, false, true,SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2.class, qName, (Serializer)isSer);
    
    // This is the element type named by the ArrayOfOption serializer above; registering both
    // Option and Option[] lets single options and arrays each resolve to their own entry.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "Option");
    _systemSer = new Option_SOAPSerializer(qName, true, true,SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.Option.class, qName, (Serializer)isSer);
    
    // DictSearchRequest is a shared data type distinct from the DictSearch operation wrapper
    // registered earlier; the two differ in both QName and class.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "DictSearchRequest");
    _systemSer = new DictSearchRequest_SOAPSerializer(qName, true, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.DictSearchRequest.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliffResponse");
    _systemSer = new RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterTypeResponse");
    _systemSer = new RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTaggerResponse");
    _systemSer = new RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfoResponse");
    _systemSer = new RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_ResponseStruct2.class, qName, (Serializer)isSer);
    
    // The TermExtract request serializer looks up exactly this class and QName in its initialize
    // method, so that lookup depends on this entry.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "Request");
    _systemSer = new Request_SOAPSerializer(qName, true, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.Request.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "GetInfoResponse");
    _systemSer = new RalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "TranslateResponse");
    _systemSer = new RalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliffResponse");
    _systemSer = new RalrozoTranslationWebService_FilterToXliff_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_ResponseStruct2.class, qName, (Serializer)isSer);
    
    // RequestInfo is another shared data type with encodeType true; only the operation wrappers
    // turn it off.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "RequestInfo");
    _systemSer = new RequestInfo_SOAPSerializer(qName, true, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(true, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RequestInfo.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliff");
    _systemSer = new RalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_RequestStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "AnalyseResponse");
    _systemSer = new RalrozoTranslationWebService_Analyse_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_ResponseStruct2.class, qName, (Serializer)isSer);
    
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "Translate");
    _systemSer = new RalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_RequestStruct2.class, qName, (Serializer)isSer);
    
    // Last of the 28 registrations: 11 request wrappers, 11 response wrappers and 6 shared types
    // including the Option array.
    qName = new QName("http://www.systransoft.com/soap/api/5.2", "TermExtractResponse");
    _systemSer = new RalrozoTranslationWebService_TermExtract_ResponseStruct2_SOAPSerializer(qName, false, true, SOAPConstants.URI_ENCODING);
    isSer = new ReferenceableSerializerImpl(false, _systemSer, SOAPVersion.SOAP_11);
    registerSerializer(mapping11, ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_ResponseStruct2.class, qName, (Serializer)isSer);

    // mapping11 was changed in place, so the returned registry already holds the standard mappings
    // plus these additions without any step to store it back.
    return registry;
  }
  
  /**
   * Registers one serializer object as both the serializer and the deserializer for a class and
   * XML type pair.
   */
  private static void registerSerializer(TypeMapping mapping, Class javaType, QName xmlType, Serializer ser) {
    // Singleton factories hand out this same instance every time, so one serializer object serves
    // every call that uses the type; the cast to Deserializer works because a CombinedSerializer
    // is both.
    mapping.register(javaType, xmlType, new SingletonSerializerFactory(ser), new SingletonDeserializerFactory((Deserializer)ser));
  }}
