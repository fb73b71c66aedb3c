/*
 * Sends a batch of texts to a remote named-entity service by HTTP POST and returns the service's
 * raw response. The constructor reads two application properties: the service address and the
 * language string that selects the CRF model. processData builds one JSON item per text and picks
 * the model from the language. It then posts the items, the tool name and a fixed flag as request
 * parameters. When no address is configured, processData returns null instead of calling the
 * service.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.ami;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.INer;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.NEREntityParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AmiNER Process with Ami.
 */
public class AmiNER implements INer {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(AmiNER.class);

    // languages handled with the CRF model; the others use the AMI model
    private final String crfSupportedLang;
    private final String serviceURI;
    private final HttpProxy httpProxy = HttpProxy.NO_PROXY;
    
    private final String engine = "AMI";
    private final String MODEL_AMISW = "ami";
    private final String MODEL_CRF = "crf";

    /**
     * Gets the Enginer.
     *
     * @return result engine
     */
    @Override
    public String getEngine() {
        return engine;
    }

    
    public AmiNER(boolean shortTexts) {
        // A missing property gives an empty address. This is logged but does not stop
        // construction, so the object still exists and only processData reacts to it.
        serviceURI = ApplicationProperties.getInstance().getProperty("text.entities.uri.ami", "");
        if (serviceURI.isEmpty()) {
            LOGGER.error("{} NER Service URI undefined", engine);
        }

        crfSupportedLang = ApplicationProperties.getInstance().getProperty("text.entities.crf.lang", "eng");
    }

    /**
     * Process data.
     *
     * @param uid             document uid
     * @param lang            target lang
     * @param texts           list of texts to process
     * @param needTrueCasing  do we need to apply true casing before
     * @return result
     * @throws Exception error
     */
    @Override
    public RestResponse processData(String           uid,
                                    LanguageISOCode  lang,
                                    List<String>     texts,
                                    boolean          needTrueCasing) throws Exception {
        
        // Null, not an exception, signals an unconfigured service, so callers must check the
        // result before using it.
        if (StringUtils.isEmpty(serviceURI)) {
            return null;
        }
        
        String langForNER = lang.getCode1().toUpperCase();

        JSONArray data = new JSONArray();

        // Ids start at the milliseconds elapsed in the current day times ten; the largest base,
        // 86,399,999 × 10, still fits in an int.
        int itemId = DateTime.now().getMillisOfDay() * 10;

        for (String text : texts) {
            JSONObject item = new JSONObject();

            // The id grows by the number of items already added, so for base B three texts get B,
            // B+1 and B+3: distinct within one request, but only time-based across requests.
            itemId += data.length();

            item.put(NEREntityParams.ID.toString(), itemId);
            item.put(NEREntityParams.TEXT.toString(), text);
            item.put(NEREntityParams.LANG.toString(), langForNER);

            data.put(item);
        }
        
        // This is a substring test on the configured string. With the default "eng", a language
        // whose code2b is "eng" goes to the CRF model and every other language to the AMI model.
        String method = crfSupportedLang.contains(lang.getCode2b()) ? MODEL_CRF : MODEL_AMISW;

        Map<String, Object> params = new HashMap<String, Object>();


        params.put(NEREntityParams.TOOL.toString(), method);

        params.put(NEREntityParams.DATA.toString(), data);

        params.put(NEREntityParams.USEAMI.toString(), true);

        RestRequest request = new RestRequest(serviceURI);

        request.setParameters(params);
        request.setProxy(httpProxy);

        return RestEngine.getInstance().post(request);
    }

   
}
