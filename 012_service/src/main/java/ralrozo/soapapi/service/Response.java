/*
 * Holds a response's infotype, requestid and Option array as plain properties, set through the
 * constructor or the setters.
 */
package ralrozo.soapapi.service;

public class Response
{
	protected String infotype;
	protected String requestid;
	/**
	 * The array is stored and returned by reference, so changes to the caller's array show
	 * through.
	 */
	protected Option[] option;

	public Response() {}

	public Response(
		String infotype,
		String requestid,
		Option[] option)
	{
		this.infotype = infotype;
		this.requestid = requestid;
		this.option = option;
	}

	public String getInfotype() { return infotype; }

	public void setInfotype(String infotype) { this.infotype = infotype; }

	public String getRequestid() { return requestid; }

	public void setRequestid(String requestid) { this.requestid = requestid; }

	public Option[] getOption() { return option; }

	public void setOption(Option[] option) { this.option = option; }
}
