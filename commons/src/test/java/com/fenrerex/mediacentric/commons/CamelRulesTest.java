/*
 * Three checks of the shared Camel helpers: RabbitMQ endpoint URIs built from settings, answer
 * messages built from flags and carried through an AbstractMediacentricProcessor, and
 * ApplicationProperties fields and repository path mapping. settings writes a properties file into
 * the per-test temp directory and installs it in the ApplicationProperties singleton, so each test
 * that calls it replaces whatever an earlier test loaded.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

class CamelRulesTest {

    @TempDir
    Path dir;

    private void settings(String content) throws Exception {
        Path file = dir.resolve("app.properties");
        Files.writeString(file, content);
        ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of(file.toString())));
    }

    @Test
    void endpointNameBecomesRabbitDestinationFromSettings() throws Exception {
        // The password holds '&', so the expected URI wraps it in RAW(...) to keep it one value,
        // and the "/" vhost is encoded as %2F.
        settings("rabbitmq.host=127.0.0.1\nrabbitmq.port=5673\nrabbitmq.username=bob\nrabbitmq.password=p&w\n"
                + "rabbitmq.virtual-host=/\n");
        // With false, the name gives the exchange, the routing key <name>_key and the queue
        // <name>_queue.
        assertEquals("rabbitmq:external_storage_error?hostname=127.0.0.1&portNumber=5673&username=bob&password=RAW(p&w)&vhost=%2F"
                + "&exchangeType=direct&durable=true&autoDelete=false&bridgeEndpoint=true&routingKey=external_storage_error_key"
                + "&queue=external_storage_error_queue", CamelUtils.prepareEndpoint(false, "external_storage_error"));
        // With true, the given routing key is used, queue declare and bind are skipped, and no
        // queue parameter is written.
        String exchangeOnly = CamelUtils.prepareEndpoint(true, "social_irc_client", "bot42");
        assertTrue(exchangeOnly.startsWith("rabbitmq:social_irc_client?") && exchangeOnly.contains("&routingKey=bot42")
                && exchangeOnly.endsWith("&skipQueueDeclare=true&skipQueueBind=true"), exchangeOnly);
        assertFalse(exchangeOnly.contains("queue="));
    }

    @Test
    void answerCopiesWhatTheFlagsAskAndBecomesTheOutMessage() throws Exception {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setHeader("mc_doc_uid", "u1");
        exchange.getIn().setHeader("CamelFileName", "a.txt");
        exchange.getIn().setBody("content");

        // With these flags, only the mc_-prefixed header is copied and the body is left out.
        AnswerMessageWrapper onlyMc = CamelUtils.prepareAnswer(exchange, true, false, true, false);
        assertEquals(Map.of("mc_doc_uid", "u1"), Map.copyOf(onlyMc.getHeaders()));
        assertNull(onlyMc.getBody());

        Exchange second = new DefaultExchange(new DefaultCamelContext());
        // feed id is stored as the String "12" to show that the wrapper converts it on read.
        second.getIn().setHeaders(Map.of("mc_doc_feed_id", "12", "mc_doc_url", List.of("http://a", "http://b"), "x", 1));
        second.getIn().setBody("in body");
        final ReadOnlyExchangeWrapper[] seen = new ReadOnlyExchangeWrapper[1];
        // process(Exchange) builds the answer with prepareAnswer, then calls process(wrapper,
        // answer); the answer becomes the out message.
        new AbstractMediacentricProcessor() {
            @Override
            protected AnswerMessageWrapper prepareAnswer(Exchange pExchange) {
                return CamelUtils.prepareAnswer(pExchange, true, true, true, true);
            }

            @Override
            public void process(ReadOnlyExchangeWrapper pExchange, AnswerMessageWrapper answer) {
                seen[0] = pExchange;
                assertEquals(Integer.valueOf(12), pExchange.getIn().getHeader("mc_doc_feed_id", Integer.class));
                // A missing header yields the given default.
                assertEquals("none", pExchange.getIn().getHeader("mc_doc_lang", "none", String.class));
                assertEquals(List.of("http://a", "http://b"), answer.getHeaderAsList("mc_doc_url", String.class));
                // A single value comes back as a one-element list.
                assertEquals(List.of(12), answer.getHeaderAsList("mc_doc_feed_id", Integer.class));
                answer.setHeader("mc_doc_valid", true);
                answer.setBody("out body");
            }
        }.process(second);
        // The processor saw the in body unchanged, while its answer body went to the out message.
        assertEquals("in body", seen[0].getIn().getBody());
        assertEquals("out body", second.getOut().getBody());
        assertEquals(Boolean.TRUE, second.getOut().getHeader("mc_doc_valid"));
        // The unprefixed header "x" is also copied when all four flags are true.
        assertEquals(1, second.getOut().getHeader("x"));

        AnswerMessageWrapper answer = AnswerMessageWrapper.create(second.getOut());
        // setHeaders replaces every header; it does not merge them.
        answer.setHeaders(Map.of("only", "this"));
        assertEquals(Map.of("only", "this"), Map.copyOf(answer.getHeaders()));
        // "mc_doc_" is stripped once, turning "mc_doc_doc_uid" into "doc_uid", while "mc_tech_x"
        // is left as it is with these flags.
        assertEquals("doc_uid", CamelUtils.cleanKeyPrefix("mc_doc_doc_uid", true, false));
        assertEquals("mc_tech_x", CamelUtils.cleanKeyPrefix("mc_tech_x", true, false));
        assertSame(second.getContext(), seen[0].getContext());
    }

    @Test
    void settingsFillFieldsAndExposedPathsFollowTheRepositoryBase() throws Exception {
        settings("local.base.repository=/data/repo\ndisk.usage.uri=direct:disk\nvalue.with.commas=a,b,c\n");
        ApplicationProperties props = ApplicationProperties.getInstance();
        // The field is filled from disk.usage.uri, and IMPORT_REPOSITORY stays null because no
        // setting for it is given.
        assertEquals("direct:disk", props.DISK_USAGE_URI);
        assertNull(props.IMPORT_REPOSITORY);
        // A value containing commas is returned whole, not split.
        assertEquals("a,b,c", props.getProperty("value.with.commas"));
        assertEquals("dflt", props.getProperty("missing", "dflt"));
        // The exposed path is the local path with local.base.repository removed, and getLocalPath
        // maps it back.
        assertEquals("/feed/1/a.mp4", com.fenrerex.mediacentric.commons.io.PathUtils.getExposedPath(new File("/data/repo/feed/1/a.mp4")));
        assertEquals(new File("/data/repo/feed/1/a.mp4"), com.fenrerex.mediacentric.commons.io.PathUtils.getLocalPath("/feed/1/a.mp4"));
    }
}
