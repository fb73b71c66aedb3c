package com.fenrerex.mediacentric.foldertracker.kaspersky;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson target for the "main" part of a document's whois information: the registration of the
 * domain. Field names are the JSON keys. Absent keys stay null.
 */
public class KMain {

  private String domain;

  private String registrar;

  private String created;

  private String updated;

  private String expires;

  private List<String> name_servers;

  private String status;

  public String getDomain() {
    return domain;
  }

  public String getRegistrar() {
    return registrar;
  }

  /**
   * Null fields are kept as null values, under the JSON key names.
   */
  public Map<String, Object> asMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("domain", domain);
    map.put("registrar", registrar);
    map.put("created", created);
    map.put("updated", updated);
    map.put("expires", expires);
    map.put("name_servers", name_servers);
    map.put("status", status);
    return map;
  }
}
