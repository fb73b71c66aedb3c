package com.fenrerex.mediacentric.snacore.management;

import java.util.Map;

/**
 * Meta-information graph management.
 */
public interface MetaInfoManagement {
    /**
     * Creates graph's meta-information node and returns true if it has been created.
     * @param graphName Graph identifier.
     * @param graphInfo Graph's meta-information properties.
     * @return Whether the graph's meta-information node has been created.
     */
    public boolean createGraphInfo(String graphName, Map<String, Object> graphInfo);

    /**
     * Deletes graph's meta-information node and returns true if it has been deleted.
     * @param graphName Graph identifier.
     * @return Whether the graph's meta-information node has been deleted.
     */
    public boolean deleteGraphInfo(String graphName);

    /**
     * Returns the map containing graph meta-information.
     * @param graphName Graph identifier.
     * @return Graph's meta-information.
     */
    public Map<String, Object> getGraphInfo(String graphName);

    /**
     * Returns the status of the graph, a label representing graph analysis'
     * status, or an empty string if none is set.
     * @param graphName Graph identifier.
     * @return Graph status.
     */
    public default String getGraphStatus(String graphName) {
        // An absent status key yields the empty string, which verifyGraphStatus reads as no status
        // set; a status stored as a non-String value throws ClassCastException here.
        return (String) getGraphInfo(graphName).getOrDefault("status", "");
    }

    /**
     * Modifies the status of the graph or adds meta-information.
     * @param graphName Graph identifier.
     * @param newGraphStatus Graph new status.
     * @return Whether the status modification has been done.
     * 
     * @throws ForbiddenGraphProcessingException if the graph
     * processing is forbidden.
     */
    public boolean modifyGraphStatusOrAddMeta(String graphName, String newGraphStatus) throws ForbiddenGraphProcessingException;

    /**
     * Removes the main analysis date from graph information.
     * @param graphName Graph identifier.
     * @return Whether the modification has been done.
     */
    public boolean removeAnalysisDate(String graphName);

    /**
     * Updates graph's meta-information node and returns true if it has been modified.
     * @param graphName Graph identifier.
     * @param graphInfo Graph's meta-information properties.
     * @param mode Update mode.
     * @return Whether the graph's meta-information node has been modified.
     */
    public boolean updateGraphInfo(String graphName, Map<String, Object> graphInfo, String mode);

    /**
     * Returns true if the graph is usable (i.e. its status is set and is
     * neither "canceled_processing" nor "error_processing").
     * @param graphName Graph identifier.
     * @return Whether the graph is available for further processing.
     */
    public default boolean verifyGraphStatus(String graphName) {
        // Relies on a missing status coming back as the empty string, so isEmpty can be called
        // without a null check.
        String graphStatus = getGraphStatus(graphName);
        // Exact, case-sensitive match on the two failure labels; any other non-empty status,
        // including unknown labels, counts as usable.
        return
            !graphStatus.isEmpty() &&
            !graphStatus.equals("canceled_processing") &&
            !graphStatus.equals("error_processing");
    }
}
