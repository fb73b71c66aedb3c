/*
 * Downloads a JustPaste.it page and scrapes it with jsoup into two maps held in fields. metadata
 * gets the paste text, creation date, view and online counts and author details, and medias maps
 * image file names to their src. getHtmlDocument fetches through the default proxy and returns an
 * empty Optional on download errors. Each parse replaces both maps, and the getters return
 * whatever the last parse produced.
 */
package com.fenrerex.mediacentric.webcrawler.justpasteit;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.date.normalizer.DateNormalizer;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.DateNotTransformedException;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JustPasteItScrapper {

   public final static String CONTENT = "content";
   public final static String PUBDATE = "pubdate";
   public final static String VIEWS = "views";
   public final static String ONLINE = "online";

   private static final Logger LOGGER = LoggerFactory.getLogger(JustPasteItScrapper.class);

   /**
    * Group 1 is the raw date text, group 2 the view count and group 3 the online count; the digit
    * groups may be empty.
    */
   public static final Pattern METADATA_PATTERN_EN = Pattern.compile("Created: (.*) Views: ([0-9]*) Online: ([0-9]*)", Pattern.CASE_INSENSITIVE);
   /**
    * French variant of the same footer with the same three groups, tried only when the English one
    * fails.
    */
   public static final Pattern METADATA_PATTERN_FR = Pattern.compile("Cr\u00e9\u00e9 : (.*) Visites : ([0-9]*) En ligne : ([0-9]*)", Pattern.CASE_INSENSITIVE);

   private Map<String, String> metadata = null;
   private Map<String, String> medias = null;

   private final DateNormalizer dateNormalizer = new DateNormalizer();

   public JustPasteItScrapper() {
   }

   public Map<String, String> getMetadata(){
      return metadata;
   }

   public Map<String, String> getMedias(){
      return medias;
   }


   public Optional<Document> getHtmlDocument(String url) {
      Optional<Document> document;
      try {
         HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
         NameValuePair[] params = new NameValuePair[]{};
         DownloadUtils.ContentWithCharset pageContent = DownloadUtils.simpleDownload(url, httpProxy, params);
         document = Optional.of(Jsoup.parse(pageContent.content));
      } catch (IOException | MediaCentricException ex) {
         LOGGER.error("Failed to read URL contents from " + url + " : " + ex.getMessage());
         document = Optional.empty();
      }
      return document;
   }

   public boolean parse(Document source) {

      // Resetting medias to null means a page without images reports null, not the previous page's
      // images.
      metadata = new HashMap<>();
      medias = null;

      // Author info is gathered before the articleContent check, so metadata may hold author
      // fields even when parse returns false.
      parseAuthorInfo(source, metadata);

      Element sourceRootElement = source.getElementById("articleContent");
      if (sourceRootElement != null) {
         // The child combinator keeps nested divs out; only direct children of articleContent
         // count.
         Elements divs = sourceRootElement.select("div#articleContent > div");
         // Content is the text of the first direct child div, empty when there is none.
         metadata.put(CONTENT, divs.isEmpty() ? "" : divs.get(0).text());

         Elements metadataElement = sourceRootElement.select("div.noteFotter");
         // jsoup's select returns an empty list rather than null, so with no footer the text is
         // empty and neither pattern matches.
         if(metadataElement != null){
            String metaText = metadataElement.text();
            Matcher matcher = METADATA_PATTERN_EN.matcher(metaText);

            // footer may be in English or French
            boolean ok = matcher.find();
            if(!ok){
               matcher = METADATA_PATTERN_FR.matcher(metaText);
               ok = matcher.find();
            }
            if(ok){
               try {
                  // A date that cannot be normalized is logged and skipped, while views and online
                  // are still stored.
                  Date theDate = dateNormalizer.normalize(matcher.group(1).trim()).toDate();
                  metadata.put(PUBDATE, DateHelper.getSolrDateFormat(theDate));
               } catch (DateNotTransformedException ex) {
                  LOGGER.error("Failed to normalize date {} : {} ", matcher.group(1).trim(), ex.getMessage());
               }
               metadata.put(VIEWS, matcher.group(2));
               metadata.put(ONLINE, matcher.group(3));
            }
         }
         Elements imgElements = sourceRootElement.select("img");
         if(imgElements != null && imgElements.size()>0){
            medias = new HashMap<String, String>();
            imgElements.forEach(element -> {
               // Keyed by the text after the last slash of src; a later image with the same file
               // name replaces the earlier one.
               medias.put(StringUtils.substringAfterLast(element.attr("src"), "/"), element.attr("src"));
            });
         }
         return true;
      }
      return false;
   }

   /**
    * Reads only the first div.pull-left under mainTableContent: its first img gives the profile
    * image, and its first span > a gives the profile link, the account as the link's last path
    * segment, and the name as the link text.
    */
   void parseAuthorInfo(Document source, Map<String, String> metadata){
      Element sourceRootElement = source.getElementById("mainTableContent");
      if (sourceRootElement == null) {
         return;
      }

      Elements userElements = sourceRootElement.select("div.pull-left");
      if (userElements != null && userElements.size() > 0) {
         Element element = userElements.first();
         Elements elems = element.select("img");
         if(elems != null && elems.size()>0){
            metadata.put("profile_img_url", elems.first().attr("src"));
         }
         elems = element.select("span > a");
         if(elems != null && elems.size()>0){
            String link = elems.first().attr("href");
            metadata.put("user_account", StringUtils.substringAfterLast(link, "/"));
            metadata.put("profile_link", link);
            metadata.put("user_name", elems.first().text());
         }
      }
   }

}
