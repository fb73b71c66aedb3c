/*
 * Posts a batch of texts as a JSON array to a remote named-entity service and returns the
 * service's raw response. The constructor chooses between two configured addresses, depending on
 * whether short texts are expected. It splits the chosen address into a base and a path used as
 * the model, and reads a minimum confidence and a granularity level. processData copies these
 * settings, the language code and the true-casing flag into every item. An unset or malformed
 * address leaves the base empty, and processData then returns null without calling the service.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.bti;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.INer;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.NEREntityParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BtiNER Process with Bti.
 */
public class BtiNER implements INer {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(BtiNER.class);

    /**
     * Stays empty unless the configured address parses, and processData checks exactly this before
     * sending anything.
     */
    private String serviceURI = "";
    private String model = "";
    
    private final HttpProxy httpProxy = HttpProxy.NO_PROXY;
    
    private final String engine = "BTI";
    
    //level of recognizer granularity
    private final int granularity;
    private final float minConfidence;

    /**
     * Gets the Enginer.
     *
     * @return result engine
     */
    @Override
    public String getEngine() {
        return engine;
    }

    
    public BtiNER(boolean shortTexts) {
        String uri;
        if (shortTexts){
                uri = ApplicationProperties.getInstance().getProperty("text.entities.uri.bti.shortTexts", "");
        }
        else {
            uri = ApplicationProperties.getInstance().getProperty("text.entities.uri.bti", "");
        }
        
        if (uri.isEmpty()) {
            LOGGER.error("{} NER Service URI undefined", engine);
        }
        else {
            try {
                URL url = new URL(uri);
                // base address of the service; the path selects the model
                serviceURI = String.format("%s://%s:%d", url.getProtocol(), url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                model = url.getPath();
            } catch (MalformedURLException ex) {
                LOGGER.error("Malformed URI {} ", uri);
            }
        }

        // A non-numeric property value makes parseFloat or parseInt throw NumberFormatException
        // from the constructor, so no instance is created.
        minConfidence =  Float.parseFloat(ApplicationProperties.getInstance().getProperty("text.entities.flair.minConfidence", "0.5"));
        granularity = Integer.parseInt(ApplicationProperties.getInstance().getProperty("text.entities.bti.granularity","0"));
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
    public RestResponse processData(String          uid,
                                    LanguageISOCode lang,
                                    List<String>    texts,
                                    boolean         needTrueCasing) throws Exception {
        if (StringUtils.isEmpty(serviceURI)) {
            return null;
        }
        
        String langForNER = lang.getCode2b();

        JSONArray data = new JSONArray();
        // Ids start at the milliseconds of the day times ten and grow by the current array size,
        // giving B, B+1, B+3 for three texts.
        int itemId = DateTime.now().getMillisOfDay() * 10;

        for (String text : texts) {
            JSONObject item = new JSONObject();

            itemId += data.length();

            item.put(NEREntityParams.ID.toString(), itemId);
            item.put(NEREntityParams.TEXT.toString(), text);
            item.put(NEREntityParams.LANG.toString(), langForNER);

            item.put(NEREntityParams.CONFIDENCE.toString(), minConfidence);
            item.put(NEREntityParams.GRANULARITY.toString(), granularity);
            item.put(NEREntityParams.TRUECASING.toString(), needTrueCasing);
            data.put(item);
        }

        // The array travels as the raw request body, addressed by the base and the model path
        // split in the constructor.
        RestRequest request = new RestRequest(serviceURI, model);

        request.setBody(data.toString());
        request.setProxy(httpProxy);

        return RestEngine.getInstance().post(request);
    }

}
