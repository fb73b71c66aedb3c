package com.fenrerex.mediacentric.snacore.communitydetection;

import com.fenrerex.mediacentric.snacore.communitydetection.criteria.Modularity;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.ProfileDifference;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class of the Louvain algorithm, which enables automated processing a graph in order to
 * extract from it the similar entities (and their groups).
 *
 * @see QualityFunction
 */
public class MainLouvain
{

	/**
	 * Value by default of the threshold for improvement by pass. If the gain in quality is lower than
	 * this precision, the computation stops.
	 */
	private static final double DEFAULT_PRECISION = 0.05;

	/**
	 * Maximum number of passes to be performed.
	 */
	private static final int MAX_NBPASS = 7;

	/**
	 * Object of application of the Louvain algorithm.
	 */
	private LouvainCore algo;

	/**
	 * Graphs of communities for each level of the analysis.
	 */
	private List<Graph> commsGraphs;

	/**
	 * Objective quality function to be assessed.
	 */
	private QualityFunction criterion;

	/**
	 * Deterministic manner or not of browsing the graph vertices.
	 */
	private boolean deterministic;

	/**
	 * Partitions of the graph of the different analysis levels.
	 */
	private List<Partition> hierarchy;

	/**
	 * Number of analysis passes performed so far.
	 */
	private int nbPass;

	/**
	 * Lower threshold of the difference of quality used by the algorithm.
	 */
	private double precision;

	
	/**
	 * Simple constructor, using the quality function with no parameter (by default).
	 *
	 * @param graph Graph to be analysed.
	 */
	public MainLouvain (final Graph graph)
	{
		this(graph, new Modularity(), DEFAULT_PRECISION, false);
	}

	
	/**
	 * Constructor. You need to specify the quality function which will be used for the computation.
	 *
	 * @param graph Graph to be analysed.
	 * @param criterion Chosen quality function for the being analysis.
	 */
	public MainLouvain (final Graph graph, final QualityFunction criterion)
	{
		this(graph, criterion, DEFAULT_PRECISION, false);
	}

	
	/**
	 * Constructor. You need to specify the quality function which will be used for the computation as
	 * well as the manner of running the algorithm.
	 *
	 * @param graph Graph to be analysed.
	 * @param criterion Chosen quality function for the being analysis.
	 * @param deterministic Should the method be deterministic?
	 */
	public MainLouvain (final Graph graph, final QualityFunction criterion, final boolean deterministic)
	{
		this(graph, criterion, DEFAULT_PRECISION, deterministic);
	}

	
	/**
	 * Constructor. You need to specify the quality function and the difference precision of the latter
	 * which will be used for the computation.
	 *
	 * @param graph Graph to be analysed.
	 * @param criterion Chosen quality function for the being analysis.
	 * @param precision Minimum improvement threshold by pass.
	 */
	public MainLouvain (final Graph graph, final QualityFunction criterion, final double precision)
	{
		this(graph, criterion, precision, false);
	}

	
	/**
	 * Defines the object for running the core of the algorithm, i.e. the processing methods the graph
	 * and updates the different data. The parameters essentially refer to the algorithm's operating
	 * parameters.
	 *
	 * @param graph Graph to be analysed.
	 * @param criterion Chosen quality function for the being analysis.
	 * @param precision Minimum improvement threshold by pass.
	 * @param deterministic Should the method be deterministic?
	 */
	public MainLouvain (final Graph graph, final QualityFunction criterion, final double precision,
			final boolean deterministic)
	{
		Graph inputGraph = graph;
		
		// ProfileDifference runs on a reweighted copy of the graph. Only the Louvain core sees it;
		// this object keeps no reference to it.
		if (criterion instanceof ProfileDifference)
		{
			inputGraph = ProfileDifference.weightingGraph(graph);
		}
		
		this.algo = new LouvainCore(inputGraph, deterministic);
		
		this.criterion = criterion;
		this.precision = precision;

		this.hierarchy = new ArrayList<>();
		this.commsGraphs = new ArrayList<>();
		this.nbPass = 0;
		this.deterministic = deterministic;
	}

	
	/**
	 * From a given level, method that computes, reading the final hierarchy and by pathing it, on
	 * which community or community of communities is located the being vertex at the end of the
	 * hierarchical analysis.
	 *
	 * @param u Being vertex.
	 * @param level Level of the hierarchy.
	 * @return Identification of the community with which the vertex is finally associated.
	 */
	private int getFinalCommunity (final Vertex u, final int level)
	{
		// Requires nbPass >= 1, else hierarchy.get(-1) throws. A community ID at level L is taken
		// as a vertex ID of the level L+1 graph. For example, with nbPass 2, a vertex in community
		// 3 at level 0 ends in the level-1 community of vertex 3.
		if (level >= this.nbPass - 1)
		{
			return this.hierarchy.get(this.nbPass - 1).getComm(u);
		}
		else
		{
			final int nextLevel = level + 1;
			return this.getFinalCommunity(new HashIDVertex(this.hierarchy.get(level).getComm(u)),
					nextLevel);
		}
	}

	
	/**
	 * Getting the name of the quality function used by the algorithm to find the communities.
	 *
	 * @return Symbolic name.
	 */
	public String getCriterionName ()
	{
		return this.criterion.getName();
	}

	
	/**
	 * Construction of the final partition of entities, community by entity.
	 *
	 * @param graph Graph used in computation.
	 * @return Full partition.
	 */
	public Partition getFinalPartition (final Graph graph)
	{
		final Partition partition = new Partition(graph);

		graph.getVertices().stream()
				.map(u ->
		{
			// Streams handle one element at a time, so each vertex is removed and then reinserted
			// before the next is read.
			partition.remove(graph, u, partition.getComm(u));
			return u;
		})
				.forEach(u ->
		{
			// Computation of a community and association with the node being evaluated.
			final int commID = this.getFinalCommunity(u, 0);
			// Final IDs are top-level community IDs. They are below the vertex count, so the slots
			// created by Partition(graph) cover them.
			partition.insert(graph, u, commID);
		});

		return partition;
	}

	
	/**
	 * Picking up the graph of communities at the indicated level of the hierarchical analysis.
	 *
	 * @param level Level of the hierarchy.
	 * @return Community graph.
	 */
	public Graph getGraphOfCommunities (final int level)
	{
		// Levels past the last one clamp to the last. Before runAlgorithm() nbPass is 0 and this
		// indexes -1.
		if (level <= this.nbPass - 1)
		{
			return this.commsGraphs.get(level);
		}
		else
		{
			return this.commsGraphs.get(this.nbPass - 1);
		}
	}

	
	/**
	 * Picking up the last graph of communities, from the partitioning of the analysis.
	 *
	 * @return Community graph.
	 */
	public Graph getLastGraphOfCommunities ()
	{
		return this.getGraphOfCommunities(this.nbPass - 1);
	}

	
	/**
	 * Picking up the most recent partition of the graph handled with the analysis (in case of
	 * hierarchical analysis passes).
	 *
	 * @return Partition of entities (nodes) in communities.
	 */
	public Partition getLastPartition ()
	{
		return this.getPartition(this.nbPass - 1);
	}

	
	/**
	 * Getting the number of local iterations performed in order to ensure the clustering.
	 *
	 * @return Number of passes of the algorithm.
	 */
	public int getNbPass ()
	{
		return this.nbPass;
	}

	
	/**
	 * Picking up the partition of the graph handled with the analysis at a given level.
	 *
	 * @param level Level of the hierarchical analysis.
	 * @return Partition of entities (nodes) in communities.
	 */
	public Partition getPartition (final int level)
	{
		// Same clamping as getGraphOfCommunities, with the same need for nbPass >= 1.
		if (level <= this.nbPass - 1)
		{
			return this.hierarchy.get(level);
		}
		else
		{
			return this.hierarchy.get(this.nbPass - 1);
		}
	}

	
	/**
	 * Core of the algorithm, which calculates and returns the graph of communities. On the way, the
	 * analysis gives two useful objects: a graph and a partition.
	 *
	 * @return Final quality value calculated by the algorithm.
	 * @exception InterruptedLouvainRunningException If the being analysis of a graph have been cancelled.
	 */
	public double runAlgorithm () throws InterruptedLouvainRunningException
	{
		// Current graph partitioning.
		boolean improvement = true;
		// Quality of the most recently analysed level, returned when the loop ends.
		double optQuality = 0;

		// Passes of the algorithm until no improvement is found, or the maximum number of
		// passes is attained.
		while (improvement && (this.nbPass < MainLouvain.MAX_NBPASS))
		{
			// The Louvain algorithm is iterated while the improvement is positive (and max. number of
			// passes not attained).
			improvement = this.algo.oneLevel(this.criterion, this.precision);

			// Recording of the current partition and of the underlying graph.
			final Graph graph = this.algo.partitionToGraph();
			// The graph and partition are read even without improvement, because the quality is
			// computed from them below.
			final Partition partition = this.algo.getPartition();

			if (improvement)
			{
				// If the improvement is strictly positive, the next step performs the analysis again,
				// with the current graph (and its partition).
				this.commsGraphs.add(graph);
				this.hierarchy.add(partition);
				++(this.nbPass);
				optQuality = this.criterion.globalQuality(graph, partition);
				// And reinitialisation of the analysing object.
				this.algo = new LouvainCore(graph, this.deterministic);
			}
			else
			{
				// If the improvement is not longer strictly positive, the algorithm stops, with the latter
				// added value.
				optQuality = this.criterion.globalQuality(graph, partition);

				// Ensures at least one level is stored, so getters that index nbPass - 1 work even
				// when the first level gives no improvement.
				if (this.nbPass == 0)
				{
					// If no pass has been performed, enable regardless the registration of the community
					// graph and its partition.
					this.commsGraphs.add(graph);
					this.hierarchy.add(partition);
					++(this.nbPass);
				}
			}
		}

		return optQuality;
	}
	
}
