/*
 * Runs centrality and influence computations on a whole graph or on one community of it, and
 * stores the results. Each public method follows the same sequence: it marks the graph's status as
 * ongoing through the inherited manager, then obtains a MainCentrality from the matching inherited
 * get method. It then passes that result to the CentralitiesSaving with the instance's date and
 * finally marks the graph graph_ready. For community methods, the status is kept on the graph
 * whose name GlobalTools derives from the communities name, not on the communities name itself.
 * The date is fixed at construction, so every result saved by one instance carries the same
 * timestamp.
 */
package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.datawriting.CentralitiesSaving;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedInfluencersSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralitiesComputingTool extends AbstractCentralitiesComputingTool {
   
   private static final Logger LOGGER = LoggerFactory.getLogger(CentralitiesComputingTool.class);
   
   /**
    * Writer for every result: centrality runs go to saveCentralities and influence runs go to
    * saveInfluencers, each with an overload that also takes the community's commID.
    */
   private CentralitiesSaving centralitiesSavior;
   
   public CentralitiesComputingTool(CentralitiesSaving centralitiesSavior, TargetedGraphLoading targetedLoader,
         MetaInfoManagement manager) {
      // Stamps results with the current time in epoch milliseconds, taken once here rather than
      // once per save.
      this(centralitiesSavior, targetedLoader, manager, new Date().getTime());
   }
   
   public CentralitiesComputingTool(CentralitiesSaving centralitiesSavior, TargetedGraphLoading targetedLoader,
         MetaInfoManagement manager, long date) {
      super(targetedLoader, manager, date);
      this.centralitiesSavior = centralitiesSavior;
   }
   
   /**
    * graph_ready is written only after saveCentralities has returned, so any exception thrown by
    * the computation or the save propagates without that final status step.
    */
   public void computeCentralitiesInCommunity(String commsName, String commID, Map<String, Object> func,
         List<String> nodesAttributes, String relWeightAttribute, Map<String, Object> relsConfig,
         Map<String, Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold, Map<String, Object> coeffProps)
         throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException {
      // The status belongs to the parent graph, so its name is resolved from the communities name
      // before any status change.
      String graphName = GlobalTools.getGraphName(commsName);
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_central_nodes_computing");
      MainCentrality cmObject = getCentralitiesInCommunity(commsName, commID, func, nodesAttributes, relWeightAttribute,
            relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
      LOGGER.trace("STORING results");
      // The shared date ties this save to any other result written by the same instance.
      centralitiesSavior.saveCentralities(commsName, commID, cmObject, date);
      manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
   }
   
   public void computeCentralitiesInGraph(String graphName, Map<String, Object> func, List<String> nodesAttributes,
         String relWeightAttribute, Map<String, Object> relsConfig, Map<String, Object> indirectRelsConfig,
         double cleanBipartiteCoeffThreshold, Map<String, Object> coeffProps)
         throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException {
      // Here graphName is used directly, both for the status changes and as the key of the saved
      // centralities.
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_central_nodes_computing");
      MainCentrality cmObject = getCentralitiesInGraph(graphName, func, nodesAttributes, relWeightAttribute, relsConfig,
            indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
      LOGGER.trace("STORING results");
      centralitiesSavior.saveCentralities(graphName, cmObject, date);
      manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
   }
   
   /**
    * Follows the same sequence as the centrality methods, but uses the influencers status and
    * saveInfluencers; only relationship config, time and weight attributes are passed, with no
    * node attributes or coefficient settings.
    */
   public void computeInfluencesInCommunity(String commsName, String commID, Map<String, Object> relsConfig,
         String nodesTimeAttribute, String relTimeAttribute, String relWeightAttribute)
         throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {
      String graphName = GlobalTools.getGraphName(commsName);
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_influencers_computing");
      MainCentrality cmObject = getInfluencesInCommunity(commsName, commID, relsConfig, nodesTimeAttribute,
            relTimeAttribute, relWeightAttribute);
      LOGGER.trace("STORING results");
      centralitiesSavior.saveInfluencers(commsName, commID, cmObject, date);
      manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
   }
   
   public void computeInfluencesInGraph(String graphName, Map<String, Object> relsConfig, String nodesTimeAttribute,
         String relTimeAttribute, String relWeightAttribute)
         throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {
      manager.modifyGraphStatusOrAddMeta(graphName, "ongoing_influencers_computing");
      MainCentrality cmObject = getInfluencesInGraph(graphName, relsConfig, nodesTimeAttribute, relTimeAttribute,
            relWeightAttribute);
      LOGGER.trace("STORING results");
      centralitiesSavior.saveInfluencers(graphName, cmObject, date);
      manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
   }

}
