package com.fenrerex.mediacentric.webcrawler.cryptome;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.shell.Shell;

import org.apache.camel.Exchange;

/**
 * Camel processor that starts the Cryptome data fetch by running the configured rake command with
 * the "fetch:data" task.
 */
public class CryptomeSensorInit extends AbstractMediacentricProcessor {
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Nothing is set on the answer; whatever the command fetches is not read here.
        Shell.commandCall(ApplicationProperties.getInstance().RAKE_CMD + " fetch:data",
                ApplicationProperties.getInstance().APP_BASE + "/cryptome_sensor");
    }
}
