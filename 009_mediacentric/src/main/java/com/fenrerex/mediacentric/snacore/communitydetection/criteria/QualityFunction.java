package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Implementations keep per-community sums, so init must run on the graph before gain, insert or
 * remove. insert and remove must receive the dnc the vertex has with that community, or the stored
 * sums stop matching the partition.
 */
public interface QualityFunction {

    /**
     * Calculates the gain when adding (or removing) a vertex to a community
     *
     * @param graph the graph
     * @param u the vertex
     * @param partition the partition of the graph
     * @param into the destination community
     * @param dnc the weight of the links between the vertex and the community
     * @return the gain
     */
    public double gain(Graph graph, Vertex u, Partition partition, int into, double dnc);

    /**
     * The name is set by each implementation and used in its toString.
     */
    public String getName();

    /**
     * Computes the quality function for the graph's partition
     *
     * @param graph the graph
     * @param partition the partition
     * @return the quality
     */
    public double globalQuality(Graph graph, Partition partition);

    /**
     * Initializes internal data if required by the criterium
     *
     * @param graph the graph
     */
    public void init(Graph graph);

    /**
     * Prepares internal data for merging the vertex into the community
     *
     * @param graph the graph
     * @param u the vertex
     * @param partition the partition
     * @param intoComm the destination community
     * @param dnc the weight of the links between the vertex and the community
     */
    public void insert(Graph graph, Vertex u, Partition partition, int intoComm, double dnc);

    /**
     * Prepares internal data and removes the vertex from current community
     * before merging
     *
     * @param graph the graph
     * @param u the vertex to remove
     * @param partition the partition
     * @param oldComm the current community
     * @param dnc the weight of the links between the vertex and the community
     */
    public void remove(Graph graph, Vertex u, Partition partition, int oldComm, double dnc);

}
