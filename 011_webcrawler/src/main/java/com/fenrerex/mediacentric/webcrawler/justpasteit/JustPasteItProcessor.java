/*
 * Camel processor that turns a JustPaste.it paste URL into a stored document. process fetches and
 * parses the page through a single JustPasteItScrapper held in a field. It copies that scraper's
 * metadata into answer headers and saves a local HTML copy. For every embedded image it sends a
 * child exchange, asynchronously, to the web_image_processing endpoint. The scraper keeps the
 * result of its last parse in fields, so getMetadata and getMedias are only read after parse in
 * the same call. setCountryISOCodeFactory has to run before process, since process dereferences
 * the factory.
 */
package com.fenrerex.mediacentric.webcrawler.justpasteit;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JustPasteItProcessor extends NotificationProcessor {

   public static final String BROADCASTER_NAME = "JustPaste.it";
   private static final Logger LOGGER = LoggerFactory.getLogger(JustPasteItProcessor.class);
   private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();

   private final JustPasteItScrapper justPasteItScrapper = new JustPasteItScrapper();
   private CountryISOCodeFactory countryISOCodeFactory;
   private final String defaultThumbnail = ApplicationProperties.getInstance().REPOSITORY + "/img/default/justpasteit_thumb.jpg";
   private final boolean basicProcessing;

   /**
    * Only the exact string "true" enables basic processing; null or any other text leaves it off.
    */
   public JustPasteItProcessor(String basicProcessing) {
      this.basicProcessing = "true".equals(basicProcessing);
   }

   @Override
   protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
      return CamelUtils.prepareAnswer(exchange, true, true, true, false);
   }

   @Override
   public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
      // Link, uid and father uid default to the empty string; the feed id may be null and is
      // passed on as is.
      final String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
      final String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
      final String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", "", String.class);
      final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);

      Optional<Document> document = justPasteItScrapper.getHtmlDocument(url);

      LOGGER.info("Justpaste.it for feed {} - url : {}  uid: {} father_uid: {}", feedId, url, uid, fatherUid);

      // parse returns false when the page has no articleContent element, and then no headers are
      // set at all.
      if (document.isPresent() && justPasteItScrapper.parse(document.get())) {
         Map<String, String> extractedData = justPasteItScrapper.getMetadata();
         answer.setHeader("mc_doc_device", "Web");

         // The broadcaster country is always looked up from the trigram "USA", whatever the paste
         // contains.
         Country countryIsoCodeByTrigramm = COUNTRY_MAPPER.pojoToModel(countryISOCodeFactory.getCountryIsoCodeByTrigramm("USA"));
         answer.setHeader("mc_tech_broadcaster_country_code", countryIsoCodeByTrigramm.getIso3Code());

         answer.setHeader("mc_doc_broadcaster_category", "UGC");
         answer.setHeader("mc_doc_broadcaster", BROADCASTER_NAME);

         // The content provider is dropped here and restored below only when a user account was
         // scraped.
         answer.removeHeader("mc_doc_content_provider");

         Date entryDate = new Date();

         String pasteTitle = StringUtils.substringAfterLast(url, "/");
         String normalizedPasteTitle = PathUtils.getNormalizedPath(pasteTitle);
         String localDir = exchange.getIn().getHeader("mc_doc_directory_local_path", String.class);
         // A caller-supplied directory is kept; otherwise the default is WEBSITES_REPOSITORY +
         // "justpasteit/" + collection day as yyyyMMdd + "/" + normalized title, and it is
         // recorded on the answer.
         if(localDir == null){
            localDir = ApplicationProperties.getInstance().WEBSITES_REPOSITORY + "justpasteit/"+ DateHelper.format(entryDate, "yyyyMMdd") +"/" +normalizedPasteTitle;
            answer.setHeader("mc_doc_directory_local_path", localDir);
         }

         answer.setHeader("mc_doc_collected_date", DateHelper.getSolrDateFormat(entryDate));

         Path localDirPath = Paths.get(localDir);
         FileUtils.ensureDirExists(localDirPath.toFile());
         // The saved copy is named after the normalized title, e.g. abc12.html inside that
         // directory.
         Path mediaLocalPath = Paths.get(localDir,  normalizedPasteTitle+".html");

         if (extractedData.containsKey(JustPasteItScrapper.PUBDATE)) {
            // The scraper already stores the date in Solr format, so it is copied without
            // conversion.
            answer.setHeader("mc_doc_publication_date", extractedData.get(JustPasteItScrapper.PUBDATE));
         }
         if (extractedData.containsKey(JustPasteItScrapper.VIEWS)) {
            answer.setHeader("mc_doc_meta_view_count", extractedData.get(JustPasteItScrapper.VIEWS));
         }
         if (extractedData.containsKey("user_account") && StringUtils.isNotEmpty(extractedData.get("user_account"))) {
            // The scraped account name is also used as the user id and as the content provider.
            answer.setHeader("mc_doc_user_account", extractedData.get("user_account"));
            answer.setHeader("mc_doc_user_id", extractedData.get("user_account"));
            answer.setHeader("mc_doc_content_provider", extractedData.get("user_account"));
         }
         if (extractedData.containsKey("user_name") && StringUtils.isNotEmpty(extractedData.get("user_name"))) {
            answer.setHeader("mc_doc_user_name", extractedData.get("user_name"));
         }
         if (extractedData.containsKey("profile_link") && StringUtils.isNotEmpty(extractedData.get("profile_link"))) {
            answer.setHeader("mc_doc_profile_link", extractedData.get("profile_link"));
         }
         if (extractedData.containsKey("profile_img_url") && StringUtils.isNotEmpty(extractedData.get("profile_img_url"))) {
            answer.setHeader("mc_doc_profile_image_url", extractedData.get("profile_img_url"));
         }
         String html = document.get().html();
         // Children inherit only the mc_doc_ headers set so far; the content type, validity, local
         // path, link, title and content set after this snapshot stay on the parent.
         Map<String, Object> childHeaders = new HashMap<>();
         answer.getHeaders().entrySet().stream()
            .filter(e -> e.getKey().startsWith("mc_doc_"))
            .forEach(e -> childHeaders.put(e.getKey(), e.getValue()));

         if(!uid.isEmpty()){
            childHeaders.put("mc_doc_father_uid", uid);
         }
         answer.setHeader("mc_doc_content_type", "text/html");
         answer.setHeader("mc_doc_valid", true);
         answer.setHeader("mc_doc_media_local_path", mediaLocalPath.toString());
         answer.setHeader("mc_doc_link", url);
         answer.setHeader("mc_doc_title", pasteTitle);
         // The content travels as a UTF-8 stream; a successful parse always puts a CONTENT entry,
         // possibly empty.
         answer.setHeader("mc_doc_content", IOUtils.toInputStream(extractedData.get("content"), "UTF-8"));
         List<String> childrenUid = new ArrayList<String>();

         if(justPasteItScrapper.getMedias() != null){
            // Each entry maps an image file name to the src found in the page; two images with the
            // same file name share one entry.
            for(Map.Entry e : justPasteItScrapper.getMedias().entrySet()){
               final String k = (String)e.getKey();
               final String v = (String)e.getValue();

               String childUrl;
               if(v.startsWith("//")){
                  childUrl = "https:"+v;
               }else{
                  childUrl = v;
               }
               // point the saved page at the local image file name
               html = html.replace(v, k);
               // The child uid comes from MongoTools.getMongoID, using the child link, feed id,
               // publication id and parent uid.
               MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", childUrl);
               mongoDoc.put("mc_doc_feed_id", feedId);
               String pubUniqueId = MCUtils.getWebSitePublicationID(childUrl, null);
               mongoDoc.put("mc_doc_publication_unique_id", pubUniqueId);
               mongoDoc.put("mc_doc_father_uid", uid);

               String childUid = MongoTools.getMongoID(mongoDoc, (fatherUid != null)?true:false);
               LOGGER.debug("New child document with uid "+ childUid+" inserted for url "+childUrl);
               childrenUid.add(childUid);

               Exchange newExchange = new DefaultExchange(exchange.getContext());
               newExchange.getIn().setHeaders(childHeaders);
               newExchange.getIn().setHeader("mc_doc_start_link", url);
               newExchange.getIn().setHeader("mc_doc_link", childUrl);
               newExchange.getIn().setHeader("mc_doc_uid", childUid);
               if(!uid.isEmpty()){
                  newExchange.getIn().setHeader("mc_doc_father_uid", uid);
               }
               newExchange.getIn().setHeader("mc_doc_publication_unique_id", pubUniqueId);
               newExchange.getIn().setHeader("mc_doc_media_type", "image");
               newExchange.getIn().setHeader("mc_tech_deduplicated", true);

               // asyncSend does not wait for image processing, so the loop and the file write go
               // on at once.
               mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_image_processing"), newExchange);
            }
         }

         // drop any remaining remote references from the saved copy
         html = html.replaceAll("src=\"//[^\"]*\"", "");
         // This runs after the local-name substitution, so rewritten file names have no scheme and
         // survive while other remote sources and alt URLs are cleared.
         html = html.replaceAll("src=\"https?://[^\"]*\"", "");
         html = html.replaceAll("alt=\"https?://[^\"]*\"", "");
         // Bytes use the platform default charset, and an existing file of the same name is
         // overwritten.
         Files.write(mediaLocalPath, html.getBytes());

         // With no images the list is empty and the header is set to an empty string.
         answer.setHeader("mc_doc_children_uid", StringUtils.join(childrenUid, '\n'));
         answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(mediaLocalPath.toString()));

         // Basic mode always points both image headers at the default thumbnail; full mode sets
         // placeholders only when no image path exists yet.
         if(basicProcessing){
            answer.setHeader("mc_doc_image_path", defaultThumbnail);
            answer.setHeader("mc_doc_website_rasterized_path", defaultThumbnail);
         }else{
            if(answer.getHeader("mc_doc_image_path", String.class) == null){
               ImagePlaceHolder.setImageRasterizedPathDefault(answer, PathUtils.getLocalPath(defaultThumbnail), localDir);
               ImagePlaceHolder.setImageExposedPathDefault("", answer, PathUtils.getLocalPath(defaultThumbnail), localDir);
            }

         }

      }else{
         // Reached when the download failed or the page lacks articleContent; the answer is left
         // as prepared.
         LOGGER.debug("FAILED TO READ DOCUMENT !! ");
      }
   }


   public void setCountryISOCodeFactory(CountryISOCodeFactory countryISOCodeFactory) {
      this.countryISOCodeFactory = countryISOCodeFactory;
   }

}
