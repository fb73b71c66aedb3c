/*
 * Turns a finished OTA/SAT recording notification into a new document and sends it on for TV/radio
 * processing. process checks the status and the required headers, skips records whose publication
 * id is already stored, probes the media file under the mount point, and finds or creates the feed
 * for the channel. It then builds mc_doc_* headers, copies the media and any matching thumbnail
 * into a per-document directory below the feed root, and sends an InOnly exchange to
 * iso_tvradio_processing. Feed creation in turn finds or creates the broadcaster and
 * content-provider entities; the constructor finds or creates the default information context that
 * new feeds are bound to.
 */
package com.fenrerex.mediacentric.externaltracker.otatracker;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.InformationContext;
import com.fenrerex.mediacentric.coredb.db.Language;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.User;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OTA/SAT Tracker route
 */
public class OTASatTrackerInput extends NotificationProcessor
{
  /**
   * Root under which each message's basename is resolved; it comes from otasat.mountpoint and
   * defaults to /data/OTASat.
   */
  private final String OTASatMountpoint;
  private final static Logger LOGGER = LoggerFactory.getLogger(OTASatTrackerInput.class);
  /**
   * Field initialisers run before the constructor body, so this is ready when the constructor
   * calls getOrCreateContext.
   */
  private final DataManager dataManager = CamelFeedsUtils.getInstance().getDataManager();
  /**
   * Can stay null when the context could not be found or created; new feeds then get a null
   * context.
   */
  private final InformationContext defaultContext;

  /**
   * A thumbnail is looked for by replacing this suffix with THUMB_EXT, so rec42.tc.webm maps to
   * rec42.-1.160x90.png next to it.
   */
  private static final String WEBM_EXT = ".tc.webm";
  private static final String THUMB_EXT = ".-1.160x90.png";


  public OTASatTrackerInput(String defaultContextName)
  {
    OTASatMountpoint = ApplicationProperties.getInstance().getProperty("otasat.mountpoint", "/data/OTASat");
    defaultContext = getOrCreateContext(defaultContextName);
    if (defaultContext == null) { // fail
      LOGGER.error("Failed to get or create default context {}", defaultContextName);
    } else {
      LOGGER.info("Using default context {}",defaultContext.getLabel());
    }
  }


  @Override
  protected String getComponent()
  {
    return "OTASatTracker";
  }


  @Override
  protected AnswerMessageWrapper prepareAnswer(final Exchange exchange)
  {
    return CamelUtils.prepareAnswer(exchange, true, true, true, true);
  }


  /**
   * Convert an OTASatTracker record to a mediacentric Feed/Document entry
   * query = {record_id: 1234, channel_id: 5, duration: 60, description: TBD}
   * @param exchange input exchange
   * @param answer answer wrapper receiving default image and media view headers
   */

  @Override
  public void process(final ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
  {
    ReadOnlyMessageWrapper in = exchange.getIn();
    // Built from the incoming context but filled only at the end; the early returns drop it
    // unsent.
    Exchange newExchange = new DefaultExchange(exchange.getContext());
    String status = StringUtils.trim(in.getHeader("status", String.class));
    if (status != null && status.equalsIgnoreCase("finished")) {
      LOGGER.info("Processing new message with status=" + StringUtils.defaultIfEmpty(status,"(null)"));
    } else {
      LOGGER.info("skipped invalid message, status = {}", StringUtils.defaultIfEmpty(status,"(null)"));
      return;
    }
    String recordId     = in.getHeader("record_id",String.class);
    Integer channelId   = in.getHeader("channel_id",Integer.class);
    String startTime    = in.getHeader("publication_date",String.class);
    String basename     = in.getHeader("basename",String.class);
    // Channel, record id and a non-blank basename are all required; a message missing any of them
    // is not treated as a recording.
    if (channelId == null || recordId == null || StringUtils.isBlank(basename)) {
      LOGGER.info("skipped non-recording message..."); // trace other messages
      return;
    }
    basename = basename.trim();
    // These header reads default to "" (or "und" for the language), so trim() cannot hit null.
    String broadcaster  = in.getHeader("broadcaster",  "",String.class).trim();
    String device       = in.getHeader("device",       "",String.class).trim();
    String lang         = in.getHeader("lang_hint", "und",String.class).trim();
    String contentProvider = in.getHeader("content_provider",  "",String.class).trim();

    //Build record unique id
    String pubUniqueId = "OTASAT_"+recordId;

    //Check if recording is already in feed
    if(MediacentricDaoFactory.getDocumentDao().publicationIdExists(pubUniqueId)){
      LOGGER.info("found already stored publication unique id : {} ",pubUniqueId);
      return;
    }

    Path srcPath = Paths.get(OTASatMountpoint, basename);
    if (!srcPath.toFile().exists()) {
        LOGGER.error("Media file not found : "+srcPath);
        pushNotifierError("Media file not found", srcPath.toString());
        return;
    }

    String contentType;
    try {
        contentType = FileUtils.getContentType(srcPath);
    } catch (IOException ex) {
      String errmsg = "Failed to probe content type for file " + srcPath;
      LOGGER.error(errmsg);
      pushNotifierError("Invalid media file", errmsg);
      return;
    }

    String mediaType = MCUtils.getMediaTypeFromContentType(basename, contentType);
    // This is a substring test on the literal "audio video": "audio" and "video" pass, and a type
    // such as "image" is skipped with a warning.
    if (!"audio video".contains(mediaType)) {
      String errmsg = "Skipping unsupported media type " + mediaType + " for record id " + recordId;
      LOGGER.warn(errmsg);
      pushNotifierWarning("Unsupported media type", errmsg);
      return;
    }

    // The raw language hint is passed here, so a new feed still sees "" or "mul" before the
    // normalisation below.
    Feed feed = getOrCreateFeedForChannelId(channelId, contentProvider, broadcaster, device, lang, mediaType);
    if (feed == null) {
      String errmsg = "failed to load / create feed for channelId "+channelId+" , giving up...";
      LOGGER.error(errmsg);
      pushNotifierError("Unmatched channel Id", errmsg);
      return;
    }
    LOGGER.debug("new recording document bound to feed {}", feed.getFeedId());
    if(lang.isEmpty() || "mul".equals(lang)) {
      lang = "und";
    }
    // the document headers of the outgoing exchange
    Map<String,Object> headers = new HashMap<String,Object>();
    // copyHeader skips null values, so an absent input header leaves no key rather than a null
    // entry.
    copyHeader(headers,in.getHeaders(),"broadcaster" ,"mc_doc_broadcaster");
    copyHeader(headers,in.getHeaders(),"title"       ,"mc_doc_title"      );
    copyHeader(headers,in.getHeaders(),"description" ,"mc_doc_description");
    copyHeader(headers,in.getHeaders(),"device"      ,"mc_doc_device"     );
    copyHeader(headers,in.getHeaders(),"lang_hint"   ,"mc_doc_lang_hint"  );//recording must use record language hint
    copyHeader(headers,in.getHeaders(),"record_id"   ,"mc_doc_publication_id");
    copyHeader(headers,in.getHeaders(),"duration"    ,"mc_doc_duration"   );
    // The description is read again, defaulted and stored last, which overwrites any value
    // copyHeader put in mc_doc_description.
    String description = in.getHeader("description", "", String.class);
    // For example, a 12-character description sets mc_doc_lang; an empty one also sets it and is
    // then replaced by the placeholder text.
    if (description.trim().length() < 40) {  // language is only set for short descriptions
      headers.put("mc_doc_lang", lang);
    }
    if(description.trim().isEmpty()) {
      description = "(OTASatTracker recording)";
    }
    headers.put("mc_doc_description", description);

    Date now = new Date();

    // Push feed into output headers

    CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);

    // date
    try {
      // Tries the two formatters given; if parsing fails, the error is logged,
      // mc_doc_publication_date stays unset and processing goes on.
      Date pubDate = DateHelper.parseUTCDate(
            startTime,
            new DateTimeFormatter[] { DateHelper.ARCHIVEORG_FORMATTER, DateHelper.SHORTFORMATTER});
      headers.put("mc_doc_publication_date", DateHelper.getSolrDateFormat(pubDate));
    } catch (ParseException ex) {
      LOGGER.error("failed to parse recording date '{}', ex = {}", startTime, ex.getMessage());
    }

    String thumbnail = null;

    // The uid is built from the publication unique id, the broadcaster and the feed's broadcaster
    // category name, with "" used when there is no category.
    String uid = MongoTools.getMongoID(
            new MongoDBObject("mc_doc_publication_unique_id", pubUniqueId)
            .append("mc_doc_broadcaster",broadcaster)
            .append("mc_doc_broadcaster_category",
                    feed.getBroadcasterCategory() == null ? "" : feed.getBroadcasterCategory().getName()));
    // mc_tech_feed_root_dir is read back from the headers that pushFeedInHeaders filled, so that
    // call must come before this one; the document directory is <feed root>/<uid>.
    Path localDir = Paths.get((String) headers.get("mc_tech_feed_root_dir"), uid);
    try {
      if(!Files.exists(localDir)) {
        Files.createDirectories(localDir);
      }
      Path localPath = Paths.get(localDir.toString(), PathUtils.getNormalizedPath(basename));
      // Copies only when the target is absent. If it already exists the file is reused, no
      // thumbnail is copied, and thumbnail stays null, so the default icon is used.
      if (! Files.exists(localPath) ) {
        Files.copy(srcPath, localPath);
        // Check if video and thumbnail available, if yes, add it to the document exchanged
        if ("video".equals(mediaType) && srcPath.toString().endsWith(WEBM_EXT)) {

            Path srcImagePath = Paths.get( srcPath.toString().replace(WEBM_EXT, THUMB_EXT));
            if (srcImagePath.toFile().exists()) {
                // The thumbnail sits beside the local media with its extension replaced by png.
                thumbnail = FileUtils.replaceFileExtension(localPath.toString(), "png");
                Files.copy(srcImagePath, Paths.get(thumbnail));
            }
        }
      }
      else {
          LOGGER.warn("File "+localPath + " already exists");
      }
      headers.put("mc_doc_directory_local_path", localDir .toString());
      headers.put("mc_doc_media_local_path",     localPath.toString());
      headers.put("mc_doc_content_type",         contentType);
      headers.put("mc_doc_media_type",           mediaType);

      // build exposed file path
      String exposedPath = localPath.toString().substring(
        ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY.length());
      headers.put("mc_doc_media_exposed_path", exposedPath);

      LOGGER.info("uid {} local file path : {}", uid, localPath.toString());
      if (thumbnail == null) {
        // Set default image icons and overwrite header mc_doc_image_path
        ImagePlaceHolder.setImageExposedPathDefault("", answer,  Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,"img","icons", mediaType + ".png").toFile(), localPath.getParent().toString());
        headers.put("mc_doc_image_path", answer.getHeader("mc_doc_image_path"));
      } else {
          headers.put("mc_doc_image_path", PathUtils.getExposedPath(thumbnail));
      }

      // default media view
      MediaViewUtils.gereDefaultMediaview(exchange, answer,  localPath.toFile());
      headers.put("mc_doc_media_view_path", answer.getHeader("mc_doc_media_view_path"));
    } catch (IOException ex) {
      String msg = "Failed to process record id " + recordId + " : " + ex.getMessage();
      LOGGER.error(msg);
      pushNotifierError("Failed to process record id "+recordId, ex.getMessage());
      // Removes the Mongo entry for this uid so a failed copy leaves no half-built document
      // behind.
      MongoTools.deleteDocById(uid);
      return;
    }

    // uid, unique id and collected date are set only after every file step has succeeded.
    headers.put("mc_doc_uid", uid);
    headers.put("mc_doc_publication_unique_id", pubUniqueId);
    headers.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(now));
    // This is a valid document, processing can begin (headers must be valid)
    headers.put("mc_doc_valid", true);

    // prepare exchange to send
    newExchange.setPattern(ExchangePattern.InOnly);
    newExchange.getIn().setHeaders(headers);

    // Send to iso_tvradio_processing
    producer().send(CamelUtils.prepareEndpoint(false,"iso_tvradio_processing"), newExchange);
  }


  /**
   * Get or create the feed for this push
   * This method will set the right feed category (done at creation, not on each update)
   * the OTA/SAT feed entity sea unusual in its cardinality relations :
   * one OTA/SAT feed = one unique channelId -> one channel -> n OTA/SAT recording documents
   *
   * @param channelId recording channel id
   * @param contentProvider content provider name
   * @param broadcaster can be empty
   * @param device to store in feed
   * @param lang the language hint
   * @param mediaType feed media type
   * @return the feed, or null if it could not be created
   */
  private Feed getOrCreateFeedForChannelId(Integer channelId, String contentProvider, String broadcaster,
    String device, String lang, String mediaType)
  {
    // One feed per channel id: an existing feed is returned as it is, and the fields below are set
    // only when it is first created.
    Feed feed = dataManager.getOTASatFeed(channelId);
    if (feed == null) {
      Map<FeedSettingsEnum,String> feedSettings = new LinkedHashMap<FeedSettingsEnum,String>();
      LOGGER.info("inserting a new feed entity for channelId {}", channelId);
      feed = new Feed();
      FeedQuery feedQuery = new FeedQuery();
      // The channel id as text becomes the feed's query, which is how a feed is tied to its
      // channel.
      feedQuery.setQuery(channelId.toString());
      feed.addQuery(feedQuery);
      feed.setName(contentProvider);
      feed.setContextId(defaultContext);

      // An empty broadcaster leaves the feed with no broadcaster, country or broadcaster category,
      // which in turn gives an empty category in the document uid.
      if (!broadcaster.isEmpty()) {
        MediumEntity bc = getMediumEntity(broadcaster, device, lang);
        if (bc != null) {
          feed.setBroadcaster(bc);
          feed.setCountry(bc.getCountry());
          feed.setBroadcasterCategory(bc.getNativeCategory());
        }
      }
      feed.setModule(dataManager.getModuleByEnum(MediacentricModule.OTASAT));
      feed.setCategory(dataManager.getFeedCategory("Channel"));
      feed.setMediaType(mediaType);

      MediumEntity cp = getMediumEntity(contentProvider, device, lang);
      feed.setContentProvider(cp);
      feed.setDevice(dataManager.getDevice(device));
      feed.setCreationDate(new Date());
      // A real hint such as "fra" sets the language directly; "" or "und" falls back to the
      // content provider's language.
      if(!lang.isEmpty() && !"und".equals(lang)) {
        feed.setLanguage(new Language(lang));
      } else {
        feed.setLanguage(cp.getLanguage());
      }
      feed.setDescription("OTASatTracker - "+ contentProvider);
      feed.setStatus(1);
      // create custom feed settings for OTASatTracker Input
      feedSettings.put(FeedSettingsEnum.CAMEL_COMPONENT, "OTASatTracker");
      feedSettings.put(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT, "direct:OTASatTracker");
      feedSettings.put(FeedSettingsEnum.DOWNLOAD_VIDEO, "true");
      feedSettings.put(FeedSettingsEnum.DOWNLOAD_VIDEO, "true");
      feedSettings.put(FeedSettingsEnum.PROC_VIDEO, "true");
      feedSettings.put(FeedSettingsEnum.PROC_ASR, "true");
      feedSettings.put(FeedSettingsEnum.PROC_TRANS, "true");
      feedSettings.put(FeedSettingsEnum.CAMEL_OPTIONS, "");
      feedSettings.put(FeedSettingsEnum.CAMEL_ROUTE_ID, "OTASatTracker");

      // The settings are applied only after the first merge, to the feed read back by channel id,
      // and then merged again; that second merge's result is what the caller gets.
      if (dataManager.merge(feed)) {
          feed = dataManager.getOTASatFeed(channelId);
          //compute settings
          for (Map.Entry<FeedSettingsEnum,String> entry : feedSettings.entrySet()) {
                // merge each setings into feed
                feed.set(entry.getKey(), entry.getValue());
          }
          return (Feed) dataManager.mergeAndReturn(feed);
      } else {
        LOGGER.error("failed to insert a new feed for channelId {}", channelId);
        // A null return tells process to notify an error and drop the recording.
        feed = null;
        pushNotifierError("Failed to retrieve feed for channelId " + channelId, "OTA/SAT Document will not be processed");
      }
    }
    return feed;
  }


  /**
   * Get or create a MEDIUM Entity in coredb.
   * 
   * @param name entity name (broadcaster or content provider)
   * @param cat  entity category
   * @param lang entity language
   * @return the stored entity
   */
  private MediumEntity getMediumEntity(String name, String cat, String lang) {
    // Looks up by name only; the device and language are used only when a new entity has to be
    // created.
    MediumEntity entity = dataManager.getMediumEntity(name);
    if ( entity == null) {
      entity = new MediumEntity();
      entity.setName(name);
      // The device header serves as the category here: "satellite" in any case maps to Satellite,
      // and every other value, empty included, maps to Over the air.
      if ("satellite".equalsIgnoreCase(cat)) {
        entity.setNativeCategory(dataManager.getBroadcasterCategory("Satellite"));
      } else {
        entity.setNativeCategory(dataManager.getBroadcasterCategory("Over the air"));
      }
      entity.setTreeIcon (getEntityIcon(name, cat, "tree"));
      entity.setMediumIcon(getEntityIcon(name, cat, "medium"));
      entity.setLargeIcon(getEntityIcon(name, cat, "large"));
      entity.setCountry(dataManager.getCountry("UNK"));
      entity.setLanguage(dataManager.getLanguage(lang));
      // After a successful merge the stored copy is read back by name; if the merge fails, the
      // unsaved entity is returned.
      if (dataManager.merge(entity)) {
        entity = dataManager.getMediumEntity(name);
      }
    }
    return entity;
  }


  /**
   * Match entity image icon from medium name
   * ex : 'France24' -> entities/large/France24.png
   *
   * @param name medium name
   * @param cat medium category
   * @param size icon size ('tree' | 'medium' | 'large')
   * @return {@code sepcified-icon} if exists, else {@code entities/[size]/[satellite|tv|radio].png} if exists, else an empty string
   */
  private String getEntityIcon(String name, String cat, String size) {
    // For example, France24 at size large checks entities/large/France24.png under IMG_REPOSITORY.
    // Paths are joined by plain concatenation, so IMG_REPOSITORY must end with a separator.
    String iconPath = "entities/" +size+"/"+ name + ".png";
    File    file    = new File(ApplicationProperties.getInstance().IMG_REPOSITORY + iconPath);
    if (!file.exists()) {
      // Fallback by category: satellite gives satellite.png, radio gives radio.png, and tnt or
      // anything else gives tv.png.
      if     ("satellite".equalsIgnoreCase(cat)) {
        iconPath = "entities/" + size + "/satellite.png";
      }
      else if ("tnt".equalsIgnoreCase(cat)) {
        iconPath = "entities/" + size + "/tv.png";
      }
      else if ("radio".equalsIgnoreCase(cat)) {
        iconPath = "entities/" + size + "/radio.png";
      }
      else {
        iconPath = "entities/" + size + "/tv.png";
      }
      file = new File(ApplicationProperties.getInstance().IMG_REPOSITORY + iconPath);
      // When even the fallback icon is missing, the empty string signals that there is no icon.
      if (!file.exists()) {
        return "";
      }
    }
    return iconPath;
  }


  private void copyHeader(Map<String,Object> out,Map<String,Object> in, String srcname, String dstname) {
    Object val = in.get(srcname);
    if (val != null) {
      out.put(dstname, val);
    }
  }


  private InformationContext getOrCreateContext(String contextName) {
    // The name is tried as an id or as a label. A new context gets the admin user as creator and
    // manager, status 0 and empty tag fields, and the merged copy is returned.
    InformationContext context = dataManager.getInformationContextByIdOrName(contextName);
    if (context == null) {
      context = new InformationContext();
      User admin = (User) dataManager.execNamed("User.findByLogin", "admin", User.class);
      context.setCreator(admin);
      context.setManager(admin);
      context.setLabel(contextName);
      context.setContexts("");
      context.setCriticity("");
      context.setStatus(0);
      context.setTags("");
      context.setDescription("OTASAT recordings default context");
      context = (InformationContext) dataManager.mergeAndReturn(context);
    }
    return context;
  }


}
