package com.fenrerex.mediacentric.snacore.communitydetection.stability;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.AdjacencyListBipartiteGraph;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.ClassicalSum;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CoresComputation is the abstract class implementing the core operations
 * on partitions.
 *
 */
public abstract class CoresComputation implements CoresOperations {

    /** The default Logger. */
    protected static final Logger LOGGER = LoggerFactory.getLogger(CoresComputation.class);

    /** Application metadata manager. */
    protected MetaInfoManagement manager;

    /** The number of times we must run the community detection algorithm
       where there is a computation of the partitions. */
    protected int nbRuns;

    /** The bipartite graph storing the partitions detected at the different runs. */
    protected BipartiteGraph partitions;

    /** The threshold for edge to be taken in account in the projection to
       decide if a partition must be conserved at the end. */
    protected double threshold;

    /** Type of computation. **/
    protected String type;

    /**
     * CoresComputation constructor.
     *
     * @param nbRuns                   the number of times where there is a computation of the
     *                                 communities
     * @param threshold                threshold for the edges in the projection
     * @param manager                  the metadata manager
     */
    protected CoresComputation(int nbRuns, double threshold, MetaInfoManagement manager) {
        this.nbRuns = nbRuns;
        this.threshold = threshold;
        this.manager = manager;
        // Starts empty; every run appends its vertex-to-community links to this one graph, which
        // is projected in computeCores.
        partitions = new AdjacencyListBipartiteGraph(manager);
    }

    /**
     * A method to add a new partition detected from an input graph at the
     * end of community detection computation. It adds different
     * links between the graph and its set of clusters. We have a global
     * list containing the clusters for each run of the community
     * computation.
     *
     * @param graph Graph we consider
     * @param partition partition computed by the community detection algorithm
     * @param numRun the current run number of the process
     */
    @Override
    public void addCommsDetectResults(Graph graph, Partition partition, int numRun) {
        // Built per run under the input graph's name, then its links are copied into the global
        // partitions graph.
        BipartiteGraph bipartiteGraph = new AdjacencyListBipartiteGraph(graph.getName(), manager);
        graph.getVertices().stream().map(u -> {
            // The run number shifts community ids into a block per run, as long as ids stay below
            // the vertex count. For example, with 10 vertices, community 3 of run 2 becomes 23.
            // Each vertex gets exactly one community per run.
            long cID = partition.getComm(u) + graph.getNbVertices() * numRun;
            // The bipartite graph keys vertices by id: community vertices take negative ids so
            // they never meet a vertex of the graph, whose ids are not negative.
            return new Link(u, new HashIDVertex(-1 - cID));
        }).forEach(v2c -> bipartiteGraph.addLink(v2c));
        partitions.addLinks(bipartiteGraph.getLinks());
    }

    /** {@inheritDoc}. */
    @Override
    public Partition computeCores() throws InterruptedCoresComputingException {
        try {
            computeCommsManyTimes();
            LOGGER.trace("Computing a projected graph from the global bipartite"
                    + " graph storing partitions, using threshold " + threshold);
            // Because each vertex has one community per run, the summed common neighbours of two
            // vertices equal the runs that grouped them together. The threshold is a fraction of
            // the runs, for example 0.8 with 10 runs gives 8.
            Graph partition = partitions.computeProjectedOnX(new ClassicalSum(), threshold * nbRuns);
            LOGGER.trace("Transforming the resulting projected graph on partition,"
                    + " giving final cores");
            // Each connected component of the thresholded projection becomes one final core.
            return partition.computeConnectedComponents();
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            throw new InterruptedCoresComputingException(cancelProcExc);
        }
    }

    /** {@inheritDoc}. */
    @Override
    public String getType() {
        return type;
    }
}
