package com.fenrerex.mediacentric.indexer.clustering;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;
import org.carrot2.clustering.stc.STCClusteringAlgorithm;
import org.carrot2.core.Controller;
import org.carrot2.core.ControllerFactory;
import org.carrot2.core.Document;
import org.carrot2.core.ProcessingResult;
import org.carrot2.core.attribute.CommonAttributesDescriptor;
import org.carrot2.text.linguistic.DefaultLexicalDataFactoryDescriptor;
import org.carrot2.text.linguistic.LexicalDataLoaderDescriptor;
import org.carrot2.util.resource.DirLocator;
import org.carrot2.util.resource.IResourceLocator;
import org.carrot2.util.resource.ResourceLookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for running Carrot2 clustering algorithms
 */
public class ClusteringController {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ClusteringProcessor.class);

    private Map attributes;
    /**
     * One pooling controller per instance; process calls init on it with the attribute map every
     * time it runs.
     */
    private Controller controller = ControllerFactory.createPooling();
    private List<Document> documents;


    /**
     * Constructor for Carrot2 run
     *
     * @param attributes attributes for Carrot
     * @param documents list of Carrot documents to process
     */
    public ClusteringController(Map attributes, List<Document> documents){
        // This map is written by the resource, global and algorithm steps and then read by
        // Carrot2, so it should not be shared between runs. ClusteringProcessor passes a new
        // HashMap each time.
        this.attributes = attributes;

        this.documents = documents;   
    }

    /**
     * Loads the stop labels and stop words resources from the configured directory
     * and merges them with the Carrot2 default resources
     */
    private void loadRessources() {
        // A missing property makes new File(null) throw NullPointerException. That lands in this
        // catch, so clustering still runs with the Carrot2 lexical resources.
        try {
            File resourcesDirectory = new File(ApplicationProperties.getInstance().getProperty("text.clustering.stopWordsLabels"));
            ResourceLookup resourceLookup = new ResourceLookup(new IResourceLocator[]{
                new DirLocator(resourcesDirectory.getAbsolutePath())
            });

            DefaultLexicalDataFactoryDescriptor.attributeBuilder(attributes).mergeResources(true);

            // Provide the directory resource locator to Carrot2
            LexicalDataLoaderDescriptor.attributeBuilder(attributes).resourceLookup(resourceLookup);

        } catch (Exception ex){
            // Resources could not be loaded, default ones are used
            LOGGER.warn("Resources for stop labels and stops not found. Will use default resources");
            LOGGER.debug("=>", ex);
        }
    }

     
    /**
     * Controller for clustering processing. Runs either the Lingo or the STC algorithm,
     * depending on the given algorithm name.
     * 
     * @param algorithm algorithm to process query
     * @param properties clustering properties 
     * @return documents processing clusters in Carrot2 
     * @throws  ClusteringException exception for clustering processing
     */
    public ProcessingResult process(String algorithm, ClusteringProperties properties) throws ClusteringException{
 
        // Every attribute, including the resource lookup, is written before controller.init below,
        // which reads the map.
        loadRessources();

        // =============================================================================
        // Specify the algorithm class to be used and the input documents.

        // Input data for clustering can be provided using the attribute registry.
        // Values of the attributes can be bound directly to the fields (e.g. fields of the
        // algorithm class), Bean-style getters/setters or using invokable methods.
        CommonAttributesDescriptor.attributeBuilder(attributes).documents(documents);


        // Global Carrot parameters like language    
        GlobalAlgorithmManager manager = new GlobalAlgorithmManager(attributes, properties);
        // Global parameters go in before the algorithm ones. Both write to the same map, so a
        // later step can overwrite an earlier key.
        manager.setParameter();


        // =============================================================================
        // Carrot2 implementation of algorithms; only Lingo and STC (Suffix Tree Clustering) 
        // are used.
 
        // Controller pooling model
        controller.init(attributes);
        // =============================================================================
        // LINGO Clustering Algorithm parameters
        if (algorithm.equalsIgnoreCase(GlobalClusteringParams.ALGO_LINGO.toString())){
            LingoAlgorithmManager lingoManager = new LingoAlgorithmManager(attributes, properties);
            lingoManager.setParameter();            

            // The same map feeds both init and processing, so everything set above applies to this
            // run.
            return controller.process(attributes, LingoClusteringAlgorithm.class);
        }
       
        else if (algorithm.equalsIgnoreCase(GlobalClusteringParams.ALGO_STC.toString())){
            SuffixTreeClassifierAlgorithmManager stcManager = new SuffixTreeClassifierAlgorithmManager (attributes, properties);
            stcManager.setParameter();
            // =============================================================================
            return controller.process(attributes, STCClusteringAlgorithm.class);
        } else {
            // Names are matched case-insensitively against "lingo" and "stc". Any other name
            // throws after the controller was already initialised. A null name throws
            // NullPointerException at the first comparison.
            throw new ClusteringException("Algorithm selected doesn't exist in Global Clustering Parameters.");
        }
    }
}
