/*
 * Forwards a JSON message to one IRC bot container through the "social_irc_client" exchange and
 * does not wait for a reply. The routing key is chosen in order. A feed id in the body selects the
 * feed's stored docker routing key. Without one, a disabled docker setting selects the configured
 * local key. Otherwise a non-blank "target" field is turned into a key. When none of these
 * applies, nothing is sent. The data manager must be set before messages arrive.
 */
package com.fenrerex.mediacentric.socialmediatracker.irc;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routage vers le conteneur irc
 * envoie vers le conteneur IRC normalement deja lance
 */
public class DockerIrcClientRoutingProcessor extends AbstractMediacentricProcessor {

    public static final Logger  LOGGER = LoggerFactory.getLogger(DockerIrcClientRoutingProcessor.class);

    private DataManager dataManager;

    @Produce
    private ProducerTemplate producer;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange,true,true,true, false);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The body must be JSON text. readTree throws on anything else, which fails process.
        JsonNode jsonContent = mapper.readTree(exchange.getIn().getBody(String.class));
        JsonNode feedNode = jsonContent.get("mc_doc_feed_id");
        JsonNode dockerTarget = jsonContent.get("target");

        String feedId = null;
        if (feedNode != null) {
            // asText turns a numeric id such as 42 into "42". A non-integer id later makes
            // parseInt throw.
            feedId = feedNode.asText();
        }

        // SI LE CONTENEUR EST HORS SMT ON SUPPOSE QU'IL N'Y A PAS DE FLUX ASSOCIE, PAR CONTRE LE NOM DOCKER PEUT ETRE PASSE EN PARAMETRE
        if (StringUtils.isNotBlank(feedId)) {
            Feed f = dataManager.getFeed(Integer.parseInt(feedId));
            answer.setBody(exchange.getIn().getBody());
            LOGGER.info("Message sent to the bot in container {}",f.get(FeedSettingsEnum.DOCKER_ROUTING_KEY));
            producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(true,"social_irc_client", f.get(FeedSettingsEnum.DOCKER_ROUTING_KEY)),ExchangePattern.InOnly,answer.getBody(), answer.getHeaders());
        } else if (!Boolean.valueOf(ApplicationProperties.getInstance().getProperty("docker.enable"))) {
            final String routingKey = ApplicationProperties.getInstance().getProperty("docker.local.routing.key");
            answer.setBody(exchange.getIn().getBody());
            LOGGER.info("Message sent to the bot in container {}",routingKey);
            producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(true,"social_irc_client", routingKey),ExchangePattern.InOnly,answer.getBody(), answer.getHeaders());
        } else if (dockerTarget != null && StringUtils.isNotBlank(dockerTarget.asText())) {

            // Dots become dashes and surrounding whitespace is stripped, so a target
            // "irc.host.local" routes with key "irc-host-local".
            String routingKey = StringUtils.strip(StringUtils.replace(dockerTarget.asText(), ".","-"));
            answer.setBody(exchange.getIn().getBody());
            LOGGER.info("Message sent to the bot in container {}",routingKey);
            producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(true,"social_irc_client", routingKey),ExchangePattern.InOnly,answer.getBody(), answer.getHeaders());
        }

    }

    /**
     * @param dataManager the dataManager to set
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }
}
