package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.datareading.GraphQuerying;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful algorithms for analysing the graph, among which:
 * <ul>
 * <li>computation of the number of nodes in the graph</li>
 * <li>computation of the number of links in the graph</li>
 * <li>computation of the number of communities in the graph</li>
 * <li>get the greatest comms of the graph</li>
 * <li>get the most important communities in the a graph</li>
 * <li>get potential similar nodes to a given one</li>
 * <li>get all similary scores of a graph</li>
 * </ul>
 */
public class BasicAnalysisTool {
    private final static Logger LOGGER = LoggerFactory.getLogger(BasicAnalysisTool.class);
    
    private GraphQuerying requester;
    
    /**
     * Constructor
     * @param requester 
     */
    public BasicAnalysisTool(GraphQuerying requester) {
        this.requester = requester;
    }

    /**
     * Gives the detailed number of communities for a graph
     * @param graphName
     * @return List<Map<String,Object>> detailed number of graph communities
     */
    public List<Map<String, Object>> getDetailedNumberOfCommunities(String graphName) {
        // Lists one map per communities name with its type and count, skipping names whose count
        // is zero.
        LOGGER.trace("COMPUTING the detailed number of communities for the graph "+graphName);
        List<Map<String, Object>> detailedNumberOfComms = new ArrayList<>();
        List<String> commsNames = requester.getCommsNames(graphName);
        if(!commsNames.isEmpty()){
            commsNames.stream().forEach((commsName) -> {
                String commsType = GlobalTools.getCommsType(graphName, commsName);
                Number nbComms = requester.getNumberOfCommunities(commsName);
                // We only add the non empty communities names
                if(nbComms.intValue()!=0){
                    Map<String, Object> commsTypeInfos = new HashMap<>();
                    commsTypeInfos.put("type", commsType);
                    commsTypeInfos.put("count", nbComms);
                    detailedNumberOfComms.add(commsTypeInfos);
                }
            });
        } else {
            LOGGER.warn("There is no communities for the graph "+graphName);
        }
        return detailedNumberOfComms;
    }

    /**
     * Gives the greatest communities of the graph
     * @param graphName
     * @return Map<String,Object> greatest communities of the graph
     */
    public Map<String, Object> getGreatestComms(String graphName) {
        Map<String, Object> jsonResponse = new HashMap<>();
        LOGGER.trace("SEARCHING communities of graph "+graphName);
        List<String> commsNames = requester.getCommsNames(graphName);
        // Results are keyed by type. If two names give the same type, the later one replaces the
        // earlier, and names whose lookups all come back empty are left out.
        if(!commsNames.isEmpty()){
            for (String commsName : commsNames) {
                String commsType = GlobalTools.getCommsType(graphName, commsName);
                Map<String, Map<String,Object>> mostImportantComms = getMostImportantCommunities(commsName);
                if(!mostImportantComms.isEmpty()){
                    jsonResponse.put(commsType, mostImportantComms);
                }
            }
        } else {
            LOGGER.warn("There is no communities for the graph "+graphName);
        }
        return jsonResponse;
    }

    /**
     * Gives the most important communities in a graph
     * @param commsName
     * @return Map<String,Map<String,Object>> most important communities in the graph
     */
    public Map<String, Map<String,Object>> getMostImportantCommunities(String commsName) {
        // Each of the three entries is added only when its lookup returns a non-empty map, so the
        // same community can appear under several keys.
        Map<String, Map<String,Object>> mostImportantComms = new HashMap<>();
        LOGGER.trace("SEARCHING the most important communities of "+commsName);
        String commNameField = "name";
        String commLinkType = "linked_with_comm";
        // Search for the community with the maximum size
        Map<String, Object> commWithMaxSizeProps = requester.getNodeWithMaxValue(commsName, "", "size");
        if(!commWithMaxSizeProps.isEmpty()){
            // The returned map is modified in place with "neighbors_count". getNodeWithMaxValue
            // must therefore return a mutable map whose "name" value is a String.
            String commWithMaxSizeName = (String)commWithMaxSizeProps.get(commNameField);
            // We get the neighbors count of the community with the maximum size
            commWithMaxSizeProps.put("neighbors_count", requester.getDegreeOf(commsName, commWithMaxSizeName, "", Collections.singletonList(commLinkType)));
            mostImportantComms.put("max_size",commWithMaxSizeProps);
        }
        // Search for the community with the maximum density
        Map<String, Object> commWithMaxDensityProps = requester.getNodeWithMaxValue(commsName, "", "density");
        if(!commWithMaxDensityProps.isEmpty()){
            String commWithMaxDensityName = (String)commWithMaxDensityProps.get(commNameField);
            commWithMaxDensityProps.put("neighbors_count", requester.getDegreeOf(commsName, commWithMaxDensityName, "", Collections.singletonList(commLinkType)));
            mostImportantComms.put("max_density",commWithMaxDensityProps);
        }
        // Search for the community with the maximum degree
        Map<String, Object> commWithMaxDegreeProps = requester.getNodeWithMaxDegree(commsName, "", Collections.singletonList(commLinkType));
        // Same rule as above: the map from getNodeWithMaxDegree is mutated and its "name" is cast
        // to String.
        if(!commWithMaxDegreeProps.isEmpty()){
            String commWithMaxDegreeName = (String)commWithMaxDegreeProps.get(commNameField);
            commWithMaxDegreeProps.put("neighbors_count", requester.getDegreeOf(commsName, commWithMaxDegreeName, "", Collections.singletonList(commLinkType)));
            mostImportantComms.put("most_connected",commWithMaxDegreeProps);
        }

        LOGGER.trace("The most important communities in "+commsName+" are: "+mostImportantComms.toString());
        return mostImportantComms;
    }

    /**
     * Gives the number of links of the graph
     * @param graphName
     * @return Map<String,Object> 
     */
    public Map<String,Object> getNumberOfLinks(String graphName){
        // Response holds "total" and "details" keys.
        Map<String, Object> linksCounts = new HashMap<>();
        LOGGER.trace("COMPUTING the number of links in the graph "+graphName);
        // We get the total number of links
        linksCounts.put("total",requester.getTotalNumberOfLinks(graphName));
        // We get the detailed links count
        linksCounts.put("details",requester.getDetailedNumberOfLinks(graphName));
        return linksCounts;
    }

    /**
     * Gives the number of nodes of the graph
     * @param graphName
     * @return Map<String,Object> 
     */
    public Map<String,Object> getNumberOfNodes(String graphName){
        Map<String, Object> nodesCounts = new HashMap<>();
        LOGGER.trace("COMPUTING the number of nodes in the graph "+graphName);
        // We get the total nodes count
        nodesCounts.put("total",requester.getTotalNumberOfNodes(graphName));
        // We get the detailed nodes count
        nodesCounts.put("details",requester.getDetailedNumberOfNodes(graphName));
        return nodesCounts;
    }

    /**
     * Gives the potential similar nodes to a one given
     * @param graphName
     * @param nodeName
     * @param nodesType
     * @param relations
     * @return List<String> 
     */
    public List<String> getPotentialSimilarNodes(String graphName, String nodeName, String nodesType, Collection<String> relations){
        List<String> potentialSimilarNodes = new ArrayList<>();
        // Degree of the reference node
        int nodeDegree = requester.getDegreeOf(graphName, nodeName, nodesType, relations).intValue();
        LOGGER.trace("Getting the filtered neighbors of "+nodeName+" in graph "+graphName);
        // Neighbours at distance 2, filtered with "centrality_rank", 200 and the global community id.
        // Those properties come from the cores and centralities computed before this call.
        List<Map<String,Object>> filteredNeighbors = requester.getFilteredNeighborsAtDistance(graphName, nodeName, nodesType, Properties.DefaultValues.NodesMatching.NEIGHBORS_DISTANCE, relations,
                "centrality_rank", Properties.DefaultValues.NodesMatching.CENTRALITY_RANK_GAP, "MC_tech_globalcomm_id");
        int filteredNeighborsNumber = filteredNeighbors.size();
        // Strategy for accelerating execution time
        LOGGER.trace("Filtered neighbors number: "+filteredNeighborsNumber);
        LOGGER.trace("Reducing the set of filtered neighbors of "+nodeName+" in graph "+graphName);
        // With 13 or fewer filtered neighbours the degree filter is skipped and all of them
        // are kept as candidates.
        if(filteredNeighborsNumber>Properties.DefaultValues.NodesMatching.NEIGHBORS_NUMBER_TO_FILTER){
            for (Map<String,Object> neighbor : filteredNeighbors){
                String neighborName = (String) neighbor.getOrDefault("name","");
                // One degree query per neighbour, so cost grows with the filtered neighbour count.
                int neighborDegree = requester.getDegreeOf(graphName, neighborName, nodesType, relations).intValue();
                // Keeps neighbours whose degree lies within 3 of the reference, inclusive. For
                // example, degree 10 keeps degrees 7 to 13.
                if(neighborDegree>=(nodeDegree-Properties.DefaultValues.NodesMatching.DEGREE_GAP) && neighborDegree<=(nodeDegree+Properties.DefaultValues.NodesMatching.DEGREE_GAP)){
                    potentialSimilarNodes.add(neighborName);
                }
            }
        } else {
            for (Map<String,Object> neighbor : filteredNeighbors){
                potentialSimilarNodes.add((String) neighbor.getOrDefault("name",""));
            }
        }
        LOGGER.trace("Reduced filtered neighbors number: "+potentialSimilarNodes.size());
        return potentialSimilarNodes;
    }

    /**
     * Gives all similarity scores of a graph
     * @param graphName
     * @return List<Map<String,Object>> 
     */
    public List<Map<String,Object>> getSimilaritiesOf(String graphName){
        LOGGER.trace("GETTING the similarities of graph "+graphName);
        // Returns the requester's result as is.
        return requester.getRelatedSimilarities(graphName);
    }
}
