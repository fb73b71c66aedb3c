/*
 * Holds one news article: its number, its decoded headers, its body, and the sender, raw content
 * type and charset taken from particular headers as they are added.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp.core;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

public class NNTPArticle {
	private String mBody = "";
	private final Map<String, String> mHeaders;
	private final long mArticleNum;
	private String mSender = "";
	private String mContentType = null;
	private String mCharset = "";
	
	public NNTPArticle(long articleNum) {
		this.mHeaders = new HashMap<String, String>();
		this.mArticleNum = articleNum;
	}
	
	/**
	 * Null keys or values are ignored. Adding the same key again replaces the value; getArticle
	 * relies on this to append continuation lines. Keys are case-sensitive in the map, while the
	 * "content-type" and "from" checks ignore case.
	 */
	public void addHeader(String headerKey, String headerValue) {
		if (headerKey != null && headerValue != null) {
			try {
				// decode QP/base64 header data if needed
				mHeaders.put(headerKey, MimeUtility.decodeText(headerValue));
				
				if (headerKey.equalsIgnoreCase("content-type")) {
					// Keeps the raw value, not the decoded one.
					mContentType = headerValue;
					// The value is lowercased and quotes are stripped, so 'text/plain;
					// charset="UTF-8"' gives utf-8.
					Matcher m = Pattern.compile(".*charset=([^;]+).*").matcher(headerValue.toLowerCase());
					if (m.find()) {
						mCharset = m.group(1);
						mCharset = mCharset.replace("\"", "");
					}
				}
				
				if (headerKey.equalsIgnoreCase("from")) {
					mSender = mHeaders.get(headerKey);
				}
			} catch (UnsupportedEncodingException ex) {
				// undecodable header: keep the raw value
				mHeaders.put(headerKey, headerValue);
				if (headerKey.equalsIgnoreCase("from")) {
					mSender = headerValue;
				}
			}			
		}
	}

	public void setBody(String body) {
		if (body != null) {
			mBody = body;
		}
	}
	
	public long getArticleNum() {
		return this.mArticleNum;
	}
	
	/**
	 * An absent header returns "", never null.
	 */
	public String getHeader(String header) {
		if (mHeaders.containsKey(header) && mHeaders.get(header) != null) {
			return mHeaders.get(header);
		}
		return "";
	}
	
	public String getBody() {
		return mBody;
	}
	
	public String getSender() {
		return mSender;
	}
	
	public String getCharset() {
		return mCharset;
	}
	
	public String getContentType() {
		return mContentType;
	}
	
	/**
	 * Needs a non-empty body and a header stored under exactly "Subject".
	 */
	public boolean hasData() {
		return (!mBody.isEmpty() && mHeaders.containsKey("Subject"));
	}

}
