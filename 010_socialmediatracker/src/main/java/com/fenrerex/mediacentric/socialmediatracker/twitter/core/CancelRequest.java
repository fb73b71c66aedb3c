/*
 * Holds a cancel request's url and feed id in the parameter map; getFeedId needs the id set first,
 * since unset keys fall back to an empty string.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

public class CancelRequest extends AbstractRequest {

  public void setUrl(String url) {
    this.put("url", url);
  }

  public void setFeedId(Integer feed_id) {
    this.put("feed_id", feed_id);
  }

  // getters

  /**
   *
   * @return url
   */
  public String getUrl() {
    return this.get("url").toString();
  }

  /**
   *
   * @return feed_id
   */
  public Integer getFeedId() {
    return (Integer) this.get("feed_id");
  }
}
