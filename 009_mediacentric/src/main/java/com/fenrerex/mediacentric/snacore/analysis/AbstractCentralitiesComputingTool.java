package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.centrality.CentralityParameter;
import com.fenrerex.mediacentric.snacore.centrality.FirstTimeCentrality;
import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedInfluencersSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class which contains common methods of centrality analysis tools.
 */
public abstract class AbstractCentralitiesComputingTool extends ComplexAnalysisTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCentralitiesComputingTool.class);

    /**
     * The analysis date defaults to the current time in milliseconds since the epoch, taken when
     * the tool is built.
     */
    protected AbstractCentralitiesComputingTool(TargetedGraphLoading targetedLoader, MetaInfoManagement manager) {
        this(targetedLoader, manager, new Date().getTime());
    }

    protected AbstractCentralitiesComputingTool(TargetedGraphLoading targetedLoader, MetaInfoManagement manager, long date) {
        super(targetedLoader, manager, date);
    }

    /**
     * Computes centralities on a community of a graph, with relationships
     * weighted by the given weight attribute.
     *
     * The graph status is reset to 'graph_ready'
     * whether it finishes normally or by throwing any exception.
     *
     * @param commsName the name of the results of the community detection algorithm
     * @param commID the ID of the community in which we aim to detect central nodes
     * @param func the computing parameter i.e. the centrality type with it parametrization
     * @param nodesAttributes the values of interest for the nodes
     * @param relWeightAttribute the relationship attribute to copy in the weight of graph links
     * @param relsConfig describes the config of relationships to consider within the community
     * @param indirectRelsConfig describes the type of indirect relationships
     * (between the nodes which have relationships) to process
     * @param cleanBipartiteCoeffThreshold specifies a threshold to delete links whose
     * common neighbors coefficient is below this threshold/max value. this threshold
     * can be used to avoid creating bipartite hubs.
     * @param coeffProps describes the type of common neighbors coefficient to apply on
     * the indirect links, and optionally their threshold
     * @return the object containing all information of centrality analysis
     * @throws ForbiddenGraphProcessingException if the user attempts to process an existing graph which is
     * already occupied
     * @throws InterruptedCentralNodesSearchingException if the analysis is canceled
     */
    protected MainCentrality getCentralitiesInCommunity(String commsName, String commID, Map<String,Object> func,
            List<String> nodesAttributes, String relWeightAttribute, Map<String,Object> relsConfig,
            Map<String,Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold,
            Map<String,Object> coeffProps)
                throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException
    {
        // The graph name is derived before the try block because both the finally block and the
        // cancellation exception need it, even when loading the community fails.
        String graphName = GlobalTools.getGraphName(commsName);

        LOGGER.trace("COMPUTING centralities on community " + commID + " in " + commsName);
        LOGGER.trace("LOADING graph with nodes attributes: " + nodesAttributes + ", "
                + "considering field " + relWeightAttribute + " as weight on "
                + "the following relationships: " + relsConfig);

        try {
            // Loading the community graph
            Graph comm = targetedLoader.loadCommunity(commsName, commID, nodesAttributes,
                    new ArrayList<>(), relWeightAttribute, relsConfig, false);

            LOGGER.trace(comm.toString());

            // Indirect links are added only when a non-empty indirect config is given. Otherwise
            // coeffProps and cleanBipartiteCoeffThreshold have no effect at all.
            if (indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
                LOGGER.trace("PROCESSING the existing indirect links of the graph");

                Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
                // This default applies when coeffProps is null or has no "threshold" key. A
                // supplied value is first converted through GlobalTools.transformWeight.
                double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
                if (coeffProps != null && coeffProps.containsKey("threshold")) {
                    threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
                }
                // The community overload is used, so indirect relationships are looked up within
                // commID of commsName and not in the whole graph.
                Map<Link,Double> indirectLinks = processIndirectRels(commsName, commID, nodesAttributes,
                        new ArrayList(), relWeightAttribute, indirectRelsConfig, coeff, threshold,
                        cleanBipartiteCoeffThreshold);

                // Indirect links must be merged before the centrality function is built, because
                // processCentralityFunction receives this graph and would otherwise see only the
                // direct links.
                comm.addLinks(indirectLinks);
                LOGGER.trace(comm.toString());
            }

            // Loading computing parameters
            CentralityParameter function = MessagesProcessing.processCentralityFunction(func, comm);
            // START computation
            LOGGER.trace("START computation with " + function.getName() + " centrality function");
            MainCentrality cmObject = new MainCentrality(comm, function);
            // Actually performing the computation
            cmObject.computeNodesCentralities();

            // The finally block runs before the method actually returns, so the caller gets the
            // result only after the graph status has been set back to ready.
            return cmObject;
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            LOGGER.warn(cancelProcExc.getMessage());
            // The exception is keyed by the graph name derived from commsName, not by the
            // community ID.
            throw new InterruptedCentralNodesSearchingException(graphName, cancelProcExc);
        } finally {
            // If everything went fine or if an exception was raised,
            // the graph status is reset to ready.
            manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
        }
    }

    /**
     * Computes centralities on a graph, with relationships
     * weighted by the given weight attribute.
     *
     * The graph status is reset to 'graph_ready'
     * whether it finishes normally or by throwing any exception.
     *
     * @param graphName the name of the input graph
     * @param func the computing parameter i.e. the centrality type with it parametrization
     * @param nodesAttributes the values of interest for the nodes
     * @param relWeightAttribute the relationship attribute to copy in the weight of graph links
     * @param relsConfig describes the config of relationships to consider within the graph
     * @param indirectRelsConfig describes the type of indirect relationships
     * (between the nodes which have relationships) to process
     * @param cleanBipartiteCoeffThreshold specifies a threshold to delete links whose
     * common neighbors coefficient is below this threshold/max value. this threshold
     * can be used to avoid creating bipartite hubs.
     * @param coeffProps describes the type of common neighbors coefficient to apply on
     * the indirect links, and optionally their threshold
     * @return the object containing all information of centrality analysis
     * @throws ForbiddenGraphProcessingException if the user attempts to process an existing graph which is
     * already occupied
     * @throws InterruptedCentralNodesSearchingException if the analysis is canceled
     */
    protected MainCentrality getCentralitiesInGraph(String graphName, Map<String,Object> func,
            List<String> nodesAttributes, String relWeightAttribute, Map<String,Object> relsConfig,
            Map<String,Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold,
            Map<String,Object> coeffProps)
                throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException
    {

        LOGGER.trace("COMPUTING centralities on graph " + graphName);
        LOGGER.trace("LOADING graph with nodes attributes: " + nodesAttributes + ", "
                + "considering field " + relWeightAttribute + " as weight on "
                + "the following relationships: " + relsConfig);

        try {
            // Loading the input graph
            Graph graph = targetedLoader.loadInputGraph(graphName, nodesAttributes, new ArrayList(),
                    relWeightAttribute, relsConfig, null, false, true);

            LOGGER.trace(graph.toString());

            // Same rule as the community variant: without a non-empty indirect config, the
            // coefficient settings are ignored.
            if (indirectRelsConfig != null && !indirectRelsConfig.isEmpty()) {
                LOGGER.trace("PROCESSING the existing indirect links of the graph");

                Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
                // This default applies when coeffProps is null or has no "threshold" key.
                double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
                if (coeffProps != null && coeffProps.containsKey("threshold")) {
                    threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
                }
                // The graph-level overload takes no community ID, so indirect relationships are
                // processed over the whole named graph.
                Map<Link,Double> indirectLinks = processIndirectRels(graphName, nodesAttributes,
                        new ArrayList(), relWeightAttribute, indirectRelsConfig, coeff, threshold,
                        cleanBipartiteCoeffThreshold);

                // This must stay ahead of processCentralityFunction, which receives this graph.
                graph.addLinks(indirectLinks);
                LOGGER.trace(graph.toString());
            }

            // Loading computing parameters
            CentralityParameter function = MessagesProcessing.processCentralityFunction(func, graph);
            // START computation
            LOGGER.trace("START computation with " + function.getName() + " centrality function");
            MainCentrality cmObject = new MainCentrality(graph, function);
            // Actually performing the computation
            cmObject.computeNodesCentralities();

            // As above, the status reset in the finally block has already happened by the time the
            // caller receives this object.
            return cmObject;
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            // Only cancellation is translated, and every other exception propagates while the
            // status reset still runs.
            LOGGER.warn(cancelProcExc.getMessage());
            throw new InterruptedCentralNodesSearchingException(graphName, cancelProcExc);
        } finally {
            // If everything went fine or if an exception was raised,
            // the graph status is reset to ready (the graph's own, when given a communities label).
            manager.modifyGraphStatusOrAddMeta(GlobalTools.getGraphName(graphName), "graph_ready");
        }
    }

    /**
     * Finds first publishers in a community of a graph, using a first time
     * centrality computed on an auxiliary graph weighted by the weight attribute.
     *
     * The graph status is reset to 'graph_ready'
     * whether it finishes normally or by throwing any exception.
     *
     * @param commsName the name of the results of the community detection algorithm
     * @param commID the ID of the community in which we aim to detect central nodes
     * @param relsConfig describes the config of relationships to consider within the community
     * @param nodesTimeAttribute the node time attribute
     * @param relTimeAttribute the relationship attribute to copy in the weight of graph links
     * @param relWeightAttribute the relationship attribute used as weight in the auxiliary graph
     * @return the object containing all information of first hand publishers detection problem
     * @throws ForbiddenGraphProcessingException if the user attempts to process an existing graph which is
     * already occupied
     * @throws InterruptedInfluencersSearchingException if the analysis is canceled
     */
    protected MainCentrality getInfluencesInCommunity(String commsName, String commID,
            Map<String,Object> relsConfig, String nodesTimeAttribute,
            String relTimeAttribute, String relWeightAttribute)
                throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {
        String graphName = GlobalTools.getGraphName(commsName);

        LOGGER.trace("SEARCHING first publishers on community " + commID + " in " + commsName);
        LOGGER.trace("LOADING graph with nodes timestamps " + nodesTimeAttribute + " field, "
                + "timestamps " + relTimeAttribute + " field as weight on "
                + "the following relationships: " + relsConfig);

        // The same community is loaded twice with the same node attribute and relationship config.
        // This first copy is weighted by relTimeAttribute and is the graph the centralities are
        // computed on. The second is weighted by relWeightAttribute and only feeds
        // FirstTimeCentrality.
        try {
            // Loading the community graph
            Graph comm = targetedLoader.loadCommunity(commsName, commID,
                    Collections.singletonList(nodesTimeAttribute), new ArrayList<>(),
                    relTimeAttribute, relsConfig, true);

            LOGGER.trace(comm.toString());

            // loading auxiliary weights
            Graph commPrime = targetedLoader.loadCommunity(commsName, commID,
                    Collections.singletonList(nodesTimeAttribute), new ArrayList<>(),
                    relWeightAttribute, relsConfig, true);

            // The auxiliary graph is summarised only by its node and link counts, while the graph
            // variant logs it in full.
            LOGGER.trace("The auxiliary graph has " + commPrime.getNbVertices() +
                    " nodes and " + commPrime.getNbLinks() + " links");

            // Loading computing parameters
            CentralityParameter function = new FirstTimeCentrality(commPrime, nodesTimeAttribute);

            // START computation
            LOGGER.trace("START computation with " + function.getName() + " centrality function");
            // Centralities are computed on the time-weighted graph, so the relWeightAttribute
            // weights reach the result only through the function built on the auxiliary graph.
            MainCentrality cmObject = new MainCentrality(comm, function);
            // Actually performing the computation
            cmObject.computeNodesCentralities();

            return cmObject;
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            // Cancellation during first-publisher search is reported as an influencers
            // interruption, not as a central-nodes interruption.
            LOGGER.warn(cancelProcExc.getMessage());
            throw new InterruptedInfluencersSearchingException(graphName, cancelProcExc);
        } finally {
            // If everything went fine or if an exception was raised,
            // the graph status is reset to ready.
            manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
        }
    }

    /**
     * Finds first publishers in a graph, using a first time
     * centrality computed on an auxiliary graph weighted by the weight attribute.
     *
     * The graph status is reset to 'graph_ready'
     * whether it finishes normally or by throwing any exception.
     *
     * @param graphName the name of the input graph
     * @param relsConfig describes the config of relationships to consider within the graph
     * @param nodesTimeAttribute the node time attribute
     * @param relTimeAttribute the relationship attribute to copy in the weight of graph links
     * @param relWeightAttribute the relationship attribute used as weight in the auxiliary graph
     * @return the object containing all information of first hand publishers detection problem
     * @throws ForbiddenGraphProcessingException if the user attempts to process an existing graph which is
     * already occupied
     * @throws InterruptedInfluencersSearchingException if the analysis is canceled
     */
    protected MainCentrality getInfluencesInGraph(String graphName,
            Map<String,Object> relsConfig, String nodesTimeAttribute,
            String relTimeAttribute, String relWeightAttribute)
                throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {

        LOGGER.trace("SEARCHING first publishers on graph " + graphName);
        LOGGER.trace("LOADING graph with nodes timestamps " + nodesTimeAttribute + " field, "
                + "timestamps " + relTimeAttribute + " field as weight on "
                + "the following relationships: " + relsConfig);

        // As in the community variant, the graph is loaded twice from the same name and
        // relationship config. This copy is weighted by relTimeAttribute, and the auxiliary copy
        // below is weighted by relWeightAttribute.
        try {
            // Loading the input graph
            Graph graph = targetedLoader.loadInputGraph(graphName,
                    Collections.singletonList(nodesTimeAttribute), new ArrayList(),
                    relTimeAttribute, relsConfig, null, true);

            LOGGER.trace(graph.toString());

            // loading auxiliary weights
            LOGGER.trace("LOADING auxiliary graph with " + relWeightAttribute + " field as weight");
            // The auxiliary copy shares the node time attribute and relationship config, so it
            // should cover the same nodes as the analysed graph with different link weights.
            Graph graphPrime = targetedLoader
                    .loadInputGraph(graphName, Collections.singletonList(nodesTimeAttribute),
                            new ArrayList(), relWeightAttribute, relsConfig, null, true);

            LOGGER.trace(graphPrime.toString());

            // Loading computing parameters
            CentralityParameter function = new FirstTimeCentrality(graphPrime, nodesTimeAttribute);

            // START computation
            LOGGER.trace("START computation with " + function.getName() + " centrality function");
            // The time-weighted graph is the one analysed, and the auxiliary graph is reachable
            // only through the function.
            MainCentrality cmObject = new MainCentrality(graph, function);
            // Actually performing the computation
            cmObject.computeNodesCentralities();

            return cmObject;
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            LOGGER.warn(cancelProcExc.getMessage());
            throw new InterruptedInfluencersSearchingException(graphName, cancelProcExc);
        } finally {
            // If everything went fine or if an exception was raised,
            // the graph status is reset to ready.
            manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
        }
    }
}
