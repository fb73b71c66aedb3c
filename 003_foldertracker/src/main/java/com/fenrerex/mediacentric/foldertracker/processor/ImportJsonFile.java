/*
 * Turns a JSON Lines file into one document per line. The file path and feed id come from the
 * incoming headers. Each line is parsed with Gson, and its url, domain, lang, title and content
 * fields are copied into a fresh header map. That map is sent with an empty body to the
 * media_text_processing endpoint. Each document gets a new Mongo id as its uid and is marked
 * valid, and the file itself is not forwarded.
 */
package com.fenrerex.mediacentric.foldertracker.processor;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportJsonFile extends AbstractMediacentricProcessor {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(ImportJsonFile.class);
	
	@Produce
	private ProducerTemplate producer;

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {

		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	/**
	 * Missing fields and JSON null both give an empty string, so the blank checks below leave the
	 * matching header unset instead of storing null.
	 */
	private static String getString(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// Ce processor a pour but de créer un document à partir de chaque ligne du fichier json à traiter

		//récupération des informations du document qui initie la méthode
		LOGGER.info("Traitement d'un fichier json");		
		String filePath = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
		String feed_id = exchange.getIn().getHeader("mc_doc_feed_id", String.class);
		
		// A blank path makes the processor do nothing. Files.lines reads UTF-8 and throws an
		// IOException when the file cannot be opened, which propagates out of process;
		// try-with-resources closes the file once every line is consumed.
		if (StringUtils.isNotBlank(filePath)){
			try (Stream<String> line = Files.lines(Paths.get(filePath))) {
			
			line.forEach(jsonLine -> {   
				// A new map per line, seeded with the file's own headers, so fields set for one
				// line never carry over to the next.
				Map<String, Object> headers = new HashMap<String, Object>();
				headers.putAll(exchange.getIn().getHeaders());
				
				//récupération des paramètres d'un doc json
			    Gson gson = new Gson();
			    JsonElement json = gson.fromJson(jsonLine, JsonElement.class);
			    // Gson yields null for an empty line and JsonNull for a literal null, so both
			    // kinds of line are skipped without sending anything.
			    if (json == null || json.isJsonNull()) {
			        return;
			    }
			    JsonObject object = json.getAsJsonObject();
			    String url = getString(object, "url");
			    String domain = getString(object, "domain");
			    String lang = getString(object, "lang");
			    String title = getString(object, "title");
			    String content = getString(object, "content");
		
			    //enregistrement dans les headers du doc à créer
			    if(StringUtils.isNotBlank(url)){
			        headers.put("mc_doc_link", url);
			    }
			    if(StringUtils.isNotBlank(domain)){
			        headers.put("mc_doc_source_name", domain);
			    }
			    if(StringUtils.isNotBlank(lang)){
			    	headers.put("mc_doc_lang", lang);
			    }
			    if(StringUtils.isNotBlank(title)){
			    	headers.put("mc_doc_title", title);
			    }
			    if(StringUtils.isNotBlank(content)){
			    	headers.put("mc_doc_content", content);
			    }
			    
			    //génération de l'uid du doc à créer
			    ObjectId uid = MediacentricDaoFactory.getDocumentDao().getNewMongoId();
			    // no father: the .json file itself is never sent on as a document
			    headers.put("mc_doc_uid", uid.toString());
					
				// The fresh uid replaces any mc_doc_uid inherited from the file's headers, so each
				// line becomes a distinct document.
				LOGGER.info("uid du document json : {}", uid.toString());

				headers.put("mc_doc_valid", true);
				// The send that follows is InOnly, so it does not wait for a reply; the document
				// travels entirely in headers with an empty body.
				headers.put("mc_doc_feed_id", feed_id);
				
				// Push the document into the text processing stage
				producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "media_text_processing"), ExchangePattern.InOnly, "", headers);
			});
			}
		}
	}
}
