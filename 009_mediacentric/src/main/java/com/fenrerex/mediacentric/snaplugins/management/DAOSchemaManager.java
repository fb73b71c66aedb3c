package com.fenrerex.mediacentric.snaplugins.management;

import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;

import java.util.function.Consumer;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.schema.ConstraintDefinition;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.graphdb.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema of the graphs in the database. Every call runs in its own
 * transaction and does nothing when the constraint or index is already there.
 * The callers pass the vertex label first, then the property key.
 */
public class DAOSchemaManager implements SchemaManagement
{
    /** Class logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger( DAOSchemaManager.class );

    /** The database holding the graphs. */
    private final GraphDatabaseService graphDB;

    /**
     * Constructor.
     *
     * @param graphDB the database holding the graphs
     */
    public DAOSchemaManager( GraphDatabaseService graphDB )
    {
        this.graphDB = graphDB;
    }

    /** Runs a schema change in its own transaction; a refused change is logged. */
    private void inSchemaTx( String what, Consumer<Schema> change )
    {
        try ( Transaction tx = graphDB.beginTx() )
        {
            change.accept( graphDB.schema() );
            tx.success();
        }
        catch ( RuntimeException schemaExc )
        {
            LOGGER.warn( "Schema change refused (" + what + "): " + schemaExc.getMessage() );
        }
    }

    /** Whether the label has a constraint or an index (uniqueness included) on the key. */
    private static boolean isCovered( Schema schema, Label label, String key )
    {
        for ( IndexDefinition index : schema.getIndexes( label ) )
            for ( String property : index.getPropertyKeys() )
                if ( property.equals( key ) )
                    return true;
        return false;
    }

    @Override
    public void createConstraintOn( String vertexLabel, String key )
    {
        Label label = Neo4jTools.constructGraphLabel( vertexLabel );
        inSchemaTx( "unique " + vertexLabel + "." + key, schema -> {
            for ( ConstraintDefinition constraint : schema.getConstraints( label ) )
                for ( String property : constraint.getPropertyKeys() )
                    if ( property.equals( key ) )
                        return;
            // A plain index on the key would make Neo4j refuse the constraint, which indexes it too.
            for ( IndexDefinition index : schema.getIndexes( label ) )
                if ( !index.isConstraintIndex() && index.getPropertyKeys().iterator().next().equals( key ) )
                    index.drop();
            schema.constraintFor( label ).assertPropertyIsUnique( key ).create();
        } );
    }

    @Override
    public void createIndexOn( String vertexLabel, String key )
    {
        Label label = Neo4jTools.constructGraphLabel( vertexLabel );
        inSchemaTx( "index " + vertexLabel + "." + key, schema -> {
            if ( !isCovered( schema, label, key ) )
                schema.indexFor( label ).on( key ).create();
        } );
    }

    @Override
    public void dropConstraintsOf( String vertexLabel )
    {
        Label label = Neo4jTools.constructGraphLabel( vertexLabel );
        inSchemaTx( "drop constraints of " + vertexLabel,
                    schema -> schema.getConstraints( label ).forEach( ConstraintDefinition::drop ) );
    }

    @Override
    public void dropIndexesOf( String vertexLabel )
    {
        Label label = Neo4jTools.constructGraphLabel( vertexLabel );
        inSchemaTx( "drop indexes of " + vertexLabel, schema -> {
            for ( IndexDefinition index : schema.getIndexes( label ) )
                if ( !index.isConstraintIndex() )
                    index.drop();
        } );
    }
}
