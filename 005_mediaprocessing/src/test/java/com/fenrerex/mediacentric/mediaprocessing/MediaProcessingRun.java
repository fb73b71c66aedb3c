/*
 * Boots the whole media processing program once per test JVM, inside a static initialiser. It
 * first starts an in-memory MongoDB and local HTTP servers for speech recognition, translation,
 * entity extraction and geocoding, each on a port the system picks. Those ports and a temporary
 * root folder are written into a properties file, and the file's path goes into the system
 * property osint.properties.path, which the launcher reads when it builds its Spring contexts. A
 * small English NER model is trained into the root before the boot. Tests reach the running
 * program through CAMEL, bean, send, indexed and notified, and close it with stop.
 */
package com.fenrerex.mediacentric.mediaprocessing;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;

import com.fenrerex.mediacentric.commons.AbstractLauncher;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.stubs.mediaprocessing.GeocoderStandIn;
import com.fenrerex.mediacentric.stubs.mediaprocessing.MsfAsrV6StandIn;
import com.fenrerex.mediacentric.stubs.mediaprocessing.NerStandIn;
import com.fenrerex.mediacentric.stubs.translationsoap.TranslationSoapStandIn;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The media processing booted as its Launcher boots it (commons, coredb and the five mediaprocessing
 * contexts) on test settings: the MariaDB test database, RabbitMQ on localhost, an in-JVM MongoDB, the
 * stand-ins of stubs/mediaprocessing on free ports, and the indexer's endpoint read by the tests
 * (seda:indexer). The tools (ffmpeg, mplayer, tesseract, stubs/mediaprocessing/bin) run for real.
 */
final class MediaProcessingRun {

    /**
     * Temporary folder holding the settings file, the NER model and the repositories; tests create
     * their media folders beneath it and relativize exposed paths against it.
     */
    static final Path ROOT;
    /**
     * Camel context taken from the booted Spring context; it is set only once the boot has
     * succeeded.
     */
    static final CamelContext CAMEL;
    /**
     * Port of the program's own web service, passed as mediaprocessing.ws.port; tests call the
     * image metadata endpoint on it.
     */
    static final int WS_PORT;
    /** The Ralrozo v8 REST stand-in (handing the words on to the v7 SOAP one). */
    static final int REST_PORT;
    /**
     * One launcher for the class: the static block boots it, and bean and stop reach its
     * application context.
     */
    private static final AbstractLauncher LAUNCHER = new Launcher();

    static {
        // Any failure is rethrown as an IllegalStateException, so the class fails to initialise
        // and every test that touches it fails.
        try {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            // bind() with no address takes a free local port, whose number goes into mongodb.uri
            // below.
            InetSocketAddress mongoAddress = mongo.bind();
            ROOT = Files.createTempDirectory("mediaprocessing");
            // Resolved against the working directory, so the tests must run from the module folder
            // for ../stubs to exist; the peopleid and gcap commands are taken from this folder.
            Path bin = Path.of("../stubs/mediaprocessing/bin").toAbsolutePath().normalize();
            // Port 0, here and in the starts below, lets each server take a free port; the real
            // ports are read back into the settings.
            MsfAsrV6StandIn asr = MsfAsrV6StandIn.start(0, "asr", "secret");
            TranslationSoapStandIn soap = TranslationSoapStandIn.start(0);
            // The REST server is given the SOAP server's /ws address, so a v8 request passes
            // through both; only its port is kept, for the version 8 translator test.
            REST_PORT = com.fenrerex.mediacentric.stubs.mediaprocessing.RalrozoRestStandIn.start(0,
                    URI.create("http://localhost:" + soap.getPort() + "/ws")).getPort();
            NerStandIn ami = NerStandIn.startAmi(0);
            NerStandIn bti = NerStandIn.startBti(0);
            GeocoderStandIn geocoder = GeocoderStandIn.start(0, 5000);
            // A free port for the web service is found by opening and closing a socket on port 0;
            // nothing reserves it between here and the program binding it.
            try (ServerSocket socket = new ServerSocket(0)) {
                WS_PORT = socket.getLocalPort();
            }
            Path settings = ROOT.resolve("test.properties");
            // Indexed references reuse an argument: %2$s is the root for the three repository
            // paths, %6$d the bti port for both bti URIs, and %8$s the bin folder for both
            // commands. The nine arguments must follow the order in which each plain % first
            // appears. indexer.uri=seda:indexer keeps indexed documents inside the JVM, where
            // indexed reads them.
            Files.writeString(settings, """
                    mongodb.uri=mongodb://localhost:%d
                    coredb.jdbc.url=jdbc:mariadb://localhost:3306/mediacentric_test
                    coredb.jdbc.user=mediacentric
                    coredb.jdbc.password=mediacentric
                    local.base.repository=%s/
                    mongodb.database=mediaprocessingtest
                    local.path.repository=%2$s/repository
                    img.repository=%2$s/img/
                    indexer.uri=seda:indexer
                    asr.version=v6
                    asr.v6.url=http://localhost:%d
                    asr.username=asr
                    asr.password=secret
                    asr.supportedLanguages=eng,fre
                    asr.polling.period=300
                    version.translation=v7
                    host.translation=localhost
                    port.translation=%d
                    lang.translation=fre-eng
                    text.entities.uri.ami=http://localhost:%d/ner
                    text.entities.uri.bti=http://localhost:%d/flair
                    text.entities.uri.bti.shortTexts=http://localhost:%6$d/flair
                    text.entities.lang=eng:ami fre:bti
                    text.entities.shortTexts.lang=eng:ami fre:bti
                    text.extractor.matchCyberEntities=true
                    locationIQ.url=http://localhost:%d/v1/search.php
                    locationIQ.apikey=test
                    peopleid.cmd=%s/peopleid
                    gcap.cmd=%8$s/gcap
                    mediaprocessing.ws.port=%d
                    """.formatted(mongoAddress.getPort(), ROOT, asr.getPort(), soap.getPort(), ami.getPort(), bti.getPort(),
                    geocoder.getPort(), bin, WS_PORT));
            // Set before the launcher builds its properties context, which reads the file path
            // from this property.
            System.setProperty("osint.properties.path", settings.toString());
            // Placed under ROOT, which local.base.repository points to, before the program boots.
            englishNerModel(ROOT.resolve("mediacentric/models/namedentityrecognition/stanford/models"));
            // The commons and coredb contexts are found with classpath* and the five processing
            // contexts at plain classpath locations; the context built from the properties file is
            // passed as the second argument.
            LAUNCHER.setApplicationContext(new String[] {"classpath*:spring/commons-context.xml",
                    "classpath*:spring/coredb-context.xml", "spring/audioprocessing-context.xml",
                    "spring/imageprocessing-context.xml", "spring/mediaview-context.xml",
                    "spring/textprocessing-context.xml", "spring/videoprocessing-context.xml"},
                    LAUNCHER.getPropertiesApplicationContext("osint.properties.path"));
            LAUNCHER.boot();
            // Looked up by type, so the booted contexts must hold a single CamelContext bean.
            CAMEL = LAUNCHER.getApplicationContext().getBean(CamelContext.class);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private MediaProcessingRun() {
    }

    /** A small English CRF model (persons, locations, organisations) where StanfordNER reads its model. */
    private static void englishNerModel(Path dir) throws Exception {
        Files.createDirectories(dir);
        StringBuilder train = new StringBuilder();
        String[][] sentences = {{"Angela/PERSON", "Merkel/PERSON", "visited/O", "Paris/LOCATION", "today/O"},
            {"John/PERSON", "Smith/PERSON", "works/O", "for/O", "Google/ORGANIZATION", "in/O", "London/LOCATION"},
            {"The/O", "United/ORGANIZATION", "Nations/ORGANIZATION", "met/O", "in/O", "Berlin/LOCATION"},
            {"Mary/PERSON", "flew/O", "to/O", "Madrid/LOCATION", "with/O", "Peter/PERSON"}};
        // The four tagged sentences are written five times, giving twenty training sentences.
        for (int i = 0; i < 5; i++) {
            for (String[] sentence : sentences) {
                for (String token : sentence) {
                    // Each token becomes one line of word, tab and tag, matching
                    // map=word=0,answer=1 below; the blank line appended after each sentence
                    // separates sentences in this column format.
                    train.append(token.replace('/', '\t')).append('\n');
                }
                train.append('\n');
            }
        }
        Path trainFile = dir.resolve("train.tsv");
        Files.writeString(trainFile, train);
        java.util.Properties props = new java.util.Properties();
        props.setProperty("trainFile", trainFile.toString());
        props.setProperty("map", "word=0,answer=1");
        for (String flag : new String[] {"useClassFeature", "useWord", "useNGrams", "noMidNGrams", "usePrev", "useNext",
            "useSequences", "usePrevSequences", "useTypeSeqs", "useTypeSeqs2", "useTypeySequences"}) {
            props.setProperty(flag, "true");
        }
        props.setProperty("maxNGramLeng", "6");
        props.setProperty("wordShape", "chris2useLC");
        edu.stanford.nlp.ie.crf.CRFClassifier<edu.stanford.nlp.ling.CoreLabel> crf =
                new edu.stanford.nlp.ie.crf.CRFClassifier<>(props);
        crf.train();
        // The trained classifier is written into dir under this file name.
        crf.serializeClassifier(dir.resolve("english.conll.4class.distsim.crf.ser.gz").toString());
    }

    /**
     * Looks a bean up by name in the booted context; the caller casts it.
     */
    static Object bean(String name) {
        return LAUNCHER.getApplicationContext().getBean(name);
    }

    /** Sends a document to the logical endpoint name as the other parts do. */
    static void send(String name, Map<String, Object> headers) {
        // prepareEndpoint(false, name) turns the logical name into the program's endpoint URI. The
        // send is one-way with an empty body, so all document data travels in the headers, copied
        // into a mutable HashMap.
        CAMEL.createProducerTemplate().sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, name), ExchangePattern.InOnly,
                "", new HashMap<>(headers));
    }

    /** The headers of the next document sent to the indexer for the uid (fails after 60 s). */
    static Map<String, Object> indexed(String uid) {
        // Deadline of 60 s; each receive waits at most 1 s, so the loop ends after about 61 s at
        // worst.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Exchanges for other uids are taken off the queue and dropped. A test must therefore
            // wait for its documents in the order they arrive, and a later call cannot see them
            // again.
            Exchange exchange = CAMEL.createConsumerTemplate().receive("seda:indexer", 1000);
            // A null exchange means 1 s passed with nothing queued.
            if (exchange != null && uid.equals(exchange.getIn().getHeader("mc_doc_uid"))) {
                return exchange.getIn().getHeaders();
            }
        }
        throw new AssertionError("document " + uid + " not indexed");
    }

    /** The headers of the next user notification about the document uid (fails after 60 s). */
    static Map<String, Object> notified(String uid) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // One consumer serves the whole wait, and it is stopped in finally whether a notification
        // is found or the time runs out.
        org.apache.camel.ConsumerTemplate consumer = CAMEL.createConsumerTemplate();
        try {
            while (System.currentTimeMillis() < end) {
                // The queue name comes from NotificationProcessor, so this reads the endpoint the
                // program notifies on.
                Exchange exchange = consumer.receive(
                        com.fenrerex.mediacentric.commons.processor.NotificationProcessor.getNOTIFIER_QUEUE(), 1000);
                if (exchange != null && uid.equals(exchange.getIn().getHeader("notif_doc_uid"))) {
                    return exchange.getIn().getHeaders();
                }
            }
        } finally {
            consumer.stop();
        }
        throw new AssertionError("no notification about " + uid);
    }

    static void stop() {
        // Closes the booted Spring context; the Mongo and HTTP servers started in the static block
        // are left running.
        LAUNCHER.getApplicationContext().close();
    }
}
