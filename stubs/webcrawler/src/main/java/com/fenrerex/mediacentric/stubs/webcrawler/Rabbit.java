/*
 * Turns a Camel-style RabbitMQ endpoint URI into connection settings, falling back to the
 * rabbitmq.host and rabbitmq.port system properties and to guest credentials, then opens a fresh
 * connection for each message, declares the exchange and any named queue, and publishes one UTF-8
 * body typed as JSON.
 */
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Publishing to RabbitMQ the way the outside services 011 hands a queue to do (plumbing of the
 * stand-ins): the destination is a Camel RabbitMQ endpoint URI, "rabbitmq:exchange?hostname=..&
 * portNumber=..&username=..&password=..&vhost=..&exchangeType=..&durable=..&autoDelete=..&
 * routingKey=..&queue=..", with or without "//host:port/" before the exchange. The exchange (and
 * the queue, bound with the routing key, when the URI names one) is declared as Camel declares it,
 * so nothing published before 011's consumer starts is lost.
 */
final class Rabbit {

    private Rabbit() {
    }

    static void publish(String uri, Map<String, Object> headers, String body) throws IOException {
        String target = uri.trim().replaceAll("^'|'$", "");
        if (!target.startsWith("rabbitmq:")) {
            throw new IOException("not a rabbitmq endpoint URI: " + uri);
        }
        target = target.substring("rabbitmq:".length());
        int q = target.indexOf('?');
        String exchange = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), Call.decode(pair.substring(eq + 1)));
                }
            }
        }
        ConnectionFactory factory = new ConnectionFactory();
        if (exchange.startsWith("//")) {
            String[] hostAndName = exchange.substring(2).split("/", 2);
            String[] hostPort = hostAndName[0].split(":");
            params.putIfAbsent("hostname", hostPort[0]);
            if (hostPort.length > 1) {
                params.putIfAbsent("portNumber", hostPort[1]);
            }
            exchange = hostAndName.length > 1 ? hostAndName[1] : "";
        }
        factory.setHost(params.getOrDefault("hostname", System.getProperty("rabbitmq.host", "localhost")));
        factory.setPort(Integer.parseInt(params.getOrDefault("portNumber", System.getProperty("rabbitmq.port", "5672"))));
        factory.setUsername(params.getOrDefault("username", "guest"));
        factory.setPassword(params.getOrDefault("password", "guest").replaceAll("^RAW\\((.*)\\)$", "$1"));
        factory.setVirtualHost(params.getOrDefault("vhost", "/"));
        boolean durable = Boolean.parseBoolean(params.getOrDefault("durable", "true"));
        boolean autoDelete = Boolean.parseBoolean(params.getOrDefault("autoDelete", "true"));
        String routingKey = params.getOrDefault("routingKey", "");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(exchange, params.getOrDefault("exchangeType", "direct"), durable, autoDelete, null);
            String queue = params.get("queue");
            if (queue != null && !queue.isEmpty()) {
                channel.queueDeclare(queue, durable, false, autoDelete, null);
                channel.queueBind(queue, exchange, routingKey);
            }
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json").contentEncoding("UTF-8").headers(headers).build();
            channel.basicPublish(exchange, routingKey, properties, body.getBytes(StandardCharsets.UTF_8));
        } catch (TimeoutException e) {
            throw new IOException("RabbitMQ did not answer: " + e.getMessage(), e);
        }
    }
}
