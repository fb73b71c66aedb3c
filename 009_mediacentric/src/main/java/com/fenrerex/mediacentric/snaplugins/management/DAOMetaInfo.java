package com.fenrerex.mediacentric.snaplugins.management;

import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;

/**
 * Graphs' meta-information kept in the database: one node labelled
 * <code>graphs_metadata</code> per graph, holding <code>graph_name</code>,
 * <code>status</code> and the other meta-data of the graph.
 */
public class DAOMetaInfo implements MetaInfoManagement
{
    /** Label of the meta-information nodes. */
    private static final Label METADATA = Neo4jTools.constructGraphLabel( "graphs_metadata" );

    /** Status prefix of the running analyses. */
    private static final String ONGOING = "ongoing_";

    /** The database holding the graphs. */
    private final GraphDatabaseService graphDB;

    /**
     * Constructor.
     *
     * @param graphDB the database holding the graphs and their meta-information
     */
    public DAOMetaInfo( GraphDatabaseService graphDB )
    {
        this.graphDB = graphDB;
    }

    /** The meta-information node of a graph, or null. */
    private Node findGraphNode( String graphName )
    {
        return graphDB.findNode( METADATA, "graph_name", graphName );
    }

    /** Creates the meta-information node of a graph. */
    private Node createGraphNode( String graphName )
    {
        Node node = graphDB.createNode( METADATA );
        node.setProperty( "graph_name", graphName );
        return node;
    }

    /**
     * Creates the meta-information of a new graph: the given properties, a
     * creation date (now unless given) and the status "ongoing_creation"
     * unless one is given.
     */
    @Override
    public boolean createGraphInfo( String graphName, Map<String, Object> graphInfo )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            boolean created = findGraphNode( graphName ) == null;
            if ( created )
            {
                Map<String, Object> info = new HashMap<>( graphInfo );
                info.putIfAbsent( "status", "ongoing_creation" );
                info.putIfAbsent( "creation_date", new Date() );
                info.remove( "graph_name" );
                Neo4jTools.setProperties( createGraphNode( graphName ), info, "creation_date" );
            }
            tx.success();
            return created;
        }
    }

    @Override
    public boolean deleteGraphInfo( String graphName )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            Node node = findGraphNode( graphName );
            if ( node != null )
            {
                node.getRelationships().forEach( rel -> rel.delete() );
                node.delete();
            }
            tx.success();
            return node != null;
        }
    }

    /**
     * Returns the meta-information of a graph, an empty map if it has none.
     */
    @Override
    public Map<String, Object> getGraphInfo( String graphName )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            Node node = findGraphNode( graphName );
            Map<String, Object> info = node == null ? new HashMap<>() : new HashMap<>( node.getAllProperties() );
            tx.success();
            return info;
        }
    }

    /**
     * Sets the status of a graph, adding its meta-information node when it has
     * none. Starting an analysis ("ongoing_..." status) is forbidden while
     * another analysis of the graph is running, or once its processing has been
     * canceled or has failed (until it is set ready or constructed again).
     */
    @Override
    public boolean modifyGraphStatusOrAddMeta( String graphName, String newGraphStatus )
        throws ForbiddenGraphProcessingException
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            Node node = findGraphNode( graphName );
            if ( node == null )
                node = createGraphNode( graphName );
            else
            {
                tx.acquireWriteLock( node );
                String status = (String) node.getProperty( "status", "" );
                boolean busy = status.startsWith( ONGOING ) && !status.equals( "ongoing_creation" );
                if ( newGraphStatus.startsWith( ONGOING ) && (busy || status.equals( "canceled_processing" )
                    || status.equals( "error_processing" )) )
                {
                    tx.success();
                    throw new ForbiddenGraphProcessingException( "The graph " + graphName
                        + " cannot be processed while its status is " + status );
                }
            }
            node.setProperty( "status", newGraphStatus );
            tx.success();
            return true;
        }
    }

    @Override
    public boolean removeAnalysisDate( String graphName )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            Node node = findGraphNode( graphName );
            if ( node != null )
                Neo4jTools.removeDate( node, "analysis_date" );
            tx.success();
            return node != null;
        }
    }

    /**
     * Updates the meta-information of a graph; the field named by the mode is
     * a date (set to now unless given).
     */
    @Override
    public boolean updateGraphInfo( String graphName, Map<String, Object> graphInfo, String mode )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            Node node = findGraphNode( graphName );
            if ( node != null )
            {
                Map<String, Object> info = new HashMap<>( graphInfo );
                info.remove( "graph_name" );
                if ( mode != null )
                    info.putIfAbsent( mode, new Date() );
                Neo4jTools.setProperties( node, info, mode );
            }
            tx.success();
            return node != null;
        }
    }
}
