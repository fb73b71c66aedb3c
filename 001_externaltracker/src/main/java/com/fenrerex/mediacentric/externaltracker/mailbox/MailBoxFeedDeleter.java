/*
 * Performs the mail-specific part of deleting a feed. It reads the Feed from the message body and
 * the route id from the mc_tech_routeId header. In the exchange's Camel context, it stops that
 * route if it is still running and then removes it. An unknown route id is only logged as an
 * error. Any exception from the context is logged with the feed id and rethrown to the caller.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ServiceStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailBoxFeedDeleter extends AbstractMediacentricProcessor {
    private final static Logger LOGGER = LoggerFactory.getLogger(MailBoxFeedDeleter.class);    

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }


    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
                
        ReadOnlyMessageWrapper in = exchange.getIn();

        LOGGER.debug("MBX | ----------------------- Appel de la route de suppression d'un feed de type Mail (les operations spécifiques aux mails)");
      

        //traitements specifiques aux mails
        final Feed feed = in.getBody(Feed.class);
        // The feed is used only for its id in the error log.
        final Integer feedId = feed.getFeedId();
        final String routeId = in.getHeader("mc_tech_routeId", "", String.class);    
        
        
        try {
            final CamelContext camelContext = exchange.getContext();
            final ServiceStatus routeStatus = camelContext.getRouteStatus(routeId);
            if (routeStatus == null) {
                LOGGER.error("MBX | No route with this id : " + routeId+", context = "+camelContext.getName());
            } else {
                // Camel only removes a stopped route, so a route that is running (neither stopped
                // nor stopping) is stopped first.
                if (!routeStatus.isStopped() && !routeStatus.isStopping()) {
                    LOGGER.debug("MBX | will try to stop route id : "+routeId+", context = "+camelContext.getName()+" ...");
                    exchange.getContext().stopRoute(routeId);
                    LOGGER.debug("MBX | ----------------------- route id : "+routeId+" stopped [OK]");
                } else {
                    LOGGER.debug("MBX |-----------------------  route id : "+routeId+" already stopped, context = "+camelContext.getName()+" [OK]");
                }
                LOGGER.debug("MBX | will try to remove route id : "+routeId+", context = "+camelContext.getName()+" ...");
                // removeRoute returns false when the route could not be removed. That result is
                // not logged, since only true enters the block below.
                boolean routeRemoved = exchange.getContext().removeRoute(routeId);
                if (routeRemoved) {
                    LOGGER.debug("MBX | ----------------------- route id " + routeId + " removed : " + (routeRemoved ? "[OK]" : "[FAILED]"));
                }
            }
        } catch (Exception ex) {
            LOGGER.error("MBX | Error on try to stop and remove route for feed id : " + feedId, ex);
            // The exception is rethrown unchanged, after the log entry adds the feed id.
            throw ex;
        } 
    }     
}
