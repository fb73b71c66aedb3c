/*
 * Finds the accounts of a graph most similar to one account, then saves and returns them, best
 * first. Old communities are deleted and global cores and centralities are recomputed, because the
 * candidate search reads properties they write. Each candidate is then scored against the account
 * by comparing their ego-centered cores and, when both have an affiliation, their affiliation
 * cores and user account and name strings. Candidates that reach the minimum score are sorted by
 * score and cut to nbMaxNodes. Communities are shared state kept in the graph under labels from
 * GlobalTools.constructEgoCommsLabel, so each set is deleted before it is rebuilt.
 */
package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.datawriting.SimilaritiesSaving;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.profiles.AffiliationsAccess;
import com.fenrerex.mediacentric.snacore.utils.DecreasingOrderOfValues;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snalib.utils.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful algorithms for analysing the graph, among which:
 * <ul>
 * <li>computation of the similar accounts to a specific account</li>
 * </ul>
 *
 * @See com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning
 * @See com.fenrerex.mediacentric.snacore.datawriting.SimilaritiesSaving
 * @See com.fenrerex.mediacentric.snacore.profiles.AffiliationsAccess
 */
public class AccountsMatchingTool {
    private final static Logger LOGGER = LoggerFactory.getLogger(AccountsMatchingTool.class);
    
    /**
     * Only the constructor writes these collaborators, and the class keeps no other state between
     * calls; all per-call work is stored as named communities in the graph.
     */
    private GraphCleaning cleaner;
    private CentralitiesComputingTool centralitiesComputingTool;
    private BasicAnalysisTool basicAnalysisTool;
    private CommunityAnalysisTool communityAnalysisTool;
    private GraphsExactComparisonTool graphsComparisonTool;
    private AffiliationsAccess affiliationsReader;
    private SimilaritiesSaving similaritiesSavior;
    
    /**
     * Constructor
     * @param basicAnalysisTool
     * @param centralitiesComputingTool
     * @param cleaner
     * @param communityAnalysisTool
     * @param graphsComparisonTool
     * @param affiliationsReader
     * @param similaritiesSavior 
     */
    public AccountsMatchingTool(BasicAnalysisTool basicAnalysisTool, CentralitiesComputingTool centralitiesComputingTool, GraphCleaning cleaner, CommunityAnalysisTool communityAnalysisTool,
            GraphsExactComparisonTool graphsComparisonTool, AffiliationsAccess affiliationsReader, SimilaritiesSaving similaritiesSavior) {
        this.basicAnalysisTool = basicAnalysisTool;
        this.cleaner = cleaner;
        this.centralitiesComputingTool = centralitiesComputingTool;
        this.communityAnalysisTool = communityAnalysisTool;
        this.graphsComparisonTool = graphsComparisonTool;
        this.affiliationsReader = affiliationsReader;
        this.similaritiesSavior = similaritiesSavior;
    }

    /**
     * Constructs accounts similarities graph from a specific account
     * @param graphName
     * @param broadcaster
     * @param account account to which the most similar accounts should be found
     * @param nodesKeyFields
     * @param relWeightAttribute
     * @param relsConfig
     * @param indirectRelsConfig
     * @param cleanBipartiteCoeffThreshold
     * @param coeffProps
     * @param nbMaxNodes
     * @return List<String> similar accounts
     * @throws ForbiddenGraphProcessingException
     * @throws CanceledGraphAnalysisException 
     */
    public List<String> constructSimilarAccounts(String graphName, String broadcaster, String account, List<String> nodesKeyFields, String relWeightAttribute, Map<String,Object> relsConfig, Map<String, Object> indirectRelsConfig, double cleanBipartiteCoeffThreshold, Map<String, Object> coeffProps, int nbMaxNodes) throws ForbiddenGraphProcessingException, CanceledGraphAnalysisException {
        // Filled only at the very end, so it stays empty when there is no candidate or when no
        // candidate reaches the minimum similarity score.
        List<String> similarAccounts = new ArrayList<>();
        // Parameters of the global cores computation
        final int minCoreSize = Properties.DefaultValues.MIN_SIZE_OF_COMM;
        final double minCoreDensity = Properties.DefaultValues.MIN_DENSITY_OF_COMM;
        // Configuration elements for compute global cores in the graph
        Map<String,Object> globalCoresParams = new HashMap<>();
        globalCoresParams.put("type", "QualityFunctionsCores");
        // Each criterion is a one-entry map keyed "name"; the list is handed to the cores
        // computation under "quality_functions".
        List<Map<String,Object>> criteria = new ArrayList<>();
        criteria.add(Collections.singletonMap("name", "Modularity"));
        criteria.add(Collections.singletonMap("name", "BalancedModularity"));
        criteria.add(Collections.singletonMap("name", "Goldberg"));
        criteria.add(Collections.singletonMap("name", "DeviationToIndetermination"));
        criteria.add(Collections.singletonMap("name", "DeviationToUniformity"));
        globalCoresParams.put("quality_functions", criteria);
        // Networks used to comparing affiliations
        Map<String,Object> affiliationsRelsConfig = new HashMap<>();
        // The affiliations network uses only these two relation types, each with weight 1.0,
        // whatever relsConfig holds for the accounts graph.
        affiliationsRelsConfig.put("friend_with", 1.0);
        affiliationsRelsConfig.put("follows", 1.0);
        // Used as the key field both when building affiliation ego cores and when comparing them.
        List<String> affiliationsKeyField = Collections.singletonList("affiliation_id");
        // Cleaning of the communities
        LOGGER.trace("DELETING previous communities of graph "+graphName);
        // getPotentialSimilarNodes filters neighbours on "centrality_rank" and "MC_tech_globalcomm_id". So
        // the old communities are cleared and the global cores and centralities are recomputed
        // before it is called.
        cleaner.deleteCommunitiesOfGraph(graphName);
        // The global cores use the general community size and density defaults, unlike the
        // NodesMatching values used for every ego-centered computation below; nodesKeyFields fills
        // both key-field parameters.
        communityAnalysisTool.computeCores(graphName, globalCoresParams, minCoreSize, minCoreDensity, nodesKeyFields,
                            nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
        // Computation of the centralities
        centralitiesComputingTool.computeCentralitiesInGraph(graphName, null, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
        // Similarity comparison
        LOGGER.trace("GETTING potential similar accounts of "+account+" in graph "+graphName);
        // Strategy for optimizing execution time
        List<String> potentialSimilarAccounts = basicAnalysisTool.getPotentialSimilarNodes(graphName, account, "account", MessagesProcessing.constructRelationsList(relsConfig, indirectRelsConfig));
           LOGGER.trace("Potential similar accounts: "+potentialSimilarAccounts);
        // Holds only candidates whose final score is at or above MIN_SIMILARITY_SCORE, keyed by
        // candidate name.
        Map<String, Double> candidatesScores = new HashMap<>();
        // With no candidate, every ego-centered computation is skipped, and the save below still
        // runs with an empty list.
        if(!potentialSimilarAccounts.isEmpty()){
            // The source ego cores are built once and compared against every candidate in the
            // loop.
            String srcEgoCoresName = GlobalTools.constructEgoCommsLabel(graphName, account);
            LOGGER.trace("DELETING previous ego-centered consensual communities "+srcEgoCoresName);
            // Deleting before computing means the comparisons see only communities built in this
            // run under this label.
            cleaner.deleteSpecificCommunities(srcEgoCoresName);
            // Configuration for compute ego centric cores of a specific node
            Map<String, Object> coresParams = new HashMap<>();
            // These parameters are reused for the source, for each candidate and for both kinds of
            // affiliation cores, so all ego cores are built the same way.
            coresParams.put("type", "ClassicalCores");
            coresParams.put("threshold", Properties.DefaultValues.NodesMatching.CORES_THRESHOLD);
            coresParams.put("nb_runs", Properties.DefaultValues.NodesMatching.CORES_NB_RUNS);
            LOGGER.trace("COMPUTING ego-centered consensual communities of node "+account+" in graph "+graphName);
            communityAnalysisTool.computeEgoCenteredCores(graphName, account, coresParams, Properties.DefaultValues.NodesMatching.MIN_SIZE_OF_COMM, Properties.DefaultValues.NodesMatching.MIN_DENSITY_OF_COMM, nodesKeyFields,
                            nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
            // Affiliations
           Affiliation srcAffiliation = affiliationsReader.getAffiliation(broadcaster, account);
           // A null affiliation means the affiliation graph comparison is skipped for every
           // candidate and the source strings stay empty.
           boolean existingSrcAffiliation = srcAffiliation!=null;
           LOGGER.trace("Existing affiliations for "+account+": "+existingSrcAffiliation);
            // These defaults stay empty without a source affiliation and are still passed to
            // StringTools.similarity below.
            String srcAffiliationKey = "";
            String srcUserAccount = "";
            String srcUserName = "";
            // The affiliation graph label is built from the broadcaster, e.g. broadcaster "b1"
            // gives "b1_Affiliation"; it stands in the graph-name position for affiliation cores.
            String affiliationsLabel = broadcaster+"_"+"Affiliation";
            String srcAffiliationCoresName = "";
            if(existingSrcAffiliation){
                srcAffiliationKey = srcAffiliation.getAffiliationKey();
                srcUserAccount = srcAffiliation.getStringProperty("user_account");
                srcUserName = srcAffiliation.getStringProperty("user_name");
                srcAffiliationCoresName = GlobalTools.constructEgoCommsLabel(affiliationsLabel, srcAffiliationKey);
                LOGGER.trace("DELETING previous ego-centered consensual communities "+srcAffiliationCoresName);
                cleaner.deleteSpecificCommunities(srcAffiliationCoresName);
                
                LOGGER.trace("COMPUTING ego-centered consensual communities of affiliation "+srcAffiliationKey);
                // Affiliation cores take an empty first key list, "affiliation_id" as key field,
                // no weight attribute, no indirect relations, threshold 1 and null coefficient
                // properties.
                communityAnalysisTool.computeEgoCenteredCores(affiliationsLabel, srcAffiliationKey, coresParams, Properties.DefaultValues.NodesMatching.MIN_SIZE_OF_COMM, Properties.DefaultValues.NodesMatching.MIN_DENSITY_OF_COMM, 
                        Collections.<String>emptyList(), affiliationsKeyField, "", affiliationsRelsConfig,
                            Collections.<String,Object>emptyMap(), 1, null);
            }
            // Counts candidates for the progress log only; it is pre-incremented inside the log
            // expression, so the first message reads 1/n.
            int cnt = 0;
            for (String candidateNodeKeyValue : potentialSimilarAccounts) {
                // Similarity scores of the current candidate
                List<Double> similarityScores = new ArrayList<>();
                LOGGER.trace("BEGIN comparison between "+account+" and "+candidateNodeKeyValue);
                LOGGER.trace("Processing affiliation "+ ++cnt +"/"+potentialSimilarAccounts.size());
                // NETWORKS SIMILARITIES
                Date beginTime = new Date();
                String candidateEgoCoresName = GlobalTools.constructEgoCommsLabel(graphName, candidateNodeKeyValue);
                // Cleaning of ego civic cores
                LOGGER.trace("DELETING previous ego-centered consensual communities "+candidateEgoCoresName);
                // The candidate's label may hold communities from an earlier run, so they are
                // removed before rebuilding.
                cleaner.deleteSpecificCommunities(candidateEgoCoresName);
                // Computation of the ego-centered consensual communities of the candidate
                LOGGER.trace("COMPUTING ego-centered consensual communities of nodes "+candidateEgoCoresName+" in graph "+graphName);
                communityAnalysisTool.computeEgoCenteredCores(graphName, candidateNodeKeyValue, coresParams, Properties.DefaultValues.NodesMatching.MIN_SIZE_OF_COMM, Properties.DefaultValues.NodesMatching.MIN_DENSITY_OF_COMM, nodesKeyFields,
                            nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
                // Comparison of the direct and indirect interactions between the egoCoresMembers
                double nodesRelsSimilarity = graphsComparisonTool.compareGraphs(srcEgoCoresName, candidateEgoCoresName, nodesKeyFields,
                        MessagesProcessing.constructRelationsList(relsConfig), MessagesProcessing.constructRelationsList(indirectRelsConfig), relWeightAttribute);
                // Added for every candidate, so similarityScores is never empty and the average
                // below never divides by zero.
                similarityScores.add(nodesRelsSimilarity);
                    LOGGER.trace("Resulting communication networks comparison between "+account+" and "+candidateNodeKeyValue+": "+nodesRelsSimilarity);
                
                // Cleaning of the ego-centered consensual communities
                LOGGER.trace("CLEANING ego-centered consensual communities "+candidateEgoCoresName);
                // Each candidate's ego cores live only during its own iteration, while the source
                // cores stay for the next comparison.
                cleaner.deleteSpecificCommunities(candidateEgoCoresName);
                
                // AFFILIATIONS SIMILARITIES
                Affiliation candidateAffiliation = affiliationsReader.getAffiliation(broadcaster, candidateNodeKeyValue);
               LOGGER.trace("Affiliation of "+candidateNodeKeyValue+": "+candidateAffiliation);
               boolean existingCandidateAffiliation = candidateAffiliation!=null;
               LOGGER.trace("Existing affiliations for "+candidateNodeKeyValue+": "+existingCandidateAffiliation);

                // These stay empty unless both affiliations exist, so a source with an affiliation
                // facing a candidate without one compares its strings against empty strings.
                String candidateAffiliationKey = "";
                String candidateUserAccount = "";
                String candidateUserName = "";
                
                // Both sides need an affiliation, because the comparison needs two affiliation
                // core sets.
                if(existingSrcAffiliation && existingCandidateAffiliation){
                    candidateAffiliationKey = candidateAffiliation.getAffiliationKey();
                    candidateUserAccount = candidateAffiliation.getStringProperty("user_account");
                    candidateUserName = candidateAffiliation.getStringProperty("user_name");

                    // Cleaning of ego affiliation civic cores
                    String candidateAffiliationCoresName = GlobalTools.constructEgoCommsLabel(affiliationsLabel, candidateAffiliationKey);
                    LOGGER.trace("DELETING previous ego-centered consensual communities "+candidateAffiliationCoresName);
                    cleaner.deleteSpecificCommunities(candidateAffiliationCoresName);

                    // Computation of the ego-centered consensual communities of the candidate affiliation
                    LOGGER.trace("COMPUTING ego-centered consensual communities of nodes "+candidateAffiliationCoresName);
                    communityAnalysisTool.computeEgoCenteredCores(affiliationsLabel, candidateAffiliationKey, coresParams, Properties.DefaultValues.NodesMatching.MIN_SIZE_OF_COMM, Properties.DefaultValues.NodesMatching.MIN_DENSITY_OF_COMM, 
                            Collections.<String>emptyList(), affiliationsKeyField,"",affiliationsRelsConfig,
                            Collections.<String,Object>emptyMap(), 1, null);

                    // Comparison of the affiliations
                    double affiliationsRelsSimilarity = graphsComparisonTool.compareGraphs(srcAffiliationCoresName, candidateAffiliationCoresName, affiliationsKeyField,
                            MessagesProcessing.constructRelationsList(affiliationsRelsConfig), Collections.<String>emptyList(), "");
                    // A zero or negative affiliation score is left out rather than averaged in, so
                    // it cannot lower the final score.
                    if(affiliationsRelsSimilarity>0){
                        similarityScores.add(affiliationsRelsSimilarity);
                    }
                    LOGGER.trace("Resulting affiliations networks comparison between "+srcAffiliationKey+" and "+candidateAffiliationKey+": "+affiliationsRelsSimilarity);

                    // Cleaning of the ego-centered consensual communities
                    LOGGER.trace("CLEANING ego-centered consensual communities "+candidateAffiliationCoresName);
                    // Removed right after comparison, like the candidate's account ego cores.
                    cleaner.deleteSpecificCommunities(candidateAffiliationCoresName);
                }
                
                // OTHER ATTRIBUTES OF AFFILIATIONS
                List<Double> affiliationsSimilarityScores = new ArrayList<>();
                // A result of -1 is kept out of the string average below; any other value counts.
                double userAccountsSimilarity = StringTools.similarity(srcUserAccount, candidateUserAccount);
                LOGGER.trace("User accounts comparison: "+userAccountsSimilarity);
                if(userAccountsSimilarity != -1){
                    affiliationsSimilarityScores.add(userAccountsSimilarity);
                }
                double userNamesSimilarity = StringTools.similarity(srcUserName, candidateUserName);
                LOGGER.trace("User names comparison: "+userNamesSimilarity);
                if(userNamesSimilarity != -1){
                    affiliationsSimilarityScores.add(userNamesSimilarity);
                }
                // Kept as a Double so the average is a floating-point division; e.g. account 0.8
                // and name 0.4 add 0.6 to similarityScores.
                Double cntAffiliationsSimilarityScores = new Double(affiliationsSimilarityScores.size());
                if(cntAffiliationsSimilarityScores>=1){
                    // The sub-affiliations similarity score is the average of similarity scores
                    double sum = 0;
                    for (Double score : affiliationsSimilarityScores) {
                        sum += score;
                    }
                    similarityScores.add(sum/cntAffiliationsSimilarityScores);
                }
                    
                // END COMPUTING THE FINAL SIMILARITY SCORE
                double sumSimScores = 0;
                for (Double simScore : similarityScores) {
                    sumSimScores += simScore;
                }
                // Plain mean of the kept parts; e.g. network 0.5, affiliation graph 0.7 and
                // strings 0.6 give 1.8/3 = 0.6, while without affiliations only the network score
                // and any string average count.
                double similarity = sumSimScores/similarityScores.size();
                LOGGER.trace("Resulting comparison between "+account+" and "+candidateNodeKeyValue+": "+similarity);
                LOGGER.trace("END comparison between "+account+" and "+candidateNodeKeyValue);
                // The bound is inclusive: a score equal to MIN_SIMILARITY_SCORE is kept.
                if (similarity >= Properties.DefaultValues.NodesMatching.MIN_SIMILARITY_SCORE) {
                    candidatesScores.put(candidateNodeKeyValue, similarity);
                }
                
                // Display the execution time
                Date endTime = new Date();
                // Milliseconds between the two Date values, divided by 1000 to give seconds for
                // the log.
                double elapsedTimeInSeconds = new Double(endTime.getTime() - beginTime.getTime()) / 1000;
                LOGGER.trace("Accounts comparison between "+account+" and "+candidateNodeKeyValue+" duration: "+elapsedTimeInSeconds+" seconds");
            }
            LOGGER.trace("CLEANING communities of graph "+graphName+" and on affiliations ");
            // Clears the global cores built at the start and the source affiliation cores, if any.
            // This runs only when there were candidates.
            cleaner.deleteCommunitiesOfGraph(graphName);
            // Guarded because srcAffiliationCoresName stays empty when the source has no
            // affiliation.
            if(existingSrcAffiliation) cleaner.deleteSpecificCommunities(srcAffiliationCoresName);
        }
        // Sorting nodes by similarity score in decreasing order
        SortedMap<String, Double> sortedCandidatesScores = new TreeMap<>(new DecreasingOrderOfValues(candidatesScores));
        sortedCandidatesScores.putAll(candidatesScores);
        
        List<String> resultingNodes = new ArrayList<>(sortedCandidatesScores.keySet());
        // Number of candidates that passed the score bound, before the nbMaxNodes cut.
        int indexMax = resultingNodes.size();
        LOGGER.trace("Number of retained accounts: "+indexMax);
        // Caps the result; e.g. 7 retained with nbMaxNodes 5 keeps the first 5, while 3 retained
        // keeps all 3. nbMaxNodes must not be negative, or subList throws
        // IndexOutOfBoundsException.
        if(indexMax>nbMaxNodes){
            indexMax = nbMaxNodes;
        }
        // Copies the slice into the result list, so the caller gets a list separate from the
        // subList view.
        similarAccounts.addAll(resultingNodes.subList(0, indexMax));
        LOGGER.trace("Saving similar nodes of "+account);
        // The saved list is the same slice that is returned, stamped with the current time in
        // milliseconds; this runs even when the slice is empty.
        similaritiesSavior.saveSimilarNodes(graphName, account, resultingNodes.subList(0, indexMax), "Most similar nodes", new Date().getTime());
        return similarAccounts;
    }
}
