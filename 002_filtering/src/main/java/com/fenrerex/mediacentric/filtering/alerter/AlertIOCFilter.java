/*
 * Decides whether a search document's indicator fields (URLs, hashes, IPs, MAC addresses, e-mails)
 * were already reported in stored alerts, and copies those fields into a new alert. isDuplicate
 * walks each indicator field and calls existingIoc for every value. existingIoc queries the alert
 * collection through AlertDao, optionally limited to alerts created after a date and to one
 * newsletter. Fields whose key contains "url" go through a regex prefilter and a comparable-URL
 * check, while the rest use exact equality. fillAlert writes the same fields into an alert,
 * normalizing hidden URLs.
 */
package com.fenrerex.mediacentric.filtering.alerter;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.AlertDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrDocument;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertIOCFilter {
  public static final Logger LOGGER = LoggerFactory.getLogger(AlertIOCFilter.class);
	private static final String HIDDEN_URL_KEY = CamelUtils.cleanKeyPrefix("mc_doc_hidden_url", true, false);
	private static final String URL_KEY = CamelUtils.cleanKeyPrefix("mc_doc_url", true, false);
	private static final String HASH_KEY = CamelUtils.cleanKeyPrefix("mc_doc_hash", true, false);
	private static final String IP_KEY = CamelUtils.cleanKeyPrefix("mc_doc_ip", true, false);
	private static final String MAC_ADDR_KEY = CamelUtils.cleanKeyPrefix("mc_doc_mac_addr", true, true);
	private static final String EMAIL_KEY = CamelUtils.cleanKeyPrefix("mc_doc_email", true, false);
	private static final String IOC_KEY = CamelUtils.cleanKeyPrefix("mc_doc_ioc", true, false);
	private static final String CHILDREN_UID = CamelUtils.cleanKeyPrefix("mc_doc_children_uid", true, false);
                private static final String BROADCASTER_CATEGORY = CamelUtils.cleanKeyPrefix("mc_doc_broadcaster_category", true, false);
	/**
	 * Indicator fields examined, in this order. isDuplicate checks URL_KEY for every document, but
	 * fillAlert copies it only when the broadcaster category is "Pastebin".
	 */
	private static final String[] KEYS = {
		HIDDEN_URL_KEY,
		HASH_KEY,
		IP_KEY,
		MAC_ADDR_KEY,
		EMAIL_KEY,
		URL_KEY,
	};
	
	private final AlertDao alertDao = MediacentricDaoFactory.getAlertDao();
	/**
	 * A field holding more than this many values is skipped whole by isDuplicate: it counts
	 * neither as evidence nor as new.
	 */
	private final int maxIocNb = 50;

	/**
	 * Returns true only when at least one field was within the size limit and every value checked
	 * was already found. Three documents whose IPs all appear in earlier alerts give hasIoc true
	 * and nbNewIoc 0, so they are duplicates. A document whose only field has 60 values gives
	 * hasIoc false and is not a duplicate, and neither is a document with no indicator field.
	 */
	public boolean isDuplicate(SolrDocument solrDocument, Date afterDate, String newsletterName) throws IOException {

		String uid = (String)solrDocument.getFieldValue(CamelUtils.cleanKeyPrefix("mc_doc_uid", true, true));
		int nbNewIoc = 0;
		boolean hasIoc = false;
		boolean iocKeyFound = false;
		for(String key: KEYS) {
			if(solrDocument.containsKey(key)) {
				iocKeyFound = true;
				Collection<Object> values = solrDocument.getFieldValues(key);
				// A present field with an empty value collection still sets hasIoc, so on its own
				// it yields a duplicate verdict.
				if(values.size() <= maxIocNb) {
					hasIoc = true;
					for (Object val: values) {
						LOGGER.debug("isDuplicate for uid {} check key {} val {}", uid, key, val.toString() );
						if(!existingIoc(uid, key, val.toString(), afterDate, newsletterName)) {
							LOGGER.info("new ioc for uid {}: key {} val {}", uid, key, val.toString());
							nbNewIoc++;
						}
					}
				}
			}
			else {
				LOGGER.debug("No {} in {}", key, uid);
			}
		}

		if(!iocKeyFound) {
			LOGGER.debug("NO IOC KEY FOUND FOR uid {} : {}", uid, solrDocument.toString());
		}

		LOGGER.debug("IsDuplicate uid\u00a0{} hasIoc {}, nbNewIoc {} => duplicate {}", uid, hasIoc, nbNewIoc, hasIoc && nbNewIoc == 0);
		if(hasIoc && (nbNewIoc == 0) ) {
			return true;
		}
		return false;
	}


	/**
	 * Copies each present indicator field as a list of strings. Unlike isDuplicate, no value-count
	 * limit applies here.
	 */
	public void fillAlert(MongoDBObject alertDBObject, SolrDocument solrDocument) {
		for(String key: KEYS) {
                if (URL_KEY.equals(key) && ! StringUtils.equals("Pastebin", (String) solrDocument.get(BROADCASTER_CATEGORY))) continue;
			if(solrDocument.containsKey(key)) {
				ArrayList<String> iocValues = new ArrayList<String>();
				solrDocument.getFieldValues(key).stream().forEach(
					val ->  iocValues.add(normalizeValue(key, val.toString()))
				);
				alertDBObject.put(key, iocValues);
			}
		}
	}


	public boolean checkChildrenIOC(SolrDocument doc) {
// TODO Implement doc with children !
return false;
	}

	/**
	 * Returns true when some stored alert already holds this value under the same key, within the
	 * optional date and newsletter limits. A null date or an empty newsletter name removes that
	 * limit.
	 */
	public boolean existingIoc(String uid, String key, String value, Date afterDate, String newsletterName) {

		LOGGER.debug("Checking uid {} ioc {} {}  if after {} newsletter {}", uid, key, value, DateHelper.getSolrDateFormat(afterDate), newsletterName==null?"-":newsletterName);
		MongoDBObject crit = new MongoDBObject();
		DBObject res = null;
		if(afterDate != null) {
			// A MongoDB ObjectId starts with its creation time, so comparing _id against an id
			// built from afterDate keeps only alerts created after that date.
			crit.append("_id", new MongoDBObject( "$gt", new ObjectId(afterDate)));
		}
		if(StringUtils.isNotEmpty(newsletterName)) {
			crit.append("newsletter",newsletterName);
		}

		if (key.contains("url")) {
			crit.append(key, new BasicDBObject("$regex", Pattern.quote(value.replaceFirst("[?#].*$",""))));
			String comparableUrl = MCUtils.getComparableUrl(value);
			try (DBCursor cursor = alertDao.find(crit);) {
				// The regex only narrows candidates; an alert counts only if one of its stored
				// values has the same comparable URL, and the loop stops at the first one.
				while (res == null && cursor.hasNext())	{
					DBObject alert = cursor.next();
					Object obj =  alert.get(key);
					// The stored field may be a single string or a list, so a single string is
					// wrapped to iterate uniformly.
					List<String> prevValues  = obj instanceof String ? new ArrayList<String>(){{add((String) obj);}} : (List<String>) obj;
					for (String pv : prevValues) {
						if (comparableUrl.equals(MCUtils.getComparableUrl(pv))) {
							res = alert; break;
						}
					}

				}
			}
		} else {
			// In MongoDB an equality criterion also matches an array field when any element equals
			// the value, so list-valued alerts are found too.
			crit.append(key, value);
			res = alertDao.findOne(crit);
		}


		if (res != null) LOGGER.debug("Found duplicate IOC for uid {} -> alert id {} ", uid, res.get("_id"));
		return (res != null);
	}

	/**
	 * Only hidden URLs are normalized; other values are stored unchanged.
	 */
	private String normalizeValue(String key, String value) {
		if(HIDDEN_URL_KEY.equals(key)) {
			return URLUtils.normalizeHiddenUrl(value);
		}
		return value;
	}
}
