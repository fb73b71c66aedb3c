package com.fenrerex.mediacentric.coredb.neo4j;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

/**
 * Clients of the graph server, at the URL of the setting neo4j.sna.url (the mount point of 009's
 * extensions, default http://localhost:7474/sna).
 */
public final class Neo4jRequestersFactory {

    private Neo4jRequestersFactory() {
    }

    public static AffiliationsRequester getAffiliationsRequester() {
        return new AffiliationsRequester(
                ApplicationProperties.getInstance().getProperty("neo4j.sna.url", "http://localhost:7474/sna"));
    }
}
