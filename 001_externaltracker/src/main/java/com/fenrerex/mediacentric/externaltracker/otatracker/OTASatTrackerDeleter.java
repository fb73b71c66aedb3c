/*
 * Removes a stored OTA/SAT recording document when a message with the status header "deleted"
 * arrives. The record_id header is mapped to the publication unique id "OTASAT_" plus the record
 * id and the matching Mongo document is looked up. Its _id then goes as the mc_doc_uid header,
 * with an empty body, to the core_document_deletion endpoint. Any other status, a missing record
 * id or an unknown publication is only logged.
 */
package com.fenrerex.mediacentric.externaltracker.otatracker;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.mongodb.DBObject;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OTASatTrackerDeleter extends AbstractMediacentricProcessor {

  private final static Logger LOGGER = LoggerFactory.getLogger(OTASatTrackerDeleter.class);
  // the document's uid is its Mongo id
  private final static String UID = "_id";




  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, true);
  }




  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
    ReadOnlyMessageWrapper in = exchange.getIn();
    String status = in.getHeader("status",String.class);
    // The comparison ignores case, so "Deleted" also triggers removal; unlike the input processor,
    // the status is not trimmed first.
    if (status != null && status.equalsIgnoreCase("deleted")) {
      String recordId = in.getHeader("record_id", String.class);
      if (recordId == null) {
        LOGGER.info("Missing record id information") ;
        return;
      }
      // Uses the same prefix the input processor stores under, so record 1234 is looked up as
      // OTASAT_1234.
      String pubUniqueId = "OTASAT_"+recordId;
      DBObject obj = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pubUniqueId);
      if (obj == null) {
        LOGGER.info("did not found existing stored publication unique id : {} ",pubUniqueId);
        return;
      }
      // get uid from mongo
      mProducer.sendBodyAndHeader(CamelUtils.prepareEndpoint(false,"core_document_deletion"),"","mc_doc_uid",obj.get(UID));
    }
    else {
      LOGGER.info("Skipping invalid message with status="+ StringUtils.defaultIfEmpty(status,"(null)"));
    }
  }


}
