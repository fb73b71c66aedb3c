/*
 * Enriches a crawled document stored as a local file. It finds the file from exchange headers,
 * runs Tika's auto-detecting parser over it to collect body text and metadata, and turns that
 * metadata into answer headers. The og:image is downloaded and, unless the screenshot flag is set,
 * cropped, thumbnailed and rasterized, and the disk usage is posted asynchronously. Other og:
 * keys, title, description, keywords and a publication date follow. Because og: keys are handled
 * before grabMetaTag, which only fills empty headers, og:title and og:description take priority
 * over plain title and description meta tags.
 */
package com.fenrerex.mediacentric.webcrawler.inspect;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.html.HtmlUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

public class TikaEnrichProcessor extends AbstractMediacentricWebServiceProcessor {

	
    private final static transient Logger LOGGER = LoggerFactory.getLogger(TikaEnrichProcessor.class);
    /**
     * A single AutoDetectParser is kept for the processor's lifetime; it detects the format of
     * each stream passed to parse.
     */
    private final Parser parser;	
	private final Tika tika = new Tika(); 
	
	public TikaEnrichProcessor() {
		super();
		parser = new AutoDetectParser();
	}

	/**
	 * Gathers every value of article:tag, then of keywords, into one newline-separated string; for
	 * example, tags {a, b} and keywords {c} give "a\nb\nc". When neither key has values, the
	 * header is not set, so any existing value stays.
	 */
	private void getKeywords(AnswerMessageWrapper out,String MCKey, Metadata metadata){
		String[] keys ={"article:tag","keywords"};
		StringBuilder sb = new StringBuilder();
		for(String key: keys){
			String[] values = metadata.getValues(key);
			if(values!=null && values.length>0){
				sb.append(sb.length()>0 ? "\n" : "").append(StringUtils.join(values, "\n"));
			}
		}
		if(sb.length()>0){
			LOGGER.debug("SET KEYWORDS = {}", sb.toString());
			out.setHeader(MCKey, sb.toString());
		}
	}
	
	/**
	 * Matches by suffix only, with no dot required, so any path ending in one of these strings
	 * passes. The repeated entries have no effect.
	 */
	private boolean isSupportedContentFile(String uri){
		return StringUtils.endsWithAny(uri, new CharSequence[]
			{"html","epub","xhtml","htm","flv","mpg","mp3","pdf","doc","docx","docm","dot","dotx","dotm","xls","xlsx","ppt","pptx","xls","xlsx","ppt","pptx","odt","ott","oth","odm","ods","ots","odp","odg","otp"});
	}
	
	/**
	 * Does nothing unless og:image is present. The image is saved in the directory resolved from
	 * the headers, which falls back to the media file's parent directory. A proxy popped from the
	 * inbound headers is used, or the provider's default proxy when none is there.
	 */
	private void processMainTikaImg(String mediaLocalPath, Metadata metadata, ReadOnlyExchangeWrapper exchange,AnswerMessageWrapper answer){
		String ogImgPath = metadata.get("og:image");
		LOGGER.debug("GET og image: {}", ogImgPath);
		if(StringUtils.isNotBlank(ogImgPath)){
			File mainFile = new File(mediaLocalPath);
			String directoryLocalPath = MCHeaders.getLocalDirPath(exchange, answer, mainFile.getAbsoluteFile().getParent());
			HttpProxy proxy = (HttpProxy)Optional.ofNullable(CamelUtils.popHttpProxy(exchange.getIn().getHeaders()))
					.orElse(ProxyProvider.getInstance().getDefaultProxy());
			try {
				File ogImgFile =DownloadUtils.downloadWithWGET(directoryLocalPath, ogImgPath,proxy);
				if(ogImgFile.exists()){
					String mainExposedPath = PathUtils.getExposedPath(ogImgFile);
					LOGGER.debug("Setting main image path {}", mainExposedPath);
					answer.setHeader("mc_doc_main_image_path", mainExposedPath);
					// When this flag is true, only the downloaded image path is published; no
					// derived images are made and no disk usage is reported.
					Boolean doScreenshot =getMCHeader(exchange, "mc_tech_proc_screenshot", false, Boolean.class);
					//check if do bypass screenshot processing
					if(!doScreenshot){
						long diskUsage=0;
						// Spaces and "%20" are removed from the main file's name to build the
						// derived names; for example, "my page.html" yields
						// "mypage_snapshot_crop.jpg" and "mypage_snapshot_thumb.jpg".
						String cleanedFilename= StringUtils.strip(StringUtils.remove(StringUtils
								.remove(mainFile.getName(), " "),
								"%20"));
						String outputBase = directoryLocalPath+"/"+FilenameUtils.removeExtension(cleanedFilename)+"_snapshot";
						File resizeOutputFile = new File(outputBase.concat("_thumb.jpg"));
						File cropOutputFile = new File(outputBase.concat("_crop.jpg"));						
						//Compute raw image size
						diskUsage+=FileUtils.sizeOf(ogImgFile);
						//process
						try{
							// The thumbnail is resized from the crop, not from the raw image. Each
							// file's size is added as soon as it exists, so a failure part-way
							// through leaves a partial total.
							ImageUtils.crop(ogImgFile,cropOutputFile);
							diskUsage+=FileUtils.sizeOf(cropOutputFile);
							ImageUtils.resizeImageWithHint(cropOutputFile, resizeOutputFile, -1, 90);
							diskUsage+=FileUtils.sizeOf(resizeOutputFile);
							ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, resizeOutputFile);
						} catch(IOException ex){
							// On a crop or resize failure, the image header falls back to the
							// current mc_doc_image_path or the application default image.
							LOGGER.warn("Failed to crop {}", ogImgFile.getAbsolutePath());
							LOGGER.debug("=>",ex);
							//use default if failed to crop
							String imgExposedPath = getMCHeader(exchange, "mc_doc_image_path", "", String.class);
							ImagePlaceHolder.setImageExposedPathDefault(imgExposedPath, answer, 
									PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_MC),
									directoryLocalPath);
						}
						//Compute raster image
						File finlImgFile = ImagePlaceHolder.setImageRasterizedPath(exchange.getIn(), answer, ogImgFile);
						// The rasterized file replaces the main image path that was set right
						// after the download.
						mainExposedPath = PathUtils.getExposedPath(finlImgFile);
						LOGGER.debug("Re-setting main image path {}", mainExposedPath);
						answer.setHeader("mc_doc_main_image_path", mainExposedPath);
						//total disk usage for the document
						answer.setHeader("mc_doc_document_size", diskUsage);
						//Notify Disk Usage system
						asyncRequestOnly(ApplicationProperties.getInstance().DISK_USAGE_URI,exchange, answer);
					}
				}				
			} catch (IOException ioex) {
				// A failed download is only logged, and no image headers are set.
				LOGGER.error("An error occurred during {} download" , ogImgPath);
				LOGGER.debug("=>",ioex);
			}
		}
	}

	/**
	 * og:url and og:image are skipped here. Other keys get the first value of the key. Unmapped
	 * keys lose the "og:" prefix and have colons turned into underscores, so og:image:width
	 * becomes mc_doc_meta_image_width.
	 */
	private void processOgTikaMetadata(Metadata metadata, ReadOnlyExchangeWrapper exchange,AnswerMessageWrapper answer) {
		//now processing everything beginning with og:
		for(String key : metadata.names()){
			if (StringUtils.startsWith(key, "og:")
					&& !"og:url".equals(key)
					&& !"og:image".equals(key)
					) {
				// Special category for some OG Key
				String tikaValue =metadata.get(key);
				switch(key){
				case "og:title" :
					answer.setHeader("mc_doc_title", tikaValue);
					break;
				case "og:description" :
					answer.setHeader("mc_doc_description", tikaValue);
					break;
				default:
					LOGGER.debug("We get {} for raw key {}", tikaValue, key);
					String mcMetaKey = "mc_doc_meta_" + key.substring(3);
					mcMetaKey = mcMetaKey.replaceAll(":", "_");
					answer.setHeader(mcMetaKey, tikaValue);
					break;
				}
			}
		}		
	}

	/**
	 * Keys are tried in this order, and the first value that parses wins. An unparseable value is
	 * logged, and the next key is tried. Returns null when no key gives a date.
	 */
	protected Date getPubDate(Metadata metadata){
		String[] keys = {
				"article:published_time",
				"article:published",
				"og:pubdate",
				"Last-Modified", 
				"article:modified_time",
				"article:modified",
				"dc.date",
				"dcterms.created", 
				"og:updated_time",
				"DCSext.articleFirstPublished",
				"publish-date",
				"published_time_telegram"
		};
		for(String key : keys){
			String value = metadata.get(key);
			if(StringUtils.isNotEmpty(value)){
				try{
					
					Date date = DateHelper.parseDate(value,DateHelper.COMMONS_FORMATTERS);
					return date;
				} catch(ParseException ex){
					LOGGER.warn("getPubDate: unsupported date format for key = {} value = {}", key, value);
					LOGGER.debug("=>",ex);
				}
			}
		}
		return null;
	}
	
	/**
	 * An existing non-empty header wins and is returned unchanged. Otherwise the first metadata
	 * value is cut to lgth characters before HTML cleaning, so the stored text may be shorter.
	 * Returns "" when neither source has a value.
	 */
	protected String grabMetaTag(AnswerMessageWrapper out, String headerName, String tikaName, int lgth, Metadata metadata ){
		//read value from answer
		String keptVal = out.getHeader(headerName,"",String.class);
		if(keptVal.isEmpty()){
			String[] values = metadata.getValues(tikaName);
			if(values!=null && values.length>0){
				keptVal = HtmlUtils.htmlCleaner(StringUtils.left(values[0], lgth));
				out.setHeader(headerName, keptVal);
			}
		}
		return keptVal;
	}
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange,
			AnswerMessageWrapper answer) throws Exception {
		// The media path header is preferred over Camel's file path; when both are empty, the
		// method returns without setting anything.
		String path = getMCHeader(exchange,"mc_doc_media_local_path","",String.class);
		if(path.isEmpty()){
			path = getMCHeader(exchange,"CamelFileAbsolutePath","",String.class);
			if(path.isEmpty()){
				LOGGER.warn("Path file is null");
				return;
			}
		}
		File inputFile = new File(path);
		if(!inputFile.exists()){
			LOGGER.warn("Unable to find file from {} --> retry with decoding path... ",path);
			try {
				// Retries with a URL-decoded path, so a name stored with "%20" resolves to one
				// with a space.
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				LOGGER.warn("Failed to decode path {}, giving up"+path);
				return;
			}
			inputFile = new File(path);
		}
		if(!inputFile.exists()){
			LOGGER.warn("Input file not found: {}", path);
			return;
		}
		boolean isHtml = FileUtils.isHtmlDocument(inputFile.toPath());
		// HTML is detected from the file itself; other files must pass the suffix check.
		if(!isHtml && !isSupportedContentFile(path)){
			LOGGER.warn("Unsupported content type for {}",path);
			return;
		}
		String textContent = getMCHeader(exchange, "mc_doc_content", "", String.class);
		if(textContent.isEmpty()){
			//no content yet: no string length limit
			tika.setMaxStringLength(-1);
		} else {
			tika.setMaxStringLength(0);
		}
		Metadata metadata = new Metadata();
		// Body text is kept only when no content header arrived, so the handler is unlimited then.
		// Otherwise Tika's default write limit applies, and overrunning it ends parsing with a
		// SAXException, caught below.
		BodyContentHandler handler = textContent.isEmpty() ? new BodyContentHandler(-1) : new BodyContentHandler();
		try(FileInputStream inputstream =  new FileInputStream(inputFile)){
			ParseContext context = new ParseContext();
			// The stream is closed by try-with-resources after parsing, whether or not it fails.
			parser.parse(inputstream, handler, metadata,context);
			if(textContent.isEmpty()){
				InputStream is = IOUtils.toInputStream(handler.toString());
				// The extracted text is put in the answer as a stream, not as a string.
				answer.setHeader("mc_doc_content", is);
			}
		} catch (TikaException | SAXException te){
			LOGGER.warn("Unable to extract meaningfull text from {} : {}",
					getMCHeader(exchange, "mc_doc_link", "", String.class), te.getMessage());
		} catch (IOException ex) {
			LOGGER.warn("Unable to read from file {})",path);
			LOGGER.debug("=>",ex);
		}
		LOGGER.debug("After tika extraction for path " + path +		" metadata.size = " + metadata.size());
		// og: processing must run before grabMetaTag so that og:title and og:description take
		// priority over plain meta tags.
		processMainTikaImg(path, metadata, exchange, answer);
		processOgTikaMetadata(metadata, exchange, answer);
		//titles
		String uid = getMCHeader(exchange, "mc_doc_uid", "", String.class);
		String title = grabMetaTag(answer, "mc_doc_title", "title", 100, metadata);
		String desc = grabMetaTag(answer, "mc_doc_description", "description", 250, metadata);
		getKeywords(answer, "mc_doc_keywords", metadata);
		//get pubDate
		Date pubDate = getPubDate(metadata);
		if(pubDate!=null){
			LOGGER.debug("uid {} : found pubdate from metadata = {}",uid,DateHelper.getSolrDateFormat(pubDate)); 
		}
		//fallback for pubdate: look for a <time> element
		if(pubDate==null && isHtml){
			// Fallback for HTML only: scans at most the first 2000 lines for <time datetime="X">
			// written on one line, and captures X. The scan stops at the first date that parses; a
			// parse failure lets it continue.
			Pattern p = Pattern.compile("<time *datetime=\"([^\"]+)");
			int maxlines =  2000;
			try(BufferedReader br = Files.newBufferedReader(inputFile.toPath(), Charset.forName("UTF-8"))){
				String currentLine = null;
				while(pubDate==null && maxlines> 0 && (currentLine = br.readLine())!=null){
					--maxlines;
					Matcher m = p.matcher(currentLine);
					if(m.find()){
						LOGGER.debug("uid {}\u00a0Found publication date from <time> element = {}",uid,m.group(1));
						try{
							pubDate = DateHelper.parseDate(m.group(1), DateHelper.COMMONS_FORMATTERS);
						} catch(ParseException ex){
							LOGGER.error("uid {}\u00a0failed to parse pubdate {}",uid,ex.getMessage());
						}
					}
				}
			} catch(IOException ex){
				LOGGER.error("uid {}\u00a0failed to read file {} : {}",uid,inputFile.toString(),ex.getMessage());
			}
		}
		if(pubDate !=null){
			// The date is stored in the Solr date format.
			answer.setHeader("mc_doc_publication_date", DateHelper.getSolrDateFormat(pubDate));
		}
		// compute description from the existing text content (if it seems to be a HTML page)
		String contentType = getMCHeader(exchange, "mc_doc_content_type", "", String.class);
		// The replacement uses the content header that came in, not the text just extracted. If
		// that header was empty, its length is 0 and the description is never replaced.
		if(FileUtils.isHtmlContentType(contentType)){
			Levenshtein levenshtein = new Levenshtein();
			float similarity = levenshtein.getSimilarity(title, desc);
			// For example, a description identical to the title has similarity 1.0, above 0.7, so
			// it is replaced by the first 250 characters of content, trimmed, plus "...".
			if((desc.isEmpty() || similarity > 0.7f) && textContent.length()>5){
				desc = StringUtils.left(textContent, 250).trim().concat("...");
				answer.setHeader("mc_doc_description",desc);
			}
			//self mediaview
			MediaViewUtils.gereDefaultMediaview(exchange, answer, new File(path));
		}
	}
}
