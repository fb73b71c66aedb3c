/*
 * Creates one ConditionalCopyProcessor per request, passing the flags and repository path parsed
 * once in init from the "defaults" list of the processor's configuration.
 */
package com.fenrerex.mediacentric.indexer.solr;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class ConditionalCopyProcessorFactory extends UpdateRequestProcessorFactory {

  private boolean doLang = false;
  private final int briefMaxLen=200;
  private boolean applyFixes = false;
  private String localBaseRepository = "/opt/fenrerex";

  @Override
  public UpdateRequestProcessor getInstance(SolrQueryRequest req,
                                            SolrQueryResponse rsp,
                                            UpdateRequestProcessor next) {
    return new ConditionalCopyProcessor(next, doLang, applyFixes, localBaseRepository);
  }

  @Override
  public void init(NamedList args) {

    // Every "defaults" entry is read in order, so a later entry overrides apply_fixes and
    // local_base_repository from an earlier one.
    for (int i=0; i<args.size(); i++) {
      if ("defaults".equals(args.getName(i))) {
        NamedList value = (NamedList)args.getVal(i);

        // The value is cast to String, so a non-String setting throws ClassCastException.
        String propDoLang = (String) value.get("do_lang");
        // do_lang can only be switched on: "1" sets it, while any other value or its absence keeps
        // the current value.
        if ("1".equals(propDoLang))
          doLang = true;

        // When apply_fixes is present it is set exactly, "1" giving true and anything else false.
        if(value.get("apply_fixes")!=null)
          applyFixes = "1".equals((String) value.get("apply_fixes"));

        if(value.get("local_base_repository")!=null)
          localBaseRepository = (String)value.get("local_base_repository");
      }

    }

  }

}
