package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This abstract structure gathers the common attributes and methods
 * to carry out the creation or update of meta information related to
 * an analyzed graph.
 * <br>The created/updated information concerns :
 * <ul><li>the graph status</li>
 * 		<li>the date of realization of the analysis/treatment</li></ul>
 */
public abstract class GraphsAnalysisTool {
	/**
	 * The loading date to consider. Loaded data are those available
	 *  at this date.
	 */
	protected long date; 
	
	/**
	 * To manage the status and meta information of the analyzed graphs.
	 */
	protected MetaInfoManagement manager;

	/**
	 * Creates an interface to make a given tool able to consider the history
	 * of the analyzed graph.
	 * @param manager A interface to access to graph meta information 
	 */
	protected GraphsAnalysisTool(MetaInfoManagement manager) {
		// Defaults the analysis date to the current time in milliseconds since the epoch. It is
		// read once here, so every call on this tool stamps the same date.
		this(manager, new Date().getTime());
	}
	
	/**
	 * Creates an interface to make a given tool able to consider the history
	 * of the analyzed graph, at a given date.
	 * @param manager A interface to access to graph meta information 
	 * @param date The date of analysis
	 */
	protected GraphsAnalysisTool(MetaInfoManagement manager, long date) {
		this.manager = manager;
		this.date = date;
	}

	/**
	 * Changes the status of the two graphs having a given name during the treatment. A graph
	 * can be only highlighted as having such a status at a time, thus this method is to be considered
	 * only when none of the given graphs is being altered. Otherwise, it may cause the oblivion of
	 * the former process.
	 * @param firstGraphName The name of the first graph
	 * @param secondGraphName The name of the second graph
	 * @param status Name of the new status
	 * @throws ForbiddenGraphProcessingException If at least one graph shall not experiment a specified process
	 */
	protected void modifyTwoGraphsStatus(String firstGraphName, String secondGraphName, String status) throws ForbiddenGraphProcessingException{
		// The first graph is updated before the second, so if the second change is refused, the
		// first keeps the new status.
		manager.modifyGraphStatusOrAddMeta(firstGraphName, status);
		// Comparing a graph with itself changes its status only once. secondGraphName must not be
		// null, since equals is called on it.
		if(!secondGraphName.equals(firstGraphName)) manager.modifyGraphStatusOrAddMeta(secondGraphName, status);
	}
	
	/**
	 * Creates or updates existing meta data about a given graph:
	 * the date of the analysis of the given graph is set.
	 * @param graphName The name of the graph which had to be analyzed
	 */
	public void updateGraphMetadata(String graphName) {
		String dateField = "analysis_date";
		Map<String, Object> metaInfo = new HashMap<>();
		// The long date is boxed to a Long in the map, and the same key is passed to
		// updateGraphInfo as the field to set.
		metaInfo.put(dateField, date);
		manager.updateGraphInfo(graphName, metaInfo, dateField);
	}
}
