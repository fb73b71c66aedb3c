package ralrozo.soapapi.service;

/**
 * One name/value pair of the option list carried by a Request, RequestInfo or Response.
 */
public class Option {
    protected String name;
    protected String value;

    public Option() {}

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
