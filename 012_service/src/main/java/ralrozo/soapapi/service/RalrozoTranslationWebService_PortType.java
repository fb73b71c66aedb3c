/*
 * Declares the remote operations of the translation service. Each takes request objects and
 * returns a Response, and each declares both this package's Error type, which carries a message
 * string and serves as the fault detail, and RemoteException.
 */
package ralrozo.soapapi.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RalrozoTranslationWebService_PortType extends Remote {
	public Response translate(Request request) throws Error, RemoteException;
	public Response partOfSpeechTagger(Request request) throws Error, RemoteException;
	public Response dictCompile(Request dictRequest) throws Error, RemoteException;
	public Response analyse(Request request) throws Error, RemoteException;
	public Response getInfo(RequestInfo request) throws Error, RemoteException;
	public Response updateInfo(RequestInfo updateData) throws Error, RemoteException;
	/**
	 * The only operation here that takes two arguments: a general Request plus a
	 * DictSearchRequest.
	 */
	public Response dictSearch(Request request, DictSearchRequest dictSearchRequest)
		throws Error, RemoteException;
	public Response filterType(Request filterTypeRequest) throws Error, RemoteException;
	public Response filterToXliff(Request filterRequest) throws Error, RemoteException;
	public Response filterFromXliff(Request filterRequest) throws Error, RemoteException;
	public Response termExtract(Request request)
		throws Error, RemoteException;
}
