package com.fenrerex.mediacentric.snacore.communitydetection;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The class {@link Partition} handles the different communities of the current graph. Its intent is to enable
 * knowing the entities which are corresponding to a given community, and to get the community
 * of which is part a given entity (i.e. a vertex).
 *
 * @see VertexToValue
 */
public class Partition extends VertexToValue<Integer>
{

	/**
	 * Number of communities within the partition.
	 */
	private int nbComms;

	/**
	 * Size (number of vertices/entities) of each of the communities.
	 */
	private List<Integer> sizesOfComms;

	
	/**
	 * Default constructor. A partition is initialised.
	 */
	public Partition ()
	{
		this.sizesOfComms = new ArrayList<>();
		this.nbComms = 0;
	}

	
	/**
	 * Initialisation constructor. Perform the initialisation/construction of the partition as far as
	 * the entities/vertices of the graph are concerned.
	 *
	 * @param graph Graph to be processed.
	 */
	public Partition (final Graph graph)
	{
		// Community IDs 0..n-1 follow the iteration order of getVertices(). Sizes are summed
		// graph.getSize(u) values, not vertex counts.
		this.nbComms = graph.getNbVertices();
		this.sizesOfComms = new ArrayList<>(this.nbComms);

		// Initiation of a partition where each entity/vertex is in its one community (singleton).
		int nbCreatedComms = 0;

		for (final Vertex u : graph.getVertices())
		{
			this.setValue(u, nbCreatedComms++);
			this.sizesOfComms.add(graph.getSize(u));
		}
	}

	
	/**
	 * Constructor. Initiate the partition with a set of communities to be used. At the initialisation
	 * time, an empty community is defined for each entry.
	 *
	 * @param vertices Set of entries/vertices.
	 */
	public Partition (final Set<Vertex> vertices)
	{
		// All vertices start at -1 (unassigned) with nbComms 0. IDs 0..n-1 exist as empty slots
		// that insert() can fill.
		final int nbSlots = vertices.size();

		this.sizesOfComms = new ArrayList<>(nbSlots);
		this.nbComms = 0;

		// Browse all vertices, each of them is assigned to an empty community (number that does not
		// exist).
		vertices.stream()
				.map(u ->
		{
			this.setValue(u, -1);
			return u;
		})
				.forEach(comm -> this.sizesOfComms.add(0));

	}

	
	/**
	 * Identification of whether the community identified as a parameter is an empty community.
	 *
	 * @param commID Community ID to be checked.
	 * @return Has this community stopped to exist (i.e. have no vertex).
	 */
	public boolean commIsEmpty (final int commID)
	{
		// A community is empty when its summed vertex size is 0.
		return (this.getSizeOfComm(commID) == 0);
	}

	
	/**
	 * Identification of the community to which the vertex given as a parameter is currently attached.
	 *
	 * @param u Vertex to be analysed.
	 * @return Community ID of the vertex.
	 */
	public int getComm (final Vertex u)
	{
		return this.getValue(u);
	}

	
	/**
	 * Get the number of communities of the current partition.
	 *
	 * @return Number of communities.
	 */
	public int getNbComms ()
	{
		return this.nbComms;
	}

	
	/**
	 * Picking up the size of the community whose ID is supplied as a parameter.
	 *
	 * @param commID Chosen community ID.
	 * @return Size of the community.
	 */
	public int getSizeOfComm (final int commID)
	{
		return this.sizesOfComms.get(commID);
	}

	
	/**
	 * Integration of the chosen entity/vertex into the community indicated as a second parameter. This
	 * method is called during iterations of the Louvain algorithm.
	 *
	 * @param graph Graph to be processed.
	 * @param u Being vertex.
	 * @param commID Emplacement ID that has been chosen for target.
	 */
	public void insert (final Graph graph, final Vertex u, final int commID)
	{
		// commID must be below the number of slots created by the constructor; no slots are ever
		// added.
		int commSize = this.getSizeOfComm(commID);

		/* Re-creating the destination community if it was empty. */
		if (commSize == 0)
		{
			// nbComms counts non-empty communities only. Filling an empty slot brings one back.
			++(this.nbComms);
		}

		commSize += graph.getSize(u);
		this.sizesOfComms.set(commID, commSize);
		this.setValue(u, commID);
	}

	
	/**
	 * Is the being vertex {@code u} lost in space?
	 *
	 * @param u Vertex to be analysed.
	 * @return Is it not affected to a community?
	 */
	public boolean isLostInSpace (final Vertex u)
	{
		return (this.getComm(u) == -1);
	}

	
	/**
	 * Removing the chosen entity/vertex from the community indicated as a second parameter. This method
	 * is called during iterations of the Louvain algorithm.
	 *
	 * @param graph Graph to be processed.
	 * @param u Being vertex.
	 * @param commID Emplacement ID that is on departure.
	 */
	public void remove (final Graph graph, final Vertex u, final int commID)
	{
		// commID must be u's current community, or the sizes and the count drift from the actual
		// assignment.
		final int commSize = this.getSizeOfComm(commID);

		this.sizesOfComms.set(commID, commSize - graph.getSize(u));

		/* Removing the community from the repository if it does not have more vertices. */
		if (this.getSizeOfComm(commID) == 0)
		{
			--(this.nbComms);
		}

		// -1 marks an unassigned vertex, as tested by isLostInSpace(). The community slot stays in
		// place even when emptied.
		this.setValue(u, -1);
	}

	
	/**
	 * Textual representation of the current partition. For the moment: the number of communities
	 * gathering the vertices is displayed.
	 */
	@Override
	public String toString ()
	{
		return "The partition has " + this.nbComms + " communities";
	}
	
}
