package com.fenrerex.mediacentric.indexer.clustering;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoClustering;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.solr.IndexServer;
import com.fenrerex.mediacentric.coredb.solr.SolrRequester;
import com.fenrerex.mediacentric.coredb.solr.SolrRequesterParams;
import com.fenrerex.mediacentric.coredb.solr.SolrUtils;
import com.fenrerex.mediacentric.coredb.solr.utils.QueryUtils;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.carrot2.core.Cluster;
import org.carrot2.core.Document;
import org.carrot2.core.LanguageCode;
import org.carrot2.core.ProcessingResult;
import org.carrot2.shaded.guava.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for processing clustering using webservices
 */
 public class ClusteringProcessor extends NotificationWebServiceProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ClusteringProcessor.class);

    /**
     * Name of the solr collection containing clustering results
     */
    public static final String CLUSTERINGS_COLLECTION_NAME = "clusterings";
    
    /**
     * Shared by every exchange this processor handles. loadProperties must have run before
     * process, since the getters read the loaded file.
     */
    private ClusteringProperties properties;
    

    /**
     * Creates a new instance of ClusteringProcessor
     * 
     * @param	properties	 {@link ClusteringProperties} object
     */   
    public ClusteringProcessor(ClusteringProperties properties) {
        this.properties = properties;
    }

        /**
     * Private method for cleaning social media posts. If posts contains some twitter accounts, they are first removed before processing in clustering.
     *
     * @param content content post to be processed
     * @return content content post cleaned
     */
    private String cleanTwitterAccounts(String content){
        // Removes "@name" tokens one at a time, and String.replace drops every occurrence of that
        // token. The loop stops only when no '@' remains, so each pass must remove at least one.
        // Null input is returned unchanged.
        String resContent = content;
        if (Objects.nonNull(resContent)) {
            Pattern accountPattern = Pattern.compile("@(\\w+)");
            boolean found = resContent.contains("@");
            while (found) {
                String account = StringUtils.findGroup(accountPattern, resContent, "");
                resContent = resContent.replace('@' + account, "").trim();
                found = resContent.contains("@");
            }
        }
        return resContent;
    }

    /**
     * Set error in mongo database clustering collection when clustering processing failed
     * 
     * @param clusteringId clustering ID to define error collection  
     */
    private void setProcessingError(String clusteringId){

	LOGGER.debug("SETTING error to clustering id {}", clusteringId);
	// Null or empty ids skip the lookup entirely, so no record is touched.
	if (!org.apache.commons.lang3.StringUtils.isEmpty(clusteringId)){
            MongoClustering c = MediacentricDaoFactory.getClusteringDao().findClusteringByUID(clusteringId);

            // Only a record that carries a clustering id is switched from "ongoing" to "error".
            if (!org.apache.commons.lang3.StringUtils.isEmpty(c.getClusteringId())){
                MongoDBObject mongoResults = new MongoDBObject();
                mongoResults.put("mc_doc_status", "error");
                // Update the clustering in clusterings collection 
                MediacentricDaoFactory.getClusteringDao().addOrUpdateFieldsForUID(mongoResults, null, clusteringId);                
            }
        }        
    }


    /**
     * Prepares JSON header for sending back information to users
     * 
     * @param	exchange use Camel standard API
     * @return	Prepared header to use in processor
     */
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }


    /**
     * Core method for extracting and clustering social media posts. 
     * 
     * This method computes the following operations: <br/>
     * - get HTTP parameters: user access id and filters <br/>
     * - check out if exists a valid clustering properties file<br/>
     * - creates a clustering mongo database collection
     * - get solr query content <br/>
     * - specify clustering algorithms (lingo or STC) depending on the number of documents<br/>
     * - wrap results of specified content using selected clustering algorithm <br/>     
     * - save results to mongo database clustering collection <br/>
     * - creates a solr collection containing social media ID and cluster where they belong to <br/>
     * 
     * @param	exchange use Camel standard API
     * @param	answer	 {@link AnswerMessageWrapper} object. Use Camel standard API
     * @throws	Exception exception for clustering processing     
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // Get the message query and userid
        String userId = getMCHeader(exchange, "mc_tech_user_id", "", String.class);
        String query = getMCHeader(exchange, "mc_tech_query", String.class);

        String clusteringId = getMCHeader(exchange, "mc_doc_clustering_id", String.class);
        Integer nbDocs = getMCHeader(exchange, "mc_doc_nb_docs", Integer.class);

        // userId defaults to "", so isEmpty never sees null here.
        if (!userId.isEmpty()){
            // Set the current user
            setUserId(userId);
        }

        // The record is created and marked "ongoing" before anything is validated. Every failure
        // path below therefore has to call setProcessingError to move it to "error".
        MediacentricDaoFactory.getClusteringDao().createClusteringUID(clusteringId);
        MongoDBObject mongoDoc = new MongoDBObject();
        mongoDoc.put("mc_tech_user_id", userId);
        mongoDoc.put("mc_tech_creation_date", new Date() );
        mongoDoc.put("mc_doc_status", "ongoing");
        // Document count taken from the header and stored as received; the number actually
        // clustered comes from Solr.
        mongoDoc.put("mc_doc_nb_docs", nbDocs);
        MediacentricDaoFactory.getClusteringDao().addOrUpdateFieldsForUID(mongoDoc, null, clusteringId);
        LOGGER.debug("CREATING clustering object for id: {} with params {}", clusteringId, mongoDoc);


        try  {
            if (properties.getProperties() == null){
                LOGGER.error("Impossible to load properties files for parameters");
                setProcessingError(clusteringId);
                pushNotifierError("Clustering failed", "Unable to load properties files for clustering computation.");

            } else {
                // Get POST parameters
                String body = (String) exchange.getIn().getBody();

                ObjectMapper mapper = new ObjectMapper();
                // The body is a JSON object that may hold an "mc_tech_filters" map of field to
                // value; without it no filter is added.
                Map<String, Object> bodyMap = mapper.readValue(body, Map.class);               
                Map<String,String> filters = (Map<String,String>) bodyMap.getOrDefault("mc_tech_filters", new HashMap<>());
                
                // Specific solr query for clustering
                SolrRequester requester = new SolrRequester(GlobalTools.processSolrQuery(query)); 

                // Filters                 
                filters.entrySet().stream().forEach(
                (e) -> {
                    // Each filter entry becomes one Solr filter query on that field and value.
                    String key = e.getKey();
                    String value = e.getValue();
                    requester.addFilterQuery(key, value);
                });

                // Handle father and base uid
                if (!filters.containsKey("-father_uid")) {
                    // The default father_uid and base_uid exclusions are added only when the
                    // caller sent no filter under the same key, so a caller value takes their
                    // place.
                    requester.addFilterQuery("-father_uid", "*");
                }
                if (!filters.containsKey("-base_uid")) {
                    requester.addFilterQuery("-base_uid", "*");
                }    

                // Get content of documents to be processed
                requester.setResultFields(new String[]{"uid", 
                                                       "lang",
                                                       "media_type"});   

                // Set the highlight on content and description, with the configured number of snippets and fragment size
                requester.setHighlightOriginal(new String[] { SolrRequesterParams.HL_FL_CONTENT.toString(), SolrRequesterParams.HL_FL_DESCRIPTION.toString() },
                        Integer.parseInt(properties.getProperty("SNIPPETS")),
                        Integer.parseInt(properties.getProperty("FRAGSIZE")),
                        true,
                        new String[] { SolrRequesterParams.HL_FL_CONTENT.toString(), SolrRequesterParams.HL_FL_DESCRIPTION.toString() }, "");

                // =============================================================================
                // For Clustering, we're doing a page scrolling to get all results
                // Set page size for incremental loading during scrolling
                requester.setPageSize(500);
                // The total is read before paging starts. SNIPPETS and FRAGSIZE above must parse
                // as integers; a NumberFormatException moves the record to "error" below.
                long numberOfDocs = requester.getTotalNumberOfDocs();
                // THRESHOLD_DOC_ALGO_STC must be an integer too. The choice below uses the full
                // Solr total, not the capped number of documents actually loaded.
                int thresholdForDocs = Integer.parseInt(properties.getProperty("THRESHOLD_DOC_ALGO_STC"));

                // Proceed only if the solr query returned documents
                if (numberOfDocs != 0L) { 
                    
                    // First check out how many documents belong to solr query in order to set the right algorithm
                    String algorithm = "";
                    // Fewer hits than the threshold uses Lingo, otherwise STC. For example, with a
                    // threshold of 1000, 999 hits give Lingo and 1000 give STC.
                    if (numberOfDocs < thresholdForDocs) { 
                        algorithm = GlobalClusteringParams.ALGO_LINGO.toString();
                        // STC used for consistent number of documents
                    } else {
                        algorithm = GlobalClusteringParams.ALGO_STC.toString();
                    }
   
                    LOGGER.debug("USING algorithm {} for processing", algorithm);     
                    mongoDoc.put("mc_doc_algo", algorithm);
                    mongoDoc.put("mc_doc_solr_query", QueryUtils.transformSolrQuery(query, filters));
        
                    // The same mongoDoc is written again, now with the algorithm and the query
                    // with its filters; the earlier fields are rewritten unchanged.
                    MediacentricDaoFactory.getClusteringDao().addOrUpdateFieldsForUID(mongoDoc, null, clusteringId);

                    // Create the Carrot2 inputs
                    List<Document> documents = Lists.newArrayList();

                     // Retrieve language properties
                    LanguageISOCodeFactory languageISOCodeFactory = new LanguageISOCodeFactory();  
                    
                    while (requester.hasNext()) {                    

                        // Get the next page of solr documents and convert them into Carrot2 documents
                        List<SolrDocument> listValue = requester.requestNext();

                        listValue.stream().map(solrDoc -> {
                            Document doc = new Document();
                            /*  
                              Content is  ->  can't be null value.
                              Title is ->  optional, also used by Lingo algorithm, 
                              Summary -> needed for some clustering algorithm, used by Lingo and STC
                            */
                            String summary;
                            // containsValue checks every returned field value. A document is
                            // therefore treated as video when any of uid, lang or media_type
                            // equals "video".
                            if (solrDoc.containsValue("video")) {
                                // If video document, take the highlighted description
                                summary = requester.getHighlightsMap(solrDoc.getFieldValue("uid").toString()).get("description");
                            } else {
                                // Else take the highlighted content
                                summary = requester.getHighlightsMap(solrDoc.getFieldValue("uid").toString()).get("content");
                            }
                            
                            // Clean twitter post from any account names
                            summary = cleanTwitterAccounts(summary);

                            // Only the summary is set; a document without a highlight gets a null
                            // summary.
                            doc.setSummary(summary);
                            // uid is copied into the Carrot2 document so cluster members can be
                            // mapped back to Solr below.
                            doc.setField("uid", solrDoc.getFieldValue("uid").toString());

                            // Get the two-letter language code from the document trigram, falling back to the default language
                            String lang = languageISOCodeFactory.getLanguageByTrigramm(solrDoc.getFieldValue("lang").toString()).getCode1();
                            // The lang field must be present, since its value is dereferenced.
                            // forISOCode returns null for codes Carrot2 does not know, and those
                            // documents fall back to DEFAULT_LANGUAGE.
                            if (LanguageCode.forISOCode(lang) != null) {
                                doc.setLanguage(LanguageCode.forISOCode(lang));
                            } else {
                                doc.setLanguage(LanguageCode.forISOCode(properties.getProperty("DEFAULT_LANGUAGE")));
                            }
                            return doc;
                        }).forEachOrdered((doc) -> {
                            // forEachOrdered keeps the Solr order within each page.
                            documents.add(doc);
                        });

                        // Stop once the configured maximum number of documents is reached
                        if (documents.size() >= Integer.parseInt(properties.getProperty("SIZE_DOCS_FOR_STC"))) {
                            // The cap is checked only after a whole page, so up to 499 documents
                            // more than SIZE_DOCS_FOR_STC can be loaded. For example, a cap of
                            // 1200 with pages of 500 stops at 1500.
                            break;
                        }
                    }

                    try {
                        LOGGER.debug("START clustering process");

                        // Creates Carrot2 controller
                        ClusteringController controller = new  ClusteringController(new HashMap<>(), documents);
                        // Call the algorithm processing
                        ProcessingResult datas = controller.process(algorithm, properties); 

                        List<Cluster> clusters = datas.getClusters();
                       
                        LOGGER.debug("STORING {} clusters", clusters.size());
                        MongoDBObject mongoResults = new MongoDBObject();

                        // The count covers every cluster Carrot2 returned, including those skipped
                        // below for a null or zero score.
                        mongoResults.put("mc_doc_nb_clusters", clusters.size());
            
                        // =============================================================================
                        // Ensure the solr clusterings collection exists
                        SolrUtils.ensureCollectionCreation(CLUSTERINGS_COLLECTION_NAME);
                        
                        // The clusterings collection must exist before the index server is opened
                        // on it.
                        List<MongoDBObject> resultingClustersList = new ArrayList<MongoDBObject>();

                        IndexServer resultsCore = new IndexServer(CLUSTERINGS_COLLECTION_NAME);
                    
                        // Map and iterate over all clusters, and their respective score
                        for (Cluster cluster : clusters ){   

                            Double clusterScore = cluster.getScore(); 

                            // Clusters without a score, or with a score of exactly 0.0, are
                            // neither stored in the results nor tagged in Solr.
                            if (Objects.nonNull(clusterScore) && !(new Double("0.0").equals(clusterScore))){

                                MongoDBObject clusterRes = new MongoDBObject();
                                // Record cluster label
                                String clusterLabel = cluster.getLabel();
                                clusterRes.put("mc_doc_label", clusterLabel);
                                // Record cluster score
                                clusterRes.put("mc_doc_score", cluster.getScore()); 
                                // Record cluster size
                                clusterRes.put("mc_doc_size_cluster", cluster.size());

                                // =============================================================================
                                // Tag each document of the cluster in the clusterings collection
                                cluster.getAllDocuments().forEach( (doc) -> {

                                    SolrInputDocument inputDoc = new SolrInputDocument();
                                    inputDoc.addField("uid", doc.getField("uid"));
                                    // Each clustering run writes its own field,
                                    // cluster_<clusteringId>, holding the label of the cluster the
                                    // document fell into; set atomically, the other runs' fields stay.
                                    inputDoc.addField("cluster_" + clusteringId, java.util.Collections.singletonMap("set", clusterLabel));                             
                                    resultsCore.add(inputDoc);
                                });
                                resultingClustersList.add(clusterRes);

                            }
                        }
                        // Commit at the end when adding documents

                        resultsCore.commit();

                        // Results and the "ready" status are written only after the Solr commit,
                        // so the record turns "ready" only once the tags are committed.
                        mongoResults.put("mc_doc_results", resultingClustersList);                        
                        mongoResults.put("mc_doc_status", "ready");

                        // Update the clustering in clusterings collection 
                        MediacentricDaoFactory.getClusteringDao().addOrUpdateFieldsForUID(mongoResults, null, clusteringId);       
                        LOGGER.debug("END clustering process");
                        pushNotifierInfo("Clustering done with success", "Clustering " + clusteringId + " ready");


                    } catch (ClusteringException ex) {
                        // Reached when ClusteringController rejects the algorithm name.
                        LOGGER.error("Problem with Clustering task");
                        LOGGER.debug("=>", ex);   
                        setProcessingError(clusteringId);   
                        pushNotifierError("Clustering failed", "Clustering processing failed for id " + clusteringId );
                    }
                    
                } else {
                    // A query with no hits marks the record as failed and sends a warning rather
                    // than an error.
                    LOGGER.warn("Problem with Solr request: no document collected!"); 
                    setProcessingError(clusteringId);
                    pushNotifierWarning("Clustering failed", "No document found for request");
                }
            }    
        } catch (java.lang.Error | Exception err) {
            // Errors and all exceptions, including a JSON parsing failure, are caught here and
            // move the record to "error".
            LOGGER.error("An error during clustering processing occurs");
            LOGGER.debug("=>", err);
            setProcessingError(clusteringId);
            pushNotifierError("Clustering failed", "Clustering processing failed for id " + clusteringId);
        }

    }


}
