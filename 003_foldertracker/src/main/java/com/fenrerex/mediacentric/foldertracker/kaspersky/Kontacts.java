package com.fenrerex.mediacentric.foldertracker.kaspersky;

import java.util.HashMap;
import java.util.Map;

/**
 * Gson target for one contact of a document's whois information (registrant, admin, tech...).
 * Field names are the JSON keys. Absent keys stay null.
 */
public class Kontacts {

  private String type;

  private String name;

  private String organization;

  private String email;

  private String phone;

  private String country;

  private String city;

  private String address;

  public String getType() {
    return type;
  }

  /**
   * Keys are the JSON keys prefixed by the contact type, e.g. "registrant_email" ("contact_email"
   * without a type). Null fields are kept as null values.
   */
  public Map<String, Object> asMap() {
    String prefix = (type == null || type.isEmpty() ? "contact" : type.toLowerCase()) + "_";
    Map<String, Object> map = new HashMap<>();
    map.put(prefix + "name", name);
    map.put(prefix + "organization", organization);
    map.put(prefix + "email", email);
    map.put(prefix + "phone", phone);
    map.put(prefix + "country", country);
    map.put(prefix + "city", city);
    map.put(prefix + "address", address);
    return map;
  }
}
