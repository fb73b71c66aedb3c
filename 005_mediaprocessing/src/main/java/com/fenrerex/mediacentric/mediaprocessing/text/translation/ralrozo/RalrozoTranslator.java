/*
 * Adapts the Translator interface onto an IRalrozoTranslator engine that getTranslatorInstance
 * creates on first need and then reuses. The server URI comes from setServerUri or, when that was
 * never called, from database system settings, with application properties as fallback. A
 * case-insensitive prefix match of the version against the V8 constant chooses between
 * RalrozoTranslatorV8 and RalrozoTranslatorV7. The single-text, collection and map forms of
 * translate all funnel into the array form, the only one that calls the engine's text translate,
 * while file calls go to the engine's file translate and waitForAsyncResult.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a version-specific IRalrozoTranslator lazily, on first use. The URI and key may be set
 * beforehand; otherwise the URI comes from database settings and application properties.
 */
public class RalrozoTranslator implements Translator {
	private static final transient Logger LOGGER = LoggerFactory.getLogger(RalrozoTranslator.class);
    /**
     * Defaults to v7, but getTranslatorInstance overwrites it from the version.translation
     * property whenever it derives the URI itself, so a value passed to setVersion only takes
     * effect when setServerUri was also called.
     */
    private String version = "v7";
	private String serverUri = null;
	private String keyTranslation = null;
	private DataManager manager = null;

    /**
     * Null until getTranslatorInstance builds it; setServerUri resets it to null so the next call
     * builds an engine against the new URI.
     */
    private IRalrozoTranslator ralrozoTranslatorImpl;

	public RalrozoTranslator() {
	}

	public RalrozoTranslator(DataManager manager) {
		this.manager = manager;
	}

    /**
     * Sets the URI of the Ralrozo translation server
     *
     * @param uri the URI to set
     * @exception IllegalArgumentException if the specified URI is null or empty
     */
    public void setServerUri(final String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("The specified URI is null.");
        }
        if (uri.isEmpty()) {
            throw new IllegalArgumentException("The specified URI is empty.");
        }
        serverUri = uri;
        ralrozoTranslatorImpl = null;
    }

    /**
     * Sets the Version of the Ralrozo translation server
     *
     * @param version the version to set
     * @exception IllegalArgumentException if the specified version is null or empty
     */
    public void setVersion(final String version) {
        if (version == null) {
            throw new IllegalArgumentException("The specified VERSION is null.");
        }
        if (version.isEmpty()) {
            throw new IllegalArgumentException("The specified VERSION is empty.");
        }
        this.version = version;
    }

    /**
     * Sets the key used for translation
     *
     * @param keyTranslation the key to set
     * @exception IllegalArgumentException if the specified key is null or empty
     */
    public void setKeyTranslation(final String keyTranslation) {
        if (keyTranslation == null) {
            throw new IllegalArgumentException("The specified keyTranslation is null.");
        }
        if (keyTranslation.isEmpty()) {
            throw new IllegalArgumentException("The specified keyTranslation is empty.");
        }
        this.keyTranslation = keyTranslation;
    }

    /**
	 * Sets the different parameters to access and connect to the web service
	 * 
	 * @throws MediaCentricException
	 *             if the web service could not have been accessed
	 */
	protected void getTranslatorInstance() throws MediaCentricException {

		// connection to the web service
        if (ralrozoTranslatorImpl == null) {
            // Only runs when no URI was set explicitly: host and port are read from database
            // settings when a manager was given, and each one that comes back empty is replaced by
            // the application property of the same name.
            if (serverUri == null) {

                // Get Props
                version = ApplicationProperties.getInstance().getProperty("version.translation", "v7");
                String host = "";
                String port = "";
                if (manager != null) {
                    host = manager.getSystemSetting("host.translation");
                    port = manager.getSystemSetting("port.translation");
                }

				if (host.isEmpty()) {
					host = ApplicationProperties.getInstance().getProperty("host.translation");
				}
				if (port.isEmpty()) {
					port = ApplicationProperties.getInstance().getProperty("port.translation");
				}
                if (StringUtils.isEmpty(host)) {
                    throw new MediaCentricException("No translation host defined in properties !");
                }
                if (!host.startsWith("http") && StringUtils.isEmpty(port)) {
                    throw new MediaCentricException("No translation port defined in properties !");
                }

                // Set Server URI
                if (StringUtils.startsWithIgnoreCase(version, RalrozoTranslatorV8.VERSION)) {
                    serverUri = RalrozoTranslatorV8.getServerUri(version, host, port);
                } else {
                    serverUri = RalrozoTranslatorV7.getServerUri(host, port);
                }
                LOGGER.info("RALROZO Server : version {}, host URI : {}", version, serverUri);
            }
		}

        // Also reached when the URI was set explicitly, in which case the version field is used
        // unchanged to pick the engine.
        if (ralrozoTranslatorImpl == null) {
            try {
                LOGGER.info("Using translation server at " + serverUri);                                     
                if (StringUtils.startsWithIgnoreCase(version, RalrozoTranslatorV8.VERSION)) {
                    // The translation.base64EncodedResult property, default true, goes only to the
                    // V8 engine; the key constructor is used only when setKeyTranslation was
                    // called.
                    boolean needDecode = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("translation.base64EncodedResult", "true"));
                    if (keyTranslation != null) {
                        ralrozoTranslatorImpl = new RalrozoTranslatorV8(serverUri, keyTranslation, needDecode);
                    } else {
                        ralrozoTranslatorImpl = new RalrozoTranslatorV8(serverUri, needDecode);
                    }
                } else {
                    ralrozoTranslatorImpl = new RalrozoTranslatorV7(serverUri);
                }
            } catch (Exception ex) {
                System.out.println("Cannot connect to Ralrozo translation service : " + ex.getMessage());
                LOGGER.error("Cannot connect to Ralrozo translation service : " + ex.getMessage());
                throw new MediaCentricException(ex);
			}
		}
	}

    /**
     * {@inheritDoc Translator#translate**} // translates a sentences
	 */
    @Override
    public String translate(final String text, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {

        // Blank text returns an empty string before the engine is built or the languages are
        // checked, so null languages are not rejected here.
        if (StringUtils.isBlank(text)) {
            return "";
        }

        String[] translatedTexts = this.translate(new String[]{text}, sourceLanguage, targetLanguage);
        // A null or empty result from the array form is returned as an empty string rather than an
        // error.
        if (translatedTexts != null && translatedTexts.length > 0)
            return translatedTexts[0];
        else
            return "";
    }

    @Override
    public String[] translate(final String[] texts, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {
		
		// A null array yields a one-element array holding an empty string without building the
		// engine.
		if (texts == null) {
			return new String[]{""};
		}
		// The engine is built before the languages are checked, so a configuration error is
		// reported ahead of a bad language pair.
		getTranslatorInstance();
        checkLanguages(sourceLanguage, targetLanguage);
        return ralrozoTranslatorImpl.translate(texts, sourceLanguage, targetLanguage);		
	}

    @Override
    public Collection<String> translate(final Collection<String> texts, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {
		if (texts == null) {
			throw new IllegalArgumentException("The specified collection of texts to translate is null.");
		}

		getTranslatorInstance();
        checkLanguages(sourceLanguage, targetLanguage);

        // An empty collection is checked only after the engine build and the language check, so
        // configuration and language errors still surface for it.
        int size = texts.size();
		if(size == 0){
			return Collections.emptyList();
		}

        String[] array = new String[size];
		int index = 0;
        for (String text : texts) {
			array[index] = text;
			index++;
		}

        // Arrays.asList returns a fixed-size list backed by the translated array, so callers
        // cannot add to or remove from the result.
        String[] translatedTexts = this.translate(array, sourceLanguage, targetLanguage);
        return Arrays.asList(translatedTexts);
	}

    @Override
    public Map<Object, String> translate(final Map<Object, String> texts, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {
		if (texts == null) {
			throw new IllegalArgumentException("The specified map of texts to translate is null.");
		}
        // The engine is not built here; the array form called below builds it.
        checkLanguages(sourceLanguage, targetLanguage);

        int size = texts.size();
		if(size == 0){
			return Collections.emptyMap();
		}

		Object[] keysArray = new Object[size];
		String[] textsArray = new String[size];
		int index = 0;
        Object key;
        // Keys and texts are stored at the same index during one pass, which is how each
        // translation is paired back to its key; keys are kept as objects, not converted to
        // strings.
        for (Iterator<Object> it = texts.keySet().iterator(); it.hasNext();) {
			key = it.next();
			keysArray[index] = key;//key not converted to String
			textsArray[index] = texts.get(key);
			index++;
		}
        String[] translatedTexts = this.translate(textsArray, sourceLanguage, targetLanguage);

        LOGGER.debug("RalrozoTranslator | texts.size() = " + texts.size() + " translatedTexts.length = " + translatedTexts.length);
        int translatedSize = translatedTexts.length;
		Map<Object, String> result = new HashMap<>(size);
		// Keys past the number of returned translations are left out; with three entries and two
		// translations, only the first two keys in the map's iteration order appear in the result.
		for (int i = 0; i < size; i++) {
			if(i < translatedSize){
				result.put(keysArray[i], translatedTexts[i]); 
			}
		}
		return result;
	}

    @Override
    public FileTranslationRequest translateFile(final Path pathToTranslate, Path pathToTranslated, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {
        if (pathToTranslate == null) {
            throw new IllegalArgumentException("The specified path file to translate is null.");
        }

		getTranslatorInstance();
        checkLanguages(sourceLanguage, targetLanguage);

        // The file's existence is checked only after the engine is built and the languages are
        // validated.
        if (!pathToTranslate.toFile().exists()) {
            throw new IllegalArgumentException("The specified path file doesn't exists.");
        }

        return ralrozoTranslatorImpl.translate(pathToTranslate, pathToTranslated, sourceLanguage, targetLanguage);
    }

    @Override
    public File waitForAsyncResult(FileTranslationRequest fileTranslationRequest) {
        // Uses the engine built by an earlier call such as translateFile; this method does not
        // build one itself.
        return ralrozoTranslatorImpl.waitForAsyncResult(fileTranslationRequest);
    }

    /**
     * Rejects a null source, a null target, or a target equal to the source, each with
     * IllegalArgumentException.
     */
    protected void checkLanguages(final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) {
        if (sourceLanguage == null) {
            throw new IllegalArgumentException("The specified source language is null.");
        }
        if (targetLanguage == null) {
            throw new IllegalArgumentException("The specified target language is null.");
        }
        if (sourceLanguage.equals(targetLanguage)) {
            throw new IllegalArgumentException("The specified target language are equal to the source language.");
        }
    }

    @Override
    public String getEngine() {
        // When no engine exists yet it tries to build one, and any failure yields a fixed
        // placeholder name instead of an exception.
        if (ralrozoTranslatorImpl != null) {
            return ralrozoTranslatorImpl.getEngine();
        }

        // Fallback
        try {
            getTranslatorInstance();
            if (ralrozoTranslatorImpl != null) {
                LOGGER.warn("Pas d'instance --> on cree une instance du translator... ");
                return ralrozoTranslatorImpl.getEngine();
            } else {
                LOGGER.error("Impossible d'instancier le translator --> impossible de récuperer le nom du moteur de trad");
                return "Ralrozo Enterprise Server undetermined";
            }
        } catch (MediaCentricException ex) {
            LOGGER.error("Impossible de récuperer le nom du moteur de trad : " + ex.getMessage(), ex);
            return "Ralrozo Enterprise Server undetermined";
        }
    }

    @Override
    public String getEngineVersion() throws MediaCentricException {
        // Both this method and translateFileAvailable build the engine first, so they can throw
        // configuration errors.
        getTranslatorInstance();
        return ralrozoTranslatorImpl.getVersion();
    }

    @Override
    public boolean translateFileAvailable() throws MediaCentricException {
        getTranslatorInstance();
        return ralrozoTranslatorImpl.translateFileAvailable();
    }

    @Override
    public boolean canTranslateFile(Path pathToTranslated) throws MediaCentricException {
        try {
            // Only inspects the file type through FileUtils.isTextDocument, without consulting the
            // engine; an IOException is wrapped in MediaCentricException.
            return FileUtils.isTextDocument(pathToTranslated);
        } catch (IOException ex) {
            throw new MediaCentricException(ex);
        }
    }
}
