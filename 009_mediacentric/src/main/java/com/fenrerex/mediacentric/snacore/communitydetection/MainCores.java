package com.fenrerex.mediacentric.snacore.communitydetection;

import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.communitydetection.stability.ClassicalCores;
import com.fenrerex.mediacentric.snacore.communitydetection.stability.CoresOperations;
import com.fenrerex.mediacentric.snacore.communitydetection.stability.QualityCores;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.List;

/**
 * Wraps a CoresOperations strategy. Until computation() runs, the cores are the singleton
 * partition of the constructor's graph.
 */
public class MainCores
{
	
	/**
	 * Implementation of computation of cores.
	 */
	private CoresOperations algo;

	/**
	 * Partition of cores.
	 */
	private Partition cores;

	
	/**
	 * Constructor. Creation of a computation core. Default parameters.
	 * 
	 * @param graph Graph to be analysed.
	 */
	public MainCores (final Graph graph)
	{
		// Defaults are 25 runs and a similarity threshold of 0.77.
		this(graph, Properties.DefaultValues.CORES_NB_RUNS, Properties.DefaultValues.CORES_THRESHOLD);
	}

	
	/**
	 * Constructor. Creation of a computation core. Specify parameters only in the case of a re-use of
	 * the algorithm based on k-cores criterion. This requires the following: number of repetitions,
	 * threshold for the a priori core.
	 * 
	 * @param graph Graph to be analysed.
	 * @param coresNbRuns Number of runs.
	 * @param coresThreshold Threshold of similarity ([0; 1]).
	 */
	public MainCores (final Graph graph, final int coresNbRuns, final double coresThreshold)
	{
		// Placeholder partition, one community per vertex, returned by getCores() before
		// computation().
		this.cores = new Partition(graph);
		this.algo = new ClassicalCores(graph, coresNbRuns, coresThreshold);
	}

	
	/**
	 * Constructor. Creation of a computation core for all quality functions to be included.
	 * 
	 * @param graph Graph to be analysed.
	 * @param coresCriteria List of quality functions to be tested at the same time.
	 * @param coresThreshold Threshold of similarity ([0; 1]).
	 */
	public MainCores (final Graph graph, final List<QualityFunction> coresCriteria,
			final double coresThreshold)
	{
		this.cores = new Partition(graph);
		this.algo = new QualityCores(graph, coresCriteria, coresThreshold);
	}

	
	/**
	 * Constructor. Creation of a computation core. Specify parameters only in the case of a re-use of
	 * the algorithm based on k-cores criterion. This requires the following: number of repetitions,
	 * threshold for the a priori core.
	 * 
	 * @param graph Graph to be analysed.
	 * @param coresCriterion Chosen quality function.
	 * @param coresNbRuns Number of runs.
	 * @param coresThreshold Threshold of similarity ([0; 1]).
	 */
	public MainCores (final Graph graph, final QualityFunction coresCriterion,
			final int coresNbRuns, final double coresThreshold)
	{
		this.cores = new Partition(graph);
		this.algo = new ClassicalCores(graph, coresCriterion, coresNbRuns, coresThreshold);
	}

	
	/**
	 * Computation of the partition of the cores implemented on generation.
	 * 
	 * @exception InterruptedCoresComputingException If the being processing of a graph have been cancelled.
	 */
	public void computation () throws InterruptedCoresComputingException
	{
		// The result replaces the placeholder. Calling again recomputes and replaces it again.
		this.cores = this.algo.computeCores();
	}

	
	/**
	 * Picking up the core partition of a graph.
	 * 
	 * @return Core partition.
	 */
	public Partition getCores ()
	{
		return this.cores;
	}

	
	/**
	 * Type of algorithm implemented for computing the cores.
	 * 
	 * @return Name of the algorithm.
	 */
	public String getCoresType ()
	{
		return this.algo.getType();
	}

	
	/**
	 * Construction of the graph of cores of the a priori processed graph.
	 * 
	 * @param graph Graph of computation of cores.
	 * @return Graph of cores.
	 * @exception InterruptedCoresComputingException If the being processing of a graph have been cancelled.
	 */
	public Graph getGraphOfCores (final Graph graph) throws InterruptedCoresComputingException
	{
		try
		{
			// The cores partition was built on the constructor's graph. The graph passed here is
			// used as is.
			return graph.constructMetaGraph(this.cores);
		}
		catch (CanceledGraphAnalysisException cancelProcExc)
		{
			// Cancellation is rethrown as the cores-specific interruption, keeping the graph name
			// and cause.
			throw new InterruptedCoresComputingException(graph.getName(), cancelProcExc);
		}
	}

}
