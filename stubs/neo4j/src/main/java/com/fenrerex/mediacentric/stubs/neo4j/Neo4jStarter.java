/*
 * Starter of a served host: runs a Neo4j 3.5.35 server in this JVM (the in-process server of
 * org.neo4j.test:neo4j-harness) with the 009_mediacentric snaplugins unmanaged extensions mounted,
 * as a Neo4j server does with dbms.unmanaged_extension_classes.
 */
package com.fenrerex.mediacentric.stubs.neo4j;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.neo4j.harness.ServerControls;
import org.neo4j.harness.TestServerBuilders;

/**
 * Settings (system properties): neo4j.mount (extension mount path, default /sna), neo4j.http.port
 * (default 7474), neo4j.dir (server folder, default target/neo4j), sna.queries.dir (saved queries,
 * default under neo4j.dir), sna.export.dir (default export folder, default under neo4j.dir).
 * Needs the JVM flags --add-opens=java.base/java.lang=ALL-UNNAMED
 * --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED.
 */
public final class Neo4jStarter
{
    private Neo4jStarter() {}

    public static void main( String[] args ) throws InterruptedException
    {
        File dir = new File( System.getProperty( "neo4j.dir", "target/neo4j" ) ).getAbsoluteFile();
        if ( System.getProperty( "sna.queries.dir" ) == null )
            System.setProperty( "sna.queries.dir", new File( dir, "sna_queries" ).getPath() + File.separator );
        if ( System.getProperty( "sna.export.dir" ) == null )
            System.setProperty( "sna.export.dir", new File( dir, "import" ).getPath() );
        new File( System.getProperty( "sna.export.dir" ) ).mkdirs();

        String mount = System.getProperty( "neo4j.mount", "/sna" );
        String port = System.getProperty( "neo4j.http.port", "7474" );
        ServerControls server = TestServerBuilders.newInProcessBuilder( dir )
            .withConfig( "dbms.connector.bolt.enabled", "false" )
            .withConfig( "dbms.connector.https.enabled", "false" )
            .withConfig( "dbms.connector.http.listen_address", "127.0.0.1:" + port )
            .withExtension( mount, "com.fenrerex.mediacentric.snaplugins" )
            .newServer();
        Runtime.getRuntime().addShutdownHook( new Thread( server::close ) );
        System.out.println( "Neo4j 3.5 ready: " + server.httpURI().resolve( mount ) );
        new CountDownLatch( 1 ).await();
    }
}
