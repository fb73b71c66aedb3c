/*
 * Checks against a local RabbitMQ broker that a notification pushed by a
 * NotificationWebServiceProcessor reaches the core_notifications exchange. Its text arrives as the
 * body, and its summary, severity, component, user id and document uid arrive as notif_* headers.
 * A server-named probe queue bound to that exchange captures what the exchange routes. A second
 * step sends a message to another endpoint while it carries the rabbitmq exchange and routing-key
 * headers of core_notifications, and checks that it lands at that endpoint and not on the probe.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/** Needs the RabbitMQ broker of this machine (localhost:5672, guest/guest). */
class NotificationTest {

    /** A web-service processor that reports what it did as notifications. */
    static class Reporter extends NotificationWebServiceProcessor {
        @Override
        protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
            return CamelUtils.prepareAnswer(exchange, true, true, true, true);
        }

        @Override
        public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
            // The user id comes from mc_tech_user_id, with "" when it is absent; the test sets "7"
            // and expects it back as notif_user_id.
            setUserId(getMCHeader(exchange, "mc_tech_user_id", "", String.class));
            // The test gives nb_docs only in the HTTP query and expects 42 here; when it is absent
            // the body reads "null documents".
            Integer nbDocs = getMCHeader(exchange, "mc_doc_nb_docs", Integer.class);
            // The summary is the query and the body is the count, with a fixed doc uid; the test
            // expects severity "error".
            pushNotifierError(getMCHeader(exchange, "mc_tech_query", String.class), nbDocs + " documents", "uid-1");
        }

        @Override
        protected String getComponent() {
            return "Clustering";
        }
    }

    /**
     * Makes up to 50 tries 100 ms apart, about 5 s, and returns null when nothing came; auto-ack
     * removes the message it returns from the queue.
     */
    private static GetResponse poll(Channel channel, String queue) throws Exception {
        GetResponse response = null;
        for (int i = 0; i < 50 && response == null; i++) {
            response = channel.basicGet(queue, true);
            if (response == null) {
                Thread.sleep(100);
            }
        }
        return response;
    }

    @Test
    void notificationReachesTheCoreNotificationsExchange() throws Exception {
        ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of()));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        // A title unique to each run tells this run's notification apart from any left on the
        // exchange's queues by an earlier run.
        String title = "title-" + UUID.randomUUID();
        CamelContext camel = new DefaultCamelContext();
        camel.start();
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // What the services agent declares; a private queue sees what the exchange routes.
            channel.exchangeDeclare("core_notifications", "direct", true);
            // The no-argument declare makes a server-named, exclusive, auto-delete queue that goes
            // away with the connection.
            String probe = channel.queueDeclare().getQueue();
            channel.queueBind(probe, "core_notifications", "core_notifications_key");

            Exchange exchange = new DefaultExchange(camel);
            exchange.getIn().setHeader("mc_tech_user_id", "7");
            exchange.getIn().setHeader(Exchange.HTTP_QUERY, "query=" + title + "&nb_docs=42");
            new Reporter().process(exchange);

            GetResponse response = poll(channel, probe);
            assertNotNull(response, "no notification on core_notifications");
            assertEquals("42 documents", new String(response.getBody(), StandardCharsets.UTF_8));
            Map<String, Object> headers = response.getProps().getHeaders();
            assertEquals(title, headers.get("notif_summary").toString());
            assertEquals("error", headers.get("notif_severity").toString());
            assertEquals("Clustering", headers.get("notif_component").toString());
            assertEquals("7", headers.get("notif_user_id").toString());
            assertEquals("uid-1", headers.get("notif_doc_uid").toString());
            // A passive declare throws if no queue named core_notifications_queue exists on the
            // broker.
            channel.queueDeclarePassive("core_notifications_queue");

            // A message read from one queue carries its exchange and routing key as headers;
            // sent on to another endpoint name it must reach that one.
            camel.createProducerTemplate().sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "commons_test_next"),
                    "forwarded", Map.of("rabbitmq.EXCHANGE_NAME", "core_notifications",
                            "rabbitmq.ROUTING_KEY", "core_notifications_key", "mc_doc_uid", "u2"));
            // The endpoint's queue is named after it with "_queue", as the cleanup below also
            // uses.
            GetResponse forwarded = poll(channel, "commons_test_next_queue");
            // Deleted before the assertions, so a failed check does not leave them on the broker.
            channel.queueDelete("commons_test_next_queue");
            channel.exchangeDelete("commons_test_next");
            assertNotNull(forwarded, "message went elsewhere");
            assertEquals("forwarded", new String(forwarded.getBody(), StandardCharsets.UTF_8));
            // The probe must stay empty: the endpoint chose the destination, not the copied
            // exchange and routing-key headers.
            assertNull(channel.basicGet(probe, true));
        } finally {
            // Stops Camel even when a step above throws.
            camel.stop();
        }
    }
}
