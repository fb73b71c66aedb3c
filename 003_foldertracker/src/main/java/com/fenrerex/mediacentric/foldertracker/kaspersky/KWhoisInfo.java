/*
 * Holds the whois part of a record. asMap merges every contact's map, then main's map, then
 * whoisObject into one map, so later sources overwrite earlier keys.
 */
package com.fenrerex.mediacentric.foldertracker.kaspersky;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KWhoisInfo {

  private List<Kontacts> contacts;
  private KMain main;
  /**
   * The JSON key whois_object maps here, and it is exposed in the map as whoisObject.
   */
  @SerializedName("whois_object")
  private String whoisObject;

  public List<Kontacts> getContacts() {
    return contacts;
  }

  public void setContacts(List<Kontacts> contacts) {
    this.contacts = contacts;
  }

  public KMain getMain() {
    return main;
  }

  public void setMain(KMain main) {
    this.main = main;
  }

  public String getWhoisObject() {
    return whoisObject;
  }

  public void setWhoisObject(String whoisObject) {
    this.whoisObject = whoisObject;
  }

  public Map<String, Object> asMap() {
    Map<String, Object> map = new HashMap<>();
    if (contacts != null && !contacts.isEmpty()) {
      // Contacts are merged in list order, so when two share a key the last one wins.
      for (Kontacts k : contacts) {
        map.putAll(k.asMap());
      }
    }

    // main is merged after the contacts, so its keys override theirs; main must be present.
    map.putAll(main.asMap());
    map.put("whoisObject", whoisObject);
    return map;
  }
}
