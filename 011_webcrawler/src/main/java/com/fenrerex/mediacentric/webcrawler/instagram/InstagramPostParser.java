/*
 * Pulls Instagram post details out of a fetched page and writes them into the answer's headers.
 * parseContent finds the window._sharedData script with a regex and hands the captured JSON to
 * fillPostFromJson. That method reads the entry_data node and uses findValue for each field, which
 * returns the first match anywhere below that node. It fills the caption with its hashtags and
 * mentions, the owner's profile, the publication date, the widest image and the comment count.
 * JSON parse errors are logged rather than thrown.
 */
package com.fenrerex.mediacentric.webcrawler.instagram;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.text.RegexExtractorUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstagramPostParser {
   private static final Logger LOGGER = LoggerFactory.getLogger(InstagramPostParser.class);

   /**
    * Without DOTALL the dot stops at line breaks, so the JSON must sit on one line between the
    * script tags; group 1 is the object assignment before the closing semicolon.
    */
   public static final Pattern INSTAGRAM_JSON_PATTERN = Pattern.compile("<script type=\"text/javascript\">window._sharedData = (.*) *; *</script>");
   /**
    * The star allows an empty tail, so a lone "#" is captured as a hashtag too; RECIPIENT_PATTERN
    * behaves the same way for "@".
    */
   public static final Pattern HASHTAG_PATTERN = Pattern.compile("(#[a-zA-Z0-9-_]*)");
   public static final Pattern RECIPIENT_PATTERN = Pattern.compile("(@[a-zA-Z0-9-_]*)");

   public void parseContent(final String parentUrl, final AnswerMessageWrapper answer, final String htmlContent){
      // Only the first match is used; when nothing matches, the answer is left untouched.
      Matcher matcher = INSTAGRAM_JSON_PATTERN.matcher(htmlContent);
      if(matcher.find()){
         fillPostFromJson(answer, matcher.group(1));
      }
   }

   /**
    * Headers are put straight into the map returned by getHeaders, so each field found overwrites
    * any earlier value under the same key.
    */
   protected void fillPostFromJson(final AnswerMessageWrapper answer, final String jsonbuf){
      try{
         Map<String, Object> headers = answer.getHeaders();
         HashSet<String> hashtagEntities = new HashSet<>();
         HashSet<String> recipientEntities = new HashSet<>();
         ObjectMapper mapper = new ObjectMapper();
         JsonNode jsonContent = mapper.readTree(IOUtils.toInputStream(jsonbuf, "UTF-8"));
         JsonNode data = jsonContent.get("entry_data");
         if(data != null){
            JsonNode node;

            // findValue searches depth-first, so if entry_data holds several posts, the first
            // caption found wins.
            node = data.findValue("edge_media_to_caption");
            if(node != null){
               node = node.findValue("text");
               if(node != null){
                  headers.put("mc_doc_content", node.asText());

                  RegexExtractorUtils reHashtags = new RegexExtractorUtils(HASHTAG_PATTERN, 100);
                  // Collecting into sets drops duplicate tags; the joined header lists them
                  // newline-separated, in HashSet order, which is unspecified.
                  reHashtags.extractEntitiesSet(node.asText(), hashtagEntities);
                  if(hashtagEntities.size() > 0){
                     headers.put("mc_doc_hashtag", StringUtils.join(hashtagEntities, "\n"));
                  }

                  RegexExtractorUtils reRecipients = new RegexExtractorUtils(RECIPIENT_PATTERN, 100);
                  reRecipients.extractEntitiesSet(node.asText(), recipientEntities);
                  if(recipientEntities.size() > 0){
                     headers.put("mc_doc_recipient", StringUtils.join(recipientEntities, "\n"));
                  }
               }
            }

            node = data.findValue("owner");
            if(node != null){
               JsonNode item;
               item = node.get("id");
               if(item != null){
                  // textValue returns null for a node that is not a JSON string, and that null is
                  // then stored as the header value.
                  headers.put("mc_doc_user_id", item.textValue());
               }
               item = node.get("username");
               if(item != null){
                  headers.put("mc_doc_user_account", item.textValue());
                  headers.put("mc_doc_profile_link", String.format("https://www.instagram.com/%s/", item.textValue()));
               }
               item = node.get("profile_pic_url");
               if(item != null){
                  headers.put("mc_doc_profile_image_url", item.textValue());
               }
               // Looked up only under owner.
               item = node.get("full_name");
               if(item != null){
                  headers.put("mc_doc_user_name", item.textValue());
               }
            }

            node = data.findValue("taken_at_timestamp");
            if(node != null){
               long tstamp = node.asLong();
               // The timestamp is in seconds and Date wants milliseconds, e.g. 1500000000 becomes
               // 1500000000000.
               Date pubdate = new Date(tstamp * 1000L);
               headers.put("mc_doc_publication_date", pubdate);
            }
            node = data.findValue("display_resources");
            if(node != null && node.isArray() && node.size() > 0){
               int w = 0;
               String src = null;

               // keep the widest available rendition
               Iterator<JsonNode> it = node.elements();
               while(it.hasNext()){
                  JsonNode subNode = it.next();
                  JsonNode item = subNode.findValue("config_width");
                  if(item != null){
                     // The comparison is strict and w starts at 0, so ties keep the earlier entry
                     // and widths of 0 or below are never chosen; for widths 640, 1080, 750 the
                     // 1080 source is kept.
                     if(item.asInt() > w){
                        JsonNode srcItem = subNode.findValue("src");
                        if(srcItem != null){
                           src = srcItem.asText();
                           w = item.asInt();
                        }
                     }
                  }
               }
               if(src != null){
                  headers.put("mc_doc_download_url", src);
               }
            }
            node = data.findValue("edge_media_to_comment");
            if(node != null){
               processPostComments(node, answer);
            }
         }
      }catch(IOException ex){
         // JSON syntax errors arrive as IOException subclasses, so bad JSON ends up here.
         LOGGER.error("Failed to parse instagram post JSON : " + ex.getMessage(), ex);
      }
   }

   /**
    * Uses setHeader rather than the raw header map, unlike the rest of this parser.
    */
   private void processPostComments(JsonNode node, AnswerMessageWrapper answer){
      // Stores the value of the node's count field.
      JsonNode count = node.get("count");
      if(count != null){
         answer.setHeader("mc_doc_meta_comments_count", count.asInt());
      }
   }

}
