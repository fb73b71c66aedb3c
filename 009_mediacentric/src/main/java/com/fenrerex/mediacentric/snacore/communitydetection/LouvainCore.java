package com.fenrerex.mediacentric.snacore.communitydetection;

import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm Louvain for common community detection and iterations.
 * 
 * Reference: V. D. Blondel et al.,
 *  	"Fast unfolding of communities in large networks"
 *  	Journal of Statistical Mechanics: Theory and Experiment, 2008
 */
public class LouvainCore
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LouvainCore.class);
	
	/**
	 * Deterministic manner or not of browsing the graph vertices.
	 */
	private boolean deterministic;
	
	/**
	 * Graph being analyzed.
	 */
	private Graph graph;

	/**
	 * Manager of meta-data about present processes.
	 */
	private MetaInfoManagement manager;

	/**
	 * Number of neighbouring communities.
	 */
	private int neighLast;

	/**
	 * Neighbouring communities.
	 */
	private List<Integer> neighPos;

	/**
	 * Weights of links from the being vertex to its neighbouring communities.
	 */
	private List<Double> neighWeights;

	/**
	 * Partition implicitly handled with the algorithm.
	 */
	private Partition partition;

	
	/**
	 * Constructor of the algorithm object. Using random number generator with no seed by default.
	 *
	 * @param graph Graph to be processed.
	 */
	public LouvainCore (final Graph graph)
	{
		this(graph, false);
	}

	
	/**
	 * Constructor of the algorithm object. Specify the manner of browsing graph's vertices
	 * (random or not).
	 *
	 * @param graph Graph to be processed.
	 * @param deterministic Deterministic execution of the algorithm (no random phenomenon).
	 */
	public LouvainCore (final Graph graph, final boolean deterministic)
	{
		this.graph = graph;
		this.partition = new Partition(graph);

		// Lists are indexed by community ID. Partition(graph) numbers communities 0..nbVertices-1,
		// so one slot per vertex is enough. A weight of -1 marks a community not yet met for the
		// current vertex.
		final int nbVertices = graph.getNbVertices();
		this.neighWeights = new ArrayList<>(nbVertices);
		this.neighPos = new ArrayList<>(nbVertices);
		this.neighLast = 0;

		// Initiate the weight list (only the useful elements of which will be modified).
		this.neighWeights.addAll(Collections.nCopies(nbVertices, -1d));

		this.deterministic = deterministic;

		this.manager = graph.getManager();
	}

	
	/**
	 * Algorithm LOUVAIN rest. In order to avoid from browsing systematically all communities.
	 */
	private void neighComms (final Vertex u)
	{
		/* Empty neighbouring communities lastly delimited. */
		for (int i = 0; i < this.neighLast; ++i)
		{
			// Only the slots listed in neighPos are reset. The cost is bounded by the previous
			// vertex's neighbourhood, not by the number of communities.
			this.neighWeights.set(this.neighPos.get(i), -1d);
        }
		
		this.neighPos.clear();
		this.neighLast = 0;

		/* The actual community goes first. */
		this.neighPos.add(0, this.partition.getComm(u));
		// The vertex's own community is always at position 0 with weight 0. It stays a candidate
		// even when the vertex has no link into it, and remove() receives its link weight from
		// this slot.
		this.neighWeights.set(this.neighPos.get(0), 0d);
		this.neighLast = 1;

		/* Searching community edges, going through the neighbors. */
		this.graph.weightedNeighbors(u).entrySet().stream()
				.forEach(neigh ->
		{
			final Vertex v = neigh.getKey();
			double neighW = neigh.getValue();
			final int neighComm = this.partition.getComm(v);

			// Self-loops are skipped. Only links to other vertices count towards community
			// weights.
			if (!v.equals(u))
			{
				/* First time this community is met: register it as a neighbouring community. */
				if (this.neighWeights.get(neighComm).equals(-1d))
				{
					this.neighWeights.set(neighComm, 0d);
					// neighLast equals the list size after the clear, so this appends.
					this.neighPos.add(this.neighLast++, neighComm);
				}
				
				this.neighWeights.set(neighComm, this.neighWeights.get(neighComm).doubleValue() + neighW);
			}
		});
	}

	
	/**
	 * Get the handled partition.
	 *
	 * @return Partition of the algorithm.
	 */
	public Partition getPartition ()
	{
		return this.partition;
	}

	
	/**
	 * Processing a graph, one and unique execution level (to obtain a first partition). The criteria
	 * "quality" and the precision are specified in parameters.
	 *
	 * @param criterion Function of quality as a criteria to be observed.
	 * @param precision Minimum improvement threshold by pass.
	 * @return Has an improvement been calculated?
	 * @exception InterruptedLouvainRunningException If the being analysis of a graph have been cancelled.
	 */
	public boolean oneLevel (final QualityFunction criterion, final double precision)
			throws InterruptedLouvainRunningException
	{
		boolean improvement = false;
		criterion.init(this.graph);

		// Current values.
		double currentQuality;
		double newQuality = criterion.globalQuality(this.graph, this.partition);
		int nbMoves;
		
		// List of entries.
		Collection<Vertex> graphVertices = this.graph.getVertices();
		
		// In order to make calculations no longer deterministic.
		if (!this.deterministic)
		{
			// Random is the basis of the ordering of vertices.
			List<Vertex> randomOrderedVertices = new ArrayList<>(this.graph.getVertices());
			// The order is shuffled once per call and reused for every sweep of the loop below.
			Collections.shuffle(randomOrderedVertices);
			graphVertices = randomOrderedVertices;
		}

		do
		{
			// Recording of the partition quality before a new pass.
			currentQuality = newQuality;
			nbMoves = 0;

			// Browse all graph vertices one by one.
			for (final Vertex u : graphVertices)
			{
				final int vertexComm = this.partition.getComm(u);
				// Must run before remove(), which takes the weight towards the current community
				// from neighWeights.
				this.neighComms(u);

				// Removing the vertex from its current community.
				criterion.remove(this.graph, u, this.partition, vertexComm,
						this.neighWeights.get(vertexComm).doubleValue());

				// The vertex moves only on a strictly positive gain. On ties the earlier candidate
				// wins, and position 0 is the current community.
				int bestComm = vertexComm;
				double bestWeight = 0;
				double bestIncrease = 0;

				/* Searching the best community for the being node, i.e. the one giving
				 * the highest quality gain. */
				for (int i = 0; i < this.neighLast; ++i)
				{
					final int neighComm = this.neighPos.get(i);
					final double neighWeight = this.neighWeights.get(neighComm);
					final double increase =
							criterion.gain(this.graph, u, this.partition, neighComm, neighWeight);

					// Updating virtual quality parameters.
					if (increase > bestIncrease)
					{
						bestComm = neighComm;
						bestWeight = neighWeight;
						bestIncrease = increase;
					}
				}

				// Including the being vertex in the best community.
				criterion.insert(this.graph, u, this.partition, bestComm, bestWeight);

				// Assessing whether or not the entry has been required to be moved.
				if (bestComm != vertexComm)
				{
					++nbMoves;
				}

			}
			
			// Cancellation is checked once per full sweep, not per vertex.
			if (!this.manager.verifyGraphStatus(this.graph.getName()))
				throw new InterruptedLouvainRunningException(this.graph.getName());
			
			newQuality = criterion.globalQuality(this.graph, this.partition);
			
			if (nbMoves > 0)
			{
				improvement = true;
			}
		}
		while ((nbMoves > 0) && (newQuality - currentQuality > precision));

		return improvement;
	}

	
	/**
	 * Construction of the graph of communities from a handled partition.
	 *
	 * @return Graph of communities.
	 * @exception InterruptedLouvainRunningException If the being analysis of a graph have been cancelled.
	 */
	public Graph partitionToGraph () throws InterruptedLouvainRunningException
	{
		try
		{
			return this.graph.constructMetaGraph(this.partition);
		}
		catch (CanceledGraphAnalysisException cancelProcExc)
		{
			LouvainCore.LOGGER.warn(cancelProcExc.getMessage());
			// Cancellation while building the meta-graph is rethrown as the Louvain-specific
			// interruption, keeping the cause.
			throw new InterruptedLouvainRunningException(this.graph.getName(), cancelProcExc);
		}
	}

}
