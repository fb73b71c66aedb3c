package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;
import java.util.Properties;

/**
 * Credentials needed to access dailymotion API
 */
public class DailymotionKeys extends Credentials implements KeyStoreUtils.Injectable, KeyStoreUtils.Initializor{

    /**
     * Client ID
     */
    private static final String CLIENT_ID = "dailymotion.client-id";

    /**
     * Client ID
     */
    private static final String CLIENT_ID_WITH_UNDERSCORE = "dailymotion.client_id";


    /**
     * Client secret
     */
    private static final String CLIENT_SECRET = "dailymotion.client-secret";

    /**
     * Client secret
     */
    private static final String CLIENT_SECRET_WITH_UNDERSCORE = "dailymotion.client_secret";
    
    /**
     * Username
     */
    private static final String USERNAME = "dailymotion.username";
    
    /**
     * Password
     */
    private static final String PASSWORD = "dailymotion.password";

    /**
     * Client ID
     */
    private String clientId;

    /**
     * Client secret
     */
    private String clientSecret;
    
    /**
     * Username
     */
    private String username;
    
    /***
     * Password
     */
    private String password;

    /**
     * Constructor
     */
    public DailymotionKeys(DataManager manager) {
        super(manager);
    }

    /**
     * @inheritDoc
     */
    public void defaultContent(List<String> properties) {
        // The defaults use the dashed key names. The underscore forms are only accepted when
        // reading.
        properties.add(CLIENT_ID);
        properties.add(CLIENT_SECRET);
        properties.add(USERNAME);
        properties.add(PASSWORD);
    }

    /**
     * Inject property
     */
    @Override
    public void inject(Properties properties) {

        // Underscore keys are renamed to the dashed keys, so the lookups below need only one name.
        // For example, "dailymotion.client_id=abc" becomes "dailymotion.client-id=abc". If both
        // forms are present, the underscore value wins. The caller's Properties object is changed
        // in place.
        if(properties.containsKey(CLIENT_ID_WITH_UNDERSCORE)) {   // Underscore key is renamed
        	String clientIdToReaffect = properties.getProperty(CLIENT_ID_WITH_UNDERSCORE);
        	properties.remove(CLIENT_ID_WITH_UNDERSCORE);
        	properties.setProperty(CLIENT_ID,clientIdToReaffect);	// to the dashed key
        }
        if (properties.containsKey(CLIENT_SECRET_WITH_UNDERSCORE)) {	// Underscore key is renamed
        	String secretIdToReaffect = properties.getProperty(CLIENT_SECRET_WITH_UNDERSCORE);
        	properties.remove(CLIENT_SECRET_WITH_UNDERSCORE);
        	properties.setProperty(CLIENT_SECRET,secretIdToReaffect);	// to the dashed key
        }
        
        // The renaming must run before this call so that the stored properties carry the dashed
        // keys.
        setProperties(properties);
        // These fields are assigned only here, so every getter returns null until inject has run.
        clientId = getProperty(CLIENT_ID);
        clientSecret = getProperty(CLIENT_SECRET);
        username = getProperty(USERNAME);
        password = getProperty(PASSWORD);
    }

    /**
     * Get the value of clientId
     *
     * @return the value of clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get the value of clientSecret
     *
     * @return the value of clientSecret
     */
    public String getClientSecret() {
        return clientSecret;
    }


    /**
     * Get the value of username
     *
     * @return the value of username
     */
    public String getUsername() {
        return username;
    }

    
    /**
     * Get the value of password
     *
     * @return the value of password
     */
	public String getPassword() {
		return password;
	}
}
