/*
 * Handles a request that turns comment downloading on or off for one feed. The JSON body gives
 * "feedId" and "activation", which go to DataManager.switchCommentsDowloadForFeed. An empty
 * returned string means success and yields HTTP 200 with "{}". Any other string is logged and
 * returned as {"error": message} with HTTP 500.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentsDownloadSwitcher extends AbstractMediacentricProcessor {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(CommentsDownloadSwitcher.class);

    public static final String FEED_ID = "feedId";
   public static final String ACTIVATION = "activation";
   public static final String USER_ID = "userId";

   private DataManager dataManager;

   @Override
   protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
       return CamelUtils.prepareAnswer(exchange, false, false, false, false);
   }

   @Override
   public void process(ReadOnlyExchangeWrapper exchange,
         AnswerMessageWrapper answer) throws Exception {
      ReadOnlyMessageWrapper in = exchange.getIn();
      ObjectMapper mapper = new ObjectMapper();
      // Both "feedId" and "activation" must be present, since get returns null for a missing key.
      // asInt yields 0 for text that is not a number, and asBoolean is true only for a boolean
      // true or the text "true".
      JsonNode jsonContent = mapper.readTree(in.getBody(String.class));

      Integer feedId = jsonContent.get(FEED_ID).asInt();
      Boolean activation = jsonContent.get(ACTIVATION).asBoolean();
      String errorMessage = switchCommentsDownload (activation, feedId);
      ObjectNode jsonResponse = mapper.createObjectNode();

      // The DataManager result must be non-null; the empty string is the success signal.
      if (errorMessage.isEmpty()) {
         answer.setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
         answer.setBody( jsonResponse.toString());
      } else {
         LOGGER.error(errorMessage);
         jsonResponse.put("error", errorMessage);
         answer.setHeader(Exchange.HTTP_RESPONSE_CODE, 500);
         answer.setBody( jsonResponse.toString());
      }
   }

   /**
    * Thin wrapper that keeps the DataManager call out of process.
    */
   private String switchCommentsDownload (Boolean activation, Integer feedId) {
      return dataManager.switchCommentsDowloadForFeed(activation, feedId);
   }

   public void setDataManager(DataManager dataManager) {
      this.dataManager = dataManager;
   }
}
