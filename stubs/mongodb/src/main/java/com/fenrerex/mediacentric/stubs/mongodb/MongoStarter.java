package com.fenrerex.mediacentric.stubs.mongodb;

import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starter of the MongoDB host the programs use (settings mongodb.uri): the served package
 * mongo-java-server with its in-memory backend, on localhost and the port given as first argument
 * (27017 by default). Runs until the process is stopped.
 */
public final class MongoStarter {

    private MongoStarter() {
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB (mongo-java-server) listening on localhost:" + port);
        new CountDownLatch(1).await();
    }
}
