/*
 * Renders HTML mail bodies from Velocity templates: one for a single stored document and one for
 * an alert listing several documents. All instances share one engine, created by the first
 * constructor call. That engine loads templates from the directory given by
 * PathUtils.getTemplatesPath(), with Velocity logging turned off.
 */
package com.fenrerex.mediacentric.filtering.utils;

import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;

public class HtmlBuilder {

    private static VelocityEngine ve = null;

    public HtmlBuilder() throws Exception{
        initVe();
    }

    /**
     * Synchronized and null-checked so the engine is built once. ve is assigned only after init
     * succeeds, so a failed init leaves ve null and the next constructor call tries again.
     */
    private static synchronized void initVe() throws Exception {
        if (ve == null) {
            VelocityEngine engine = new VelocityEngine();
            Properties props = new Properties();
            Path templatesPath = PathUtils.getTemplatesPath();
            props.put("file.resource.loader.path", templatesPath.toString());
            props.setProperty ("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
            engine.init(props);
            ve = engine;
        }
    }

    /**
     * The document is looked up by uid in MongoDB, and lang selects the template, so "fr" loads
     * send_doc_fr.vm; unlike generateAlertMail, no encoding is passed to getTemplate.
     */
    public String generateMailDoc(final String lang, final String uid) throws ParseErrorException, Exception {
        final MongoDBObject mongoDBObject = MongoTools.findDocumentByUID(uid);
        final String templateName = String.format("send_doc_%s.vm",lang);
        final VelocityContext context = new VelocityContext();
        context.put("uid", mongoDBObject.getId());
        context.put("doc", mongoDBObject);

        final Template t = ve.getTemplate(templateName);
        final StringWriter w = new StringWriter();
        t.merge(context, w);
        return w.toString();
    }

    public String generateAlertMail(final String lang, final String filterName,
                                    final String evalDate, final List<MongoDBObject> alertDocs)
             throws ParseErrorException, Exception {
        // The template sits under alert/, so lang "en" loads alert/alert_mail_en.vm, which is read
        // as UTF-8.
        final String templateName = String.format("alert/alert_mail_%s.vm",lang);
        final VelocityContext context = new VelocityContext();
        context.put("filterName", filterName);
        context.put("evalDate", evalDate);
        context.put("documents", alertDocs);
        // count is alertDocs.size(), so alertDocs must not be null.
        context.put("count", alertDocs.size());

        final Template t = ve.getTemplate(templateName, "UTF-8");
        final StringWriter w = new StringWriter();
        t.merge(context, w);
        return w.toString();
    }

}
