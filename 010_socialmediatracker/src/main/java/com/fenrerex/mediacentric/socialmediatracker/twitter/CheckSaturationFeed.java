/*
 * Weighs the documents that each Twitter feed produced in the last timeRange minutes, and locks
 * the heaviest feed when the total weight goes over a threshold. The constructor reads the window,
 * the threshold and the per-type weights from ApplicationProperties once. process fetches the
 * DocumentDao if none is set, gets the feeds from dataManager.getTwitterFeeds(true) and passes
 * them with the window start to checkSaturation. checkSaturation gets the per-feed, per-type
 * counts in one DAO call and turns each feed's counts into a weight, which it adds to the total.
 * If the total exceeds the threshold, it sets the heaviest feed's status to 7, merges it, notifies
 * its user and sends an empty body to the crawler endpoint.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.DocumentDao;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSaturationFeed extends NotificationProcessor {

	protected final static Logger LOGGER = LoggerFactory.getLogger(CheckSaturationFeed.class);

    /**
     * Window length in minutes; process multiplies it by 60000 to get milliseconds.
     */
    private static final String TIME_RANGE = "twitter.limit.timerange";
    private static final Integer TIME_RANGE_DEFAULT = 1;

	/**
	 * Limit that the summed weight of all feeds must strictly exceed before a feed is locked.
	 */
	private static final String SEUIL_MAX = "twitter.poids.seuilMax";
	private static final String SEUIL_MAX_DEFAULT = "10";

	/**
	 * Per-document weights by type; the simple-tweet default of 0 means plain tweets add nothing
	 * to a feed's weight.
	 */
	private static final String POIDS_TWEET_SIMPLE = "twitter.poids.tweetSimple";
	private static final String POIDS_TWEET_SIMPLE_DEFAULT = "0";

	private static final String POIDS_TWEET_VIDEO = "twitter.poids.tweetVideo";
	private static final String POIDS_TWEET_VIDEO_DEFAULT = "10";

	private static final String POIDS_TWEET_WEBPAGE = "twitter.poids.tweetPageweb";
	private static final String POIDS_TWEET_WEBPAGE_DEFAULT = "10";

	/**
	 * Extra per-document weights, added only when the feed has the matching download setting
	 * turned on.
	 */
	private static final String POIDS_TWEET_TRT_VIDEO = "twitter.poids.trtVideo";
	private static final String POIDS_TWEET_TRT_VIDEO_DEFAULT = "20";

	private static final String POIDS_TWEET_TRT_WEBPAGE = "twitter.poids.trtPageWeb";
	private static final String POIDS_TWEET_TRT_WEBPAGE_DEFAULT = "20";

    /**
     * Not final because the parse below can fall back to the default inside the catch.
     */
    private Integer timeRange = TIME_RANGE_DEFAULT;
	private final BigInteger mSeuilMax;

	private final Integer mPoidsTweetVideo;
	private final Integer mPoidsTweetPageWeb;
	private final Integer mPoidsTweetSimple;

	private final Integer mPoidsTrtVideo;
	private final Integer mPoidsTrtWebpage;

	private DocumentDao documentDAO;
	private DataManager dataManager;

	/**
	 * Instancie le processeur avec les parametres de Props ou bien les valeurs
	 * par defaut.
	 */
	public CheckSaturationFeed(DataManager dataManager) {
		super();

		this.dataManager = dataManager;

		ApplicationProperties mcInstance = ApplicationProperties.getInstance();

        try {
            // A non-numeric window falls back to 1 minute with a warning. The threshold and
            // weights below have no such fallback, so a non-numeric value there makes the
            // constructor throw NumberFormatException.
            timeRange = Integer.parseInt(mcInstance.getProperty(TIME_RANGE, TIME_RANGE_DEFAULT.toString()));
        } catch (NumberFormatException ex) {
            timeRange = TIME_RANGE_DEFAULT;
            LOGGER.warn("Parametre incorrect pour verifier la saturation des feeds twitter (timeRange="
                    + mcInstance.getProperty(TIME_RANGE));
        }

		mSeuilMax = new BigInteger(mcInstance.getProperty(SEUIL_MAX, SEUIL_MAX_DEFAULT));
		mPoidsTweetVideo = new Integer(mcInstance.getProperty(POIDS_TWEET_VIDEO, POIDS_TWEET_VIDEO_DEFAULT));
		mPoidsTweetPageWeb = new Integer(mcInstance.getProperty(POIDS_TWEET_WEBPAGE, POIDS_TWEET_WEBPAGE_DEFAULT));
		mPoidsTweetSimple = new Integer(mcInstance.getProperty(POIDS_TWEET_SIMPLE, POIDS_TWEET_SIMPLE_DEFAULT));
		mPoidsTrtVideo = new Integer(mcInstance.getProperty(POIDS_TWEET_TRT_VIDEO, POIDS_TWEET_TRT_VIDEO_DEFAULT));
		mPoidsTrtWebpage = new Integer(mcInstance.getProperty(POIDS_TWEET_TRT_WEBPAGE, POIDS_TWEET_TRT_WEBPAGE_DEFAULT));

        LOGGER.debug("================= Check Saturation Feed PARAMS(timeRange=" + timeRange + " mSeuilMax=" + mSeuilMax + ") ==============");
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		LOGGER.debug("************ start Check Saturation Feed **************");

		// A DAO given through setDocumentDAO is kept. checkSaturation called directly, without
		// process and without a setter call, has no DAO for its count query.
		if (this.documentDAO == null) {
			this.documentDAO = MediacentricDaoFactory.getDocumentDao();
		}

        List<Feed> activFeedList = dataManager.getTwitterFeeds(true);
        // Interval covering the last timeRange minutes
        Date now = new Date();
        // The product is computed in int arithmetic before the subtraction. The default of 1 gives
        // now minus 60,000 ms; values above 35791 minutes overflow int.
        Date fromDate = new Date(now.getTime() - timeRange * 60000);
        checkSaturation(activFeedList, fromDate);
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public DocumentDao getDocumentDAO() {
		return documentDAO;
	}

	public void setDocumentDAO(DocumentDao documentDAO) {
		this.documentDAO = documentDAO;
	}

	public void checkSaturation(List<Feed> activeFeedsList, Date fromDate) {

		// Used only in log lines.
		String formattedFromDate = DateHelper.format(fromDate, DateHelper.W3C_FORMATTER);

		// feedToLock stays null unless some feed's weight is strictly above zero, so a run where
		// every weight is 0 locks nothing.
		BigInteger poidsTotal = BigInteger.ZERO;
		Feed feedToLock = null;
		BigInteger feedMaxPoids = BigInteger.ZERO;

		// Build cache feedids
	    ArrayList<Integer> feedIds = new ArrayList<Integer>();
        for (Feed f : activeFeedsList) {
            LOGGER.debug("************ Check Feed " + f.getFeedId() + " type " + f.getCategory().getName());
            // Only feeds of the search category are sent to the count query. Feeds that get no
            // entry in the result are skipped in the weighting loop.
            if (f.getCategory().getName().equalsIgnoreCase(ApplicationProperties.getInstance().TWITTER_SEARCH_TYPE)) {
                feedIds.add(f.getFeedId());
            }
        }

        // counters : map of <feedId, map subTypes<subType, count>>
        Map<Integer, Map<String, Integer>> allCounts = documentDAO.countDocumentsByFeedIdAndType(feedIds, fromDate);
        // A null result is treated as a failed query: the check stops without locking anything.
        if (allCounts == null) {
            LOGGER.error("Failed to retrieve feed counters, giving up saturation check");
            return;
        }
        // Now attribute weights
		for (Feed f : activeFeedsList) {
		    Map<String, Integer> counts = allCounts.get(f.getFeedId());
		    if (counts != null) {
                // Count keys map as follows: "video" to videos, "text" to web pages and "parent"
                // to simple tweets; a missing key counts as 0.
                int nbResVideo = counts.containsKey("video") ? counts.get("video") : 0;
                int nbResPageWeb = counts.containsKey("text") ? counts.get("text") : 0;
                int nbResTexte = counts.containsKey("parent") ? counts.get("parent") : 0;

                LOGGER.debug("nbResVideo = {} nbResPages = {}  nbResTexte = {} ", new Object[]{ nbResVideo,
                        nbResPageWeb, nbResTexte });

                // Recuperation des flags de telechargement de video et de page
                int isTelechVideo = 0;
                // Boolean.parseBoolean gives true only for "true" in any case; any other value, or
                // a missing setting, leaves the flag at 0.
                if (Boolean.parseBoolean(f.getSettingSValue(FeedSettingsEnum.DOWNLOAD_VIDEO, "false"))) {
                    isTelechVideo = 1;
                }

                int isTelechWebPage = 0;
                if (Boolean.parseBoolean(f.getSettingSValue(FeedSettingsEnum.DOWNLOAD_WEBPAGE, "false"))) {
                    isTelechWebPage = 1;
                }

                // With the defaults, V=2, W=3 and T=5 give 2*10 + 3*10 + 5*0 = 50. If both
                // downloads are on, 2*20 + 3*20 = 100 is added, for 150. Each product is an int
                // before it is widened.
                BigInteger poids = BigInteger.valueOf(nbResVideo * mPoidsTweetVideo)
                        .add(BigInteger.valueOf(nbResPageWeb * mPoidsTweetPageWeb)).add(BigInteger.valueOf(nbResTexte * mPoidsTweetSimple));
                // Processing weights are added only to a positive base weight, so if the video and
                // page weights are set to 0, downloads never add weight.
                if (poids.compareTo(BigInteger.ZERO) > 0) {
                    poids = poids.add(BigInteger.valueOf(nbResVideo * isTelechVideo * mPoidsTrtVideo)).add(BigInteger.valueOf(nbResPageWeb * isTelechWebPage * mPoidsTrtWebpage));
                }
                LOGGER.info("************ Check Feed {}, NBDOC [V:{},W:{},T:{}] - TRT [V:{},W:{}] - POIDS {}",
                        new Object[] { f.getFeedId(), nbResVideo, nbResPageWeb, nbResTexte, isTelechVideo, isTelechWebPage,
                                poids });
                // The comparison is strict, so among feeds with equal top weight the first one in
                // the list is locked.
                if (poids.compareTo(feedMaxPoids) > 0) {
                    feedMaxPoids = poids;
                    feedToLock = f;
                }
                poidsTotal = poidsTotal.add(poids);
                LOGGER.debug("************ Check Feed " + f.getFeedId() + ", poids = " + poids + " depuis " + formattedFromDate);
            } else {
                // A feed with no counts adds nothing to the total and cannot be chosen for
                // locking.
                LOGGER.trace("Null counts for feed {}", f.getFeedId());
            }
		}

		// Check if all is too heavy
		LOGGER.info("************ All Feed, poidsTotal = " + poidsTotal + " depuis " + formattedFromDate + "(SeuilMax = "
				+ mSeuilMax + ")");
		// Example with the default threshold of 10: a total of 150 locks the heaviest feed, while
		// a total of exactly 10 locks nothing.
		if (poidsTotal.compareTo(mSeuilMax) > 0 && feedToLock != null) {
			// Lock the heaviest feed and notify its user

			LOGGER.info("Desactivation du feed " + feedToLock.getFeedId()
					+ " et marquage de ce feed comme LOCKE ! (Flux qui a le poids le plus lourd)");

			// locked status
			feedToLock.setStatus(7);
			// A failed merge is only logged; the notification and the crawler message below are
			// still sent.
			Boolean mergeOk = dataManager.merge(feedToLock);
			if (!mergeOk) {
				LOGGER.error("Erreur lors de la mise a jour de l'etat d'activation du feed " + feedToLock.getFeedId());
			}
			// The warning goes to the locked feed's owner, identified by its user id as a string.
			// After it, the crawler endpoint receives an empty body asynchronously to reset its
			// resource handling.
			pushNotifierMessage(NotificationProcessor.NotificationLevel.WARNING, "Twitter search locked", "Twitter search feed "
					+ feedToLock.getFeedId() + " has been locked  : too much documents", String.valueOf(feedToLock.getUserId()));

			// reset twitter resource management
			mProducer.asyncRequestBody(ApplicationProperties.getInstance().TWITTER_CRAWLER_URI, "");

		}
	}

}
