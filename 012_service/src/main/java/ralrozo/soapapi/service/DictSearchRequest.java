/*
 * Holds search parameters as plain fields, each read and written through its own getter and setter
 * with no checks or defaults, so whatever is set is returned unchanged.
 */
package ralrozo.soapapi.service;

/**
 * Search parameters of a DictSearch call, next to its general Request. Every member may stay null.
 */
public class DictSearchRequest {
    /**
     * The seven text parameters are stored as given; nothing here checks them against a fixed set
     * of values.
     */
    protected String lang;
    protected String path;
    protected String domain;
    protected String pattern;
    protected String searchMode;
    protected String searchField;
    protected String spellcheck;
    /**
     * The three counts are boxed Integer rather than int, so an unset count stays null instead of
     * reading as zero; unboxing one without a null check throws NullPointerException.
     */
    protected Integer autocompletion;
    protected Integer limit_meanings;
    protected Integer limit_expressions;

    public String getLang() { return lang; }

    public void setLang(String lang) { this.lang = lang; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getPattern() { return pattern; }

    public void setPattern(String pattern) { this.pattern = pattern; }

    public String getSearchMode() { return searchMode; }

    public void setSearchMode(String searchMode) { this.searchMode = searchMode; }

    public String getSearchField() { return searchField; }

    public void setSearchField(String searchField) { this.searchField = searchField; }

    public String getSpellcheck() { return spellcheck; }

    public void setSpellcheck(String spellcheck) { this.spellcheck = spellcheck; }

    public Integer getAutocompletion() { return autocompletion; }

    public void setAutocompletion(Integer autocompletion) { this.autocompletion = autocompletion; }

    /**
     * The accessor names keep the field's underscore, so JavaBeans introspection reports the
     * property as limit_meanings.
     */
    public Integer getLimit_meanings() { return limit_meanings; }

    public void setLimit_meanings(Integer limit_meanings) { this.limit_meanings = limit_meanings; }

    public Integer getLimit_expressions() { return limit_expressions; }

    public void setLimit_expressions(Integer limit_expressions) { this.limit_expressions = limit_expressions; }
}
