/*
 * Collects connection settings under snake_case keys in the inherited parameter map: platform,
 * credentials, user agent, proxy, locale, timezone, publish URI and avatar id. toJSON serializes
 * that map whole, password included. A setter given null stores nothing, so the matching string
 * getter then returns an empty string.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

public class ConnectRequest extends AbstractRequest {
	//setters 
	
	public void setPlatform(String platform) {
		this.put("platform" , platform);
	}
	
	public void setLogin(String login) {
		this.put("login" , login);
	}
	
	public void setPassword(String password) {
		this.put("password" , password);
	}
	
	public void setUserAgent(String user_agent) {
		this.put("user_agent" , user_agent);
	}
	
	public void setProxy(String proxyUrl) {
		this.put("proxy" , proxyUrl);
	}
	
	public void setLocale(String locale) {
		this.put("locale" , locale);
	}
	
	public void setTimezone(String timezone) {
		this.put("timezone" , timezone);
	}
	
	public void setPublishUri(String result_queue) {
		// The value goes under "publish_uri" even though the parameter is called result_queue.
		this.put("publish_uri" , result_queue);
	}
	
	public void setAvatarId(Integer avatarId) {
		this.put("avatar_id" , avatarId);
	}
	
	// getter
	
	/**
	 * 
	 * @return platform
	 */
	public String getPlatform() {
		return this.get("platform").toString();
	}
	
	/**
	 * 
	 * @return login
	 */
	public String getLogin() {
		return this.get("login").toString();
	}
	
	/**
	 * 
	 * @return password
	 */
	public String getPassword() {
		return this.get("password").toString();
	}
	
	/**
	 * 
	 * @return user_agent
	 */
	public String getUserAgent() {
		return this.get("user_agent").toString();
	}
	
	/**
	 * 
	 * @return proxy
	 */
	public String getProxy() {
		return this.get("proxy").toString();
	}
	
	/**
	 * 
	 * @return locale
	 */
	public String getLocale() {
		return this.get("locale").toString();
	}
	
	/**
	 * 
	 * @return timezone
	 */
	public String getTimezone() {
		return this.get("timezone").toString();
	}
	
	/**
	 * 
	 * @return result_queue
	 */
	public String getPublishUri() {
		return this.get("publish_uri").toString();
	}
	
	/**
	 * 
	 * @return avatar_id
	 */
	public Integer getAvatarId() {
		// Unlike the string getters, this cast needs the avatar id to have been set: an unset key
		// yields an empty string, which is not an Integer.
		return (Integer) this.get("avatar_id");
	}
}
