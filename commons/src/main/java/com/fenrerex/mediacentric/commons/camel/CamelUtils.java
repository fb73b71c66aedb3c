package com.fenrerex.mediacentric.commons.camel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;

/**
 * Camel helpers shared by every processor.
 */
public final class CamelUtils {

    public static final String MC_PREFIX = "mc_";
    public static final String DOC_PREFIX = "mc_doc_";
    public static final String TECH_PREFIX = "mc_tech_";

    private CamelUtils() {
    }

    /**
     * Prepares the answer of a processor: the exchange's out message, filled from the in
     * message as the flags ask.
     *
     * @param copyMcHeaders     copy the platform headers (names starting with {@code mc_})
     * @param copyOtherHeaders  copy every other header (Camel*, component and transport headers)
     * @param copyAttachments   copy the attachments
     * @param copyBody          copy the body
     */
    public static AnswerMessageWrapper prepareAnswer(Exchange exchange, boolean copyMcHeaders, boolean copyOtherHeaders,
            boolean copyAttachments, boolean copyBody) {
        Message in = exchange.getIn();
        Message out = exchange.getOut();
        for (Map.Entry<String, Object> header : in.getHeaders().entrySet()) {
            boolean mc = header.getKey().startsWith(MC_PREFIX);
            if (mc ? copyMcHeaders : copyOtherHeaders) {
                out.setHeader(header.getKey(), header.getValue());
            }
        }
        if (copyAttachments && in.hasAttachments()) {
            out.getAttachments().putAll(in.getAttachments());
        }
        if (copyBody) {
            out.setBody(in.getBody());
        }
        return AnswerMessageWrapper.create(out);
    }

    /**
     * Field name of a header in the document stores (MongoDB, Solr): the header name without
     * its {@code mc_doc_} prefix (first flag) and/or its {@code mc_tech_} prefix (second flag).
     */
    public static String cleanKeyPrefix(String key, boolean removeDocPrefix, boolean removeTechPrefix) {
        if (removeDocPrefix && key.startsWith(DOC_PREFIX)) {
            return key.substring(DOC_PREFIX.length());
        }
        if (removeTechPrefix && key.startsWith(TECH_PREFIX)) {
            return key.substring(TECH_PREFIX.length());
        }
        return key;
    }

    /** See {@link #prepareEndpoint(boolean, String, String)}; the routing key is {@code <name>_key}, the queue {@code <name>_queue}. */
    public static String prepareEndpoint(boolean exchangeOnly, String name) {
        return destination(exchangeOnly, name, name + "_key", name + "_queue");
    }

    /**
     * Camel URI of the RabbitMQ destination of a logical endpoint name and one of its routing keys
     * (e.g. one IRC bot container): the durable direct exchange {@code <name>} with the routing key
     * {@code <routingKey>_key}, and the durable queue {@code <name>_<routingKey>_queue} bound to it. Producers and consumers (routes of the Spring XML) use the same URI, so a
     * message sent before its consumer starts waits in the queue. With {@code exchangeOnly}
     * the URI declares and binds no queue: the message goes to the exchange only, for
     * consumers that bind their own queues (e.g. one per routing key). A producer sends to this
     * destination whatever rabbitmq.EXCHANGE_NAME / rabbitmq.ROUTING_KEY headers the message
     * carries from the queue it was read from.
     * Broker settings: {@code rabbitmq.host} (localhost), {@code rabbitmq.port} (5672),
     * {@code rabbitmq.username}, {@code rabbitmq.password} (guest), {@code rabbitmq.virtual-host} (/).
     */
    public static String prepareEndpoint(boolean exchangeOnly, String name, String routingKey) {
        return destination(exchangeOnly, name, routingKey + "_key", name + "_" + routingKey + "_queue");
    }

    private static String destination(boolean exchangeOnly, String name, String routingKey, String queue) {
        ApplicationProperties props = ApplicationProperties.getInstance();
        StringBuilder uri = new StringBuilder("rabbitmq:").append(name)
                .append("?hostname=").append(props.getProperty("rabbitmq.host", "localhost"))
                .append("&portNumber=").append(props.getProperty("rabbitmq.port", "5672"))
                .append("&username=").append(encode(props.getProperty("rabbitmq.username", "guest")))
                .append("&password=RAW(").append(props.getProperty("rabbitmq.password", "guest")).append(')')
                .append("&vhost=").append(encode(props.getProperty("rabbitmq.virtual-host", "/")))
                .append("&exchangeType=direct&durable=true&autoDelete=false&bridgeEndpoint=true")
                .append("&routingKey=").append(encode(routingKey));
        if (exchangeOnly) {
            uri.append("&skipQueueDeclare=true&skipQueueBind=true");
        } else {
            uri.append("&queue=").append(queue);
        }
        return uri.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** How a value is merged into headers that already hold one. */
    public enum DuplicatesHandling {
        KEEP_EXISTING, OVERWRITE
    }

    /** Headers naming the proxy chosen for a document, so that later steps (other programs) use it too. */
    public static final String PROXY_HOST = "mc_tech_proxy_host";
    public static final String PROXY_PORT = "mc_tech_proxy_port";
    public static final String PROXY_USER = "mc_tech_proxy_user";
    public static final String PROXY_PASSWORD = "mc_tech_proxy_password";

    /** A one-entry header map. */
    public static Map<String, Object> pairToMap(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** Sets the header unless the value is null or empty. */
    public static void safeSetHeader(AnswerMessageWrapper answer, String name, String value) {
        if (value != null && !value.isEmpty()) {
            answer.setHeader(name, value);
        }
    }

    /** Records the proxy in the answer headers (plain text headers, so that they cross the broker). */
    public static void storeHttpProxy(AnswerMessageWrapper answer, HttpProxy proxy) {
        storeHttpProxy(answer.getHeaders(), proxy);
    }

    public static void storeHttpProxy(Map<String, Object> headers, HttpProxy proxy) {
        if (proxy == null || proxy.getProxy_host().isEmpty()) {
            headers.remove(PROXY_HOST);
            headers.remove(PROXY_PORT);
            headers.remove(PROXY_USER);
            headers.remove(PROXY_PASSWORD);
            return;
        }
        headers.put(PROXY_HOST, proxy.getProxy_host());
        headers.put(PROXY_PORT, proxy.getProxy_port());
        headers.put(PROXY_USER, proxy.getProxy_user());
        headers.put(PROXY_PASSWORD, proxy.getProxy_pass());
    }

    /** The proxy recorded by storeHttpProxy in the headers, or null when none was. */
    public static HttpProxy popHttpProxy(Map<String, Object> headers) {
        Object host = headers.get(PROXY_HOST);
        if (host == null || host.toString().isEmpty()) {
            return null;
        }
        return new HttpProxy(host.toString(), text(headers.get(PROXY_PORT)), text(headers.get(PROXY_USER)),
                text(headers.get(PROXY_PASSWORD)), null);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
