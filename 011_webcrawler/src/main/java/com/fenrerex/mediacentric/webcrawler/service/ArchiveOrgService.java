/*
 * Queries archive.org for item identifiers and turns one item's file list into header maps, one
 * per file, for further processing. search() sends the feed query, with an optional
 * publication-date window, to the configured search URL and returns the identifiers it finds.
 * get() fetches the item's details JSON for one identifier and filters its files. For each kept
 * file it builds a header map: item-level fields from prepareDocument, then the file's own JSON
 * fields, then per-file fields from addFileMeta. It can also download the file into parentDir. The
 * language factory must be injected through the setter before get() reaches an item that carries a
 * language field.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.ArchiveFilenameFilter;
import com.fenrerex.mediacentric.commons.io.AudioFilenameFilter;
import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;
import com.fenrerex.mediacentric.commons.io.ImageFilenameFilter;
import com.fenrerex.mediacentric.commons.io.OfficeDocFilenameFilter;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.io.TextualDataFilenameFilter;
import com.fenrerex.mediacentric.commons.io.VideoFilenameFilter;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveOrgService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveOrgService.class);
    private LanguageISOCodeFactory languageISOCodeFactory;
    /**
     * Name suffixes that canKeep rejects with endsWithAny, so for example "item_meta.xml" and
     * "item.torrent" are never turned into documents.
     */
    protected static final String[] IGNORED_FILE_PATTERNS = {".sqlite", ".torrent", "files.xml", "_meta.xml", "_metadata.xml"};

    /**
     * Cette méthode effectue une recherche de documents sur ARCHIVE.ORG
     * 
     * @param httpProxy
     * @return liste des identifiant des fichiers
     */
    public List<String> search(Feed feed, HttpProxy httpProxy) {
        // The parentheses make the appended date clause apply to the whole feed query, not just
        // its last term.
        StringBuilder query = new StringBuilder("(" + feed.getQuery() + ")");
        String maxAgeSetting = feed.get(FeedSettingsEnum.MAX_AGE);

        // Gestion de la max age
        if (StringUtils.isNotBlank(maxAgeSetting)) {
            // The clause is appended already URL-encoded (%20 is a space, %3A a colon). With
            // MAX_AGE "7" it reads publicdate:[seven days ago TO today]. A non-numeric MAX_AGE
            // makes Integer.valueOf throw NumberFormatException, which this method does not catch.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            query.append("%20AND%20publicdate%3A[")
                    .append(df.format(DateUtils.addDays(new Date(), -Integer.valueOf(maxAgeSetting))))
                    .append("%20TO%20")
                    .append(df.format(new Date()))
                    .append("]");
        }

        // Configuration de la recherche
        String maxArchives = ApplicationProperties.getInstance().getProperty("archiveorg.search.result.count", "50");
        // In the configured URL, {0} receives the query and {1} the result count, which defaults
        // to 50.
        String request = MessageFormat.format(ApplicationProperties.getInstance().getProperty("archiveorg.search.url"), query.toString(), maxArchives);
        LOGGER.info("Recherche Archive.org : {}", request);

        // lancement de la recherche
        List<String> documents = new ArrayList<>();
        // executeRequest returns null on any failure, and in that case the method returns an empty
        // list.
        String jsonResponse = executeRequest(request, httpProxy);
        if (jsonResponse != null) {
            // clean de la fonction jsonP
            String cleanedResponse = StringUtils.removeEnd(StringUtils.removeStart(jsonResponse, "callback("), ")");

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            try {
                JsonNode jsonBody = mapper.readTree(cleanedResponse);

                // récupération de l'identifiant
                JsonNode responseNode = jsonBody.findValue("response");
                // findValue searches depth-first and returns the first field with that name.
                JsonNode docs = responseNode.findValue("docs");
                LOGGER.info("Nombre de résultat(s) : {}", docs.size());
                Iterator<JsonNode> el = docs.elements();
                while (el.hasNext()) {
                    // Identifiers are collected in the order the docs array lists them.
                    String identifier = el.next().get("identifier").asText();
                    documents.add(identifier);
                }
            } catch (IOException e) {
                // A parse failure is only logged, and the method returns the identifiers collected
                // so far.
                LOGGER.error("Erreur lors lors de la lecture du json de résultat, {}", e.getMessage());
            }
        }

        return documents;
    }

    /**
     * Cette méthode récupere un élément sur ARCHIVE.ORG
     * 
     * @param identifier
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> get(final String identifier, final boolean downloadFiles, final HttpProxy httpProxy, final String parentDir, final Feed feed, String uid) {
    	
    	List<Map<String, Object>> documents = new ArrayList<>();
    	// Each toggle defaults to "true". parseBoolean treats any value other than a
    	// case-insensitive "true" as false.
    	boolean downloadVideos = Boolean.parseBoolean(feed.getSettingSValue(FeedSettingsEnum.DOWNLOAD_VIDEO,"true"));
    	boolean downloadAudios = Boolean.parseBoolean(feed.getSettingSValue(FeedSettingsEnum.DOWNLOAD_AUDIO,"true"));
    	boolean downloadImages = Boolean.parseBoolean(feed.getSettingSValue(FeedSettingsEnum.DOWNLOAD_IMAGE,"true"));

    	// These filters are only called as accept(null, name), so only the file name decides
    	// whether they match.
    	final DownloadFilenameFilter filterOnExt = new DownloadFilenameFilter();
    	final VideoFilenameFilter videoFilter = new VideoFilenameFilter();
    	final AudioFilenameFilter audioFilter = new AudioFilenameFilter();
    	final ImageFilenameFilter imageFilter = new ImageFilenameFilter();
    	final ArchiveFilenameFilter archiveFilter = new ArchiveFilenameFilter();
    	final OfficeDocFilenameFilter officeFilter = new OfficeDocFilenameFilter();
    	final TextualDataFilenameFilter dataFilter = new TextualDataFilenameFilter();
    	
    	/**
    	 * Interrogation du service REST
    	 */
    	String request = MessageFormat.format(ApplicationProperties.getInstance().getProperty("archiveorg.details.url"), identifier);
    	// Returns an empty list when the details request fails.
    	String jsonResponse = executeRequest(request, httpProxy);
    	if (jsonResponse == null) {
    		return documents;
    	}

    	/**
    	 * Traitement du contenu en json
    	 */
    	ObjectMapper mapper = new ObjectMapper();
    	mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    	LOGGER.debug(" JsonDocument {}", jsonResponse);
    	JsonNode rootNode;
    	try {
    		rootNode = mapper.readTree(jsonResponse);
    		JsonNode filesNode = rootNode.get("files");
    		if(filesNode != null) {
    			// The keys of the "files" object serve as file names for classification, for the
    			// document key and for the download.
    			List<String> files = IteratorUtils.toList(filesNode.fieldNames());
    			// The first kept file may reuse the caller's uid; every later kept file gets a
    			// fresh Mongo ID. With uid "abc" and three kept files, the first gets "abc" and
    			// the next two get new IDs. If uid is blank, the first file also gets a new ID.
    			boolean needANewId = false;
    			List<String> interestingFiles = files.stream().filter(canKeep(filesNode)).collect(Collectors.toList()); 
    			for (String file : interestingFiles) {
    				
    				//Include the file name in order to ensure the uniqueness of the media
    				String pubUid = getPublicationUniqueId(identifier, file);

    				// Files already stored under the same publication unique id are skipped, so
    				// running the crawl again adds no duplicates.
    				if (!checkExistence(pubUid)) {
    					// prepareDocument runs again for each file, reloading the mapping file, so
    					// every document gets its own independent map.
    					Map<String, Object> documentHeaders = prepareDocument(rootNode);
    					// dbObject serves only as input to MongoTools.getMongoID.
    					MongoDBObject dbObject = new MongoDBObject("mc_doc_publication_unique_id",pubUid);
    					dbObject.append("mc_doc_feed_id", feed.getFeedId());
    					if (feed.getBroadcaster() != null) {
    						dbObject.append("mc_doc_broadcaster", feed.getBroadcaster().getName());
    					}

    					// The first filter that matches wins, in the order video, audio, image,
    					// archive, application. A name that none of them accept stays "text".
    					String mediaType = "text";
    					if(videoFilter.accept(null,file)) {
    						mediaType = "video";
    					} else if(audioFilter.accept(null,file)) {
    						 mediaType = "audio";
    					} else if(imageFilter.accept(null,file)) {
    						 mediaType = "image";
    					} else if(archiveFilter.accept(null,file)) {
    						 mediaType = "archive";
    					} else if(officeFilter.accept(null,file) || dataFilter.accept(null,file)) {
   						 	mediaType = "application";
    					}
    					final ObjectMapper m = new ObjectMapper();
    					
    					// A file must pass the download filter. Video, audio and image files are
    					// also dropped when their feed toggle is off; for example, an accepted
    					// video name with DOWNLOAD_VIDEO "false" is skipped. Archive, application
    					// and text files are not gated by any toggle.
    					boolean keepDocument = filterOnExt.accept(null, file) &&
    							(!"video".equals(mediaType) || downloadVideos) &&
    							(!"audio".equals(mediaType) || downloadAudios) && 
    							(!"image".equals(mediaType) || downloadImages) ;
    					
    					LOGGER.info("ID {}  file {}  type {}  skipped {}", identifier, file, mediaType, !keepDocument);
    					
    					if(keepDocument) {
	    					if(needANewId || StringUtils.isBlank(uid)) {
	    						uid = MongoTools.getMongoID(dbObject);
	    					}
	    					
	    					needANewId = true;
	    					
	    					// The file's own JSON entry is merged over the item headers, so a key
	    					// present in both takes the file's value.
	    					documentHeaders.putAll((Map<? extends String, ? extends Object>) m.convertValue(filesNode.get(file), Map.class));
	    					documentHeaders.put("mc_doc_media_type", mediaType);
	    					
	    					// mise en forme
	    					addFileMeta(file, documentHeaders, parentDir, uid, pubUid);
	    		
	    					// Téléchargement du fichier
	    					if (downloadFiles) {
	    						// download returns an empty string when it is refused or fails.
	    						// The path headers are then left out, but the document is still
	    						// added.
	    						String mediaLocalPath = download(uid, identifier, file, httpProxy, parentDir);
	    						if (!mediaLocalPath.isEmpty()) {
	    							documentHeaders.put("mc_doc_media_local_path", mediaLocalPath);
	    							documentHeaders.put("mc_doc_media_exposed_path", PathUtils.getExposedPath(mediaLocalPath));
	    						}
	    					}
	    					else {
	    						LOGGER.info("The file {} will not be downloaded", file);
	    					}
	    					
	    					// Ajout du document dans la pile de traitement
	    					documents.add(documentHeaders);
    					} else {
    						LOGGER.info("The file {} will be skipped", file);
    					}
    				} else {
    					LOGGER.info("Document {} already exists", pubUid);
    				}
    			}
    		}
    	} catch (IOException e) {
    		// A parse failure is logged, and the documents built before it are still returned.
    		LOGGER.error("Failed to process json result for {} {}", identifier, e.getMessage());
    	}
    	
    	return documents;
    }

    /**
     * Cette méthode permet de télécharger un fichier
     * 
     * @param uid
     * @param identifier
     * @param fileName
     * @param httpProxy
     * @param parentDirPath
     */
    private String download(final String uid, final String identifier, final String fileName, final HttpProxy httpProxy, String parentDirPath) {
        // Refuses any name that resolves outside parentDirPath, or to the directory itself.
        if (!isInsideDirectory(parentDirPath, fileName)) {
            LOGGER.error("The file {} resolves outside of {}, it will not be downloaded", fileName, parentDirPath);
            return StringUtils.EMPTY;
        }

        String request;
        try {
            // URLEncoder turns "/" into %2F and spaces into "+". Only the first %2F is turned back
            // into a slash, and every "+" becomes %20. For example, "/my file.mp4" becomes
            // "%2Fmy+file.mp4" and then "/my%20file.mp4". A literal "+" in the name was already
            // encoded as %2B, so it is not affected.
            String encodedName = URLEncoder.encode(fileName, "UTF-8").replaceFirst("%2F","/").replaceAll("\\+","%20");
            request = MessageFormat.format(ApplicationProperties.getInstance().getProperty("archiveorg.download.url"), identifier, encodedName);
        } catch (final UnsupportedEncodingException ex) {
            LOGGER.error("Failed to encode media filename", ex);

            // Falls back to the raw file name in the URL.
            request = MessageFormat.format(ApplicationProperties.getInstance().getProperty("archiveorg.download.url"), identifier, fileName);
        }

        try {
            LOGGER.info("Téléchargement de l'url {} , a destination {}", request, parentDirPath);
            File file = DownloadUtils.downloadWithWGET(fileName, parentDirPath, request, httpProxy);

            // A null result from DownloadUtils is reported as an empty string, the same value
            // callers get for any other failure.
            return file != null ? file.getPath() : StringUtils.EMPTY;
        } catch (IOException e) {
            LOGGER.error("Le fichier n'a pas pu être créé {}", e.getMessage());
            return StringUtils.EMPTY;
        }
    }

    /**
     * Cette méthode permet d'executer la requete HTTP
     * 
     * @param request
     * @param httpProxy
     * @return String
     */
    private String executeRequest(final String request, final HttpProxy httpProxy) {
        String responseBody = null;
        try {
            // The URL passes through URLUtils.basicUrlProtect before it is sent.
            RestRequest rq = new RestRequest(URLUtils.basicUrlProtect(request));
            rq.setProxy(httpProxy);

            RestResponse response = RestEngine.getInstance().get(rq);
            if (response != null) {
                responseBody = response.getEntity();
            }
            else {
                LOGGER.error("Got null response for request {}  with proxy {}", request, httpProxy);
            }
        } catch (Exception e) {
            LOGGER.error("Erreur lors de la récupération du document {}", e.getMessage());
        }
        return responseBody;
    }

    /**
     * Cette méthode permet d'ajouter prépare le document a partir du JsonNode (server ARCHIVE.ORG)
     * 
     * @param rootNode
     * @return Map<String, Object>
     */
    private Map<String, Object> prepareDocument(final JsonNode rootNode) {
        final Map<String, Object> rootDocument = new HashMap<>();
        rootDocument.put("mc_doc_device", "Web");
        rootDocument.put("mc_tech_broadcaster_medium_icon", "broadcasters/archiveorg-medium.png");
        rootDocument.put("mc_tech_broadcaster_large_icon", "broadcasters/archiveorg-mid.png");
        rootDocument.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(new Date()));
        rootDocument.put("mc_doc_valid", true);

        // Lien du document représenté par l'attribut "dir"
        JsonNode dir = rootNode.findValue("dir");
        if (StringUtils.isNotBlank(dir)) {
            rootDocument.put("mc_doc_start_link", "https://www.archive.org" + dir.asText());
        }

        // Langue
        final JsonNode languageNode = rootNode.findValue("language");
        if (languageNode != null) {
            final String languageFromJson;

            if (languageNode.isArray()) {
                // For a list of languages only the first one is used.
                languageFromJson = languageNode.get(0).asText();
            } else {
                languageFromJson = languageNode.asText();
            }

            LanguageISOCode languageISOCode = languageISOCodeFactory.getLanguageIsoCodeByName(languageFromJson);

            // If the value is not recognised as a language name, it is tried again as a
            // three-letter code.
            if (LanguageISOCode.UNDEFINED.equals(languageISOCode)) {
                languageISOCode = languageISOCodeFactory.getLanguageByTrigramm(languageFromJson);
            }

            // Needs languageISOCodeFactory to have been set through the setter; without it this
            // branch throws a NullPointerException.
            rootDocument.put("mc_doc_lang", languageISOCode.getCode2t());
        } else {
            rootDocument.put("mc_doc_lang", LanguageISOCode.UNDEFINED.getCode2t());
        }

        // The mapping file is read on each call. Its keys are JSON field names, and its values
        // become header names with the prefix "mc_doc_".
        try (FileInputStream mappingStream = new FileInputStream(Paths.get(ApplicationProperties.getInstance().CONF + "/archiveorg-mapping").toFile())) {
            Properties archiveorgMapping = new Properties();
            archiveorgMapping.load(mappingStream);
            final DateTimeFormatter formatter = DateHelper.ARCHIVEORG_FORMATTER;

            archiveorgMapping.forEach((k, v) -> {
                // Récupération des noeuds qui portent les meta attendues
                JsonNode value = rootNode.findValue(String.valueOf(k));
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    String text = value.isArray() ? value.get(0).asText() : value.asText();

                    // Only the mapping entry whose value equals the cleaned publication-date key
                    // is parsed with ARCHIVEORG_FORMATTER and stored in Solr date format. Every
                    // other entry is stored as text.
                    if (v.equals(CamelUtils.cleanKeyPrefix("mc_doc_publication_date", true, true))) {
                        final DateTime dateTime = formatter.parseDateTime(text);
                        if (Objects.nonNull(dateTime)) {
                            rootDocument.put("mc_doc_" + v, DateHelper.getSolrDateFormat(dateTime.toDate()));
                        }
                    } else {
                        // Removes HTML tags without being greedy, so "<b>Title</b>" becomes
                        // "Title".
                        rootDocument.put("mc_doc_" + v, text.replaceAll("<.*?>", ""));
                    }
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to find archive.org mapping file {} {}", ApplicationProperties.getInstance().CONF + "/archiveorg-mapping", e.getMessage());
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            LOGGER.warn("Bad publication date format {}", ex.getMessage());
        }

        // If no mapping supplied mc_doc_publication_id, this value becomes "archiveorg_null".
        // addFileMeta overwrites it for each file in any case.
        rootDocument.put("mc_doc_publication_unique_id", "archiveorg_" + rootDocument.get("mc_doc_publication_id"));

        return rootDocument;
    }

    /**
     * Cette méthode permet de préparer les metas
     * 
     * @param fileName
     * @param headers
     * @param dirLocalPath
     * @param uid
     * @param pubUid
     */
    private void addFileMeta(final String fileName, final Map<String, Object> headers, final String dirLocalPath, final String uid, String pubUid) {
        // on ajoute les meta nécessaires pour chaque fichier
        headers.put("mc_doc_device", "Web");
        headers.put("mc_tech_broadcaster_medium_icon", "broadcasters/archiveorg-medium.png");
        headers.put("mc_tech_broadcaster_large_icon", "broadcasters/archiveorg-mid.png");
        headers.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(new Date()));
        headers.put("mc_doc_directory_local_path", dirLocalPath);
        headers.put("mc_doc_valid", true);
        headers.put("mc_doc_publication_unique_id", pubUid);
        // The id is the part after the first underscore: "archiveorg_foo/bar.mp4" gives
        // "foo/bar.mp4".
        headers.put("mc_doc_publication_id", pubUid.substring(pubUid.indexOf('_') + 1));
        headers.put("mc_doc_uid", uid);
        // mc_doc_link is set only when prepareDocument found a "dir" link.
        if (StringUtils.isNotBlank(headers.get("mc_doc_start_link"))) {
            headers.put("mc_doc_link", headers.get("mc_doc_start_link") + fileName);
        }
    }

    // vérifie l'exsitence du doc en base
    // Exclusion des doublons
    private boolean checkExistence(String pubUid) {
        // Any stored document with the same publication unique id counts as existing.
        return MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pubUid) != null;
    }

    /**
     * Keeps only entries whose "source" field is "original" and whose names do not end with an
     * IGNORED_FILE_PATTERNS suffix.
     */
    private Predicate<String> canKeep(JsonNode rootFileNode) {
        //Filter out on source
        return file -> "original".equals(rootFileNode.get(file).get("source").asText()) && !StringUtils.endsWithAny(file, IGNORED_FILE_PATTERNS);
    }

    // Accesseurs
    public void setLanguageISOCodeFactory(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }
    
    private String getPublicationUniqueId(String identifier, String file) {
    	// Joins the identifier and the file name with no separator in between.
    	return "archiveorg_" + identifier + file;
    }

    private static boolean isInsideDirectory(String parentDirPath, String fileName) {
        try {
            // A null parent path resolves against the current working directory.
            Path base = Paths.get(parentDirPath == null ? "" : parentDirPath).toAbsolutePath().normalize();
            // archive.org names the files of an item "/name": relative to the item's directory
            Path target = base.resolve(fileName.replaceFirst("^/+", "")).normalize();
            // "/../x" normalises to the parent of base and is rejected. "/" strips down to base
            // itself and is also rejected. A name that cannot form a valid path throws
            // InvalidPathException, which makes this return false.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
