/*
 * Sends each operation of the translation port as one SOAP call through the JAX-RPC client runtime
 * and turns the reply back into a Response. A public method gets a fresh StreamingSenderState from
 * _start and stamps its operation code on the request. It then wraps the arguments as the encoded
 * body, sets the SOAPAction and hands the state to _send. While the reply is read, the runtime
 * calls back into _readFirstBodyElement or _readBodyFaultElement, which choose a deserializer by
 * that same operation code and leave the result in the state for the public method to unwrap. The
 * request and response serializer fields are filled only in _initialize, so it must run before any
 * operation is called.
 */
package ralrozo.soapapi.service;

/**
 * Client stub for RalrozoTranslationWebService_PortType. Each public method performs one request
 * and response SOAP exchange in rpc/encoded style. It wraps the arguments in a per-operation
 * request struct and sends it with that operation's SOAPAction. It then unwraps the response
 * struct, found through the operation code, and returns its Response. Service faults surface as
 * ralrozo.soapapi.service.Error, and transport and other checked failures as RemoteException.
 */
public class RalrozoTranslationWebService_PortType_Stub extends com.sun.xml.rpc.client.StubBase implements ralrozo.soapapi.service.RalrozoTranslationWebService_PortType {


    /**
     * Hands the handler chain to StubBase; the inherited _handlerChain is what every operation
     * below passes to _start, so the same handlers take part in each request and reply this stub
     * makes.
     */
    public RalrozoTranslationWebService_PortType_Stub(javax.xml.rpc.handler.HandlerChain handlerChain) {
        super(handlerChain);
        // The literal key is the name held by javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, which
        // every operation reads again right before _send. Only this fixed local default is set
        // here, so a caller can point the stub at another service with _setProperty after
        // construction and the next call uses the new address.
        _setProperty("javax.xml.rpc.service.endpoint.address","http://localhost:10000");
    }

    /**
     * Runs the Translate operation in three steps: build a one-member request struct around the
     * Request, send it, then unwrap the Response member of the reply struct. No check is made on
     * the argument; it is stored in the struct as given and written when _send serializes the
     * message.
     */
    public ralrozo.soapapi.service.Response translate(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            // Each call asks _start for its own state object; the request message, the reply and
            // the message context used below are all reached through it, so two calls never share
            // a body or SOAPAction setting.
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // The operation code is the only link between this request and its reply:
            // _readFirstBodyElement and _readBodyFaultElement read it back from state.getRequest()
            // to pick the Translate deserializers, code 0. If another code were stored, the reply
            // would be parsed with that operation's serializer and the cast to the Translate
            // response struct further down would fail.
            _request.setOperationCode(Translate_OPCODE);

            // In rpc/encoded style the body is one wrapper element per operation whose children
            // are the parameters; the struct models that wrapper, so its members are what the
            // serializer writes as the children.
            ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_RequestStruct2 _myRalrozoTranslationWebService_Translate_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_RequestStruct2();
            _myRalrozoTranslationWebService_Translate_RequestStruct2.setRequest(request);
            
       
    		// The block takes the element QName, which becomes the name of the body element sent;
    		// the TYPE QName with the same local name is a separate constant used only for the
    		// registry lookup in _initialize.
    		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_Translate_Translate_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_Translate_RequestStruct2);
            // This field is assigned only in _initialize, so that method has to have run before
            // translate, or the block gets a null serializer.
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            // The SOAPAction goes into the message context rather than into the envelope, and each
            // operation sets its own value, so the receiving side can tell the operations apart by
            // the header as well as by the body element name.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/Translate");

            // The address is read from the property at this moment, so a change made through
            // _setProperty between calls takes effect here. For a normal reply, _send returns
            // after the body has been deserialized into the state; failures leave as exceptions
            // handled by the catch blocks below.
            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_ResponseStruct2 _myRalrozoTranslationWebService_Translate_ResponseStruct2 = null;
            // This value was placed in the response body by _deserialize_Translate, which the
            // runtime reached through _readFirstBodyElement because the request carries code 0.
            Object _responseObj = _state.getResponse().getBody().getValue();
            // A SOAP-encoded value can be completed from a referenced element later in the
            // message, so the serializer may hand back a SOAPDeserializationState instead of the
            // struct; getInstance then returns the built struct. Both branches end with the same
            // cast, which holds only because the opcode chose the Translate response serializer.
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                _myRalrozoTranslationWebService_Translate_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_Translate_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_ResponseStruct2)_responseObj;
            }

            // Only the Response member leaves the method; the struct itself exists to mirror the
            // encoded reply element.
            return _myRalrozoTranslationWebService_Translate_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            // The runtime's RemoteException is rethrown as the same object, keeping its message
            // and detail for the caller.
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            // Unchecked exceptions, such as a ClassCastException from the reply cast, propagate
            // unchanged, while any other checked exception is wrapped so the method throws only
            // what its signature declares.
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * DictSearch exchange with the same shape as translate, except that the wrapper struct carries
     * two members, the common Request and a DictSearchRequest. Neither argument is checked for
     * null here; both are stored as given and written when the message is serialized.
     */
    public ralrozo.soapapi.service.Response dictSearch(ralrozo.soapapi.service.Request request, ralrozo.soapapi.service.DictSearchRequest dictSearchRequest) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 1 makes the reply go through _deserialize_DictSearch, or the DictSearch fault
            // serializer if the service answers with a fault.
            _request.setOperationCode(DictSearch_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2 _myRalrozoTranslationWebService_DictSearch_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2();
            _myRalrozoTranslationWebService_DictSearch_RequestStruct2.setRequest(request);
            // The struct is serialized only inside _send, so both members have to be set before
            // that call; the order of the two setters does not matter.
            _myRalrozoTranslationWebService_DictSearch_RequestStruct2.setDictSearchRequest(dictSearchRequest);
            
            
     		// The body element is named DictSearch, paired with the DictSearch request serializer
     		// on the next lines; element and serializer must belong to the same operation for the
     		// encoded body to match what the service expects.
     		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_DictSearch_DictSearch_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_DictSearch_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // Each operation's SOAPAction differs only in its last path segment, which here names
            // DictSearch.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/DictSearch");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_ResponseStruct2 _myRalrozoTranslationWebService_DictSearch_ResponseStruct2 = null;
            
            
            Object _responseObj = _state.getResponse().getBody().getValue();
            // Same unwrapping as in translate: a pending deserialization state is resolved with
            // getInstance, and the result is cast to the DictSearch response struct chosen by code
            // 1.
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                _myRalrozoTranslationWebService_DictSearch_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_DictSearch_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_ResponseStruct2)_responseObj;
            }

            // Only the Response member of the DictSearch reply struct is returned to the caller.
            return _myRalrozoTranslationWebService_DictSearch_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            // A DictSearch fault arrives as the declared Error and is passed on without change.
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // Same conversion as in translate: the unchecked runtime exception becomes a
            // RemoteException so dictSearch stays within its declared exceptions.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * Part-of-speech tagging exchange built like translate: one Request member, operation code 2,
     * its own element QName, serializer, SOAPAction and response struct.
     */
    public ralrozo.soapapi.service.Response partOfSpeechTagger(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 2 selects _deserialize_PartOfSpeechTagger for a normal reply and the
            // PartOfSpeechTagger fault serializer for a fault.
            _request.setOperationCode(PartOfSpeechTagger_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2 _myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2();
            // The single argument becomes the struct's only member; nothing else is put into the
            // body.
            _myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2.setRequest(request);
            
            
    		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_PartOfSpeechTagger_PartOfSpeechTagger_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2);
            // The request serializer is taken from the field filled in _initialize under the
            // PartOfSpeechTagger type QName.
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // Sets the PartOfSpeechTagger SOAPAction for this call only, since the message context
            // belongs to this call's state.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/PartOfSpeechTagger");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2 _myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Resolves a pending deserialization state before the cast, as in translate; the
                // cast matches because code 2 chose the PartOfSpeechTagger response serializer.
                _myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2)_responseObj;
            }

            // Returns only the Response member of the tagging reply struct.
            return _myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // Keeps unchecked runtime failures inside the declared RemoteException, with the
            // original as cause.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * Analyse exchange: one Request member, operation code 3, and the same send, unwrap and
     * exception mapping as translate.
     */
    public ralrozo.soapapi.service.Response analyse(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 3 is what lets _readFirstBodyElement pick _deserialize_Analyse when the reply
            // comes back.
            _request.setOperationCode(Analyse_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_RequestStruct2 _myRalrozoTranslationWebService_Analyse_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_RequestStruct2();
            _myRalrozoTranslationWebService_Analyse_RequestStruct2.setRequest(request);
            
            
    		// The body element is named Analyse and is written with the Analyse request serializer
    		// from the next lines.
    		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_Analyse_Analyse_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_Analyse_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // The Analyse SOAPAction is set just before sending, after the body is in place; both
            // only have to be set before _send.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/Analyse");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_ResponseStruct2 _myRalrozoTranslationWebService_Analyse_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The reply struct is taken from the deserialization state when the serializer
                // returned one, otherwise used directly.
                _myRalrozoTranslationWebService_Analyse_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_Analyse_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_ResponseStruct2)_responseObj;
            }

            // The caller receives the Response member; the Analyse wrapper struct is dropped.
            return _myRalrozoTranslationWebService_Analyse_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            // A checked exception not handled above becomes a RemoteException carrying the same
            // message.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * Exchange for FilterToXliff, operation code 4, shaped like translate with one Request member.
     */
    public ralrozo.soapapi.service.Response filterToXliff(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 4 routes the reply to _deserialize_FilterToXliff and a fault to the
            // FilterToXliff fault serializer.
            _request.setOperationCode(FilterToXliff_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_RequestStruct2 _myRalrozoTranslationWebService_FilterToXliff_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_RequestStruct2();
            // The Request is the only member written inside the FilterToXliff element.
            _myRalrozoTranslationWebService_FilterToXliff_RequestStruct2.setRequest(request);
            
            
			com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterToXliff_FilterToXliff_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_FilterToXliff_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // The FilterToXliff SOAPAction is stored in this call's message context and is not
            // seen by other calls.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/FilterToXliff");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_ResponseStruct2 _myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Unwraps the FilterToXliff reply struct in the same two ways as translate.
                _myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_ResponseStruct2)_responseObj;
            }

            // Only the struct's Response member is handed back.
            return _myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // Unchecked JAX-RPC errors are reported through the declared RemoteException.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * Exchange for FilterType, operation code 5, with a single Request member.
     */
    public ralrozo.soapapi.service.Response filterType(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 5 selects the FilterType response and fault serializers when the reply is read.
            _request.setOperationCode(FilterType_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_RequestStruct2 _myRalrozoTranslationWebService_FilterType_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_RequestStruct2();
            _myRalrozoTranslationWebService_FilterType_RequestStruct2.setRequest(request);
            
            
	   		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterType_FilterType_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_FilterType_RequestStruct2);
            // The FilterType request serializer must be set on the block; without it the struct
            // could not be written when _send builds the message.
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            
            // The FilterType SOAPAction is set for this call.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/FilterType");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_ResponseStruct2 _myRalrozoTranslationWebService_FilterType_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The reply may be a pending deserialization state; getInstance yields the
                // FilterType response struct either way the cast is reached.
                _myRalrozoTranslationWebService_FilterType_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_FilterType_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_ResponseStruct2)_responseObj;
            }

            // Returns the Response member of the FilterType reply.
            return _myRalrozoTranslationWebService_FilterType_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // Wraps the runtime failure with its message and cause.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * GetInfo exchange, operation code 6; unlike the text operations it takes a RequestInfo, which
     * the GetInfo request struct holds as its only member.
     */
    public ralrozo.soapapi.service.Response getInfo(ralrozo.soapapi.service.RequestInfo request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 6 routes the reply to _deserialize_GetInfo.
            _request.setOperationCode(GetInfo_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_RequestStruct2 _myRalrozoTranslationWebService_GetInfo_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_RequestStruct2();
            // setRequest on this struct takes the RequestInfo; the struct class is bound to the
            // GetInfo type QName by _initialize.
            _myRalrozoTranslationWebService_GetInfo_RequestStruct2.setRequest(request);
            
            
       		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_GetInfo_GetInfo_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_GetInfo_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_GetInfo_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // The GetInfo SOAPAction is set for this call only.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/GetInfo");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_ResponseStruct2 _myRalrozoTranslationWebService_GetInfo_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Unwraps the GetInfo reply struct; it is still a Response that leaves the method,
                // as for the other operations.
                _myRalrozoTranslationWebService_GetInfo_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_GetInfo_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_ResponseStruct2)_responseObj;
            }

            return _myRalrozoTranslationWebService_GetInfo_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            // The RemoteException leaves unchanged, as in the other operations.
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * UpdateInfo exchange, operation code 7, taking a RequestInfo like getInfo but with its own
     * struct, element QName and SOAPAction.
     */
    public ralrozo.soapapi.service.Response updateInfo(ralrozo.soapapi.service.RequestInfo request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 7 selects _deserialize_UpdateInfo and the UpdateInfo fault serializer.
            _request.setOperationCode(UpdateInfo_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_RequestStruct2 _myRalrozoTranslationWebService_UpdateInfo_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_RequestStruct2();
            // The RequestInfo is the struct's only member.
            _myRalrozoTranslationWebService_UpdateInfo_RequestStruct2.setRequest(request);
            
            
			com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_UpdateInfo_UpdateInfo_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_UpdateInfo_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // The UpdateInfo SOAPAction is placed in this call's context.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/UpdateInfo");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_ResponseStruct2 _myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Same two-way unwrap, cast to the UpdateInfo response struct.
                _myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_ResponseStruct2)_responseObj;
            }

            // Returns the Response member of the update reply.
            return _myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // Unchecked runtime errors become the declared RemoteException.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }

    /**
     * TermExtract exchange, operation code 8, with one Request member and the translate flow.
     */
    public ralrozo.soapapi.service.Response termExtract(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 8 routes the reply to _deserialize_TermExtract.
            _request.setOperationCode(TermExtract_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_RequestStruct2 _myRalrozoTranslationWebService_TermExtract_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_RequestStruct2();
            // The Request is wrapped in the TermExtract struct, which is all the body carries.
            _myRalrozoTranslationWebService_TermExtract_RequestStruct2.setRequest(request);
            
            
            com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_TermExtract_TermExtract_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_TermExtract_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
            
            
            // The TermExtract SOAPAction is set for this call.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/TermExtract");

            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_ResponseStruct2 _myRalrozoTranslationWebService_TermExtract_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Resolves a pending state if needed, then casts to the TermExtract response
                // struct.
                _myRalrozoTranslationWebService_TermExtract_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_TermExtract_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_ResponseStruct2)_responseObj;
            }

            // Only the Response member leaves the method.
            return _myRalrozoTranslationWebService_TermExtract_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            // Wraps a checked failure not handled above, keeping its message.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
    }
    
    /**
     * FilterFromXliff exchange, operation code 9, taking one Request and following the same build,
     * send and unwrap steps as translate.
     */
    public ralrozo.soapapi.service.Response filterFromXliff(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
         try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 9 selects _deserialize_FilterFromXliff and the FilterFromXliff fault serializer
            // when the reply is read.
            _request.setOperationCode( FilterFromXliff_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_RequestStruct2 _myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_RequestStruct2();
            // The Request becomes the only member of the FilterFromXliff struct.
            _myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2.setRequest(request);
            
	   		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterFromXliff_FilterFromXliff_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
                        
            // The FilterFromXliff SOAPAction is in place when _send writes the request.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/FilterFromXliff");
            
            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);
           
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/FilterToXliff");

            
            ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2 _myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The reply struct comes from the deserialization state or directly from the body
                // value, and is cast to the FilterFromXliff response struct.
                _myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2)_responseObj;
            }
            // Returns the Response member of that struct.
            return _myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            // The JAX-RPC runtime error is turned into the declared RemoteException.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
       
    }

    /**
     * DictCompile exchange, operation code 10, with one Request member and the translate flow.
     */
    public ralrozo.soapapi.service.Response dictCompile(ralrozo.soapapi.service.Request request) throws java.rmi.RemoteException, ralrozo.soapapi.service.Error {
         try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // Code 10, the highest code, routes the reply to _deserialize_DictCompile.
            _request.setOperationCode( DictCompile_OPCODE);

            ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2 _myRalrozoTranslationWebService_DictCompile_RequestStruct2 = new ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2();
            // The Request is the DictCompile struct's only member.
            _myRalrozoTranslationWebService_DictCompile_RequestStruct2.setRequest(request);
            
	   		com.sun.xml.rpc.soap.message.SOAPBlockInfo _bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_DictCompile_DictCompile_QNAME);
            _bodyBlock.setValue(_myRalrozoTranslationWebService_DictCompile_RequestStruct2);
            _bodyBlock.setSerializer(ns1_myRalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer);
            _request.setBody(_bodyBlock);
                        
            // The DictCompile SOAPAction is set for this call.
            _state.getMessageContext().setProperty("http.soap.action","http://www.systransoft.com/DictCompile");
            
            _send((String) _getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY), _state);

            ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2 _myRalrozoTranslationWebService_DictCompile_ResponseStruct2 = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // Same unwrap, cast to the DictCompile response struct.
                _myRalrozoTranslationWebService_DictCompile_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2)((com.sun.xml.rpc.encoding.SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _myRalrozoTranslationWebService_DictCompile_ResponseStruct2 = (ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2)_responseObj;
            }
            // Returns only the Response member.
            return _myRalrozoTranslationWebService_DictCompile_ResponseStruct2.getResponse();
        } catch (ralrozo.soapapi.service.Error ex) {
            throw ex;
        } catch (java.rmi.RemoteException ex) {
            if ((Object) ex.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) (Object) ex.detail;
                com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo headerBlock = (com.sun.xml.rpc.soap.message.SOAPHeaderBlockInfo)hfe.getObject();
                headerBlock.getValue();
            }
            throw ex;
        } catch (javax.xml.rpc.JAXRPCException ex) {
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        } catch (Exception ex) {
            if (ex instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException)ex;
            }
            // Keeps checked failures inside the declared RemoteException.
            throw new java.rmi.RemoteException(ex.getMessage(), ex);
        }
        }

    /**
     * Reached while _send reads a normal reply: it reads the operation code the calling method
     * stored and parses the first body element with that operation's response serializer. For
     * example, dictSearch stores code 1, so the switch calls _deserialize_DictSearch, which leaves
     * a DictSearch response struct in the response body for dictSearch to cast.
     */
    protected void _readFirstBodyElement(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        // The request of the same state is read because the reply has no operation code of its
        // own; the public method set it before _send.
        int opcode = state.getRequest().getOperationCode();
        switch (opcode) {
            case Translate_OPCODE:
                _deserialize_Translate(bodyReader, deserializationContext, state);
                break;
            case DictSearch_OPCODE:
                _deserialize_DictSearch(bodyReader, deserializationContext, state);
                break;
            case PartOfSpeechTagger_OPCODE:
                _deserialize_PartOfSpeechTagger(bodyReader, deserializationContext, state);
                break;
            case Analyse_OPCODE:
                _deserialize_Analyse(bodyReader, deserializationContext, state);
                break;
            case FilterToXliff_OPCODE:
                _deserialize_FilterToXliff(bodyReader, deserializationContext, state);
                break;
            case FilterType_OPCODE:
                _deserialize_FilterType(bodyReader, deserializationContext, state);
                break;
            case GetInfo_OPCODE:
                _deserialize_GetInfo(bodyReader, deserializationContext, state);
                break;
            case UpdateInfo_OPCODE:
                _deserialize_UpdateInfo(bodyReader, deserializationContext, state);
                break;
            case TermExtract_OPCODE:
                _deserialize_TermExtract(bodyReader, deserializationContext, state);
                break;
            case FilterFromXliff_OPCODE:
                _deserialize_FilterFromXliff(bodyReader, deserializationContext, state);
                break;
            case DictCompile_OPCODE:
                _deserialize_DictCompile(bodyReader, deserializationContext, state);
                break;
            default:
                // A code outside 0 to 10 has no response serializer, so reading stops with a
                // SenderException under this message key, with the code as text, for example "11".
                throw new com.sun.xml.rpc.client.SenderException("sender.response.unrecognizedOperation", java.lang.Integer.toString(opcode));
        }
    }

    /**
     * Reads the TranslateResponse element with the Translate response serializer and stores the
     * result, finished or still pending, as the new response body under that element name, where
     * translate picks it up.
     */
    private void _deserialize_Translate(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {       
    	// The response element QName is passed as the name expected for the element being read.
    	Object myRalrozoTranslationWebService_Translate_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer.deserialize(ns1_Translate_TranslateResponse_QNAME, bodyReader, deserializationContext);
    	com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_Translate_TranslateResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_Translate_ResponseStruct2Obj);
        // Setting the body is how the result travels back to translate, which reads
        // getBody().getValue() after _send returns.
        state.getResponse().setBody(bodyBlock);
    }

	/**
	 * DictSearch counterpart of _deserialize_Translate: the DictSearchResponse element is read
	 * with the DictSearch response serializer and stored as the response body.
	 */
	private void _deserialize_DictSearch(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
		Object myRalrozoTranslationWebService_DictSearch_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_DictSearch_ResponseStruct2_SOAPSerializer.deserialize(ns1_DictSearch_DictSearchResponse_QNAME, bodyReader, deserializationContext);
    	com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_DictSearch_DictSearchResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_DictSearch_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
    }

    /**
     * Reads the PartOfSpeechTaggerResponse element and leaves the value as the response body for
     * partOfSpeechTagger.
     */
    private void _deserialize_PartOfSpeechTagger(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
    	Object myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2_SOAPSerializer.deserialize(ns1_PartOfSpeechTagger_PartOfSpeechTaggerResponse_QNAME, bodyReader, deserializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_PartOfSpeechTagger_PartOfSpeechTaggerResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
    }

    /**
     * Reads the AnalyseResponse element with the Analyse response serializer and stores it as the
     * response body.
     */
    private void _deserialize_Analyse(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
      
    	Object myRalrozoTranslationWebService_Analyse_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_Analyse_ResponseStruct2_SOAPSerializer.deserialize(ns1_Analyse_AnalyseResponse_QNAME, bodyReader, deserializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_Analyse_AnalyseResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_Analyse_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        
    }

    /**
     * Reads the FilterToXliffResponse element and stores the value, finished or pending, in the
     * response body.
     */
    private void _deserialize_FilterToXliff(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
        
        Object myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2_SOAPSerializer.deserialize(ns1_FilterToXliff_FilterToXliffResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterToXliff_FilterToXliffResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        
        
    }

    /**
     * Reads the FilterTypeResponse element with the FilterType response serializer and stores it
     * as the response body.
     */
    private void _deserialize_FilterType(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
    
    	
    	Object myRalrozoTranslationWebService_FilterType_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer.deserialize(ns1_FilterType_FilterTypeResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterType_FilterTypeResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_FilterType_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        

    }

    /**
     * Reads the GetInfoResponse element and stores the value for getInfo to unwrap.
     */
    private void _deserialize_GetInfo(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
    	
    	Object myRalrozoTranslationWebService_GetInfo_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPSerializer.deserialize(ns1_GetInfo_GetInfoResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_GetInfo_GetInfoResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_GetInfo_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
    }

    /**
     * Reads the UpdateInfoResponse element and stores it as the response body for updateInfo.
     */
    private void _deserialize_UpdateInfo(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
      
    	Object myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer.deserialize(ns1_UpdateInfo_UpdateInfoResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_UpdateInfo_UpdateInfoResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        

    }

    /**
     * Reads the TermExtractResponse element with the TermExtract response serializer and stores
     * the value as the response body.
     */
    private void _deserialize_TermExtract(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
       
    	
    	Object myRalrozoTranslationWebService_TermExtract_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_TermExtract_ResponseStruct2_SOAPSerializer.deserialize(ns1_TermExtract_TermExtractResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_TermExtract_TermExtractResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_TermExtract_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
    }

    /**
     * Reads the FilterFromXliffResponse element and leaves the value in the response body.
     */
    private void _deserialize_FilterFromXliff(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
        Object myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2_SOAPSerializer.deserialize(ns1_FilterFromXliff_FilterFromXliffResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_FilterFromXliff_FilterFromXliffResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        }
    
    /**
     * Reads the DictCompileResponse element and stores the value, finished or pending, for
     * dictCompile to unwrap.
     */
    private void _deserialize_DictCompile(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        
        Object myRalrozoTranslationWebService_DictCompile_ResponseStruct2Obj = ns1_myRalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer.deserialize(ns1_DictCompile_DictCompileResponse_QNAME, bodyReader, deserializationContext);
        
        com.sun.xml.rpc.soap.message.SOAPBlockInfo bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(ns1_DictCompile_DictCompileResponse_QNAME);
        bodyBlock.setValue(myRalrozoTranslationWebService_DictCompile_ResponseStruct2Obj);
        state.getResponse().setBody(bodyBlock);
        
        }

    /**
     * Fault counterpart of _readFirstBodyElement: the stored operation code picks the fault
     * serializer of the operation that was sent, and the object read is returned to StubBase,
     * which raises the exception the caller sees. Eleven codes have their own serializer; each
     * sets faultInfo and breaks out to the single return.
     */
    protected Object _readBodyFaultElement(com.sun.xml.rpc.streaming.XMLReader bodyReader, com.sun.xml.rpc.encoding.SOAPDeserializationContext deserializationContext, com.sun.xml.rpc.client.StreamingSenderState state) throws Exception {
        Object faultInfo = null;
        int opcode = state.getRequest().getOperationCode();
        switch (opcode) {
            case Translate_OPCODE:
                // The fault serializers are the instance fields built at construction, usable only
                // after _initialize has initialized them against the registry.
                faultInfo = myRalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case DictSearch_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case PartOfSpeechTagger_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_PartOfSpeechTagger_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case Analyse_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case FilterToXliff_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_FilterToXliff_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case FilterType_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_FilterType_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case GetInfo_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_GetInfo_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case UpdateInfo_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_UpdateInfo_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case TermExtract_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_TermExtract_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
             case FilterFromXliff_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_FilterFromXliff_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case DictCompile_OPCODE:
                faultInfo = myRalrozoTranslationWebService_PortType_DictCompile_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            default:
                // Unlike _readFirstBodyElement, an unknown code does not throw here but leaves
                // fault reading to StubBase.
                return super._readBodyFaultElement(bodyReader, deserializationContext, state);
        }
        return faultInfo;
    }

    /**
     * The envelope is marked with the SOAP encoding namespace, matching the encoding under which
     * _initialize fetched all request and response serializers.
     */
    public String _getDefaultEnvelopeEncodingStyle() {
        return "http://schemas.xmlsoap.org/soap/encoding/";
    }

    public String _getImplicitEnvelopeEncodingStyle() {
        return "";
    }

    /**
     * Reports the same SOAP encoding namespace used for every lookup in _initialize.
     */
    public String _getEncodingStyle() {
        return "http://schemas.xmlsoap.org/soap/encoding/";
    }

    /**
     * The encoding is fixed for this stub: every serializer was fetched for SOAP encoding, so any
     * attempt to change the style is refused with UnsupportedOperationException.
     */
    public void _setEncodingStyle(String encodingStyle) {
        throw new java.lang.UnsupportedOperationException("cannot set encoding style");
    }

    /**
     * Returns the shared static array itself, holding prefix and URI pairs for the envelope.
     */
    protected java.lang.String[] _getNamespaceDeclarations() {
        return myNamespace_declarations;
    }

    /**
     * Returns the shared zero-length array, so the stub reports no SOAP header as understood.
     */
    public javax.xml.namespace.QName[] _getUnderstoodHeaders() {
        return understoodHeaderNames;
    }

    /**
     * Must run before any operation: it fills all 22 request and response serializer fields from
     * the registry and then initializes the 11 fault serializers against the same registry. Each
     * lookup uses SOAP encoding, the struct class and that struct's TYPE QName; the result is cast
     * to CombinedSerializer, so a registry entry of another kind fails here rather than during a
     * call.
     */
    public void _initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws Exception {
        // The base class is initialized with the registry before this class performs its own
        // lookups.
        super._initialize(registry);
        
        // The lookups follow no operation order; what matters is that each pairs a struct class
        // with the TYPE QName of the same operation, here the UpdateInfo request struct with the
        // UpdateInfo type.
        ns1_myRalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_RequestStruct2.class, ns1_UpdateInfo_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2.class, ns1_PartOfSpeechTagger_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_RequestStruct2.class, ns1_Analyse_TYPE_QNAME);
            
        // Response structs are looked up under the response TYPE QNames, for example the
        // FilterFromXliff response struct under FilterFromXliffResponse.
        ns1_myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_ResponseStruct2.class, ns1_FilterFromXliffResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_ResponseStruct2.class, ns1_TranslateResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterFromXliff_RequestStruct2.class, ns1_FilterFromXliff_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_UpdateInfo_ResponseStruct2.class, ns1_UpdateInfoResponse_TYPE_QNAME);
        
        ns1_myRalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_ResponseStruct2.class, ns1_DictCompileResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_ResponseStruct2.class, ns1_GetInfoResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_RequestStruct2.class, ns1_DictSearch_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_ResponseStruct2.class, ns1_FilterToXliffResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_RequestStruct2.class, ns1_FilterType_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_Analyse_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_Analyse_ResponseStruct2.class, ns1_AnalyseResponse_TYPE_QNAME);
        
        ns1_myRalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_DictCompile_RequestStruct2.class, ns1_DictCompile_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_Translate_RequestStruct2.class, ns1_Translate_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2.class, ns1_PartOfSpeechTaggerResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_RequestStruct2.class, ns1_TermExtract_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterToXliff_RequestStruct2.class, ns1_FilterToXliff_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_DictSearch_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_DictSearch_ResponseStruct2.class, ns1_DictSearchResponse_TYPE_QNAME);
            
        ns1_myRalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_FilterType_ResponseStruct2.class, ns1_FilterTypeResponse_TYPE_QNAME);
            
        // Last request serializer: GetInfo, whose struct holds a RequestInfo rather than a
        // Request, is still found by class and type QName like the others.
        ns1_myRalrozoTranslationWebService_GetInfo_RequestStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/",ralrozo.soapapi.service.RalrozoTranslationWebService_GetInfo_RequestStruct2.class, ns1_GetInfo_TYPE_QNAME);
            
        // Last response serializer lookup; once it returns, every field the public methods and
        // _deserialize_* methods use is non-null.
        ns1_myRalrozoTranslationWebService_TermExtract_ResponseStruct2_SOAPSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("http://schemas.xmlsoap.org/soap/encoding/", ralrozo.soapapi.service.RalrozoTranslationWebService_TermExtract_ResponseStruct2.class, ns1_TermExtractResponse_TYPE_QNAME);
        
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_PartOfSpeechTagger_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_FilterToXliff_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_FilterType_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_GetInfo_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_UpdateInfo_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_TermExtract_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_FilterFromXliff_Fault_SOAPSerializer).initialize(registry);
        ((com.sun.xml.rpc.encoding.Initializable) myRalrozoTranslationWebService_PortType_DictCompile_Fault_SOAPSerializer).initialize(registry);
        
    }
    
    private static final javax.xml.namespace.QName _portName = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "RalrozoTranslationWebService");
 
   
    
    /**
     * Codes 0 to 10, one per public method; they must stay distinct because both switch statements
     * dispatch on them, and the compiler rejects duplicate case labels.
     */
    private static final int Translate_OPCODE = 0;
    private static final int DictSearch_OPCODE = 1;
    private static final int PartOfSpeechTagger_OPCODE = 2;
    private static final int Analyse_OPCODE = 3;
    private static final int FilterToXliff_OPCODE = 4; 
    private static final int FilterType_OPCODE = 5;
    private static final int GetInfo_OPCODE = 6;
    private static final int UpdateInfo_OPCODE = 7;
    private static final int TermExtract_OPCODE = 8;
    private static final int FilterFromXliff_OPCODE = 9;
    private static final int DictCompile_OPCODE = 10;
    
    
    /**
     * Fault serializers are created per stub instance at construction, each wrapping that
     * operation's fault serializer, but they are used only after _initialize calls
     * initialize(registry) on them.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
        new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer(
        	true,
            false
        )
        );
    
    /**
     * DictSearch fault serializer, selected in _readBodyFaultElement by code 1.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * PartOfSpeechTagger fault serializer, selected by code 2.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_PartOfSpeechTagger_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_PartOfSpeechTagger_Fault_SOAPSerializer(
                true,
                false
            )
            );
   
    /**
     * Analyse fault serializer, selected by code 3.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_Analyse_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * FilterToXliff fault serializer, selected by code 4.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_FilterToXliff_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_FilterToXliff_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * FilterType fault serializer, selected by code 5.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_FilterType_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_FilterType_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * GetInfo fault serializer, selected by code 6.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_GetInfo_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_GetInfo_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * UpdateInfo fault serializer, selected by code 7.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_UpdateInfo_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_UpdateInfo_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * TermExtract fault serializer, selected by code 8.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_TermExtract_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_TermExtract_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * FilterFromXliff fault serializer, selected by code 9.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_FilterFromXliff_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_FilterFromXliff_Fault_SOAPSerializer(
                true,
                false
            )
            );
    
    /**
     * DictCompile fault serializer, selected by code 10.
     */
    private final com.sun.xml.rpc.encoding.CombinedSerializer myRalrozoTranslationWebService_PortType_DictCompile_Fault_SOAPSerializer = new com.sun.xml.rpc.encoding.ReferenceableSerializerImpl(false,
            new ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_DictCompile_Fault_SOAPSerializer(
                true,
                false
            )
            );
   
 
    /**
     * Each operation has an element QName naming the request body block and a TYPE QName keying
     * the registry lookup; both share the operation's local name and namespace, and the response
     * side repeats the same pair.
     */
    private static final javax.xml.namespace.QName ns1_Translate_Translate_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Translate");
    private static final javax.xml.namespace.QName ns1_Translate_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Translate");
    /**
     * Left null by the constructor and assigned in _initialize; translate passes it to the body
     * block.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_Translate_RequestStruct2_SOAPSerializer;
    /**
     * Names the reply element both when it is read in _deserialize_Translate and for the block
     * that hands the result back to translate.
     */
    private static final javax.xml.namespace.QName ns1_Translate_TranslateResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TranslateResponse");
    private static final javax.xml.namespace.QName ns1_TranslateResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TranslateResponse");
    /**
     * Read in _deserialize_Translate; null until _initialize has run.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_Translate_ResponseStruct2_SOAPSerializer; 
    
    /**
     * DictSearch element and type QNames, used by dictSearch and by the DictSearch lookup in
     * _initialize.
     */
    private static final javax.xml.namespace.QName ns1_DictSearch_DictSearch_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictSearch");
    private static final javax.xml.namespace.QName ns1_DictSearch_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictSearch");
    private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPSerializer;
    /**
     * DictSearchResponse names the element read by _deserialize_DictSearch.
     */
    private static final javax.xml.namespace.QName ns1_DictSearch_DictSearchResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictSearchResponse");
    private static final javax.xml.namespace.QName ns1_DictSearchResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictSearchResponse");
    private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_DictSearch_ResponseStruct2_SOAPSerializer; 
    
   /**
    * PartOfSpeechTagger QNames and serializer fields, with the same roles as the Translate group.
    */
   private static final javax.xml.namespace.QName ns1_PartOfSpeechTagger_PartOfSpeechTagger_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTagger");
   private static final javax.xml.namespace.QName ns1_PartOfSpeechTagger_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTagger");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_RequestStruct2_SOAPSerializer;
   private static final javax.xml.namespace.QName ns1_PartOfSpeechTagger_PartOfSpeechTaggerResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTaggerResponse");
   private static final javax.xml.namespace.QName ns1_PartOfSpeechTaggerResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "PartOfSpeechTaggerResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_PartOfSpeechTagger_ResponseStruct2_SOAPSerializer; 
  
   /**
    * Analyse QNames and serializer fields, filled and used like the Translate group.
    */
   private static final javax.xml.namespace.QName ns1_Analyse_Analyse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Analyse");
   private static final javax.xml.namespace.QName ns1_Analyse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "Analyse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_Analyse_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_Analyse_AnalyseResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "AnalyseResponse");
   private static final javax.xml.namespace.QName ns1_AnalyseResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "AnalyseResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_Analyse_ResponseStruct2_SOAPSerializer; 
 
   /**
    * FilterToXliff QNames and serializer fields.
    */
   private static final javax.xml.namespace.QName ns1_FilterToXliff_FilterToXliff_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliff");
   private static final javax.xml.namespace.QName ns1_FilterToXliff_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliff");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterToXliff_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_FilterToXliff_FilterToXliffResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliffResponse");
   private static final javax.xml.namespace.QName ns1_FilterToXliffResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterToXliffResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterToXliff_ResponseStruct2_SOAPSerializer; 
   
   /**
    * FilterType QNames and serializer fields.
    */
   private static final javax.xml.namespace.QName ns1_FilterType_FilterType_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterType");
   private static final javax.xml.namespace.QName ns1_FilterType_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterType");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterType_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_FilterType_FilterTypeResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterTypeResponse");
   private static final javax.xml.namespace.QName ns1_FilterTypeResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterTypeResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPSerializer;
  
   /**
    * GetInfo QNames and serializer fields; the request struct class they pair with holds a
    * RequestInfo.
    */
   private static final javax.xml.namespace.QName ns1_GetInfo_GetInfo_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "GetInfo");
   private static final javax.xml.namespace.QName ns1_GetInfo_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "GetInfo");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_GetInfo_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_GetInfo_GetInfoResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "GetInfoResponse");
   private static final javax.xml.namespace.QName ns1_GetInfoResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "GetInfoResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPSerializer;
   
   /**
    * UpdateInfo QNames and serializer fields, also paired with a RequestInfo request struct.
    */
   private static final javax.xml.namespace.QName ns1_UpdateInfo_UpdateInfo_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfo");
   private static final javax.xml.namespace.QName ns1_UpdateInfo_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfo");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_UpdateInfo_UpdateInfoResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfoResponse");
   private static final javax.xml.namespace.QName ns1_UpdateInfoResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "UpdateInfoResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPSerializer; 
   
   /**
    * TermExtract QNames and serializer fields.
    */
   private static final javax.xml.namespace.QName ns1_TermExtract_TermExtract_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TermExtract");
   private static final javax.xml.namespace.QName ns1_TermExtract_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TermExtract");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_TermExtract_TermExtractResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TermExtractResponse");
   private static final javax.xml.namespace.QName ns1_TermExtractResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "TermExtractResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_TermExtract_ResponseStruct2_SOAPSerializer; 
 
   /**
    * FilterFromXliff QNames and serializer fields.
    */
   private static final javax.xml.namespace.QName ns1_FilterFromXliff_FilterFromXliff_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliff");
   private static final javax.xml.namespace.QName ns1_FilterFromXliff_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliff");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterFromXliff_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_FilterFromXliff_FilterFromXliffResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliffResponse");
   private static final javax.xml.namespace.QName ns1_FilterFromXliffResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "FilterFromXliffResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_FilterFromXliff_ResponseStruct2_SOAPSerializer; 
 
   /**
    * DictCompile QNames and serializer fields, the group for operation code 10.
    */
   private static final javax.xml.namespace.QName ns1_DictCompile_DictCompile_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictCompile");
   private static final javax.xml.namespace.QName ns1_DictCompile_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictCompile");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_DictCompile_RequestStruct2_SOAPSerializer; 
   private static final javax.xml.namespace.QName ns1_DictCompile_DictCompileResponse_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictCompileResponse");
   private static final javax.xml.namespace.QName ns1_DictCompileResponse_TYPE_QNAME = new javax.xml.namespace.QName("http://www.systransoft.com/soap/api/5.2", "DictCompileResponse");
   private com.sun.xml.rpc.encoding.CombinedSerializer ns1_myRalrozoTranslationWebService_DictCompile_ResponseStruct2_SOAPSerializer; 
 
 
   
 
    
    
    /**
     * Laid out as a prefix followed by its URI, so this pair binds ns0 to the service namespace
     * used by every QName above; another binding would be appended as a further pair.
     */
    private static final String[] myNamespace_declarations = new String[] {
        "ns0", "http://www.systransoft.com/soap/api/5.2"
    };
    /**
     * Zero-length and shared by all instances; _getUnderstoodHeaders returns it directly.
     */
    private static final javax.xml.namespace.QName[] understoodHeaderNames = new javax.xml.namespace.QName[0];
    
}
