/*
 * Holds a graph saver and a whole-graph loader, and passes the metadata manager and timestamp to
 * the parent analysis tool, as a shared base for tools that compare two graphs.
 */
package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.datareading.TotalGraphLoading;
import com.fenrerex.mediacentric.snacore.datawriting.GraphSaving;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.Date;

public abstract class GraphsComparisonTool extends GraphsAnalysisTool {

	
	protected GraphSaving graphsSavior;
	protected TotalGraphLoading totalLoader;
	
	protected GraphsComparisonTool (GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager) {
		// Defaults the timestamp to the current time in epoch milliseconds when the caller gives
		// no date.
		this (graphsSavior, totalLoader, manager, new Date().getTime());
	}
	
	protected GraphsComparisonTool (GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager, long date) {
		super (manager, date);
		this.totalLoader = totalLoader;
		this.graphsSavior = graphsSavior;
	}
}
