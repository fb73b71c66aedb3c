package com.fenrerex.mediacentric.commons.camel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.component.rabbitmq.RabbitMQComponent;
import org.apache.camel.component.rabbitmq.RabbitMQEndpoint;
import org.apache.camel.component.rabbitmq.RabbitMQMessageConverter;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.LongString;

/**
 * The "rabbitmq" component of the programs (bean {@code rabbitmq} of commons-context.xml): the
 * camel-rabbitmq one, except that headers the broker cannot carry as they are still cross it.
 * A list or set header (mc_doc_url, mc_doc_location, entity lists...) travels as an AMQP array
 * and arrives as a List of its values (texts as String); a plain value of another type (Path,
 * File, URI, enum...) and a stream (the content of a post or an article) travel as their text.
 * Plain camel-rabbitmq drops them.
 */
public class MCRabbitMQComponent extends RabbitMQComponent {

    @Override
    protected RabbitMQEndpoint createEndpoint(String uri, String remaining, Map<String, Object> params) throws Exception {
        RabbitMQEndpoint endpoint = super.createEndpoint(uri, remaining, params);
        Field converter = RabbitMQEndpoint.class.getDeclaredField("messageConverter");
        converter.setAccessible(true);
        converter.set(endpoint, new HeaderKeepingConverter());
        return endpoint;
    }

    static class HeaderKeepingConverter extends RabbitMQMessageConverter {

        @Override
        public AMQP.BasicProperties.Builder buildProperties(Exchange exchange) {
            Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
            Map<String, Object> kept = new HashMap<>();
            for (Map.Entry<String, Object> header : message.getHeaders().entrySet()) {
                Object value = header.getValue();
                if (value instanceof Collection) {
                    List<Object> items = new ArrayList<>();
                    for (Object item : (Collection<?>) value) {
                        items.add(carried(item) || item == null ? item : item.toString());
                    }
                    kept.put(header.getKey(), items);
                } else if (value != null && !carried(value) && plainValue(value)) {
                    kept.put(header.getKey(), value.toString());
                } else if (value instanceof java.io.InputStream) {
                    kept.put(header.getKey(), exchange.getContext().getTypeConverter().convertTo(String.class, exchange, value));
                }
            }
            AMQP.BasicProperties.Builder builder = super.buildProperties(exchange);
            if (!kept.isEmpty()) {
                Map<String, Object> headers = builder.build().getHeaders();
                Map<String, Object> all = headers == null ? new HashMap<>() : new HashMap<>(headers);
                all.putAll(kept);
                builder.headers(all);
            }
            return builder;
        }

        /** Values whose text stands for them (a feed... still stays behind). */
        private static boolean plainValue(Object value) {
            return value instanceof CharSequence || value instanceof Character || value instanceof Enum
                    || value instanceof java.nio.file.Path || value instanceof java.io.File || value instanceof java.net.URI
                    || value instanceof java.net.URL || value instanceof java.util.UUID || value instanceof java.util.Locale;
        }

        private static boolean carried(Object value) {
            return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date
                    || value instanceof byte[] || value instanceof LongString;
        }

        @Override
        public void populateRabbitExchange(Exchange camelExchange, Envelope envelope, AMQP.BasicProperties properties,
                byte[] body, boolean out, boolean allowMessageBodySerialization) {
            super.populateRabbitExchange(camelExchange, envelope, properties, body, out, allowMessageBodySerialization);
            Message message = out ? camelExchange.getOut() : camelExchange.getIn();
            for (Map.Entry<String, Object> header : message.getHeaders().entrySet()) {
                if (header.getValue() instanceof List) {
                    List<Object> items = new ArrayList<>();
                    for (Object item : (List<?>) header.getValue()) {
                        items.add(item instanceof LongString ? item.toString() : item);
                    }
                    header.setValue(items);
                }
            }
        }
    }
}
