package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * An abstract class for the classic definition of betweenness.
 *
 */
public abstract class BetweennessComputation implements BetweennessOperations {


    protected Graph graph;
    protected String type;
    
    protected Queue<Vertex>        queue;
    protected Deque<Vertex>        stack;
    protected VertexToValue<Integer> distances;
    protected VertexToValue<Integer> nbShortestPaths;
    protected Map<Long, List<Long>>  predecessors;
    protected VertexToValue<Double> dependencies;
    protected VertexToValue<Double> values;

    /**
     * Sentinel distance for unreached vertices. A BFS distance is at most nbVertices - 1, so
     * nbVertices + 1 never equals a real distance.
     */
    protected int infinity;


    /**
     * Leaves graph null, infinity at 0 and values empty; the computing methods read the graph, so
     * they need the graph constructor.
     */
    protected BetweennessComputation() {
        this.queue           = new LinkedList<>();
        this.stack           = new ArrayDeque<>();
        this.distances       = new VertexToValue<>();
        this.nbShortestPaths = new VertexToValue<>();
        this.predecessors    = new HashMap<>();
        this.dependencies    = new VertexToValue<>();
        this.values          = new VertexToValue<>();
    }


    protected BetweennessComputation(Graph graph) {
        this.graph           = graph;
        int nbVertices       = graph.getNbVertices();

        this.queue           = new LinkedList<>();
        this.stack           = new ArrayDeque<>(nbVertices);
        this.distances       = new VertexToValue<>(nbVertices);
        this.nbShortestPaths = new VertexToValue<>(nbVertices);
        this.predecessors    = new HashMap<>(nbVertices);
        this.dependencies    = new VertexToValue<>(nbVertices);
        this.values          = new VertexToValue<>(nbVertices);

        // Scores are zeroed only here, so each run of computeBetweennessCentralities adds onto the
        // scores of earlier runs.
        graph.getVertices().stream()
                           .forEach(u -> values.setValue(u, 0.0));

        this.infinity = nbVertices + 1;
    }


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
    @Override
    public void computeBetweennessCentralities() throws InterruptedCentralitiesComputingException {
        // One full pass per source. The search leaves the queue empty and accumulation empties the
        // stack, so initialization() does not clear them.
        for (Vertex src : graph.getVertices()) {
            initialization();
            initialization(src);
            singleSourceShortestPaths(src);
            accumulation(src);
        }
    }


    /**
     * Returns a betweenness centrality value of the vertex specified as the parameter.
     * For this, {@link #computeBetweennessCentralities() computeBetweennessCentralities()} has to be executed beforehand.
     * @param u The vertex to be tested
     * @return The betweenness centrality values
     */
    @Override
    public double getBetweennessCentrality(Vertex u) {
        return values.getValue(u);
    }


    /**
     * Returns a string representation of the type of centrality measure.
     * @return the measure type
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * Resets distances, shortest path counts, predecessors and dependencies before each source.
     */
    @Override
    public void initialization() {
        // Each source gets fresh predecessor lists rather than cleared ones. The map steps run
        // only as forEach pulls each vertex through.
        graph.getVertices().stream()
                           .map(u -> { distances.setValue(u, infinity);        return u; })
                           .map(u -> { nbShortestPaths.setValue(u, 0);         return u; })
                           .map(u -> { predecessors.put(u.getID(), new ArrayList<>(graph.getNbVertices())); return u; })
                           .forEach(u -> dependencies.setValue(u, 0.0));
    }

    /**
     * Sets the initial values of the source vertex for the beginning of the computation of the single source shortest paths.
     * @param src The source vertex of shortest paths computation
     */
    @Override
    public void initialization(Vertex src) {
        // The source has one path of length 0 to itself, which seeds the path counts of its
        // neighbours.
        distances.setValue(src, 0);
        nbShortestPaths.setValue(src, 1);
        queue.offer(src);
    }

}
