/*
 * Completes a Response whose members arrive late during deserialization. setInstance supplies the
 * target object, and setMember writes each resolved value into it by index. setInstance must be
 * called before setMember; otherwise _instance is null and setMember fails.
 */
package ralrozo.soapapi.service;

public class Response_SOAPBuilder
	implements com.sun.xml.rpc.encoding.SOAPInstanceBuilder
{

	private Response _instance;
	private String infotype;
	private String requestid;
	private Option[] option;
	private static final int INFOTYPE_INDEX = 0;
	private static final int REQUESTID_INDEX = 1;
	private static final int OPTION_INDEX = 2;

	public Response_SOAPBuilder() {
	}

	public void setInfotype(String infotype) {
		this.infotype = infotype;
	}

	public void setRequestid(String requestid) {
		this.requestid = requestid;
	}

	public void setOption(Option[] option) {
		this.option = option;
	}

	/**
	 * Every valid index returns the same value, 6, and any other index throws
	 * IllegalArgumentException.
	 */
	public int memberGateType(int memberIndex) {
		switch (memberIndex) {
			case INFOTYPE_INDEX: return 6;
			case REQUESTID_INDEX: return 6;
			case OPTION_INDEX: return 6;
			default: throw new IllegalArgumentException();
		}
	}

	public void construct() {
	}

	/**
	 * Indexes 0 to 2 match the ones Response_SOAPSerializer registers. Unchecked exceptions pass
	 * through unchanged, while checked ones are wrapped in a DeserializationException.
	 */
	public void setMember(int index, Object memberValue) {
		try {
			switch (index) {
				case INFOTYPE_INDEX:
					_instance.setInfotype((String)memberValue);
					break;
				case REQUESTID_INDEX:
					_instance.setRequestid((String)memberValue);
					break;
				case OPTION_INDEX:
					_instance.setOption((Option[])memberValue);
					break;
				default:
					throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new com.sun.xml.rpc.encoding.DeserializationException(
				new com.sun.xml.rpc.util.exception.LocalizableExceptionAdapter(e));
		}
	}

	public void initialize() {
	}

	public void setInstance(Object instance) {
		_instance = (Response)instance;
	}

	public Object getInstance() {
		return (Object)_instance;
	}
}
