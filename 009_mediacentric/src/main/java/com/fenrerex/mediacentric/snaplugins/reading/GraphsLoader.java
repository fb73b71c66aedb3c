package com.fenrerex.mediacentric.snaplugins.reading;

import com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.datareading.TotalGraphLoading;
import com.fenrerex.mediacentric.snacore.graphtools.AdjacencyLinksListGraph;
import com.fenrerex.mediacentric.snacore.graphtools.AdjacencyListGraph;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashNameVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.AdjacencyListBipartiteGraph;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;

/**
 * Loads {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertices} and {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graphs} 
 * from a {@link org.neo4j.graphdb.GraphDatabaseService Neo4j database} where SNA informations are held.
 * @see {@link com.fenrerex.mediacentric.snacore.graphtools.Graph}, {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex}
 */
public class GraphsLoader implements TotalGraphLoading, TargetedGraphLoading {

    /**
     * Neo4j GraphDB where SNA informations are stored.
     */
    private GraphDatabaseService graphDB;
    /**
     * Management interface of the SNA data unit.
     */
    private MetaInfoManagement manager;
    /**
     * MediaCentric wrapper of the Neo4j DB where SNA informations are stored.
     */
    private MediaCentricGraphDB mcGraphDB;

    //Constructors
    /**
     * Constructs a GraphsLoader to load graphs from a Neo4j GraphDB.
     * @param graphDB Neo4j graph database where SNA informations are held.
     */
    public GraphsLoader(final GraphDatabaseService graphDB) {
        // Uses a DAOMetaInfo over the same database as the manager. In this class, overloads
        // taking nodesAttributes and a factor map build HashIDVertex vertices holding the listed
        // attributes. Overloads taking relationship names build HashNameVertex vertices holding
        // every node property, and their links carry the relationship properties plus a reltype
        // attribute.
        this(graphDB, new DAOMetaInfo(graphDB));
    }

    /**
     * Constructs a GraphsLoader to load graph from a Neo4j GraphDB.
     * @param graphDB Neo4j graph database where SNA informations are held.
     * @param manager Management interface of the SNA data unit.
     */
    public GraphsLoader(final GraphDatabaseService graphDB, final MetaInfoManagement manager) {
        this.graphDB = graphDB;
        // Vertices built here use node UIDs read through this wrapper as IDs, and getNodeByUID
        // expects those same UIDs back.
        this.mcGraphDB = new MediaCentricGraphDB(graphDB);
        this.manager = manager;
    }

    //Methods
    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} representing passed <code>commsName 
     * </code> community with passed <code>commID MediaCentric community identifier</code>; the returned graph contains only 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertices} and {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Links} 
     * between these vertices (no links with other vertices are considered).
     * @param comm Graph to be constructed.
     * @param commsName Name of communities to be loaded.
     * @param commID Community identifier in the Neo4j GraphDB.
     * @param nodesAttributes Attributes of nodes to be loaded.
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relWeightAttribute Relationship property used as link weight.
     * @param relsConfig Map which associates RelationshipTypes to factors by which link weights are multiplied; a negative 
     * factor reverses the direction of the link.
     * @param directed True to build a directed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} even in a undirected 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph}, false to consider undirected Links.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructCommunitySubgraph(final Graph comm, final String commsName, final String commID, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<RelationshipType, Double> relsConfig, final boolean directed) throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(commsName);
        try(Transaction tx = graphDB.beginTx()) {
            // Called inside this transaction because getNodesOfCommunity opens none of its own.
            Map<Long, Vertex> nodeToVertex = getNodesOfCommunity(commsName, commID, nodesAttributes, nodesKeyFields);
            if(!manager.verifyGraphStatus(graphName)) {
                throw new InterruptedGraphLoadingException(graphName);
            }
            // Vertices enter the graph only through links here, so a member with no relationship
            // to another member is absent from the result.
            for(Map.Entry<Long, Vertex> n2v : nodeToVertex.entrySet()) {
                Vertex u = n2v.getValue();
                relsConfig.entrySet().stream().forEach((wReltype) -> {
                    Node n = mcGraphDB.getNodeByUID(graphName, n2v.getKey());
                    for(Relationship link : n.getRelationships(Direction.OUTGOING, wReltype.getKey())) {
                        Node neigh = link.getEndNode();
                        Vertex v = nodeToVertex.get(mcGraphDB.getNodeUID(neigh));
                        // A null lookup means the end node lies outside the community; such
                        // relationships are dropped, so the subgraph only joins members.
                        if(v != null) {
                            constructAndAddLink(comm, u, v, neigh, link, wReltype.getValue(), nodesAttributes, nodesKeyFields,
                                    relWeightAttribute, directed);
    
                        }
                    }
                });
                // Interruption is checked once per community vertex, after all its relationship
                // types. The exception leaves the try block before tx.success(), so the
                // transaction is closed without being marked successful.
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.Graph} representing passed <code>commsName </code> community with passed 
     * <code>commID MediaCentric community identifier</code>, considering only links of the passed RelationshipType between 
     * community nodes.
     * @param comm Graph to be constructed.
     * @param commsName Name of communities to be loaded.
     * @param commID Community identifier in the Neo4j GraphDB.
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relType RelationshipType to be considered to build Links instances (e.g. CO_CITE_LINK, HYPERLINK).
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructCommunitySubgraph(final Graph comm, final String commsName, final String commID, 
            final List<String> nodesKeyFields, final RelationshipType relType, final String relWeightAttribute) 
            throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(commsName);
        try(Transaction tx = graphDB.beginTx()) {
            Map<Long, Vertex> nodeToVertex = getNodesOfCommunity(commsName, commID, nodesKeyFields);
            if(!manager.verifyGraphStatus(graphName)) {
                throw new InterruptedGraphLoadingException(graphName);
            }
            for(Map.Entry<Long, Vertex> n2v : nodeToVertex.entrySet()) {
                Vertex u = n2v.getValue();
                // Every member is added explicitly here, so members without internal links are
                // kept, unlike in the attribute-list variant.
                comm.addVertex(u);
                Node n = mcGraphDB.getNodeByUID(graphName, n2v.getKey());
                for(Relationship link : n.getRelationships(relType, Direction.OUTGOING)) {
                    Node neigh = link.getEndNode();
                    Vertex v = nodeToVertex.get(mcGraphDB.getNodeUID(neigh));
                    if(v != null) {
                        constructAndAddLink(comm, u, v, neigh, link, nodesKeyFields, relWeightAttribute);
                    }
                }
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} representing passed <code>commsName 
     * </code> community with passed <code>commID MediaCentric community identifier</code>; the returned graph contains the nodes of 
     * passed community, along with all their neighborhood (i.e. nodes reachable from a community node in only 1 hop).
     * @param comm Graph to be constructed.
     * @param commsName Name of communities to be loaded.
     * @param commID Community identifier in the Neo4j GraphDB.
     * @param nodesAttributes Attributes of nodes to be loaded.
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relWeightAttribute Relationship property used as link weight.
     * @param relsConfig Map which associates RelationshipTypes to factors by which link weights are multiplied; a negative 
     * factor reverses the direction of the link.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructExtendedCommunitySubgraph(final Graph comm, final String commsName, final String commID, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<RelationshipType, Double> relsConfig) throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(commsName);
        try(Transaction tx = graphDB.beginTx()) {
            Map<Long, Vertex> nodeToVertex = getNodesOfCommunity(commsName, commID, nodesAttributes, nodesKeyFields);
            if(!manager.verifyGraphStatus(graphName)) {
                throw new InterruptedGraphLoadingException(graphName);
            }
            for(Map.Entry<Long, Vertex> n2v : nodeToVertex.entrySet()) {
                Vertex u = n2v.getValue();
                relsConfig.entrySet().stream().forEach((wReltype) -> {
                    Node n = mcGraphDB.getNodeByUID(graphName, n2v.getKey());
                    for(Relationship link : n.getRelationships(Direction.OUTGOING, wReltype.getKey())) {
                        Node neigh = link.getEndNode();
                        Vertex v = nodeToVertex.get(mcGraphDB.getNodeUID(neigh));
                        // A neighbor outside the community gets a bare vertex keyed by its UID,
                        // and constructAndAddLink then fills its attributes from the neighbor
                        // node. A new instance is built for each relationship that reaches the
                        // same outside node.
                        if(v == null) {
                            v = new HashIDVertex(mcGraphDB.getNodeUID(neigh));
                        }
                        // Links are always undirected in this variant, whatever graph is being
                        // filled.
                        constructAndAddLink(comm, u, v, neigh, link, wReltype.getValue(), nodesAttributes, nodesKeyFields,
                                relWeightAttribute, false);
                    }
                });
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} representing passed <code>commsName 
     * </code> community with passed <code>commID MediaCentric community identifier</code>; the returned graph contains the nodes of 
     * passed community, along with all their neighborhood (i.e. nodes reachable from a community node in only 1 hop).
     * @param comm Graph to be constructed.
     * @param commsName Name of communities to be loaded.
     * @param commID Community identifier in the Neo4j GraphDB.
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relType RelationshipType to be considered to build Links instances (e.g. CO_CITE_LINK, HYPERLINK).
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructExtendedCommunitySubgraph(final Graph comm, final String commsName, final String commID, 
            final List<String> nodesKeyFields, final RelationshipType relType, final String relWeightAttribute) 
            throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(commsName);
        try(Transaction tx = graphDB.beginTx()) {
            Map<Long, Vertex> nodeToVertex = getNodesOfCommunity(commsName, commID, nodesKeyFields);
            if(!manager.verifyGraphStatus(graphName)) {
                throw new InterruptedGraphLoadingException(graphName);
            }
            for(Map.Entry<Long, Vertex> n2v : nodeToVertex.entrySet()) {
                Vertex u = n2v.getValue();
                comm.addVertex(u);
                Node n = mcGraphDB.getNodeByUID(graphName, n2v.getKey());
                for(Relationship link : n.getRelationships(relType, Direction.OUTGOING)) {
                    Node neigh = link.getEndNode();
                    Vertex v = nodeToVertex.get(mcGraphDB.getNodeUID(neigh));
                    if(v == null) {
                        // HashNameVertex here, matching the relationship-name overloads, while the
                        // attribute-list variant builds HashIDVertex.
                        v = new HashNameVertex(mcGraphDB.getNodeUID(neigh));
                    }
                    constructAndAddLink(comm, u, v, neigh, link, nodesKeyFields, relWeightAttribute);
                }
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} for the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} 
     * corresponding to passed {@link org.neo4j.graphdb.Relationship Relationship} and related information (i.e. its end {@link org.neo4j.graphdb.Node Node}).
     * @param graph Graph to which do belong constructed Link.
     * @param u Initial {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}
     * @param v Terminal {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}.
     * @param neigh Neo4j {@link org.neo4j.graphdb.Node Node} represented by <code>v</code>.
     * @param rel {@link org.neo4j.graphdb.Relationship Relationship} from which to construct associated {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}. 
     * @param relFactor Double value by which to multiply weight of original {@link org.neo4j.graphdb.Relationship Relationship} to produce 
     * associated {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} instance; a negative value reverses the link.
     * @param nodesAttributes Attributes of nodes to be loaded.
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     * @param directed True to build a directed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} even in a undirected 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph}, false to consider undirected Links.
     */
    private static void constructAndAddLink(final Graph graph, final Vertex u, final Vertex v, final Node neigh, 
            final Relationship rel, final double relFactor, final List<String> nodesAttributes, final List<String> nodesKeyFields, 
            final String relWeightAttribute, final boolean directed) {
        //get content of neighbor
        Neo4jTools.getAndAddNodeAttributes(neigh, nodesAttributes, nodesKeyFields, v);
        // The weight stays 1 when no weight attribute is named; a named attribute that is absent
        // on the relationship also reads as 1 before transformWeight.
        double weight = 1;
        //get weight of link
        if(relWeightAttribute != null && (!relWeightAttribute.isEmpty())) {
            Object rawWeight = rel.getProperty(relWeightAttribute, 1d);
            weight = GlobalTools.transformWeight(rawWeight);
        }
        //a negative factor reverses the link, its absolute value scales the weight
        weight *= Math.abs(relFactor);
        // Example: a raw weight of 3 with factor -2 gives a link from v to u of weight 6; a factor
        // of 0 keeps the u to v direction and gives weight 0.
        Link l;
        if(relFactor < 0) {
            l = new Link(v, u, directed);
        } else {
            l = new Link(u, v, directed);
        }
        graph.addLink(l, weight);
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} for the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} 
     * corresponding to passed {@link org.neo4j.graphdb.Relationship Relationship} and related information (i.e. its end {@link org.neo4j.graphdb.Node Node}).
     * @param graph Graph to which do belong constructed Link.
     * @param u Initial {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}
     * @param v Terminal {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}.
     * @param neigh Neo4j {@link org.neo4j.graphdb.Node Node} represented by <code>v</code>.
     * @param rel {@link org.neo4j.graphdb.Relationship Relationship} from which to construct associated {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}. 
     * @param nodesKeyFields Primary key fields of nodes.
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     */
    private static void constructAndAddLink(final Graph graph, final Vertex u, final Vertex v, final Node neigh, 
            final Relationship rel, final List<String> nodesKeyFields, final String relWeightAttribute) {
        Neo4jTools.getAndAddNodeAttributes(neigh, (List) neigh.getPropertyKeys(), nodesKeyFields, v);
        // Always directed and never reversed: the stored direction from u to v is kept whatever
        // the graph type.
        Link l = new Link(u, v, true);
        l.addAttributes(rel.getAllProperties());
        l.addAttribute("reltype", rel.getType().name());
        double weight = 1;
        if(relWeightAttribute != null && (!relWeightAttribute.isEmpty())) {
            Object rawWeight = rel.getProperty(relWeightAttribute, 1d);
            weight = GlobalTools.transformWeight(rawWeight);
        }
        graph.addLink(l, weight);
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} for the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} 
     * corresponding to passed {@link org.neo4j.graphdb.Relationship Relationship}, unless an equal Link was already constructed.
     * @param graph Graph to which do belong constructed Link.
     * @param u Initial {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}
     * @param v Terminal {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}.
     * @param alreadyConstructedLinks Collection of Links that were already constructed.
     * @param rel {@link org.neo4j.graphdb.Relationship Relationship} from which to construct associated {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}. 
     * @param relWeightAttribute Attribute that contain real positive values to be considered as edges weights.
     * @param relationship Type of the associated Relationship.
     * @param linkDir Direction of the Relationship from the current Node to the link endpoint.
     */
    private static void constructAndAddLink(final Graph graph, final Vertex u, final Vertex v, 
            final Set<Link> alreadyConstructedLinks, final Relationship rel, final String relWeightAttribute, 
            final String relationship, final Direction linkDir) {
        Link l;
        // INCOMING means the relationship ends at the current node u, so the link is built from v
        // to u to keep the direction stored in the database. Links here are always directed.
        if(linkDir.equals(Direction.INCOMING)) {
            l = new Link(v, u, true);
        } else {
            l = new Link(u, v, true);
        }
        // The same relationship reached from both of its ends, or from a node expanded in two
        // layers, produces the same endpoints; only the first occurrence is weighted and added,
        // and the set is updated only after the link is added.
        if(!alreadyConstructedLinks.contains(l)) {
            l.addAttributes(rel.getAllProperties());
            // reltype holds the relationship name as passed by the caller, not a value read back
            // from rel.
            l.addAttribute("reltype", relationship);
            double weight = 1;
            if(relWeightAttribute != null && (!relWeightAttribute.isEmpty())) {
                Object rawWeight = rel.getProperty(relWeightAttribute, 1d);
                weight = GlobalTools.transformWeight(rawWeight);
            }
            graph.addLink(l, weight);
            alreadyConstructedLinks.add(l);
        }
    }

    /**
     * Constructs a {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} for the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} 
     * corresponding to passed {@link org.neo4j.graphdb.Relationship Relationship}, unless an equal Link was already constructed.
     * @param graph Graph to which do belong constructed Link.
     * @param u Initial {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}
     * @param v Terminal {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex Vertex} of constructed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}.
     * @param alreadyConstructedLinks Collection of Links that were already constructed.
     * @param rel {@link org.neo4j.graphdb.Relationship Relationship} from which to construct associated {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link}. 
     * @param relFactor Factor by which the weight of the Relationship is multiplied; a negative value reverses the link.
     * @param relWeightAttribute Attribute that contain real positive values to be considered as edges weights.
     * @param directed True to build a directed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} even in a undirected 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph}, false to consider undirected Links.
     */
    private static void constructAndAddLink(final Graph graph, final Vertex u, final Vertex v, 
            final Set<Link> alreadyConstructedLinks, final Relationship rel, final double relFactor, 
            final String relWeightAttribute, final boolean directed) {
        Link l;
        if(relFactor < 0) {
            l = new Link(v, u, directed);
        } else {
            l = new Link(u, v, directed);
        }
        // Same deduplication as the direction-based overload, but this variant attaches no
        // relationship properties to the link.
        if(!alreadyConstructedLinks.contains(l)) {
            double weight = 1;
            if(relWeightAttribute != null && (!relWeightAttribute.isEmpty())) {
                Object rawWeight = rel.getProperty(relWeightAttribute, 1d);
                weight = GlobalTools.transformWeight(rawWeight);
            }
            // Scaling comes after transformWeight; for example, a raw weight of 4 with factor -0.5
            // gives a link from v to u weighing 2.
            weight *= Math.abs(relFactor);
            graph.addLink(l, weight);
            alreadyConstructedLinks.add(l);
        }
    }

    /**
     * Fills the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} with the nodes of the Neo4j Graph DB 
     * that have passed-in <code>graphLabel</code> and their outgoing Relationships of the configured types.
     * Loading is stopped if the {@link MetaInfoManagement manager} reports that the graph status has changed 
     * (interrupted or under deletion).
     * @param graph Graph to be constructed.
     * @param graphLabel Label associated to nodes of the Neo4j Graph database whose subgraph will be loaded.
     * @param nodesAttributes Attributes of vertices to load.
     * @param nodesKeyFields Key Fields of nodes, that are used to identify them uniquely.
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     * @param relsConfig Map which associates RelationshipTypes to factors by which link weights are multiplied; a negative 
     * factor reverses the direction of the link.
     * @param relsFilters Map containing properties to filter relationships to treat (e.g. links of a specific epoch of a dynamic graph).
     * @param directed True to build a directed {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Link Link} even 
     * in a undirected {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph}, false to consider undirected 
     * Links.
     * @param isolatedVertices True to add every loaded vertex to the graph, false to load only vertices contained in a Link.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructGraph(final Graph graph, final Label graphLabel, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<RelationshipType, Double> relsConfig, final Map<String, Object> relsFilters, final boolean directed, 
            final boolean isolatedVertices) throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(graphLabel.name());
        // Resources close in reverse order, the node iterator first and then the transaction, also
        // when an interruption is thrown.
        try(Transaction tx = graphDB.beginTx();
                ResourceIterator<Node> nodes = graphDB.findNodes(graphLabel)) {
            while(nodes.hasNext()) {
                Node n = nodes.next();
                Vertex u = new HashIDVertex(mcGraphDB.getNodeUID(n));
                Neo4jTools.getAndAddNodeAttributes(n, nodesAttributes, nodesKeyFields, u);
                //vertices without links are only kept when requested
                if(isolatedVertices) {
                    graph.addVertex(u);
                }
                relsConfig.entrySet().stream().forEach((wReltype) -> {
                    for(Relationship rel : n.getRelationships(wReltype.getKey(), Direction.OUTGOING)) {
                        // Relationships for which contradictProperties reports a conflict with
                        // relsFilters are skipped before any vertex is built for their end node.
                        if(!Neo4jTools.contradictProperties(rel, relsFilters)) {
                            Node neigh = rel.getEndNode();
                            // The neighbor is not required to carry graphLabel. It gets a new
                            // vertex per relationship, whose attributes are read from neigh in
                            // constructAndAddLink.
                            Vertex v = new HashIDVertex(mcGraphDB.getNodeUID(neigh));
                            constructAndAddLink(graph, u, v, neigh, rel, wReltype.getValue(), nodesAttributes, nodesKeyFields, 
                                relWeightAttribute, directed);
                        }
                    }
                });
                // The status is checked once per labelled node, after all of its relationship
                // types.
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Fills the passed {@link com.fenrerex.mediacentric.snacore.graphtools.Graph Graph} with the nodes of the Neo4j Graph DB 
     * that have passed-in <code>graphLabel</code> and their outgoing Relationships of the passed 
     * {@link com.fenrerex.mediacentric.snaplugins.utils.RelType RelationshipType}.
     * @param graph Graph to be constructed.
     * @param graphLabel Label associated to nodes of the Neo4j Graph DB whose subgraph will be loaded.
     * @param nodesKeyFields Key Fields of nodes that are used to identify them uniquely.
     * @param relType RelationshipType to be considered to build Links instances (e.g. CO_CITE_LINK, HYPERLINK)
     * @param relWeightAttribute Label of the attribute used to determine the weight of the Relationship to be loaded.
     * @throws com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException Thrown if loading of Graphs was interrupted.
     */
    private void constructGraph(final Graph graph, final Label graphLabel, 
            final List<String> nodesKeyFields, final RelationshipType relType, final String relWeightAttribute) 
            throws InterruptedGraphLoadingException {
        String graphName = GlobalTools.getGraphName(graphLabel.name());
        try(Transaction tx = graphDB.beginTx();
                ResourceIterator<Node> nodes = graphDB.findNodes(graphLabel)) {
            while(nodes.hasNext()) {
                Node n = nodes.next();
                // Every node property is copied onto the vertex, and no relationship filter
                // applies in this variant.
                Vertex u = new HashNameVertex(mcGraphDB.getNodeUID(n));
                Neo4jTools.getAndAddNodeAttributes(n, (List) n.getPropertyKeys(), nodesKeyFields, u);
                for(Relationship rel : n.getRelationships(relType, Direction.OUTGOING)) {
                    Node neigh = rel.getEndNode();
                    Vertex v = new HashNameVertex(mcGraphDB.getNodeUID(neigh));
                    constructAndAddLink(graph, u, v, neigh, rel, nodesKeyFields, relWeightAttribute);
                }
                if(!manager.verifyGraphStatus(graphName)) {
                    throw new InterruptedGraphLoadingException(graphName);
                }
            }
            tx.success();
        }
    }

    /**
     * Collects all nodes of passed graph that belong to the targeted community, constructs their vertices with 
     * their content and returns a map which associates the corresponding nodes iD to the newly constructed 
     * vertices; this method uses the community id field stored on MediaCentric nodes to avoid browsing each node 
     * of the graph.
     * @param commsName Name of communities to be loaded for determining community id field to consider.
     * @param commID Community identifier in the Neo4j Graph DB.
     * @param nodesAttributes Attributes of nodes to be loaded.
     * @param nodesKeyFields Primary key fields of nodes.
     * @return Map containing, as key, iDs of Neo4j nodes and, as value, the newly created corresponding 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex vertex}, on which attributes of node were gathered
     */
    private Map<Long, Vertex> getNodesOfCommunity(final String commsName, final String commID, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields) {
        String graphName = GlobalTools.getGraphName(commsName);
        // commsType selects the per-type community id property: for a type X, nodes are matched on
        // MC_tech_X_id equal to commID.
        String commsType = GlobalTools.getCommsType(graphName, commsName);
        //query the GraphDB for retrieving nodes of passed community
        String commIdField = "MC_tech_" + commsType + "_id";
        // Keys are node UIDs, the same values used as vertex IDs, so relationship end nodes can be
        // matched against the community by UID.
        Map<Long, Vertex> nodeToVertex = new HashMap<>();
        // findNodes needs an open transaction and this method opens none, so it must only be
        // called from inside the caller's transaction.
        ResourceIterator<Node> nodesInComm = graphDB.findNodes(Neo4jTools.constructGraphLabel(graphName), 
            commIdField, commID);
        while(nodesInComm.hasNext()) {
            Node n = nodesInComm.next();
            Vertex u = new HashIDVertex(mcGraphDB.getNodeUID(n));
            Neo4jTools.getAndAddNodeAttributes(n, nodesAttributes, nodesKeyFields, u);
            nodeToVertex.put(mcGraphDB.getNodeUID(n), u);
        }
        return nodeToVertex;
    }

    /**
     * Collects all nodes of passed graph that belong to the targeted community, constructs their vertices with 
     * all their properties and returns a map which associates the corresponding nodes iD to the newly constructed 
     * vertices; this method uses the community id field stored on MediaCentric nodes to avoid browsing each node 
     * of the graph.
     * @param commsName Name of communities to be loaded for determining community id field to consider.
     * @param commID Community identifier in the Neo4j Graph DB.
     * @param nodesKeyFields Primary key fields of nodes.
     * @return Map containing, as key, iDs of Neo4j nodes and, as value, the newly created corresponding 
     * {@link com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex vertex}, on which attributes of node were gathered
     */
    private Map<Long, Vertex> getNodesOfCommunity(final String commsName, final String commID, 
            final List<String> nodesKeyFields) {
        String graphName = GlobalTools.getGraphName(commsName);
        String commsType = GlobalTools.getCommsType(graphName, commsName);
        //query the GraphDB for retrieving nodes of passed community
        String commIdField = "MC_tech_" + commsType + "_id";
        Map<Long, Vertex> nodeToVertex = new HashMap<>();
        ResourceIterator<Node> nodesInComm = graphDB.findNodes(Neo4jTools.constructGraphLabel(graphName), 
            commIdField, commID);
        while(nodesInComm.hasNext()) {
            Node n = nodesInComm.next();
            Vertex u = new HashNameVertex(mcGraphDB.getNodeUID(n));
            Neo4jTools.getAndAddNodeAttributes(n, (List) n.getPropertyKeys(), nodesKeyFields, u);
            nodeToVertex.put(mcGraphDB.getNodeUID(n), u);
        }
        return nodeToVertex;
    }

    //Implementations of TotalGraphLoading
    @Override
    //get neighborhood of the passed vertices only
    public BipartiteGraph constructBipartiteGraph(final Set<Vertex> vertices, final String graphName, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig) throws InterruptedGraphLoadingException {
        BipartiteGraph graph = new AdjacencyListBipartiteGraph(graphName, manager);
        Map<RelationshipType, Double> relsConf = processRelsConfig(relsConfig);
        try(Transaction tx = graphDB.beginTx()) {
            vertices.stream().forEach((u) -> {
                // u.getID() must be a node UID known to mcGraphDB under graphName; only outgoing
                // relationships of the configured types are followed, and links are undirected.
                Node n = mcGraphDB.getNodeByUID(graphName, u.getID());
                relsConf.entrySet().stream().forEach((wReltype) -> {
                    for(Relationship rel : n.getRelationships(wReltype.getKey(), Direction.OUTGOING)) {
                        Node neigh = rel.getEndNode();
                        Vertex v = new HashIDVertex(mcGraphDB.getNodeUID(neigh));
                        constructAndAddLink(graph, u, v, neigh, rel, wReltype.getValue(), nodesAttributes, nodesKeyFields, 
                            relWeightAttribute, false); 
                    }
                });
            });
            tx.success();
        }
        return graph;
    }

    @Override
    public BipartiteGraph loadBipartiteGraph(final String graphName, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig) throws InterruptedGraphLoadingException {
        BipartiteGraph graph = new AdjacencyListBipartiteGraph(graphName, manager);
        Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
        // No relationship filter, undirected links and no isolated vertices, so only nodes
        // touching a configured relationship appear.
        constructGraph(graph, graphLabel, nodesAttributes, nodesKeyFields, relWeightAttribute, processRelsConfig(relsConfig),
            null, false, false);
        return graph;
    }

    @Override
    public BipartiteGraph loadBipartiteSubGraph(final String commsName, final String commID, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig) throws InterruptedGraphLoadingException {
        // Graph name joins both values, for example communities "comms" with id "7" give
        // "comms_7".
        BipartiteGraph bipartiteComm = new AdjacencyListBipartiteGraph(commsName + "_" + commID, manager);
        constructExtendedCommunitySubgraph(bipartiteComm, commsName, commID, nodesAttributes, 
            nodesKeyFields, relWeightAttribute, processRelsConfig(relsConfig));
        return bipartiteComm;
    }

    @Override
    public Graph loadCommunity(final String commsName, final String commID, final List<String> nodesAttributes, 
            final List<String> nodesKeyFields, final String relWeightAttribute, final Map<String, Object> relsConfig, 
            final boolean directed) throws InterruptedGraphLoadingException {
        Graph comm = new AdjacencyListGraph(commsName + "_" + commID, manager);
        constructCommunitySubgraph(comm, commsName, commID, nodesAttributes, nodesKeyFields, 
            relWeightAttribute, processRelsConfig(relsConfig), directed);
        return comm;
    }

    @Override
    public Graph loadCommunity(final String commsName, final long techCommID, final List<String> nodesKeyFields, 
            final List<String> relationships, final List<String> indirectRels, final String relWeightAttribute) 
            throws InterruptedGraphLoadingException {
        String commID;
        try(Transaction tx = graphDB.beginTx()) {
            // The community node itself is looked up with commsName used as the graph name.
            Node comm = mcGraphDB.getNodeByUID(commsName, techCommID);
            // comm_id must be stored as a String, or the cast fails. It is read in its own short
            // transaction, which is closed before the loading below opens new ones.
            commID = (String) comm.getProperty("comm_id");
            tx.success();
        }
        return loadCommunity(commsName, commID, nodesKeyFields, relationships, indirectRels, relWeightAttribute);
    }

    @Override
    public Graph loadCommunity(final String commsName, final String commID, final List<String> nodesKeyFields, 
            final List<String> relationships, final List<String> indirectRels, final String relWeightAttribute) 
            throws InterruptedGraphLoadingException {
        // Each relationship name runs its own pass and transaction and queries the community
        // members again; the vertices and links of all passes accumulate in comm.
        Graph comm = new AdjacencyLinksListGraph(commsName + "_" + commID, manager);
        //first load direct relations
        for(String relationship : relationships) {
            constructCommunitySubgraph(comm, commsName, commID, nodesKeyFields, RelType.getRelType(relationship), 
                relWeightAttribute);
        }
        //then indirect relations
        for(String indirectRel : indirectRels) {
            constructExtendedCommunitySubgraph(comm, commsName, commID, nodesKeyFields, RelType.getRelType(indirectRel), 
                relWeightAttribute);
        }
        return comm;
    }

    @Override
    public Graph loadEgoCenteredGraph(final String graphName, final Object nodeKeyValue, final int depth, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig, final Map<String, Object> relsFilters, final boolean directed) 
            throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyListGraph(graphName, manager);
        int boundedDepth = depth;
        Map<RelationshipType, Double> relsConf = processRelsConfig(relsConfig);
        Set<Direction> linksDirections = new HashSet<>();
        linksDirections.add(Direction.OUTGOING);
        // Directed loading follows only outgoing relationships from each node, so nodes that
        // merely point at the center are never reached; undirected loading follows both
        // directions.
        if(!directed) {
            linksDirections.add(Direction.INCOMING);
        }
        Set<Link> alreadyVisitedLinks = new HashSet<>();
        Queue<Long> nextLayerNodesIDs = new LinkedList<>();
        try(Transaction tx = graphDB.beginTx()) {
            Vertex c = loadVertexWithProperty(graphName, nodeKeyValue, nodesAttributes, nodesKeyFields);
            if(c == null) {
                return graph;
            }
            //center vertex
            nextLayerNodesIDs.offer(c.getID());
            // Each pass expands one layer. Depth 0 expands nothing and adds no link, depth 1 loads
            // the center's own relationships, and depth 2 also those of its neighbors. No visited
            // set is kept: a node met again, such as the center reached back through an incoming
            // relationship when undirected, is expanded again in the next layer. A node reached
            // through several relationships is queued once per relationship, and
            // alreadyVisitedLinks keeps these repeats from adding a link twice.
            for(; boundedDepth > 0; boundedDepth--) {
                // The layer is copied before the shared queue is cleared, so neighbors found while
                // expanding it are queued for the next layer only.
                Queue<Long> currentLayerNodesIDs = new LinkedList<>(nextLayerNodesIDs);
                nextLayerNodesIDs.clear();
                while(!currentLayerNodesIDs.isEmpty()) {
                    Long nID = currentLayerNodesIDs.poll();
                    Node n = mcGraphDB.getNodeByUID(graphName, nID);
                    Vertex u = new HashIDVertex(nID);
                    Neo4jTools.getAndAddNodeAttributes(n, nodesAttributes, nodesKeyFields, u);
                    //BFS: neighbors of the current layer form the next layer
                    relsConf.entrySet().stream().forEach((wReltype) -> {
                        linksDirections.stream().forEach((linkDir) -> {
                            for(Relationship rel : n.getRelationships(wReltype.getKey(), linkDir)) {
                                if(!Neo4jTools.contradictProperties(rel, relsFilters)) {
                                    // getOtherNode returns the far end whichever way the
                                    // relationship points, so one code path serves both OUTGOING
                                    // and INCOMING.
                                    Node neigh = rel.getOtherNode(n);
                                    //neighbor
                                    long vID = mcGraphDB.getNodeUID(neigh);
                                    //get vertex associated to this neighbor 
                                    nextLayerNodesIDs.offer(vID);
                                    Vertex v = new HashIDVertex(vID);
                                    Neo4jTools.getAndAddNodeAttributes(neigh, nodesAttributes, nodesKeyFields, v);
                                    // The link starts at the current node unless the factor is
                                    // negative; in undirected mode directed is false, so an
                                    // incoming relationship is also stored as an undirected link.
                                    constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, wReltype.getValue(), 
                                        relWeightAttribute, directed);
                                }
                            }
                        });
                    });
                    if(!manager.verifyGraphStatus(graphName)) {
                        throw new InterruptedGraphLoadingException(graphName);
                    }
                }
            }
            tx.success();
        }
        return graph;
    }

    @Override
    public Graph loadEgoCenteredGraph(final String graphName, final Object nodeKeyValue, final int depth, 
            final List<String> nodesKeyFields, final List<String> relationships, final String relWeightAttribute, 
            final boolean directed) throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyLinksListGraph(graphName, manager);
        int boundedDepth = depth;
        Set<Direction> linksDirections = new HashSet<>();
        linksDirections.add(Direction.OUTGOING);
        if(!directed) {
            linksDirections.add(Direction.INCOMING);
        }
        Set<Link> alreadyVisitedLinks = new HashSet<>();
        Queue<Long> nextLayerNodesIDs = new LinkedList<>();
        try(Transaction tx = graphDB.beginTx()) {
            Vertex c = loadVertexWithProperty(graphName, nodeKeyValue, nodesKeyFields);
            if(c == null) {
                return graph;
            }
            //center vertex
            nextLayerNodesIDs.offer(c.getID());
            for(; boundedDepth > 0; boundedDepth--) {
                Queue<Long> currentLayerNodesIDs = new LinkedList<>(nextLayerNodesIDs);
                nextLayerNodesIDs.clear();
                while(!currentLayerNodesIDs.isEmpty()) {
                    Long nID = currentLayerNodesIDs.poll();
                    Node n = mcGraphDB.getNodeByUID(graphName, nID);
                    Vertex u = new HashNameVertex(nID);
                    Neo4jTools.getAndAddNodeAttributes(n, (List) n.getPropertyKeys(), nodesKeyFields, u);
                    //BFS: neighbors of the current layer form the next layer
                    for(String relationship : relationships) {
                        for(Direction linkDir : linksDirections) {
                            for(Relationship rel : n.getRelationships(RelType.getRelType(relationship), linkDir)) {
                                Node neigh = rel.getOtherNode(n);
                                //neighbor
                                long vID = mcGraphDB.getNodeUID(neigh);
                                //get vertex associated to this neighbor 
                                nextLayerNodesIDs.offer(vID);
                                Vertex v = new HashNameVertex(vID);
                                Neo4jTools.getAndAddNodeAttributes(neigh, (List) neigh.getPropertyKeys(), nodesKeyFields, v);
                                // linkDir, not a factor, orients the link, so incoming
                                // relationships keep their stored direction.
                                constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, relWeightAttribute, relationship, 
                                        linkDir);
                            }
                            // Here the status is checked after each relationship name and
                            // direction, rather than once per node.
                            if(!manager.verifyGraphStatus(graphName)) {
                                throw new InterruptedGraphLoadingException(graphName);
                            }
                        }
                    }
                }
            }
            tx.success();
        }
        return graph;
    }

    @Override
    public Graph loadGraphOfCommunities(final String commsName, final long date) throws InterruptedGraphLoadingException {
        //configuration
        Map<RelationshipType, Double> commsRelsConfig = new HashMap<>();
        // A factor of 1 keeps the weights as stored and the links in their stored direction.
        commsRelsConfig.put(RelType.LINKED_WITH_COMM, 1d);
        //attributes of comms
        List<String> commsAttributes = new ArrayList<>();
        commsAttributes.add("MC_tech_type");
        commsAttributes.add("density");
        commsAttributes.add("comm_id");
        commsAttributes.add("size");
        commsAttributes.add("name");
        commsAttributes.add("analysis_date");
        //filter of relationships there (only for date)
        Map<String, Object> relsFilters = new HashMap<>();
        // A date of 0 means no filter, so community links of every analysis date are loaded.
        if(date != 0l) {
            relsFilters.put("MC_tech_analysis_date", date);
        }
        //load of comms
        Graph comms = new AdjacencyListGraph(commsName, manager);
        // No key fields, weights read from the weight property, undirected links, and communities
        // without links kept.
        constructGraph(comms, Neo4jTools.constructGraphLabel(commsName), commsAttributes, new ArrayList<>(), "weight", 
            commsRelsConfig, relsFilters, false, true); 
        return comms;
    }

    //Implementations of TargetedGraphLoading
    @Override
    public Set<Vertex> loadIndirectNeighbors(final String graphName, final Object nodeKeyValue, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, 
            final Collection<String> relationships) throws InterruptedGraphLoadingException {
        //vertices sharing a connector node with the targeted vertex
        Set<Vertex> indirectNeighbors = new HashSet<>();
        //loading of targeted vertex
        Vertex src = loadVertexWithProperty(graphName, nodeKeyValue, nodesAttributes, nodesKeyFields);
        if(src == null) {
            return indirectNeighbors;
        }
        // The source vertex is loaded in its own transactions before this one opens.
        try(Transaction tx = graphDB.beginTx()) {
            Node n = mcGraphDB.getNodeByUID(graphName, src.getID());
            //begin of construction
            relationships.forEach((relType) -> {
                // Connectors are the end nodes of the source's outgoing relationships of this
                // type; the set visits a connector once even when several relationships reach it.
                Set<Node> connectors = new HashSet<>();
                for(Relationship rel : n.getRelationships(RelType.getRelType(relType), Direction.OUTGOING)) {
                    connectors.add(rel.getOtherNode(n));
                }
                connectors.forEach((connector) -> {
                    //connector's neighbors through the same relationship type
                    for(Relationship connectorRel : connector.getRelationships(RelType.getRelType(relType), Direction.INCOMING)) {
                        //treat this new neighbor
                        Node indirectNeigh = connectorRel.getOtherNode(connector);
                        // The source itself points into each connector, so a vertex for it is also
                        // built here and added to the result.
                        Vertex indirectNeighbor = new HashIDVertex(mcGraphDB.getNodeUID(indirectNeigh));
                        Neo4jTools.getAndAddNodeAttributes(indirectNeigh, nodesAttributes, nodesKeyFields, indirectNeighbor);
                        indirectNeighbors.add(indirectNeighbor);
                    }
                });
            });
            tx.success();
        }
        
        return indirectNeighbors;
    }

    @Override
    public Graph loadInputGraph(final String graphName, final List<String> nodesAttributes, 
            final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig, final Map<String, Object> relsFilters, final boolean directed, 
            final boolean loadIsolated) throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyListGraph(graphName, manager);
        Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
        constructGraph(graph, graphLabel, nodesAttributes, nodesKeyFields, relWeightAttribute, 
                processRelsConfig(relsConfig), relsFilters, directed, loadIsolated);
        return graph;
    }

    @Override
    public Graph loadInputGraph(final String graphName, final List<String> nodesKeyFields, 
            final List<String> relationships, final String relWeightAttribute) throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyLinksListGraph(graphName, manager);
        Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
        for(String relationship : relationships) {
            // Each relationship name triggers its own scan of the labelled nodes in its own
            // transaction; the links of every pass accumulate in the same graph.
            constructGraph(graph, graphLabel, nodesKeyFields, RelType.getRelType(relationship), relWeightAttribute);
        }
        return graph;
    }

    @Override
    public Graph loadNeighborhoodGraph(final String graphName, final Object nodeKeyValue, final int distance, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields, final String relWeightAttribute, 
            final Map<String, Object> relsConfig, final Map<String, Object> relsFilters, final boolean directed) 
            throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyListGraph(graphName, manager);
        int boundedDistance = distance;
        Map<RelationshipType, Double> relsConf = processRelsConfig(relsConfig);
        Set<Direction> linksDirections = new HashSet<>();
        linksDirections.add(Direction.OUTGOING);
        if(!directed) {
            linksDirections.add(Direction.INCOMING);
        }
        Set<Link> alreadyVisitedLinks = new HashSet<>();
        Queue<Long> nextLayerNodesIDs = new LinkedList<>();
        // Holds the neighbors found while expanding the current layer, keyed by node UID. The
        // second pass only links pairs whose two ends are both in this map.
        Map<Long, Vertex> nextNeighbors = new HashMap<>();
        try(Transaction tx = graphDB.beginTx()) {
            Vertex c = loadVertexWithProperty(graphName, nodeKeyValue, nodesAttributes, nodesKeyFields);
            if(c == null) {
                return graph;
            }
            //center vertex
            nextLayerNodesIDs.offer(c.getID());
            // Same layering as loadEgoCenteredGraph, plus a second pass per layer that links
            // neighbors of that layer to each other. With distance 1, the center's neighbors are
            // first linked to the center, then to one another, and the center is removed at the
            // end, leaving only the neighbors and their mutual links.
            for(; boundedDistance > 0; boundedDistance--) {
                Queue<Long> currentLayerNodesIDs = new LinkedList<>(nextLayerNodesIDs);
                nextLayerNodesIDs.clear();
                // Cleared at the start of every layer so the intra-layer pass never links nodes
                // found in different layers; those links come only from the expansion pass.
                nextNeighbors.clear();
                while(!currentLayerNodesIDs.isEmpty()) {
                    Long nID = currentLayerNodesIDs.poll();
                    Node n = mcGraphDB.getNodeByUID(graphName, nID);
                    Vertex u = new HashIDVertex(nID);
                    Neo4jTools.getAndAddNodeAttributes(n, nodesAttributes, nodesKeyFields, u);
                    //BFS: neighbors of the current layer form the next layer
                    relsConf.entrySet().stream().forEach((wReltype) -> {
                        linksDirections.stream().forEach((linkDir) -> {
                            for(Relationship rel : n.getRelationships(wReltype.getKey(), linkDir)) {
                                if(!Neo4jTools.contradictProperties(rel, relsFilters)) {
                                    Node neigh = rel.getOtherNode(n);
                                    long vID = mcGraphDB.getNodeUID(neigh);
                                    nextLayerNodesIDs.offer(vID);
                                    Vertex v = new HashIDVertex(vID);
                                    Neo4jTools.getAndAddNodeAttributes(neigh, nodesAttributes, nodesKeyFields, v);
                                    // A neighbor reached through several relationships keeps the
                                    // last vertex built for it.
                                    nextNeighbors.put(vID, v);
                                    constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, wReltype.getValue(), 
                                            relWeightAttribute, directed);
                                }
                            }
                        });
                    });
                    if(!manager.verifyGraphStatus(graphName)) {
                        throw new InterruptedGraphLoadingException(graphName);
                    }
                }
                //compute links between newly encountered neighbors of a same layer in terms of distance from center
                for(Map.Entry<Long, Vertex> neighbor : nextNeighbors.entrySet()) {
                    long neighID = neighbor.getKey();
                    Node n = mcGraphDB.getNodeByUID(graphName, neighID);
                    Vertex u = neighbor.getValue();
                    //treat same links as previously (1st level lookup)
                    relsConf.entrySet().stream().forEach((wReltype) -> {
                        linksDirections.stream().forEach((linkDir) -> {
                            for(Relationship rel : n.getRelationships(wReltype.getKey(), linkDir)) {
                                //verify if other node belongs to same layer, and add link if it is the case
                                if(!Neo4jTools.contradictProperties(rel, relsFilters)) {
                                    Node neigh = rel.getOtherNode(n);
                                    long vID = mcGraphDB.getNodeUID(neigh);
                                    // Only relationships whose other end was also found in this
                                    // layer are kept; links back to the previous layer were
                                    // already added during expansion.
                                    if(nextNeighbors.containsKey(vID)) {
                                        Vertex v = nextNeighbors.get(vID);
                                        // The shared alreadyVisitedLinks set drops a link already
                                        // added during expansion, and the same relationship seen
                                        // from both of its ends.
                                        constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, wReltype.getValue(), 
                                                relWeightAttribute, directed);
                                    }
                                }
                            }
                        });
                    });
                    if(!manager.verifyGraphStatus(graphName)) {
                        throw new InterruptedGraphLoadingException(graphName);
                    }
                }
            }
            //remove center vertex
            graph.removeVertex(c);
            tx.success();
        }
        return graph;
    }

    @Override
    public Graph loadNeighborhoodGraph(final String graphName, final Object nodeKeyValue, final int distance, 
            final List<String> nodesKeyFields, final List<String> relationships, 
            final String relWeightAttribute, final boolean directed) throws InterruptedGraphLoadingException {
        Graph graph = new AdjacencyLinksListGraph(graphName, manager);
        int boundedDistance = distance;
        Set<Direction> linksDirections = new HashSet<>();
        linksDirections.add(Direction.OUTGOING);
        if(!directed) {
            linksDirections.add(Direction.INCOMING);
        }
        Set<Link> alreadyVisitedLinks = new HashSet<>();
        Queue<Long> nextLayerNodesIDs = new LinkedList<>();
        Map<Long, Vertex> nextNeighbors = new HashMap<>();
        try(Transaction tx = graphDB.beginTx()) {
            Vertex c = loadVertexWithProperty(graphName, nodeKeyValue, nodesKeyFields);
            if(c == null) {
                return graph;
            }
            //center vertex
            nextLayerNodesIDs.offer(c.getID());
            for(; boundedDistance > 0; boundedDistance--) {
                Queue<Long> currentLayerNodesIDs = new LinkedList<>(nextLayerNodesIDs);
                nextLayerNodesIDs.clear();
                nextNeighbors.clear();
                while(!currentLayerNodesIDs.isEmpty()) {
                    Long nID = currentLayerNodesIDs.poll();
                    Node n = mcGraphDB.getNodeByUID(graphName, nID);
                    Vertex u = new HashNameVertex(nID);
                    Neo4jTools.getAndAddNodeAttributes(n, (List) n.getPropertyKeys(), nodesKeyFields, u);
                    //BFS: neighbors of the current layer form the next layer
                    for(String relationship : relationships) {
                        for(Direction linkDir : linksDirections) {
                            for(Relationship rel : n.getRelationships(RelType.getRelType(relationship), linkDir)) {
                                Node neigh = rel.getOtherNode(n);
                                long vID = mcGraphDB.getNodeUID(neigh);
                                nextLayerNodesIDs.offer(vID);
                                Vertex v = new HashNameVertex(vID);
                                Neo4jTools.getAndAddNodeAttributes(neigh, (List) neigh.getPropertyKeys(), nodesKeyFields, v);
                                nextNeighbors.put(vID, v);
                                constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, relWeightAttribute, relationship, 
                                        linkDir);
                            }
                            if(!manager.verifyGraphStatus(graphName)) {
                                throw new InterruptedGraphLoadingException(graphName);
                            }
                        }
                    }
                }
                //compute links between newly encountered neighbors of a same layer in terms of distance from center
                for(Map.Entry<Long, Vertex> neighbor : nextNeighbors.entrySet()) {
                    long neighID = neighbor.getKey();
                    Node n = mcGraphDB.getNodeByUID(graphName, neighID);
                    Vertex u = neighbor.getValue();
                    //treat same links as previously (1st level lookup)
                    relationships.stream().forEach((relationship) -> {
                        linksDirections.stream().forEach((linkDir) -> {
                            for(Relationship rel : n.getRelationships(RelType.getRelType(relationship), linkDir)) {
                                //verify if other node belongs to same layer, and add link if it is the case
                                Node neigh = rel.getOtherNode(n);
                                long vID = mcGraphDB.getNodeUID(neigh);
                                if(nextNeighbors.containsKey(vID)) {
                                    Vertex v = nextNeighbors.get(vID);
                                    constructAndAddLink(graph, u, v, alreadyVisitedLinks, rel, relWeightAttribute, relationship, 
                                            linkDir);
                                }
                            }
                        });
                    });
                    if(!manager.verifyGraphStatus(graphName)) {
                        throw new InterruptedGraphLoadingException(graphName);
                    }
                }
            }
            //remove center vertex
            graph.removeVertex(c);
            tx.success();
        }
        return graph;
    }

    @Override
    public Vertex loadVertexWithProperty(final String graphName, final Object nodeKeyValue, 
            final List<String> nodesAttributes, final List<String> nodesKeyFields) {
        Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
        Node node = null;
        //search vertex by its key fields
        try(Transaction tx = graphDB.beginTx()) {
            // With no key fields, the name property is used instead; Neo4j's findNode returns null
            // when nothing matches and throws when several nodes match.
            if(nodesKeyFields != null && (!nodesKeyFields.isEmpty())) {
                // Key fields are tried in order and the first field with a match wins; only the
                // first node found for that field is taken.
                for(String nodesKey : nodesKeyFields) {
                    ResourceIterator<Node> foundNodes = graphDB.findNodes(graphLabel, nodesKey, nodeKeyValue);
                    //just 1 is expected to be found
                    if(foundNodes.hasNext()) {
                        node = foundNodes.next();
                        foundNodes.close();
                        break;
                    }
                    // The iterator is closed on both paths so none stays open past the
                    // transaction.
                    foundNodes.close();
                }
            } else {
                //No keys specified? Consider the "name" key
                node = graphDB.findNode(graphLabel, "name", nodeKeyValue);
            }
            tx.success();
        }
        // Returns null when no node matches; otherwise the attributes are read in a second
        // transaction.
        if(node != null) {
            Vertex u = new HashIDVertex(mcGraphDB.getNodeUID(node));
            try(Transaction tx = graphDB.beginTx()) {
                Neo4jTools.getAndAddNodeAttributes(node, nodesAttributes, nodesKeyFields, u);
                tx.success();
            }
            return u;
        }
        return null;
    }

    @Override
    public Vertex loadVertexWithProperty(final String graphName, final Object nodeKeyValue, 
            final List<String> nodesKeyFields) {
        Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
        Node node = null;
        //search vertex by its key fields
        try(Transaction tx = graphDB.beginTx()) {
            if(nodesKeyFields != null && (!nodesKeyFields.isEmpty())) {
                for(String nodesKey : nodesKeyFields) {
                    ResourceIterator<Node> foundNodes = graphDB.findNodes(graphLabel, nodesKey, nodeKeyValue);
                    //just 1 is expected to be found
                    if(foundNodes.hasNext()) {
                        node = foundNodes.next();
                        foundNodes.close();
                        break;
                    }
                    foundNodes.close();
                }
            } else {
                //No keys specified? Consider the "name" key
                node = graphDB.findNode(graphLabel, "name", nodeKeyValue);
            }
            tx.success();
        }
        if(node != null) {
            Vertex u = new HashNameVertex(mcGraphDB.getNodeUID(node));
            try(Transaction tx = graphDB.beginTx()) {
                // Every node property is copied onto the vertex, whatever key fields are passed.
                Neo4jTools.getAndAddNodeAttributes(node, (List) node.getPropertyKeys(), nodesKeyFields, u);
                tx.success();
            }
            return u;
        }
        return null;
    }

    //Processings
    /**
     * Converts passed <code>{@literal Map<String, Object> relationshipsConf}</code> to 
     * real Neo4j <code>{@literal Map<RelationshipType, Double>}</code> for future processings of 
     * targeted Neo4j types.
     * @param relsConf Map mapping names of RelationshipTypes to their factors.
     * @return Map mapping Neo4j RelationshipTypes to real Double values.
     */
    private static Map<RelationshipType, Double> processRelsConfig(final Map<String, Object> relsConf) {
        Map<RelationshipType, Double> relsConfig = new HashMap<>();
        // relsConf must not be null. An empty map gives no relationship types, so the callers then
        // follow no relationship and load no link at all.
        relsConf.entrySet().stream().forEach((relConf) -> {
            // Two names that resolve to the same RelationshipType keep only the factor put last,
            // in the iteration order of the passed map. A negative value survives here and later
            // reverses the links of that type.
            relsConfig.put(RelType.getRelType(relConf.getKey()), GlobalTools.transformWeight(relConf.getValue()));
        });
        return relsConfig;
    }

}
