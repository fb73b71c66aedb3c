/*
 * Makes sure an IRC bot container and its broker queues exist, then forwards the message to it on
 * the "social_irc_routing" exchange. When docker is enabled, the name, URI and image come from the
 * feed named by "mc_doc_feed_id". Without that header they come from a pipe-separated
 * "name|uri|image" header or its configured default, and the container is created if missing. A
 * creation error raises a notification but does not stop the send. When docker is disabled, the
 * configured local routing key names the container. In both cases, durable queues on five direct
 * exchanges are bound with the key "name_key" before the message goes out.
 */
package com.fenrerex.mediacentric.socialmediatracker.irc;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.docker.DockerService;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Routage vers le conteneur irc
 * envoie vers le conteneur IRC normalement deja lance, si ce n'est pas le cas, creation du conteneur
 */
public class DockerIrcRoutingProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DockerIrcRoutingProcessor.class);

    /**
     * These values are read once, when the class is loaded. The application properties must
     * already be loaded by then, and later changes are not seen.
     */
    public static final String  DOCKER_PARAMS_DEFAULT = ApplicationProperties.getInstance().getProperty("docker.socialmediatracker.default.params");
    public static final String DOCKER_ENABLE = ApplicationProperties.getInstance().getProperty("docker.enable");

    private static final String SOCIALMEDIATRACKER_LAUNCH_CMD = ApplicationProperties.getInstance().getProperty("docker.socialmediatracker.launch.cmd");

    public static final String SH = "/bin/sh";


    private static final String EXCHANGE_IRC_ROUTING = "social_irc_routing";
    private static final String EXCHANGE_IRC_FEED_CREATOR = "social_irc_feed_creator";
    private static final String EXCHANGE_IRC_FEED_HANDLER = "social_irc_feed_handler";
    private static final String EXCHANGE_IRC_PROCESSING = "social_irc_processing";
    private static final String EXCHANGE_IRC_CLIENT = "social_irc_client";

    /**
     * These are the same five exchanges that DockerContainerManagerProcessor unbinds on delete.
     */
    private static final List<String> EXCHANGE_LIST = new ArrayList<>();
    static {
        EXCHANGE_LIST.add(EXCHANGE_IRC_ROUTING);
        EXCHANGE_LIST.add(EXCHANGE_IRC_FEED_CREATOR);
        EXCHANGE_LIST.add(EXCHANGE_IRC_FEED_HANDLER);
        EXCHANGE_LIST.add(EXCHANGE_IRC_PROCESSING);
        EXCHANGE_LIST.add(EXCHANGE_IRC_CLIENT);

    }

    private DockerService dockerService;

    @Produce
    private ProducerTemplate producer;

    private DataManager dataManager;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange,true,true,true,true);    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        final String containerName;
        if (Boolean.valueOf(DOCKER_ENABLE)) {
            String uri;
            String dockerName;
            String imageName = null;
            // If the header is absent, feedId is null and the pipe-separated header is used
            // instead.
            Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
            if (feedId != null) {
                Feed feed = dataManager.getFeed(feedId);
                dockerName = feed.get(FeedSettingsEnum.DOCKER_ROUTING_KEY);
                uri = feed.get(FeedSettingsEnum.DOCKER_URI);
                imageName = feed.get(FeedSettingsEnum.DOCKER_IMAGE);
            } else {
                final String args = exchange.getIn().getHeader("mc_tech_docker_uri", DOCKER_PARAMS_DEFAULT, String.class);
                String[] params = StringUtils.split(args, "|");
                uri = params[1];
                // With no server host header, a random six-character alphanumeric name is used, so
                // each such message can name a different new container.
                dockerName = params[0] + "-" + StringUtils.strip(StringUtils.replace(exchange.getIn().getHeader("mc_doc_server_host", RandomStringUtils.random(6, true, true), String.class), ".", "-"));
                imageName = params[2];
            }

            try {
                // The docker client for this URI is registered before the existence check needs
                // it.
                dockerService.regiserDockerClientIfNeeded(uri);
                startNewContainer(uri, dockerName, imageName);
            } catch(Exception  e) {
                // Any creation failure is logged and pushed as a notification, then processing
                // continues. The queues are still bound and the message is still sent, even if the
                // container is not running.
                LOGGER.error("Error during the docker container creation {}",e);
                pushNotifierError("Error during the docker container creation","The container did not start as expected, check feed parameters");
            }

            // The name is assigned after the try, so it is set whether or not creation succeeded.
            containerName = dockerName;

        } else {
            containerName = ApplicationProperties.getInstance().getProperty("docker.local.routing.key");
        }

        // The queues and bindings are declared before sending, so the container's routing queue
        // and its key exist when the message leaves.
        preCreateQueueBinding(containerName);

        LOGGER.info("Message sent to container name : {}",containerName);
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false,"social_irc_routing", containerName),ExchangePattern.InOnly,answer.getBody(), answer.getHeaders());
    }

    /**
     * The container is created only when none with this name exists on the URI. A new one is set
     * up in the same order as the restart path: mount, create the routing key file, write the name
     * as the shell's $1 with SH as $0, then run the launch command.
     */
    private void startNewContainer(String uri,String containerName,String imageName) {
        if (!dockerService.containerExists(uri,containerName)) {
            final String containerId = dockerService.startNewContainer(uri,imageName,containerName);
            LOGGER.info("Création du nouveau conteneur, uri : {} name : {}",uri,containerName);
            dockerService.execCmdOnContainer(uri,containerId,new String[]{SH, "-c", "mount -a"});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{SH, "-c", "touch " + ApplicationProperties.getInstance().IRC_ROUTING_KEY});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{SH, "-c", "echo \"$1\" > " + ApplicationProperties.getInstance().IRC_ROUTING_KEY, SH, containerName});
            dockerService.execCmdOnContainer(uri,containerId,new String[]{SH, "-c", SOCIALMEDIATRACKER_LAUNCH_CMD});
        } else {
            LOGGER.info("Le conteneur existe déjà {}",containerName);
        }
    }

    /**
     * Declaring with unchanged settings repeats safely for each message. For container "irc-a",
     * the queue "social_irc_processing_irc-a_queue" is bound to "social_irc_processing" with key
     * "irc-a_key", and likewise for the other four exchanges.
     */
    private void preCreateQueueBinding(String containerName) throws IOException, TimeoutException {

        final ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(applicationProperties.getProperty("rabbitmq.host"));
        factory.setUsername(applicationProperties.getProperty("rabbitmq.username"));
        factory.setPassword(applicationProperties.getProperty("rabbitmq.password"));
        factory.setPort(Integer.valueOf(applicationProperties.getProperty("rabbitmq.port")));
        factory.setVirtualHost(applicationProperties.getProperty("rabbitmq.virtual-host"));
        // A connection failure here leaves process, so the message is not sent.
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();

            for (String exchangeName : EXCHANGE_LIST) {
                // creation des exchanges de type Direct
                channel.exchangeDeclare(exchangeName, "direct", true);
                // declaration des queues

                String queueName = channel.queueDeclare(exchangeName + "_" + containerName + "_queue", true, false, false, Collections.emptyMap()).getQueue();
                channel.queueBind(queueName, exchangeName, containerName + "_key");
            }
        } catch (IOException ex) {
            // An IOException stops the remaining bindings and is only logged as a warning, so the
            // send below still happens.
            LOGGER.warn("Exception caught when binding to channel " + containerName, ex);
        } finally {
            // Each message opens and closes its own broker connection, and closing it also closes
            // the channel.
            if (connection.isOpen()) {
                connection.close();
            }
        }
    }

    /**
     * @param dockerService the docker service to set
     */
    public void setDockerService(DockerService dockerService) {
        this.dockerService = dockerService;
    }

    /**
     * @param dataManager the dataManager to set
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }
}
