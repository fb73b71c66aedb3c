package com.fenrerex.mediacentric.servicesagent.core.apikeys;

import com.fenrerex.mediacentric.servicesagent.AppServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one status line per API key found through the ".apik" files. The same list instance is
 * cleared and refilled on each getStatus call, so a returned list changes on the next call.
 */
public class ApikeysStatus {
    private final List<String> mApikeys = new ArrayList<>();

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ApikeysStatus.class);

    
    /**
     * Good lines read "provider apikey status expdate". Error lines keep four fields with "9" as
     * the status and "-" as the date, e.g. "- configuration-error 9 -".
     */
    public List<String> getStatus() {
    	mApikeys.clear();
        
    	// load apikeys configuration directory name from configuration
        String apikeysDir = AppServer.getInstance().getConfiguration().getApikeysConf();
        // check for configuration error
        if (apikeysDir.isEmpty()) {
            LOGGER.error("apikeys configuration directory could not be loaded from configuration");
            mApikeys.add("- configuration-error 9 -");
            return mApikeys;
        }
        
        File dir = new File(apikeysDir);
        // return empty status if dir does not exist
        if ( !dir.exists() ){
        	return mApikeys;
        }
        // check for configuration error : configured apikeys path is not a directory 
        if ( !dir.isDirectory() ){
        	LOGGER.error("apikeys configuration directory is not a directory ("+apikeysDir+")");
            mApikeys.add("- configuration-error 9 -");
            return mApikeys;
        }

        // now, we look for apikeys files to read and convert to our custom lines
        File[] files = dir.listFiles((final File parent, final String fileName) -> { return fileName.endsWith (".apik"); } );
        for (File file:files) {
            String path = file.getAbsolutePath();
            // The provider name is the file name without its suffix, e.g. "main.apik" gives
            // "main".
            String name = file.getName().substring(0, file.getName().length() - ".apik".length());
            try {
                // the API-key files are read as UTF-8
                String url = new String(Files.readAllBytes(Paths.get(path)), Charset.forName("UTF-8"));
                // we will remove start and end spaces if any
                url = url.trim();
                if (!url.isEmpty()) {
                	// get the API returned value for the configured url
                	String answer = callApikeysRest(url);
                	// then, we analyse our results and convert them
                	if ( answer == null ) {
                		// if null returned value, we just fill the current provider status with connection error
                		mApikeys.add(name+" connection-error 9 -");
                		LOGGER.error("apikeys "+name+" connection error to url("+url+")");
                	} else {
                		// otherwise, we analyze the returned value and complete our status list
                		if ( ! processRestAnswer(answer) )
                        	mApikeys.add(name+" invalid-request-answer 9 -");
                	}
                }
                else {
                    mApikeys.add(name+" url-error 9 -");
                    LOGGER.error("apikeys "+name+" no url found in file("+path+")");
                }
            } catch (IOException e) {
                mApikeys.add(name+" configuration-error 9 -");
                LOGGER.error("apikeys could not read file("+path+")");
                LOGGER.debug("IOException caught", e);
            }
        }

        return mApikeys;
    }
    
    // "call" API-keys REST API interface to retrieve current apikeys status and validity
    protected String callApikeysRest(final String url) {
    	// Configure REST client
    	ClientConfig configuration = new ClientConfig();
    	// Request entities are buffered rather than streamed in chunks.
    	configuration.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
    	configuration.connectorProvider(new ApacheConnectorProvider());
    	// build REST client with the platform's default hostname verification
    	Client client = new JerseyClientBuilder().withConfig(configuration).build();
    	client.property(ClientProperties.CONNECT_TIMEOUT, 5000);
    	client.property(ClientProperties.READ_TIMEOUT, 10000);
    	// get client target ready to call specified URI
        WebTarget target = client.target(url);
        // default returned value is null, this will be checked for error
        String answer = null;
        
        try {
        	// The HTTP status is not checked, so an error response body goes on to parsing just
        	// like a success.
        	Response response = target.request().get();
        	answer = response.readEntity(String.class);
        	if ( answer == null )
        		LOGGER.error("Calling URI " +url + " : null answer");
        } catch (Exception ex) {
        	LOGGER.error("Error caught while invoking URI : " +url);
        	LOGGER.error(ex.getMessage());
        } finally {
        	client.close();
        }
    	
    	return answer;
    }
    
    // process answer from REST call and convert the result into our custom API-keys status format
    protected boolean processRestAnswer(final String answer) {
    	// if nothing in answer, then we have an error because we do not expect empty answers
    	if (answer.isEmpty()) {
    		LOGGER.error("empty rest answer, nothing to parse");
    		return false;
    	}
    	try {
    		JSONObject jsobjectAll = new JSONObject(answer);
    		// get the list of providers from answer
    		Set<String> providersKey = jsobjectAll.keySet();
    		for (String provider: providersKey) {
    			// The value is re-parsed from its text, so it must itself be a JSON object.
    			JSONObject jsobjectProvider = new JSONObject(jsobjectAll.get(provider).toString());
    			// get the list of apikeys FOR THE CURRENT PROVIDER from answer
    			Set<String> apikeysKeys = jsobjectProvider.keySet();
    			for (String apikey: apikeysKeys) {
    				// Empty key names are logged and skipped without adding a line.
    				if ( ! apikey.isEmpty() ) {
    					// we can now get the validity and status for the current provider and the current apikey
    					JSONObject jsobjectValues = new JSONObject(jsobjectProvider.get(apikey).toString());
    					String status = jsobjectValues.get("status").toString();
    					String expdate = jsobjectValues.get("expdate").toString();
    					mApikeys.add(provider+" "+apikey+" "+status+" "+expdate);
    				} else {
    					LOGGER.info("empty apikeys for provider "+provider+" : skipped");
    					continue;
    				}
    			}
    		}
    	} catch (JSONException ex) {
    		LOGGER.error("JSON exception caught when processing : " + answer);
    		LOGGER.error(ex.getMessage());
    		return false;
    	}
    	return true;
    }
}
