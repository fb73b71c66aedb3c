/*
 * Chooses, per request, which transformer to build from settings read once in init. Stage 2 yields
 * the truncating BriefTransformer; any other stage yields ShortenerTransformer, which only adds
 * counts. Both receive maxLen.
 */
package com.fenrerex.mediacentric.indexer.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.transform.DocTransformer;
import org.apache.solr.response.transform.TransformerFactory;

/**
 * Creates a BriefTransformer when "stage" is 2, otherwise a ShortenerTransformer,
 * both using the configured "max_len".
 */
public class BriefTransformerFactory extends TransformerFactory {

  /**
   * These defaults apply when init finds no stage or max_len argument: stage 1 selects
   * ShortenerTransformer, with max length 3000.
   */
  private int stage = 1;
  private int maxLen = 3000;

  @Override
  public DocTransformer create(String name,
                               SolrParams params,
                               SolrQueryRequest req) {
    if ( stage == 2 ) {
      return new BriefTransformer(maxLen);
    } else {
      return new ShortenerTransformer(maxLen);
    }
  }

  @Override
  public void init(NamedList args) {
    // init from solrconfig.xml
    if ( args.get("stage") != null )
      stage = Integer.parseInt(args.get("stage").toString());

    // Values are read through toString and parsed as int, so a non-numeric stage or max_len throws
    // NumberFormatException during init.
    if ( args.get("max_len") != null )
      maxLen = Integer.parseInt(args.get("max_len").toString());

  }
}
