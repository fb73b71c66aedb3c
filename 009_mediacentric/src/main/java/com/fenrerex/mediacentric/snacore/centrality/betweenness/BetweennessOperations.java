package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * The interface to the classic definition of betweenness.
 *
 */
public interface BetweennessOperations {

    /**
     * Accumulates the dependencies of the source and updates the centrality values.
     * @param src The source of shortest paths
     * @throws InterruptedCentralitiesComputingException
     */
    public void accumulation(Vertex src) throws InterruptedCentralitiesComputingException;

    /**
     * Computes the four stages to be performed in a betweenness centrality computation.
     * <ol>
     * <li>initialization()</li>
     * <li>initialization(source)</li>
     * <li>singleSourceShortestPaths(source)</li>
     * <li>accumulation(source)</li>
     * </ol>
     * @throws InterruptedCentralitiesComputingException
     */
    public void computeBetweennessCentralities() throws InterruptedCentralitiesComputingException;


    /**
     * Returns a betweenness centrality value of the vertex specified as the parameter.
     * For this, {@link #computeBetweennessCentralities() computeBetweennessCentralities()} has to be executed beforehand.
     * @param u The vertex to be tested
     * @return The betweenness centrality values
     */
    public double getBetweennessCentrality(Vertex u);


    /**
     * Returns a string representation of the type of centrality measure.
     * @return the measure type
     */
    public String getType();


    /**
     * Resets distances, shortest path counts, predecessors and dependencies before each source.
     */
    public void initialization();


    /**
     * Sets the initial values of the source vertex for the beginning of the computation of the single source shortest paths.
     * @param src The source vertex of shortest paths computation
     */
    public void initialization(Vertex src);


    /**
     * Computes shortest paths from/to the vertex passed as the parameter..
     * @param src The source of shortest paths
     * @throws InterruptedCentralitiesComputingException
     */
    public abstract void singleSourceShortestPaths(Vertex src) throws InterruptedCentralitiesComputingException;


}
