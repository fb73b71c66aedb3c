package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.InterruptedProjectedComputationException;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for controlling processes of analysis that can require complex graph treatments such as
 * (i) computing the projection of a bipartite network of a graph on one of its sets of nodes,
 * or (ii) paths' analysis in a graph mixing indirect and direct relationships
 * The state of the input or output graphs is managed by the Manager which can add
 * the metadata described by the Writer in the database and check the state of the graph
 * before starting the analysis process
 */
public abstract class ComplexAnalysisTool  extends GraphsAnalysisTool {
   
   private static final Logger LOGGER = LoggerFactory.getLogger(ComplexAnalysisTool.class);
   
   /**
    * Shared by subclasses to load input, neighborhood and bipartite graphs.
    */
   protected TargetedGraphLoading targetedLoader;
   
   protected ComplexAnalysisTool(TargetedGraphLoading targetedLoader, MetaInfoManagement manager) {
      // The timestamp is taken once here, so all results saved through this instance share it.
      this(targetedLoader, manager, new Date().getTime());
   }
   
   protected ComplexAnalysisTool(TargetedGraphLoading targetedLoader, MetaInfoManagement manager, long date) {
      super(manager, date);
      this.targetedLoader = targetedLoader;
   }
   
   //////////////////////////////////////////////////////////////////////////////////////////
   //////////////            PROJECTION GRAPHS PROCESSING                    ////////////////
   //////////////////////////////////////////////////////////////////////////////////////////
   
   private Map<Link, Double> constructProjected(BipartiteGraph bipartiteGraph, Coefficient coeff, Double threshold, double cleanCoeffThreshold)
         throws InterruptedProjectedComputationException {
      // Common step behind all processIndirectRels overloads, so cleaning and threshold rules are
      // identical for whole graphs, vertex sets and community subgraphs. Optionally cleans the
      // bipartite graph, then projects it on X and returns only the weighted links.
      LOGGER.trace(bipartiteGraph.toString());
      // Cleaning runs only for values below 1; any value of 1 or more disables it. For example,
      // 0.2 removes connectors linked to more than 20% of vertices. It runs first, so both the
      // default threshold and the projection see the cleaned graph.
      if(cleanCoeffThreshold < 1) {
         LOGGER.trace("CLEANING the bipartite graph, by removing connectors linking more than "
               +(cleanCoeffThreshold*100)+"% of vertices");
         bipartiteGraph.cleanPopularVerticesInY(Properties.CommonNeighbors.NB_MAX_CLEANED, cleanCoeffThreshold);
         LOGGER.trace(bipartiteGraph.toString());
      }
      // threshold must not be null, since unboxing it here throws NullPointerException.
      // Double.equals compares exactly, so only a value of exactly 1.0 switches to the
      // coefficient's default; 0.99 is used as given.
      double usedThreshold = threshold;
      // a threshold of 1.0 means that the coefficient's own default threshold is used
      if(threshold.equals(Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD))
         usedThreshold = coeff.getDefaultThreshold(bipartiteGraph);
      LOGGER.trace("COMPUTING the X-projected graph with "+coeff.getName()+ " common neighbors "
            + "coefficient, using threshold "+usedThreshold+" during links creation");
      // Links are created on the X set using the coefficient and the threshold chosen above.
      Graph projectedGraph = bipartiteGraph.computeProjectedOnX(coeff, usedThreshold);
      LOGGER.trace(projectedGraph.toString());
      // Only the weighted links leave this method. The projected graph itself is discarded, and
      // callers add these links to their own graph.
      return projectedGraph.getWeightedLinks();
   }
   
   /**
    * Parses the indirect relationships existing between several entities according to
    * the configuration of these relationships (given by <Map<String,Object>>relsConfig</Map<String,Object>>)
    * Computes then the indirect links between these entities (projecting corresponding
    * bipartite graph on the starting nodes' set according to given
    * <Coefficient>coeff</Coefficient> and <Double>threshold</Double>, and returns the
    * list of links
    * @param vertices given explicitly the set of vertices to consider while dealing with
    *        bipartite graph of the neighborhood
    * @param graphName the name of the graph where indirect relationships exist (already loaded to the database)
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the direct relationships from which indirect relations
    *                   are deduced:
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
    * @param coeff the common neighbors coefficient to use for the creation of links
    *              in the resulting projected graph
    * @param threshold Only keeps links such as coeff(l) >= threshold
    * @param cleanCoeffThreshold perform a neighborhood analysis of every entity in the connector position of
    *                            the bipartite representation of the graph (to remove "influencer" connectors)
    *                            and remove those linked to a fraction higher than this threshold of entities X
    *                            can be deactivated with a value larger than 1
    * @throws CanceledGraphAnalysisException raised when an error occurs during interaction with the
    *         community database, or if some criteria are not met to compute the projection of
    *         the graph on one of its sets of nodes
    * @return a Map<Link, Double> with the links computed by projection of the bipartite graph
    *         on the chosen set of nodes, whose weight is above the given threshold
    */
   protected Map<Link, Double> processIndirectRels(Set<Vertex> vertices, String graphName, List<String> nodesAttributes,
      List<String> nodesKeyFields, String relWeightAttribute, Map<String,Object> relsConfig,
      Coefficient coeff, Double threshold, double cleanCoeffThreshold)
      throws CanceledGraphAnalysisException {
      // build the bipartite graph from given vertices
      LOGGER.trace("LOADING a bipartite graph with nodes attributes: " + nodesAttributes+
         ", considering field "+relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      // The bipartite graph is built around the given vertices instead of being loaded for the
      // whole graph.
      BipartiteGraph bipartiteGraph = targetedLoader.constructBipartiteGraph(
         vertices, graphName, nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig);
      return constructProjected(bipartiteGraph, coeff, threshold, cleanCoeffThreshold);
   }
   
   /**
    * Parses the indirect relationships existing between several entities according to
    * the configuration of these relationships (given by <Map<String,Object>>relsConfig</Map<String,Object>>)
    * Computes then the indirect links between these entities (projecting corresponding
    * bipartite graph on the starting nodes' set according to given
    * <Coefficient>coeff</Coefficient> and <Double>threshold</Double>, and returns the
    * list of links
    * @param graphName the name of the graph where indirect relationships exist (already loaded to the database)
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the direct relationships from which indirect relations
    *                   are deduced:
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
    * @param coeff the common neighbors coefficient to use for the creation of links
    *              in the resulting projected graph
    * @param threshold Only keeps links such as coeff(l) >= threshold
    * @param cleanCoeffThreshold perform a neighborhood analysis of every entity in the connector position of
    *                            the bipartite representation of the graph (to remove "influencer" connectors)
    *                            and remove those linked to a fraction higher than this threshold of entities X
    *                            can be deactivated with a value larger than 1
    * @throws CanceledGraphAnalysisException raised when an error occurs during interaction with the
    *         community database, or if some criteria are not met to compute the projection of
    *         the graph on one of its sets of nodes
    * @return a Map<Link, Double> with the links computed by projection of the bipartite graph
    *         on the chosen set of nodes, whose weight is above the given threshold
    */
   protected Map<Link, Double> processIndirectRels(String graphName, List<String> nodesAttributes,
      List<String> nodesKeyFields, String relWeightAttribute, Map<String,Object> relsConfig, Coefficient coeff,
      Double threshold, double cleanCoeffThreshold)
      throws CanceledGraphAnalysisException {
      // builds the bipartite graph from the given input graph
      LOGGER.trace("LOADING a bipartite graph with nodes attributes: " + nodesAttributes+
         ", considering field "+relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      // The bipartite graph is loaded from the whole named graph, with no restriction on vertices.
      BipartiteGraph bipartiteGraph = targetedLoader.loadBipartiteGraph(graphName, nodesAttributes,
         nodesKeyFields, relWeightAttribute, relsConfig);
      return constructProjected(bipartiteGraph, coeff, threshold, cleanCoeffThreshold);
   }
   
   /**
    * Parses the indirect relationships existing between several entities according to
    * the configuration of these relationships (given by <Map<String,Object>>relsConfig</Map<String,Object>>)
    * Computes then the indirect links between these entities (projecting corresponding
    * bipartite graph on the starting nodes' set according to given
    * <Coefficient>coeff</Coefficient> and <Double>threshold</Double>, and returns the
    * list of links
    * @param commsName name of the communities to analyse (previously saved to the database)
    * @param commID the name of the community to analyse (i.e. subgraph on which perform the projection)
    * @param nodesAttributes list of ordered attributes to load for each node of the graph
    * @param nodesKeyFields list of attributes which must have a unique value among all the nodes
    * @param relWeightAttribute the attribute used as the weight of the links in the loaded graph
    * @param relsConfig loading configuration for the direct relationships from which indirect relations
    *                   are deduced:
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
    * @param coeff the common neighbors coefficient to use for the creation of links
    *              in the resulting projected graph
    * @param threshold Only keeps links such as coeff(l) >= threshold
    * @param cleanCoeffThreshold perform a neighborhood analysis of every entity in the connector position of
    *                            the bipartite representation of the community (to remove "influencer" connectors)
    *                            and remove those linked to a fraction higher than this threshold of entities X
    *                            can be deactivated with a value larger than 1
    * @throws CanceledGraphAnalysisException raised when an error occurs during interaction with the
    *         community database, or if some criteria are not met to compute the projection of
    *         the graph on one of its sets of nodes
    * @return a Map<Link, Double> with the links computed by projection of the bipartite graph
    *         on the chosen set of nodes, whose weight is above the given threshold
    */
   protected Map<Link, Double> processIndirectRels(String commsName, String commID, List<String> nodesAttributes,
      List<String> nodesKeyFields, String relWeightAttribute, Map<String,Object> relsConfig, Coefficient coeff,
      Double threshold, double cleanCoeffThreshold)
      throws CanceledGraphAnalysisException {
      // builds the bipartite graph from the given subgraph of communities
      LOGGER.trace("LOADING a bipartite graph with nodes attributes: " + nodesAttributes+
         ", considering field "+relWeightAttribute + " as weight on the following relationships: "+relsConfig);
      // The bipartite graph is limited to community commID within the saved communities commsName.
      BipartiteGraph bipartiteComm = targetedLoader.loadBipartiteSubGraph(commsName, commID, nodesAttributes,
         nodesKeyFields, relWeightAttribute, relsConfig);
      return constructProjected(bipartiteComm, coeff, threshold, cleanCoeffThreshold);
   }
   
}
