/*
 * Round-trips one message through a rabbitmq endpoint on the local broker, served by
 * MCRabbitMQComponent, with a route that copies what it consumes to a seda queue. It then checks
 * how header values of several Java types come out: a List and an Integer as sent, a Set as a
 * List, and a Path as its string. The cleanup removes the queue and exchange that the endpoint
 * created.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCRabbitMQComponent;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/** Needs the RabbitMQ broker of this machine (localhost:5672, guest/guest). */
class RabbitHeadersTest {

    @Test
    void listAndOtherHeadersCrossTheBroker() throws Exception {
        ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of()));
        String endpoint = CamelUtils.prepareEndpoint(false, "commons_test_headers");
        CamelContext camel = new DefaultCamelContext();
        // Registered under "rabbitmq", so rabbitmq: URIs in this context are served by this
        // component.
        camel.addComponent("rabbitmq", new MCRabbitMQComponent());
        camel.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from(endpoint).to("seda:received");
            }
        });
        camel.start();
        try {
            camel.createProducerTemplate().sendBodyAndHeaders(endpoint, "doc", Map.of("mc_doc_location",
                    List.of("Paris", "Lyon"), "mc_doc_ip", Set.of("10.0.0.1"), "mc_doc_directory_local_path",
                    Path.of("/data/1"), "mc_doc_feed_id", 12));
            // Waits up to 10 s and gives null on timeout.
            Exchange received = camel.createConsumerTemplate().receive("seda:received", 10000);
            assertNotNull(received, "nothing received");
            Map<String, Object> headers = received.getIn().getHeaders();
            assertEquals(List.of("Paris", "Lyon"), headers.get("mc_doc_location"));
            // The Set arrives as a List.
            assertEquals(List.of("10.0.0.1"), headers.get("mc_doc_ip"));
            assertEquals("/data/1", headers.get("mc_doc_directory_local_path"));
            assertEquals(12, headers.get("mc_doc_feed_id"));
            assertEquals("doc", received.getIn().getBody(String.class));
        } finally {
            camel.stop();
            // A default ConnectionFactory reaches localhost with the guest account.
            try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
                // The queue is named after the endpoint with "_queue" added; it is deleted after
                // Camel stops, once its consumer is gone.
                channel.queueDelete("commons_test_headers_queue");
                channel.exchangeDelete("commons_test_headers");
            }
        }
    }
}
