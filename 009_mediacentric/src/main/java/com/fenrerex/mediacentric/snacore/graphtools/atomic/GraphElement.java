package com.fenrerex.mediacentric.snacore.graphtools.atomic;

import java.util.HashMap;
import java.util.Map;

/**
 * Common base of the elements of a graph (vertices and links): a set of
 * named attributes.
 */
public abstract class GraphElement
{
  /**
   * The attributes of this element, by name.
   */
  private final Map<String, Object> attributes = new HashMap<>();

  /**
   * Adds (or replaces) an attribute of this element.
   *
   * @param name the attribute name
   * @param value the attribute value
   */
  public void addAttribute( String name, Object value )
  {
    attributes.put( name, value );
  }

  /**
   * Adds (or replaces) all the given attributes.
   *
   * @param values the attributes to add
   */
  public void addAttributes( Map<String, Object> values )
  {
    attributes.putAll( values );
  }

  /**
   * Gets an attribute value.
   *
   * @param name the attribute name
   * @return its value, or null if this element has no such attribute
   */
  public Object getAttribute( String name )
  {
    return attributes.get( name );
  }

  /**
   * Gets the attributes of this element, as a live map.
   *
   * @return the attributes by name
   */
  public Map<String, Object> getAttributes()
  {
    return attributes;
  }

  /**
   * Tells whether an attribute is set.
   *
   * @param name the attribute name
   * @return true if this element has this attribute
   */
  public boolean hasAttribute( String name )
  {
    return attributes.containsKey( name );
  }
}
