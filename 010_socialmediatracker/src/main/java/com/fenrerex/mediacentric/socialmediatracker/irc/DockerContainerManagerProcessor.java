/*
 * Handles lifecycle requests for IRC bot containers, driven only by message headers. process reads
 * the container name, docker URI, action and image. A "delete" action stops and removes the
 * container, then unbinds and deletes that container's queue on each of the five IRC exchanges. An
 * action of 1 with an image recreates the container if it is gone, or starts it if it exists but
 * is not running. The queue and key names follow the same pattern that DockerIrcRoutingProcessor
 * binds, so a delete here undoes those bindings. The docker service must be set through its setter
 * before any message arrives.
 */
package com.fenrerex.mediacentric.socialmediatracker.irc;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.docker.DockerService;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion du container IRC
 * Ce processor est appelé pour la gestion des conteneurs docker IRC
 */
public class DockerContainerManagerProcessor extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DockerContainerManagerProcessor.class);

    private DockerService dockerService;

    public static final String IRC_LAUNCH_CMD = "docker.socialmediatracker.launch.cmd";

    public static final String BIN_SH = "/bin/sh";

    private static final String EXCHANGE_IRC_ROUTING = "social_irc_routing";
    private static final String EXCHANGE_IRC_FEED_CREATOR = "social_irc_feed_creator";
    private static final String EXCHANGE_IRC_FEED_HANDLER = "social_irc_feed_handler";
    private static final String EXCHANGE_IRC_PROCESSING = "social_irc_processing";
    private static final String EXCHANGE_IRC_CLIENT ="social_irc_client";

    /**
     * Iteration follows insertion order, so queues are removed exchange by exchange from routing
     * to client.
     */
    private static final List<String> EXCHANGE_LIST = new ArrayList<>();
    static {
        EXCHANGE_LIST.add(EXCHANGE_IRC_ROUTING);
        EXCHANGE_LIST.add(EXCHANGE_IRC_FEED_CREATOR);
        EXCHANGE_LIST.add(EXCHANGE_IRC_FEED_HANDLER);
        EXCHANGE_LIST.add(EXCHANGE_IRC_PROCESSING);
        EXCHANGE_LIST.add(EXCHANGE_IRC_CLIENT);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, false);

    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // The name and URI default to empty. The action defaults to "0", so a message without an
        // action header does nothing. The image has no default and may be null, which the blank
        // check below covers.
        final String containerName = exchange.getIn().getHeader("mc_tech_container_id","", String.class);
        final String uri = exchange.getIn().getHeader("mc_tech_docker_uri","",String.class);
        final String status = exchange.getIn().getHeader("mc_tech_feed_route_action","0",String.class);
        final String imageName = exchange.getIn().getHeader("mc_tech_docker_image",String.class);

        // "delete" is tested first. Otherwise the numeric check runs before parseInt, so a
        // non-numeric action such as "stop" is ignored instead of parsed. For example, action "1"
        // with image "ircbot" restarts, while "1" with no image does nothing.
        if ("delete".equals(status)) {
           removeContainer(containerName, uri);
        } else if (StringUtils.isNumeric(status) && Integer.parseInt(status) == 1 && !StringUtils.isBlank(imageName)) {
           restartContainer(containerName, uri, imageName);
        }
    }

    private void removeContainer(String containerName, String uri) throws IOException, TimeoutException {

        LOGGER.info("Suppression du conteneur {} , sur le docker {}", containerName, uri);
        // The container is stopped before it is removed. Any failure here is thrown before the
        // broker is touched.
        dockerService.stopContainer(uri, containerName);
        dockerService.removeContainer(uri, containerName);

        final ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(applicationProperties.getProperty("rabbitmq.host"));
        factory.setUsername(applicationProperties.getProperty("rabbitmq.username"));
        factory.setPassword(applicationProperties.getProperty("rabbitmq.password"));
        // Integer.valueOf throws NumberFormatException when the port property is missing or not a
        // number.
        factory.setPort(Integer.valueOf(applicationProperties.getProperty("rabbitmq.port")));
        factory.setVirtualHost(applicationProperties.getProperty("rabbitmq.virtual-host"));
        // The connection is opened outside the try. If it fails, the IOException or
        // TimeoutException leaves process, and the container has already been removed by then.
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();

            // For container "irc-a", each pass handles a queue such as
            // "social_irc_client_irc-a_queue" and the key "irc-a_key". The queue is declared first
            // with the same durable, non-exclusive, non-auto-delete settings, so the unbind and
            // delete name a queue that exists.
            for (String exchangeName : EXCHANGE_LIST) {
                // creation des exchanges de type Direct
                channel.exchangeDeclare(exchangeName, "direct", true);
                // declaration des queues

                String queueName = channel.queueDeclare(exchangeName + "_" + containerName + "_queue", true, false, false, Collections.emptyMap()).getQueue();

                LOGGER.info("Suppression du binding pour la routing key {} et de la queue {}", containerName, queueName);
                channel.queueUnbind(queueName, exchangeName, containerName + "_key");
                channel.queueDelete(queueName);
            }
        } catch (IOException ex) {
            // An IOException ends the loop, so later exchanges keep their queues. It is only
            // logged, not rethrown.
            LOGGER.error("Failed to unbind queue ", ex);
        } finally {
            // Closing the connection also closes the channel opened on it. The check avoids
            // closing a connection the broker has already shut.
            if (connection.isOpen()) {
                connection.close();
            }
        }


    }

    /**
     * Both branches identify the container by its name on the given docker URI.
     */
    private void restartContainer(String containerName, String uri, String imageName) {
        // si le conteneur n'existe plus, on le recree (en lancant la commande associee)
        boolean exists = dockerService.containerExists(uri,containerName);
        if (!exists) {
            // The new container is set up in order: mount, create the routing key file, write the
            // container name into it, then run the configured launch command. The name is passed
            // as the shell's $1, with the second "/bin/sh" filling $0, so it is written as data
            // and not spliced into the command text.
            final String containerId = dockerService.startNewContainer(uri,imageName,containerName);
            dockerService.execCmdOnContainer(uri,containerId,new String[]{BIN_SH, "-c", "mount -a"});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{BIN_SH, "-c", "touch " + ApplicationProperties.getInstance().IRC_ROUTING_KEY});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{BIN_SH, "-c", "echo \"$1\" > " + ApplicationProperties.getInstance().IRC_ROUTING_KEY, BIN_SH, containerName});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{BIN_SH, "-c", ApplicationProperties.getInstance().getProperty(IRC_LAUNCH_CMD)});
        } else {
            // si le conteneur existe, on verifie son status, si le status est different de start, on relance un start
            InspectContainerResponse.ContainerState state = dockerService.getContainerState(uri,containerName);
            // A null state leads to no action, and so does a running container.
            if (state != null && !state.isRunning()) {
                dockerService.startContainer(uri,containerName);
            }
        }
    }

    /**
     * @param dockerService the docker service to set
     */
    public void setDockerService(DockerService dockerService) {
        this.dockerService = dockerService;
    }
}
