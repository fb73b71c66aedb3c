/*
 * Keeps alert tags on indexed documents in step with user alerts. Each tag is three multi-valued
 * fields: alert ids, alert names and alert folders. The "mc_tech_action" header picks the work.
 * "tag" adds an alert to one document, or to every document the alert matched; "update" renames
 * the alert on every document that carries it; "delete" removes it from every such document. Each
 * change goes through pushUpdate, which writes it to MongoDB by uid and then sends the same update
 * asynchronously to the indexer endpoint. Ids and names stay aligned by position, so the name at
 * index i belongs to the id at index i; folders are a de-duplicated set.
 */
package com.fenrerex.mediacentric.filtering.alerter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.data.UserAlertDAO;
import com.fenrerex.mediacentric.coredb.db.UserAlert;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.solr.SolrRequester;
import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTagger extends NotificationProcessor {

	private static final transient Logger LOGGER = LoggerFactory.getLogger(AlertTagger.class);

	final static String ALERT_ID_TAG = "meta_alert_id";
	final static String ALERT_NAME_TAG = "meta_alert_name";
	final static String ALERT_FOLDER_TAG = "meta_alert_folder";
	/**
	 * Fields requested for each page of documents in update and delete; "uid" is needed to build
	 * the SolrDocUpdate for each hit.
	 */
	final static String[] DOC_FIELDS = new String[] { "uid", ALERT_ID_TAG, ALERT_NAME_TAG, ALERT_FOLDER_TAG };

	private UserAlertDAO userAlertDAO;

	/**
	 * Maps an alert id, as a string, to that alert's main folder name. loadFoldersMap rebuilds it
	 * at the start of each update or delete, and getAlertFolders reads it, so it must be loaded
	 * first.
	 */
	private final Map<String, String> foldersMap = new HashMap<String, String>();

	public void setUserAlertDAO(UserAlertDAO userAlertDAO) {
		this.userAlertDAO = userAlertDAO;
	}

	@Override
	protected String getComponent() {
		return "Alerter";
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) {
		final String action = exchange.getIn().getHeader("mc_tech_action", String.class);
		final Integer alertId = exchange.getIn().getHeader("mc_tech_alert_id", Integer.class);
		final String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
		String alertLabel = exchange.getIn().getHeader("mc_tech_alert_name", String.class);
		String alertFolder = exchange.getIn().getHeader("mc_tech_alert_folder", String.class);

		UserAlert ua = null;

		// Only "tag" without a uid may run without an alert id: it re-tags every alert.
		if (alertId == null && !(StringUtils.equalsIgnoreCase(action, "tag") && StringUtils.isEmpty(uid))) {
			LOGGER.error("Missing alert id, no action taken");
			return;
		}

		// Delete skips the lookup and works from the id and the header name alone. For tag and
		// update, a label from the header wins; the folder is filled from the DAO only when the
		// label is empty, so a header label without a folder leaves the folder null.
		if (!StringUtils.equalsIgnoreCase(action, "delete") && (alertId != null)) {
			ua = this.userAlertDAO.find(alertId);
			if (ua == null) {
				LOGGER.error("No alert with id {} found, no action taken", alertId);
				return;
			}
			if (StringUtils.isEmpty(alertLabel)) {
				alertLabel = ua.getFilterName();
				alertFolder = this.userAlertDAO.getAlertMainFolderName(ua);
			}
		}

		// No uid and no id re-tags every alert; no uid with an id re-tags that alert's documents;
		// a uid tags only that document. A uid with no id never gets here, because the guard above
		// returns.
		if (StringUtils.equalsIgnoreCase(action, "tag")) {
			if (StringUtils.isEmpty(uid)) {
				if (alertId == null) {
					List<UserAlert> alerts = this.userAlertDAO.findAll();
					for (UserAlert userAlert : alerts) {
						setAlertTags(this.mProducer, userAlert);
					}
				} else {
					setAlertTags(this.mProducer, ua);
				}
			} else {
				final SolrRequester solrRequester = new SolrRequester();
				final SolrDocument doc = solrRequester.findByUid(uid);
				if (doc == null) {
					LOGGER.error("No document with uid {} found", uid);
					return;
				}
				addAlertTagsToSolrDoc(this.mProducer, doc, alertId, alertLabel, alertFolder);
			}
		}

		// The alert id is non-null here, since the guard only lets "tag" through without one.
		if (StringUtils.equalsIgnoreCase(action, "update")) {
			updateAlertTags(this.mProducer, alertId, alertLabel, alertFolder);
		}

		if (StringUtils.equalsIgnoreCase(action, "delete")) {
			removeAlertTags(this.mProducer, alertId, alertLabel);
		}
	}

	/**
	 * Precondition: alertId is non-null. If the id is already on the document, nothing is written.
	 * Otherwise the id and name are appended at the same position and both lists are set in full.
	 * The folder is added only when non-empty and not already present. Example: ids [3], names
	 * [A], folders [F1]; adding 7, "B", "F1" gives ids [3,7] and names [A,B], and leaves the
	 * folder field unset in the update.
	 */
	public void addAlertTagsToSolrDoc(ProducerTemplate producer, SolrDocument doc, Integer alertId, String alertName, String alertFolder) {
		List<String> ids;
		List<String> names;
		List<String> folders;
		if (doc.containsKey(ALERT_ID_TAG)) {
			// Multi-valued fields come back as a raw collection; the values are treated as
			// strings.
			ids = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_ID_TAG));
			names = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_NAME_TAG));
		} else {
			ids = new ArrayList<String>();
			names = new ArrayList<String>();
		}
		if (doc.containsKey(ALERT_FOLDER_TAG)) {
			folders = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_FOLDER_TAG));
		} else {
			folders = new ArrayList<String>();
		}
		SolrDocUpdate docUpdate = new SolrDocUpdate((String) doc.getFieldValue("uid"));
		if (!ids.contains(alertId.toString())) {
			ids.add(alertId.toString());
			docUpdate.addFieldToSet(ALERT_ID_TAG, ids);
			names.add(alertName);
			docUpdate.addFieldToSet(ALERT_NAME_TAG, names);
			if (!StringUtils.isEmpty(alertFolder) && !folders.contains(alertFolder)) {
				folders.add(alertFolder);
				docUpdate.addFieldToSet(ALERT_FOLDER_TAG, folders);
			}
			pushUpdate(producer, docUpdate);
		}
	}

	/**
	 * Pages through every document whose id field contains this alert and rewrites the name at
	 * that alert's index. If this is the document's only alert, the folder becomes the given
	 * folder, or is cleared when that is empty. Otherwise the folder list is rebuilt from the
	 * folders of all the document's alerts. Example: ids [3,7], map 3→F1, 7→F2 gives [F1,F2].
	 */
	private void updateAlertTags(ProducerTemplate producer, Integer alertId, String alertName, String alertFolder) {
		final SolrRequester solrRequester = new SolrRequester("*");
		solrRequester.addFilterQuery(ALERT_ID_TAG, alertId.toString());
		solrRequester.setResultFields(DOC_FIELDS);
		loadFoldersMap();
		while (solrRequester.hasNext()) {
			SolrDocumentList docs = solrRequester.requestNext(true);
			// A null page means the request failed. The remaining pages are dropped, but updates
			// already pushed for earlier pages stay applied.
			if (docs == null) {
				LOGGER.error("updateAlertTags for alert {}: Solr request failed {}", alertId, solrRequester.toString());
				return;
			}

			LOGGER.info("{} documents found for alert {} {}", docs.size(), alertId, alertName);
			for (SolrDocument doc : docs) {
				if (doc.containsKey(ALERT_ID_TAG)) {
					List<String> ids = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_ID_TAG));
					List<String> names = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_NAME_TAG));
					List<String> folders;
					if (doc.containsKey(ALERT_FOLDER_TAG)) {
						folders = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_FOLDER_TAG));
					} else {
						folders = null;
					}
					int i = ids.indexOf(alertId.toString());
					if (i >= 0) {
						SolrDocUpdate docUpdate = new SolrDocUpdate((String) doc.getFieldValue("uid"));
						names.set(i, alertName);
						docUpdate.addFieldToSet(ALERT_NAME_TAG, names);
						if (ids.size() == 1) {
							if (StringUtils.isNotEmpty(alertFolder)) {
								if (folders == null) {
									// Arrays.asList gives a fixed-size list; it is only replaced
									// at index 0 or sent, never grown.
									folders = Arrays.asList(alertFolder);
								} else {
									folders.set(0, alertFolder);
								}
								docUpdate.addFieldToSet(ALERT_FOLDER_TAG, folders);
							} else if (folders != null) {
								// A null value asks pushUpdate to unset the field in MongoDB and
								// to send the clearing to the index.
								docUpdate.addFieldToSet(ALERT_FOLDER_TAG, null);
							}
						} else {
							folders = getAlertFolders(ids);
							if (folders.isEmpty()) {
								if (doc.containsKey(ALERT_FOLDER_TAG)) {
									docUpdate.addFieldToSet(ALERT_FOLDER_TAG, null);
								}
							} else {
								docUpdate.addFieldToSet(ALERT_FOLDER_TAG, folders);
							}
						}
						pushUpdate(producer, docUpdate);
					}
				}
			}
		}
	}

	/**
	 * Pages through every document carrying the alert. If it is the document's only alert, all
	 * three fields are cleared. Otherwise the entries at the alert's index are removed from ids
	 * and names together. Example: ids [3,7], names [A,B]; removing 3 leaves [7] and [B]. Folders
	 * are touched only if the document already had the field, and are then rebuilt from the
	 * remaining ids.
	 */
	private void removeAlertTags(ProducerTemplate producer, Integer alertId, String alertName) {
		final SolrRequester solrRequester = new SolrRequester("*");
		solrRequester.addFilterQuery(ALERT_ID_TAG, alertId.toString());
		solrRequester.setResultFields(DOC_FIELDS);
		loadFoldersMap();
		while (solrRequester.hasNext()) {
			SolrDocumentList docs = solrRequester.requestNext(true);
			if (docs == null) {
				LOGGER.error("removeAlertTags for alert {}: Solr request failed {}", alertId, solrRequester.toString());
				return;
			}

			LOGGER.info("{} documents found for alert {} {}", docs.size(), alertId, alertName);
			for (SolrDocument doc : docs) {
				if (doc.containsKey(ALERT_ID_TAG)) {
					List<String> ids = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_ID_TAG));
					List<String> names = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_NAME_TAG));
					List<String> folders;
					if (doc.containsKey(ALERT_FOLDER_TAG)) {
						folders = new ArrayList<String>((Collection) doc.getFieldValues(ALERT_FOLDER_TAG));
					} else {
						folders = null;
					}
					LOGGER.debug("removeAlertTags found ids = {}", StringUtils.join(ids, ","));
					int i = ids.indexOf(alertId.toString());
					if (i >= 0) {
						if (ids.size() == 1) {
							LOGGER.debug("Unset meta alerts");
							SolrDocUpdate docUpdate = new SolrDocUpdate((String) doc.getFieldValue("uid"));
							docUpdate.addFieldToSet(ALERT_ID_TAG, null);
							docUpdate.addFieldToSet(ALERT_NAME_TAG, null);
							if (folders != null) {
								docUpdate.addFieldToSet(ALERT_FOLDER_TAG, null);
							}
							pushUpdate(producer, docUpdate);
						} else {
							LOGGER.debug("remove alert from meta alerts");
							ids.remove(i);
							names.remove(i);
							SolrDocUpdate docUpdate = new SolrDocUpdate((String) doc.getFieldValue("uid"));
							docUpdate.addFieldToSet(ALERT_ID_TAG, ids);
							docUpdate.addFieldToSet(ALERT_NAME_TAG, names);
							if (folders != null) {
								// An empty rebuilt list clears the field instead of writing an
								// empty list.
								folders = getAlertFolders(ids);
								docUpdate.addFieldToSet(ALERT_FOLDER_TAG, folders.size() > 0 ? folders : null);
							}
							pushUpdate(producer, docUpdate);
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the update: non-null values go to a set map, and null values go to an unset map with
	 * an empty-string value. MongoDB is written first, by uid, with upsert. The same JSON, null
	 * entries included, is then sent fire-and-forget (InOnly) to INDEXER_URI, so indexing errors
	 * are not seen here.
	 */
	private void pushUpdate(ProducerTemplate producer, SolrDocUpdate docUpdate) {
		// update mongodb
		Map<String, Object> fset = new HashMap<String, Object>();
		Map<String, Object> funset = new HashMap<String, Object>();
		for (Map.Entry e : docUpdate.getFieldsToSet().entrySet()) {
			if (e.getValue() != null) {
				fset.put(e.getKey().toString(), e.getValue());
			} else {
				funset.put(e.getKey().toString(), "");
			}
		}

		MongoTools.upsert(docUpdate.getUid(), fset, null, funset);

		LOGGER.debug("Push docUpdate= {}", docUpdate.toJson());
		final Exchange newExchange = new DefaultExchange(producer.getCamelContext());
		newExchange.getIn().setHeader("solr.update", true);
        newExchange.getIn().setHeader("solr.updateTimestamp", false);
		newExchange.getIn().setHeader("solr.allowNullValue", true);
		newExchange.getIn().setHeader("solr.checkTTL", true);
		newExchange.setPattern(ExchangePattern.InOnly);
		newExchange.getIn().setBody(docUpdate.toJson());

		producer.asyncSend(ApplicationProperties.getInstance().INDEXER_URI, newExchange);
	}

	/**
	 * Makes one folder lookup per alert, so its cost grows with the number of alerts.
	 */
	private void loadFoldersMap() {
		foldersMap.clear();
		List<UserAlert> alerts = this.userAlertDAO.findAll();
		for (UserAlert ua : alerts) {
			foldersMap.put(ua.getUserAlertId().toString(), this.userAlertDAO.getAlertMainFolderName(ua));
		}
	}

	/**
	 * Returns folder names in the order their ids first appear, without duplicates. Ids with no
	 * map entry are skipped, so the result may be empty.
	 */
	private List<String> getAlertFolders(List<String> ids) {
		List<String> folders = new ArrayList<String>();
		for (String id : ids) {
			String fname = foldersMap.get(id);
			if (fname != null) {
				if (!folders.contains(fname)) {
					folders.add(fname);
				}
			}
		}
		return folders;
	}

	/**
	 * A null alert is ignored. The alert store is queried for records with this alert_id, fetching
	 * only uid, and each matching document is looked up in turn. A document that is not found is
	 * logged and skipped. The cursor is closed in the finally block even if tagging throws.
	 */
	private void setAlertTags(ProducerTemplate mProducer, UserAlert userAlert) {
		if (userAlert != null) {
			String filterName = userAlert.getFilterName();
			String alertFolder = this.userAlertDAO.getAlertMainFolderName(userAlert);
			LOGGER.debug("ADD ALERT TAGS for {} : {} - {}", userAlert.getUserAlertId(), filterName, alertFolder);
			MongoDBObject crit = new MongoDBObject(
					"alert_id", userAlert.getUserAlertId());
			MongoDBObject fields = new MongoDBObject(
					"uid", 1);
			DBCursor cursor = MediacentricDaoFactory.getAlertDao().find(crit, fields);
			try {
				while (cursor.hasNext()) {
					final DBObject obj = cursor.next();
					final String uid = (String)obj.get("uid");

					final SolrRequester solrRequester = new SolrRequester();
					final SolrDocument doc = solrRequester.findByUid(uid);
					if (doc == null) {
						LOGGER.error("No document with uid {} found", uid);
						continue;
					}
					addAlertTagsToSolrDoc(mProducer, doc, userAlert.getUserAlertId(), filterName, alertFolder);
				}
			} finally {
				cursor.close();
			}
		}
	}

}
