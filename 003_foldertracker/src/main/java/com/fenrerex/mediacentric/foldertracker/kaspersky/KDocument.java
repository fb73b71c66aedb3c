/*
 * Gson target for one record. Field names match the JSON keys directly, and whoisInfo is read from
 * a key of that same name. asMap flattens the top-level fields and the nested whois fields into
 * one map that the importers turn into headers.
 */
package com.fenrerex.mediacentric.foldertracker.kaspersky;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KDocument {

  private List<String> brand;

  private String first_seen;

  private String phishing_url;

  private String popularity;

  private String redirect;

  private String redirect_to;

  private List<String> user_geo;

  /**
   * Nested whois data, whose own map asMap merges in.
   */
  private KWhoisInfo whoisInfo;

  public List<String> getBrand() {
    return brand;
  }

  public void setBrand(List<String> brand) {
    this.brand = brand;
  }

  public String getFirst_seen() {
    return first_seen;
  }

  public void setFirst_seen(String first_seen) {
    this.first_seen = first_seen;
  }

  public String getPhishing_url() {
    return phishing_url;
  }

  public void setPhishing_url(String phishing_url) {
    this.phishing_url = phishing_url;
  }

  public String getPopularity() {
    return popularity;
  }

  public void setPopularity(String popularity) {
    this.popularity = popularity;
  }

  public String getRedirect() {
    return redirect;
  }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  public String getRedirect_to() {
    return redirect_to;
  }

  public void setRedirect_to(String redirect_to) {
    this.redirect_to = redirect_to;
  }

  public List<String> getUser_geo() {
    return user_geo;
  }

  public void setUser_geo(List<String> user_geo) {
    this.user_geo = user_geo;
  }

  public KWhoisInfo getWhoisInfo() {
    return whoisInfo;
  }

  public void setWhoisInfo(KWhoisInfo whoisInfo) {
    this.whoisInfo = whoisInfo;
  }

  /**
   * Top-level keys are put first and the whois entries are merged after them, so a whois key equal
   * to a top-level one would replace that value.
   */
  public Map<String, Object> asMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("brand", brand);
    map.put("first_seen", first_seen);
    map.put("phishing_url", phishing_url);
    map.put("popularity", popularity);
    map.put("redirect", redirect);
    map.put("redirect_to", redirect_to);
    map.put("user_geo", user_geo);
    // whoisInfo must be present in the JSON for this call to return a map.
    map.putAll(whoisInfo.asMap());
    return map;
  }
}
