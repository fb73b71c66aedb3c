/*
 * Sends text translation requests to a SOAP translation web service. The texts are joined with '|'
 * separators, Base64-encoded and sent in one request whose options carry the language pair and a
 * wait time; the Base64 reply is decoded and split back into texts. The service stub is created
 * lazily on the first translate and set back to null after a service or remote error, so the next
 * call reconnects. File translation is not offered: the file translate always throws, and
 * checkAsyncRequest and waitForAsyncResult return null.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.Base64;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;

import java.io.File;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralrozo.soapapi.service.Option;
import ralrozo.soapapi.service.Request;
import ralrozo.soapapi.service.Response;
import ralrozo.soapapi.service.RalrozoTranslationWebService_PortType_Stub;
import ralrozo.soapapi.service.RalrozoTranslationWebService_Service_Impl;

public class RalrozoTranslatorV7 implements IRalrozoTranslator {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RalrozoTranslatorV7.class);

    public static final String VERSION = "v7";
	private String serverUri = null;
    /**
     * Null until connectToService runs, and reset to null in the translate error handlers.
     */
    private RalrozoTranslationWebService_PortType_Stub tws = null;

    public RalrozoTranslatorV7(final String serverUri) {
        LOGGER.trace("RalrozoTranslatorV7 | CONSTRUCTEUR !!!!");

		this.serverUri = serverUri;
    }

    private void connectToService() throws MediaCentricException {

		// connection to the web service
        tws = (RalrozoTranslationWebService_PortType_Stub) new RalrozoTranslationWebService_Service_Impl().getRalrozoTranslationWebService();
        if (tws == null) {
            throw new MediaCentricException("Failed to connect to translation service at " + serverUri);
        }
        // The standard JAX-RPC endpoint address property points the stub at serverUri.
        tws._setProperty("javax.xml.rpc.service.endpoint.address", serverUri);

        LOGGER.trace("RalrozoTranslatorV7 | CONNECTEd TO tws = " + tws + "!!!!");
	}

    /**
     * {@inheritDoc Translator#translate**}
	 * 
     * @param texts
     * @param sourceLanguage
     * @param targetLanguage
     * @return
     * @throws MediaCentricException
     */
    @Override
    public String[] translate(final String[] texts, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {

		// A null array gives a one-element array with an empty string, and an empty array returns
		// empty without connecting.
		if (texts == null) {
			return new String[]{""};
		}
		
		int length = texts.length;
		if (length == 0) {
            return new String[]{};
		}
		
		if (tws == null) {
			connectToService();
		}
		
        // The pair is the source code1, an underscore, then the target code1.
        StringBuilder languagePair = new StringBuilder(sourceLanguage.getCode1());
        languagePair.append('_').append(targetLanguage.getCode1());

        StringBuilder input = new StringBuilder(1000);
        for (String text : texts) {
            // Pipes inside a text become spaces so they cannot be read as separators, and every
            // text, the last included, is followed by one; for example ["a|b","c"] becomes "a
            // b|c|".
            text = StringUtils.replace(text, "|", " ");
            input.append(text).append('|');
        }

		Request request = new Request();		
        
        int timeout = 1000 * 60; // 1 min

		Option[] option = new Option[4];//option 4: Wait till the translation is completed
		option[0] = new Option("lp", languagePair.toString());
		option[1] = new Option("input_file_data", Base64.encode(input.toString()));
		option[2] = new Option("translate_source", "file_data");
		// Sent as the string 60000, the timeout in milliseconds.
		option[3] = new Option("wait_for_complete", String.valueOf(timeout));
		request.setOption(option);

        try {                        
            Response response = tws.translate(request);
            if (response != null) {
                // Reply options are indexed by name, so a later option with the same name replaces
                // an earlier one.
                HashMap<Object, Object> results = new HashMap<>(option.length);
                option = response.getOption();
                for (Option option1 : option) {
					results.put(option1.getName(), option1.getValue());
                }

				String errorText = (String) results.get("error"); //do not replace by StringUtils.isEmpty(errorText), to translate empty String 
				if (errorText != null && !errorText.isEmpty()) {
					throw new MediaCentricException("Got an error response from ralrozo -- request_id=" + response.getRequestid() + " lp=" + languagePair.toString() + "  error= " + errorText);
				} 
				
                String text = (String) results.get("output_file_data");
                if (text == null) 
					throw new MediaCentricException("Got null response from ralrozo -- request_id=" + response.getRequestid() + " lp=" +  languagePair.toString());
				text = Base64.decode(text);
				// The split keeps trailing empty texts, and only the part after the trailing
				// separator is cut off, so "x||" gives ["x",""] for two input texts.
				if (text.contains("|")) {
					String[] parts = text.trim().split("\\|", -1);
					// Extra parts are cut to the input count, but the array is never padded, so a
					// reply with fewer parts yields a shorter array.
					return Arrays.copyOf(parts, Math.min(parts.length, length));
				}
				// A reply without any separator comes back as a single element even when several
				// texts were sent.
				return new String[] {text};
            } else {
                throw new MediaCentricException(
                        "Response is null in after call to ralrozo translation service -- request_id=" + request.getRequestid() + " lp=" + languagePair.toString() + "  text -----\n" + StringUtils.left(input.toString(), 250) + "\n----");
            }
            
        } catch (ralrozo.soapapi.service.Error err) {
			// Dropping the stub makes the next translate call connectToService again; the
			// RemoteException handler does the same.
			tws = null;
            throw new MediaCentricException(
                    "Ralrozo service error -- request_id=" + request.getRequestid() + " lp=" + languagePair.toString() + " err=" + err.getMessage() + "  text -----\n" + StringUtils.left(input.toString(), 250) + "\n----");
        } catch (RemoteException ex) {
			tws = null;
            throw new MediaCentricException(
                    "RemoteException during ws call to ralrozo translation service at " + serverUri + " -- request_id=" + request.getRequestid() + " lp=" + languagePair.toString() + " err=" + ex.getMessage() + "  text -----\n" + StringUtils.left(input.toString(), 250) + "\n----");
        }

	}

    @Override
    public FileTranslationRequest translate(Path absolutePathToTranslate, Path absolutePathToTranslated, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {
        // Always throws, matching translateFileAvailable returning false.
        throw new MediaCentricException(getEngine() + " ne permet pas de traduire directement un fichier (sans extraction du texte)");
    }

    @Override
    public FileTranslationRequest checkAsyncRequest(final String requestId) {
        return null;
    }
    
    @Override
    public File waitForAsyncResult(FileTranslationRequest fileTranslationRequest) {
        return null;
    }

    @Override
    public String getEngine() {
        return "Ralrozo Enterprise Server 7.4";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
    
    @Override
    public boolean translateFileAvailable() {
	    return false;
    }  

    public static String getServerUri(final String host, final String port) {
        if (host.startsWith("http")) {
            return String.format("%s/ws", host);
        } else {
            return String.format("http://%s:%s/ws", host, port);
        }
	}
}
