package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.communitydetection.MainCores;
import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.datawriting.CommunitiesSaving;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedEgoCommsComputingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Louvain community detection or consensual "cores" detection, either on a whole graph or on
 * the ego-network of one node. The graph can first be enriched with indirect links projected from
 * a bipartite graph. Every method sets an "ongoing" status before its try block and resets it to
 * graph_ready in finally.
 */
public class CommunityAnalysisTool extends ComplexAnalysisTool {
   
   /**
    * The depth of the ego-network to use when loading a neighborhood graph
    * of a node
    */
   private static final int DEPTH_EGO_NET = 2;
   
   private static final Logger LOGGER = LoggerFactory.getLogger(CommunityAnalysisTool.class);
   
   private CommunitiesSaving communitiesSavior;
   
   public CommunityAnalysisTool(CommunitiesSaving communitiesSavior,
         TargetedGraphLoading targetedLoader, MetaInfoManagement manager) {
      // The timestamp is taken once here, so all communities and cores saved by this instance
      // share the same date.
      this(communitiesSavior, targetedLoader, manager, new Date().getTime());
   }
   
   public CommunityAnalysisTool(CommunitiesSaving communitiesSavior,
         TargetedGraphLoading targetedLoader, MetaInfoManagement manager, long date) {
      super(targetedLoader, manager, date);
      this.communitiesSavior = communitiesSavior;
   }
   
   /**
    * Compute then save the communities of a <String>graphName</String> graph, using
    * a quality function <QualityFunction>criterion</QualityFunction>,
    * keeping only communities having a minimum size and a minimum density thresholds
    * @param graphName name of the graph to analyse (already loaded to the database)
    * @param criterion the function used to compute the quality of the partition
    * @param minCommSize minimum size of the constructed communities
    * @param minCommDensity minimum density of the constructed communities
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the relationships of the graph:
    *                   - key is the relationship's type to load
    *                   - value is an object containing loading properties
    *                     it must be a map having for key "direction" with value "both", "outgoing" or "incoming"
    *                     direction to consider when loading links for this type
    *                     For optional properties, it can also embed a key "filterSets" and
    *                     corresponding values in order to filter the relationships to load
    *                     among this type
    *                     each field of the relationship will be then checked to verify
    *                     if it is included in one of the list of authorised values: one relationship is kept
    *                     if at least one of its fields is in the corresponding list.
    *                     i.e. : configuration of the relationships can be:
    *Map<String,Object> res = new TreeMap<String,Object>()
    *Map<String, String> linkProps = new TreeMap<String, String>()
    *linkProps.put("direction", "both")
    *Map<String, List<Object>> filterEdgesOptions = new TreeMap<String, List<Object>>()
    *List<Object> possibleWeights = Arrays.asList("weight1", "weight2")
    *filterEdgesOptions.put("since", possibleWeights)
    *linkProps.put("filterSets", filterEdgesOptions)
    *res.put("relationshipType", linkProps)
    * @param indirectRelsConfig graph to construct before extracting relationships from it
    * @param cleanBipartiteCoeffThreshold perform a neighborhood analysis of every entity in the connector position
    *          to remove those linked to a fraction higher than this threshold of entities X
    *          can be deactivated with a value larger than 1
    * @param coeffProps properties for the instantiation of the common neighbors coefficient:
    *          - should contain a "name" key with the name of the coefficient to use
    *          - can contain a "arguments" key mapping the necessary arguments of config.
    *            used for the particular coefficient
    *          Can either be:
    *            -> "overlap_coeff", with no configuration argument
    *            -> "salton_coeff", with no configuration argument
    *            -> "jaccard_coeff", with no configuration argument
    *            -> "sorensen_coeff", with no configuration argument
    *            -> "Ochiai_coeff", with no configuration argument
    *            -> "score_coeff", with configuration arguments:
    *                - a "topics" field, mapping to the list of all possible topics
    *                  required to compute the coefficient
    *                - a "topicsScoreAttList" field, map topics anmes to the corresponding
    *                  services providing the scores
    *                - a "defaultTopicScore" object to use in the case where intrinsic score of a vertex
    *                  does not exist for a given topic
    * @return the name of the saved communities
    * @throws ForbiddenGraphProcessingException raised when graph cannot be processed due to its status
    * @throws InterruptedCommunityDetectionException when graph analysis of the graph was interrupted
    */
   public String computeCommunities(String graphName, QualityFunction criterion, int minCommSize,
         double minCommDensity, List<String> nodesAttributes, List<String> nodesKeyFields,
         String relWeightAttribute, Map<String,Object> relsConfig, Map<String,Object> indirectRelsConfig,
         double cleanBipartiteCoeffThreshold, Map<String,Object> coeffProps)
         throws ForbiddenGraphProcessingException , InterruptedCommunityDetectionException{
      // Kept outside the try block. If this call throws, finally is never entered, so a graph
      // refused for its status is not switched to graph_ready.
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_comms_detect");
      LOGGER.trace("COMPUTING communities on graph " + graphName);
      LOGGER.trace("LOADING graph with nodes attributes: " + nodesAttributes+", considering field "+
            relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      try {
         // Only the direct relationships described by relsConfig are loaded here. Indirect
         // relations are handled separately below.
         Graph graph = targetedLoader.loadInputGraph(graphName, nodesAttributes, nodesKeyFields,
            relWeightAttribute, relsConfig, null, false);
         LOGGER.trace(graph.toString());
         // A null or empty indirectRelsConfig skips the projection entirely, and detection runs on
         // the direct links alone.
         if(indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
            LOGGER.trace("PROCESSING the existing indirect links of the graph");
            Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
            // 1.0 acts as a marker for "use the coefficient's default". An explicit "threshold" of
            // 1.0 in coeffProps therefore also yields that default, never a literal cutoff of 1.0.
            double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
            // The threshold is read only when the key is present, and is converted with
            // GlobalTools.transformWeight before use.
            if(coeffProps != null && coeffProps.containsKey("threshold"))
               threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
            // Whole-graph variant: the bipartite graph is loaded from graphName itself, not from a
            // chosen vertex set.
            Map<Link, Double> indirectLinks = processIndirectRels(graphName, nodesAttributes,
               nodesKeyFields, relWeightAttribute, indirectRelsConfig, coeff, threshold,
               cleanBipartiteCoeffThreshold);
            // Projected links join the same graph before detection, so Louvain sees direct and
            // indirect links together.
            graph.addLinks(indirectLinks);
            LOGGER.trace(graph.toString());
         }
         LOGGER.trace("START computation with "+criterion.getName()+" quality function for Louvain method");
         // Built on the graph as enriched above; building it any earlier would leave out the
         // indirect links.
         MainLouvain lmObject = new MainLouvain(graph, criterion);
         lmObject.runAlgorithm();
         LOGGER.trace("SAVING obtained communities, having at least a size of "+minCommSize+
               " and a density of "+minCommDensity);
         // The size and density limits are applied when saving, not during the Louvain run, so
         // small or sparse communities are computed and then dropped.
         return communitiesSavior.saveCommunities(graph, lmObject, minCommSize, minCommDensity, date);
      } catch(CanceledGraphAnalysisException cancelProcExc) {
         // Cancellation raised by loading or projection is logged and rethrown as the
         // detection-specific exception, carrying the graph name.
         LOGGER.trace(cancelProcExc.getMessage());
         throw new InterruptedCommunityDetectionException(graphName, cancelProcExc);
      } finally {
         // Runs after a normal return and after any exception thrown inside try, so the graph
         // always goes back to graph_ready once loading has begun.
         manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
      }
   }
   
   /**
    * Compute then save the consensual communities of a <String>graphName</String> graph, using
    * a object describing parameters to use for computation of the consensual communities,
    * keeping only "cores" having a minimum size and a minimum density thresholds
    * @param graphName name of the graph to analyse (already loaded to the database)
    * @param coresParams properties for the instantiation of an object MainCores:
    *          - should contain a "coresType" key with a String which can be:
    *            "MainCores", "MCMainCores", "GMainCores", "BiGMainCores", "CoreFringeMainCores"
    *          - can contain an "input" key mapping to the filepath of an input file to get
    *          required information to compute the consensual communities
    * @param minCoreSize minimum size of the constructed cores
    * @param minCoreDensity minimum density of the constructed cores
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the relationships of the graph:
    *                   - key is the relationship's type to load
    *                   - value is an object containing loading properties
    *                     it must be a map having for key "direction" with value "both", "outgoing" or "incoming"
    *                     direction to consider when loading links for this type
    *                     For optional properties, it can also embed a key "filterSets" and
    *                     corresponding values in order to filter the relationships to load
    *                     among this type
    *                     each field of the relationship will be then checked to verify
    *                     if it is included in one of the list of authorised values: one relationship is kept
    *                     if at least one of its fields is in the corresponding list.
    *                     i.e. : configuration of the relationships can be:
    *Map<String,Object> res = new TreeMap<String,Object>()
    *Map<String, String> linkProps = new TreeMap<String, String>()
    *linkProps.put("direction", "both")
    *Map<String, List<Object>> filterEdgesOptions = new TreeMap<String, List<Object>>()
    *List<Object> possibleWeights = Arrays.asList("weight1", "weight2")
    *filterEdgesOptions.put("since", possibleWeights)
    *linkProps.put("filterSets", filterEdgesOptions)
    *res.put("relationshipType", linkProps)
    * @param indirectRelsConfig graph to construct before extracting relationships from it
    * @param cleanBipartiteCoeffThreshold perform a neighborhood analysis of every entity in the connector position
    *          to remove those linked to a fraction higher than this threshold of entities X
    *          can be deactivated with a value larger than 1
    * @param coeffProps properties for the instantiation of the common neighbors coefficient:
    *          - should contain a "name" key with the name of the coefficient to use
    *          - can contain a "arguments" key mapping the necessary arguments of config.
    *            used for the particular coefficient
    *          Can either be:
    *            -> "overlap_coeff", with no configuration argument
    *            -> "salton_coeff", with no configuration argument
    *            -> "jaccard_coeff", with no configuration argument
    *            -> "sorensen_coeff", with no configuration argument
    *            -> "Ochiai_coeff", with no configuration argument
    *            -> "score_coeff", with configuration arguments:
    *                - a "topics" field, mapping to the list of all possible topics
    *                  required to compute the coefficient
    *                - a "topicsScoreAttList" field, map topics anmes to the corresponding
    *                  services providing the scores
    *                - a "defaultTopicScore" object to use in the case where intrinsic score of a vertex
    *                  does not exist for a given topic
    * @return the name of the saved consensual communities
    * @throws ForbiddenGraphProcessingException raised when graph cannot be processed due to its status
    * @throws InterruptedCoresComputingException when graph analysis of the graph was interrupted
    */
   public String computeCores(String graphName, Map<String,Object> coresParams,
         int minCoreSize, double minCoreDensity, List<String> nodesAttributes,
         List<String> nodesKeyFields, String relWeightAttribute,
         Map<String,Object> relsConfig, Map<String,Object> indirectRelsConfig,
         double cleanBipartiteCoeffThreshold, Map<String,Object> coeffProps)
         throws ForbiddenGraphProcessingException, InterruptedCoresComputingException {
      // Kept outside the try block, like the other analyses: a graph refused for its status does
      // not get reset by finally.
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_cores_computing");
      LOGGER.trace("COMPUTING consensual communities on graph " + graphName);
      LOGGER.trace("LOADING graph with nodes attributes: " + nodesAttributes+", considering field "+
         relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      try {
         // The same loading call as community detection; only the algorithm applied afterwards
         // differs.
         Graph graph = targetedLoader.loadInputGraph(graphName, nodesAttributes, nodesKeyFields,
            relWeightAttribute, relsConfig, null, false);
         LOGGER.trace(graph.toString());
         // A null or empty indirectRelsConfig means cores are computed on the direct links alone.
         if(indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
            LOGGER.trace("PROCESSING the existing indirect links of the graph");
            Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
            // 1.0 stands for "use the coefficient's default threshold", so an explicit 1.0 in
            // coeffProps gives the same result as omitting the key.
            double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
            if(coeffProps != null && coeffProps.containsKey("threshold"))
               threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
            Map<Link, Double> indirectLinks = processIndirectRels(graphName, nodesAttributes,
            nodesKeyFields, relWeightAttribute, indirectRelsConfig, coeff, threshold,
            cleanBipartiteCoeffThreshold);
            // Indirect links are merged before the cores object is built, so the consensual
            // computation sees them.
            graph.addLinks(indirectLinks);
            LOGGER.trace(graph.toString());
         }
         // The cores variant is chosen from coresParams and bound to the already enriched graph.
         MainCores cmObject = MessagesProcessing.constructMainCoresObject(coresParams, graph);
         LOGGER.trace("START computation with "+cmObject.getCoresType()
               +" consensual communities type");
         // Must finish before saving, since the saver reads the computed cores from this object.
         cmObject.computation();
         LOGGER.trace("SAVING obtained consensual communities, having at least a size of "+
               minCoreSize+ " and a density of "+minCoreDensity);
         // Minimum core size and density are enforced by the saver, after the computation.
         return communitiesSavior.saveCores(graph, cmObject, minCoreSize, minCoreDensity, date);
      } catch(CanceledGraphAnalysisException cancelProcExc) {
         // Unlike the other analyses, the cancellation is logged at warn level here.
         LOGGER.warn(cancelProcExc.getMessage());
         throw new InterruptedCoresComputingException(graphName, cancelProcExc);
      } finally {
         // Resets the status whether the computation succeeded, was cancelled, or failed with any
         // other exception.
         manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
      }
   }
   
   /**
    * Compute then save the "ego" communities of a <Object>nodeKeyValue</Object> entity,
    * i.e communities' detection of the network centered on this entity,
    * using a quality function <QualityFunction>criterion</QualityFunction>, and
    * keeping only communities having a minimum size and a minimum density thresholds
    * @param graphName name of the graph to analyse (already loaded to the database)
    * @param nodeKeyValue the key value of the central entity of the analysis
    * @param criterion the function used to compute the quality of the partition
    * @param minCommSize minimum size of the constructed communities
    * @param minCommDensity minimum density of the constructed communities
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the relationships of the graph:
    *                   - key is the relationship's type to load
    *                   - value is an object containing loading properties
    *                     it must be a map having for key "direction" with value "both", "outgoing" or "incoming"
    *                     direction to consider when loading links for this type
    *                     For optional properties, it can also embed a key "filterSets" and
    *                     corresponding values in order to filter the relationships to load
    *                     among this type
    *                     each field of the relationship will be then checked to verify
    *                     if it is included in one of the list of authorised values: one relationship is kept
    *                     if at least one of its fields is in the corresponding list.
    *                     i.e. : configuration of the relationships can be:
    *Map<String,Object> res = new TreeMap<String,Object>()
    *Map<String, String> linkProps = new TreeMap<String, String>()
    *linkProps.put("direction", "both")
    *Map<String, List<Object>> filterEdgesOptions = new TreeMap<String, List<Object>>()
    *List<Object> possibleWeights = Arrays.asList("weight1", "weight2")
    *filterEdgesOptions.put("since", possibleWeights)
    *linkProps.put("filterSets", filterEdgesOptions)
    *res.put("relationshipType", linkProps)
    * @param indirectRelsConfig graph to construct before extracting relationships from it
    * @param cleanBipartiteCoeffThreshold perform a neighborhood analysis of every entity in the connector position
    *          to remove those linked to a fraction higher than this threshold of entities X
    *          can be deactivated with a value larger than 1
    * @param coeffProps properties for the instantiation of the common neighbors coefficient:
    *          - should contain a "name" key with the name of the coefficient to use
    *          - can contain a "arguments" key mapping the necessary arguments of config.
    *            used for the particular coefficient
    *          Can either be:
    *            -> "overlap_coeff", with no configuration argument
    *            -> "salton_coeff", with no configuration argument
    *            -> "jaccard_coeff", with no configuration argument
    *            -> "sorensen_coeff", with no configuration argument
    *            -> "Ochiai_coeff", with no configuration argument
    *            -> "score_coeff", with configuration arguments:
    *                - a "topics" field, mapping to the list of all possible topics
    *                  required to compute the coefficient
    *                - a "topicsScoreAttList" field, map topics anmes to the corresponding
    *                  services providing the scores
    *                - a "defaultTopicScore" object to use in the case where intrinsic score of a vertex
    *                  does not exist for a given topic
    * @return the name of the saved communities
    * @throws ForbiddenGraphProcessingException raised when graph cannot be processed due to its status
    * @throws InterruptedEgoCommsComputingException when graph analysis of the graph was interrupted
    */
   public String computeEgoCenteredCommunities(String graphName, Object nodeKeyValue, QualityFunction criterion,
         int minCommSize, double minCommDensity, List<String> nodesAttributes,
         List<String> nodesKeyFields, String relWeightAttribute, Map<String,Object> relsConfig,
         Map<String,Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold, Map<String,Object> coeffProps)
         throws ForbiddenGraphProcessingException, InterruptedEgoCommsComputingException {
      // Ego runs use their own "ongoing" status value but still lock the whole named graph.
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_ego_comms_computing");
      LOGGER.trace("COMPUTING ego-centered communities of vertex "+nodeKeyValue+" on graph " + graphName);
      LOGGER.trace("LOADING neighborhood graph of "+nodeKeyValue+" with nodes attributes: " + nodesAttributes+
            ", considering field "+relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      try {
         // Only the neighborhood within DEPTH_EGO_NET steps of nodeKeyValue is loaded, not the
         // whole graph.
         Graph graph = targetedLoader.loadNeighborhoodGraph(graphName, nodeKeyValue, DEPTH_EGO_NET, nodesAttributes,
               nodesKeyFields, relWeightAttribute, relsConfig, null, false);
         LOGGER.trace("The neighborhood graph of "+nodeKeyValue+" has "+graph.getNbVertices()+" nodes and "+
               graph.getNbLinks()+" links");
         if(indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
            LOGGER.trace("PROCESSING the existing indirect links of the neighborhood graph of "+nodeKeyValue);
            // Only the relationship types (the keys of indirectRelsConfig) are used to find
            // indirect neighbors. The full configuration is used later, when the bipartite graph
            // is built.
            Set<Vertex> inputNodes = targetedLoader.loadIndirectNeighbors(graphName, nodeKeyValue, nodesAttributes,
               nodesKeyFields, indirectRelsConfig.keySet());
            // Adding the loaded neighborhood's vertices lets the projection also link nodes
            // reached through direct relationships. As a set, a vertex found both ways appears
            // once.
            inputNodes.addAll(graph.getVertices());
            Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
            // 1.0 here means "use the coefficient's default threshold", as in the whole-graph
            // methods.
            double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
            if(coeffProps != null && coeffProps.containsKey("threshold"))
               threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
            // Vertex-set variant: the bipartite graph is built only around inputNodes, so the
            // projection stays local to the ego-network.
            Map<Link, Double> indirectLinks = processIndirectRels(inputNodes, graphName, nodesAttributes,
               nodesKeyFields, relWeightAttribute, indirectRelsConfig, coeff, threshold, cleanBipartiteCoeffThreshold);
            // Indirect links are added to the neighborhood graph itself. The counts logged next
            // show how much the projection added.
            graph.addLinks(indirectLinks);
            LOGGER.trace("The neighborhood graph of "+nodeKeyValue+" has now "+graph.getNbVertices()+" nodes and "+
                  graph.getNbLinks()+" links");
         }
         LOGGER.trace("START computation with "+criterion.getName()+" quality function for Louvain method");
         // Detection runs on the neighborhood graph, so communities can only contain nodes reached
         // from nodeKeyValue directly or through indirect relations.
         MainLouvain lmObject = new MainLouvain(graph, criterion);
         lmObject.runAlgorithm();
         LOGGER.trace("SAVING obtained communities, having at least a size of "+minCommSize+
               " and a density of "+minCommDensity);
         // The centre node is passed along so the saved communities are tied to it.
         return communitiesSavior.saveEgoCenteredCommunities(graph, nodeKeyValue, lmObject,
            minCommSize, minCommDensity, date);
      } catch(CanceledGraphAnalysisException cancelProcExc) {
         LOGGER.trace(cancelProcExc.getMessage());
         // The rethrown exception carries the centre node as well as the graph name.
         throw new InterruptedEgoCommsComputingException(graphName, nodeKeyValue, cancelProcExc);
      } finally {
         // Resets the status on every outcome of the try block.
         manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
      }
   }
   
   /**
    * Compute then save the ego-centered cores of a <Object>nodeKeyValue</Object> entity,
    * i.e consensual communities' detection of the network centered on this entity,
    * using a object describing parameters to use for computation of the consensual communities,
    * and keeping only "cores" having a minimum size and a minimum density thresholds
    * @param graphName name of the graph to analyse (already loaded to the database)
    * @param nodeKeyValue the key value of the central entity of the analysis
    * @param coresParams properties for the instantiation of an object MainCores:
    *          - should contain a "coresType" key with a String which can be:
    *            "MainCores", "MCMainCores", "GMainCores", "BiGMainCores", "CoreFringeMainCores"
    *          - can contain an "input" key mapping to the filepath of an input file to get
    *          required information to compute the consensual communities
    * @param minCoreSize minimum size of the constructed cores
    * @param minCoreDensity minimum density of the constructed cores
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the relationships of the graph:
    *                   - key is the relationship's type to load
    *                   - value is an object containing loading properties
    *                     it must be a map having for key "direction" with value "both", "outgoing" or "incoming"
    *                     direction to consider when loading links for this type
    *                     For optional properties, it can also embed a key "filterSets" and
    *                     corresponding values in order to filter the relationships to load
    *                     among this type
    *                     each field of the relationship will be then checked to verify
    *                     if it is included in one of the list of authorised values: one relationship is kept
    *                     if at least one of its fields is in the corresponding list.
    *                     i.e. : configuration of the relationships can be:
    *Map<String,Object> res = new TreeMap<String,Object>()
    *Map<String, String> linkProps = new TreeMap<String, String>()
    *linkProps.put("direction", "both")
    *Map<String, List<Object>> filterEdgesOptions = new TreeMap<String, List<Object>>()
    *List<Object> possibleWeights = Arrays.asList("weight1", "weight2")
    *filterEdgesOptions.put("since", possibleWeights)
    *linkProps.put("filterSets", filterEdgesOptions)
    *res.put("relationshipType", linkProps)
    * @param indirectRelsConfig graph to construct before extracting relationships from it
    * @param cleanBipartiteCoeffThreshold perform a neighborhood analysis of every entity in the connector position
    *          to remove those linked to a fraction higher than this threshold of entities X
    *          can be deactivated with a value larger than 1
    * @param coeffProps properties for the instantiation of the common neighbors coefficient:
    *          - should contain a "name" key with the name of the coefficient to use
    *          - can contain a "arguments" key mapping the necessary arguments of config.
    *            used for the particular coefficient
    *          Can either be:
    *            -> "overlap_coeff", with no configuration argument
    *            -> "salton_coeff", with no configuration argument
    *            -> "jaccard_coeff", with no configuration argument
    *            -> "sorensen_coeff", with no configuration argument
    *            -> "Ochiai_coeff", with no configuration argument
    *            -> "score_coeff", with configuration arguments:
    *                - a "topics" field, mapping to the list of all possible topics
    *                  required to compute the coefficient
    *                - a "topicsScoreAttList" field, map topics anmes to the corresponding
    *                  services providing the scores
    *                - a "defaultTopicScore" object to use in the case where intrinsic score of a vertex
    *                  does not exist for a given topic
    * @return the name of the saved consensual communities
    * @throws ForbiddenGraphProcessingException raised when graph cannot be processed due to its status
    * @throws InterruptedEgoCommsComputingException when graph analysis of the graph was interrupted
    */
   public String computeEgoCenteredCores(String graphName, Object nodeKeyValue, Map<String,Object> coresParams,
         int minCoreSize, double minCoreDensity, List<String> nodesAttributes,
         List<String> nodesKeyFields, String relWeightAttribute,Map<String,Object> relsConfig,
         Map<String,Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold,
         Map<String,Object> coeffProps)
         throws ForbiddenGraphProcessingException, InterruptedEgoCommsComputingException {
      // A separate "ongoing" status value for ego-centered cores. The whole named graph is still
      // locked.
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_ego_cores_computing");
      LOGGER.trace("COMPUTING ego-centered cores of vertex "+nodeKeyValue+" on graph " + graphName);
      LOGGER.trace("LOADING neighborhood graph of "+nodeKeyValue+" with nodes attributes: " + nodesAttributes+
            ", considering field "+relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      try{
         // Same neighborhood depth as ego-centered communities, so both ego analyses work on the
         // same ego-network for equal inputs.
         Graph graph = targetedLoader.loadNeighborhoodGraph(graphName, nodeKeyValue, DEPTH_EGO_NET, nodesAttributes,
               nodesKeyFields, relWeightAttribute, relsConfig, null, false);
         LOGGER.trace("The neighborhood graph of "+nodeKeyValue+" has "+graph.getNbVertices()+" nodes and "+
               graph.getNbLinks()+" links");
         if(indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
            LOGGER.trace("PROCESSING the existing indirect links of the neighborhood graph of "+nodeKeyValue);
            // Only the keys of indirectRelsConfig are used here; the full configuration drives the
            // bipartite construction below.
            Set<Vertex> inputNodes = targetedLoader.loadIndirectNeighbors(graphName, nodeKeyValue, nodesAttributes,
               nodesKeyFields, indirectRelsConfig.keySet());
            // Merges the neighborhood's own vertices into the indirect neighbors so both sets take
            // part in the projection.
            inputNodes.addAll(graph.getVertices());
            Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
            double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
            if(coeffProps != null && coeffProps.containsKey("threshold"))
               threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
            // The bipartite graph is restricted to inputNodes rather than loaded for the whole
            // graph.
            Map<Link, Double> indirectLinks = processIndirectRels(inputNodes, graphName, nodesAttributes,
               nodesKeyFields, relWeightAttribute, indirectRelsConfig, coeff, threshold, cleanBipartiteCoeffThreshold);
            graph.addLinks(indirectLinks);
            LOGGER.trace("The neighborhood graph of "+nodeKeyValue+" has now "+graph.getNbVertices()+" nodes and "+
                  graph.getNbLinks()+" links");
         }
         // Built after the indirect links are merged, so the cores account for them.
         MainCores cmObject = MessagesProcessing.constructMainCoresObject(coresParams, graph);
         LOGGER.trace("START computation with "+cmObject.getCoresType()
               +" consensual communities type");
         cmObject.computation();
         LOGGER.trace("SAVING obtained cores, having at least a size of "+
               minCoreSize+ " and a density of "+minCoreDensity);
         // Size and density limits are applied by the saver, and the results are tied to
         // nodeKeyValue.
         return communitiesSavior.saveEgoCenteredCores(graph, nodeKeyValue, cmObject,
            minCoreSize, minCoreDensity, date);
      } catch(CanceledGraphAnalysisException cancelProcExc) {
         LOGGER.trace(cancelProcExc.getMessage());
         // Reuses the ego communities exception type for cores, carrying the graph name and centre
         // node.
         throw new InterruptedEgoCommsComputingException(graphName, nodeKeyValue, cancelProcExc);
      } finally {
         // Resets the status on every outcome of the try block.
         manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
      }
   }

}
