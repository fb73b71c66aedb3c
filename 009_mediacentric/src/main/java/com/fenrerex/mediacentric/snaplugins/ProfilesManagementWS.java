/*
 * Exposes profile, profile-folder, document, affiliation and profile-history operations as HTTP
 * endpoints under /profiles, each handler forwarding to one ProfilesDAO method against the
 * injected Neo4j database. A handler may first parse its JSON body, either through a domain
 * constructor (Profile, ProfileDocument, ProfileHistory) or through the shared ObjectMapper into a
 * plain Map. It then turns the DAO result into a Response through InputOutputProcessing:
 * processResult for a success message, processResults for returned objects, and
 * constructHttpResponse for failures. Every handler passes its optional callback query parameter
 * through to whichever builder produces the response.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snalib.profiles.Profile;
import com.fenrerex.mediacentric.snalib.profiles.ProfileDocument;
import com.fenrerex.mediacentric.snalib.profiles.ProfileFolder;
import com.fenrerex.mediacentric.snalib.profiles.ProfileHistory;
import com.fenrerex.mediacentric.snaplugins.access.ProfilesDAO;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every path below is relative to /profiles, so the full route of addDocument is
 * /profiles/adddocument/{profileName}.
 */
@Path("/profiles")
public class ProfilesManagementWS
{
    /**
     * Shared by all instances; it is handed to the response builders and also receives trace
     * messages for successful deletions, detachments, links and modifications.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilesManagementWS.class);

	/**
	 * Used only to turn request bodies into a Map<String, Object> in createFolder,
	 * linkAffiliations, linkProfiles and moveFolder; the other handlers parse their bodies through
	 * domain-class constructors.
	 */
	private ObjectMapper mapper;
    /**
     * The single gateway to the graph; no handler in this class touches the database directly.
     */
    private ProfilesDAO profilesDAO;

	public ProfilesManagementWS(@Context GraphDatabaseService database)
	{
		// The schema manager is given the same database instance as the DAO, so both operate on
		// one graph.
		profilesDAO = new ProfilesDAO(database, new DAOSchemaManager(database));
		mapper = new ObjectMapper();
	}

	/**
	 * POST body is the document JSON. A parse failure of that body gives 415, and a false DAO
	 * result gives 304 with the document id in the message.
	 */
	@POST
	@Path("/adddocument/{profileName}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response addDocument(@PathParam("profileName") final String profileName, final String input,
								@QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		String msg;
		final String profile = profileName;

		try {
			// The ProfileDocument constructor parses the raw body and may throw IOException. That
			// is why the DAO call and both response branches sit inside the try: a bad body never
			// reaches the DAO.
			final ProfileDocument profileDoc = new ProfileDocument(input);
			// A true result produces the success text, for example "The document d1 has been
			// linked to profile p1". A false result falls to the NOT_MODIFIED branch.
			if (profilesDAO.addDocument(profile, profileDoc)) {
				msg = "The document " + profileDoc.getDocId() + " has been linked to profile " + profile;
				return InputOutputProcessing.processResult(msg, callback);
			} else {
				// 304 NOT_MODIFIED tells the caller that nothing changed in the graph while still
				// naming the document and profile involved.
				return InputOutputProcessing.constructHttpResponse("The document " + profileDoc.getDocId() + " cannot be linked to profile " + profile, callback,
																   LOGGER, true, Status.NOT_MODIFIED);
			}
		} catch (final IOException jsonExc) {
			// Any IOException from parsing, including malformed JSON, becomes 415
			// UNSUPPORTED_MEDIA_TYPE with a fixed message. The exception itself is passed along to
			// the builder together with the logger.
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * A userId path segment that cannot be converted to int is rejected by JAX-RS with 404 before
	 * this method runs.
	 */
	@DELETE
	@Path("/clean/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response cleanProfiles(@PathParam("userId") final int userId, @QueryParam("callback") final String callback)
	{
		// The DAO returns the profiles it removed, so the response reports what was deleted rather
		// than a success flag.
		final List<Profile> deletedProfiles = profilesDAO.deleteProfilesOf(userId);
		// This handler has no failure branch. An empty list is still returned, wrapped as
		// {"cleaned_profiles": [...]}.
		return InputOutputProcessing.processResults(Collections.singletonMap("cleaned_profiles", deletedProfiles), callback, LOGGER);
	}

	/**
	 * The folder name comes from the path. The body must be a JSON object, whose optional
	 * parent_folder entry names the parent.
	 */
	@POST
	@Path("/createfolder/{folderName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response createFolder(@PathParam("folderName") final String folderName, final String input,
								 @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String folder = folderName;

		try {
			// Jackson maps a JSON object onto the Map. A body that is not an object, such as an
			// array or a bare string, throws an IOException subtype and ends in the 415 branch.
			final Map<String, Object> parameters = mapper.readValue(input, Map.class);
			// A missing parent_folder key yields null, and that null is passed to the DAO
			// unchanged. The value must be a JSON string for this cast to succeed.
			final String parentFolderId = (String) parameters.get("parent_folder");
			final String msg = "The profile folder " + folder;
			// The message prefix is built once and reused by both outcomes. Success returns "...
			// has been created"; failure returns 304 with "... cannot be created".
			if (profilesDAO.createProfileFolder(folder, parentFolderId)) {
				return InputOutputProcessing.processResult(msg + " has been created", callback);
			} else {
				return InputOutputProcessing.constructHttpResponse(msg + " cannot be created", callback, LOGGER, false, Status.NOT_MODIFIED);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Creates a profile owned by the user in the path. The profile name in the reply is read from
	 * the parsed body, not from the URL.
	 */
	@POST
	@Path("/create/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response createProfile(@PathParam("userId") final int userId, final String input,
								  @QueryParam("callback") final String callback)
	{
		try {
			// Profile(String) parses the body. If it throws, the handler skips the DAO and answers
			// 415.
			final Profile profile = new Profile(input);
			String msg;
			
			// A false result gives 304 with the profile name taken from the parsed body, for
			// example "The profile p1 cannot be added to the database".
			if (profilesDAO.createProfile(profile, userId)) {
				msg = "The profile " + profile.getProfileName() + " has been created";
				return InputOutputProcessing.processResult(msg, callback);
			} else {
				return InputOutputProcessing.constructHttpResponse("The profile " + profile.getProfileName() + " cannot be added to the database", callback, LOGGER,
																   true, Status.NOT_MODIFIED);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Takes no path parameters; everything the DAO needs comes from the parsed ProfileHistory
	 * body.
	 */
	@POST
	@Path("/createhistory")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response createProfileHistory(final String input, @QueryParam("callback") final String callback) {
		try {
			// Parsing happens before any DAO call, so malformed JSON cannot create a partial
			// history entry through this path.
			final ProfileHistory profileHistory = new ProfileHistory(input);

			if (profilesDAO.createProfileHistory(profileHistory)) {
				return InputOutputProcessing.processResult("The profile history has been created", callback);
			} else {
				return InputOutputProcessing.constructHttpResponse("The profile history cannot be added to the database", callback, LOGGER,
																   true, Status.NOT_MODIFIED);
			}

		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Both docType and docId come from the path. Only docId appears in the reply text, while both
	 * are passed to the DAO.
	 */
	@DELETE
	@Path("/deletedoc/{docType}/{docId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deleteDocument(@PathParam("docType") final String docType, @PathParam("docId") final String docId,
								   @QueryParam("callback") final String callback)
	{
		final String msg = "The profile document " + docId;

		// The deletion result is all the handler checks. On success the message is traced before
		// the response is built; on failure the reply is 304.
		if (profilesDAO.deleteDocument(docType, docId)) {
			final String response = msg + " has been deleted";
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be deleted", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Deletes a folder by id. A false DAO result gives 304 NOT_MODIFIED, not 404.
	 */
	@DELETE
	@Path("/deletefolder/{folderId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deleteFolder(@PathParam("folderId") final String folderId, @QueryParam("callback") final String callback)
	{
		final String msg = "The profile folder " + folderId;

		if (profilesDAO.deleteProfileFolder(folderId)) {
			return InputOutputProcessing.processResult(msg + " has been deleted", callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be deleted", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Declared to produce JSON, but it replies with the plain message from processResult on
	 * success, in the same way the TEXT_PLAIN deletions do.
	 */
	@DELETE
	@Path("/delete/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteProfile(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String profile = profileName;
		final String msg = "The profile " + profile;

		// Both outcomes use the same "The profile X" prefix. For profile p1 the result is "The
		// profile p1 has been deleted" on success or "The profile p1 cannot be deleted" with 304.
		if (profilesDAO.deleteProfile(profile)) {
			final String response = "The profile " + profile + " has been deleted";
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be deleted", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Removes the link between a profile and the affiliation named by affiliationKey. A false
	 * result gives 304.
	 */
	@DELETE
	@Path("/detach/{profileName}/{affiliationKey}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response detachAffiliation(@PathParam("profileName") final String profileName, @PathParam("affiliationKey") final String affiliationKey,
									  @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final String msg = "The affiliation " + affiliationKey;

		if (profilesDAO.detachAffiliation(profile, affiliationKey)) {
			final String response = "The affiliation " + affiliationKey + " has been detached from profile " + profile;
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be detached from profile " + profile, callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * relType selects which relation between the profile and the document is removed; all three
	 * path values go straight to the DAO.
	 */
	@DELETE
	@Path("/detachdoc/{profileName}/{relType}/{docId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response detachDocument(@PathParam("profileName") final String profileName, @PathParam("relType") final String relType,
								   @PathParam("docId") final String docId, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String profile = profileName;
		// For relType R, document d1 and profile p1 the message reads "The relation R between
		// document d1 and profile p1", followed by the outcome suffix.
		final String msg = "The relation " + relType + " between document " + docId + " and profile " + profile;

		if (profilesDAO.detachDocument(profile, relType, docId)) {
			final String response = msg + " has been deleted";
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be deleted", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Counterpart of linkProfiles. The route is /splitup/{src}/{relType}/{dest}, and the argument
	 * order (source, relation, destination) is kept in the DAO call.
	 */
	@DELETE
	@Path("/splitup/{srcProfileName}/{relType}/{destProfileName}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response detachProfiles(@PathParam("srcProfileName") final String srcProfileName, @PathParam("relType") final String relType,
								   @PathParam("destProfileName") final String destProfileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String srcProfile = srcProfileName;
		final String destProfile = destProfileName;
		// The relation text names the source first, so swapping the path segments changes both the
		// relation that is removed and the wording of the reply.
		final String msg = "The relation " + relType + " between profiles " + srcProfile + " and " + destProfile;

		if (profilesDAO.detachProfiles(srcProfile, relType, destProfile)) {
			final String response = msg + " has been deleted";
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be deleted", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Read handler. A null list from the DAO is the failure signal here, not an empty list.
	 */
	@GET
	@Path("/getaffiliationsof/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAffiliationsOf(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final List<Affiliation> affiliations = profilesDAO.getAffiliationsOf(profile);

		// A non-null list, even an empty one, is returned as {"affiliations": [...]}. Only null
		// produces 404 NOT_FOUND.
		if (affiliations != null) {
			return InputOutputProcessing.processResults(Collections.singletonMap("affiliations", affiliations), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The affiliations of profile " + profile + " cannot be retrieved", callback, LOGGER, true, Status.NOT_FOUND);
		}
	}

	/**
	 * Lists the child folders of folderId. The plain /getfolders route without a segment is
	 * handled by getRootProfileFolders.
	 */
	@GET
	@Path("/getfolders/{folderId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getChildrenProfileFolders(@PathParam("folderId") final String folderId, @QueryParam("callback") final String callback)
	{
		final List<ProfileFolder> folders = profilesDAO.getChildrenProfileFolders(folderId);

		// Unlike the null checks in the profile lookups, here an empty list is treated as failure:
		// a folder with no children answers 404 instead of an empty array.
		if (!folders.isEmpty()) {
			return InputOutputProcessing.processResults(Collections.singletonMap("folders", folders), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The children profile folders of " + folderId + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * docsType is passed to the DAO and filters which related documents are returned.
	 */
	@GET
	@Path("/getdocumentsof/{profileName}/{docsType}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDocumentsOf(@PathParam("profileName") final String profileName, @PathParam("docsType") final String docsType,
								   @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final List<ProfileDocument> documents = profilesDAO.getRelatedDocuments(profile, docsType);

		if (documents != null) {
			return InputOutputProcessing.processResults(Collections.singletonMap("documents", documents), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The documents of profile " + profile + " cannot be retrieved", callback, LOGGER, true, Status.NOT_FOUND);
		}
	}

	/**
	 * Asks the DAO for profiles linked toward this one by passing true as the direction flag.
	 * getOutgoingNeighbors uses the same DAO call with false.
	 */
	@GET
	@Path("/getinneighbors/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIncomingNeighbors(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		// The DAO returns a ready-made map, so it is sent as the response body without the
		// singleton wrapper used by the list endpoints.
		final Map<String, Object> incomingNeighbors = profilesDAO.getLinkedProfiles(profile, true);

		if (incomingNeighbors != null) {
			return InputOutputProcessing.processResults(incomingNeighbors, callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The incoming neighbors of profile " + profile + " cannot be retrieved", callback, LOGGER, true, Status.NOT_FOUND);
		}
	}

	/**
	 * Mirror of getIncomingNeighbors; only the direction flag (false) and the wording of the reply
	 * differ.
	 */
	@GET
	@Path("/getoutneighbors/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOutgoingNeighbors(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		// A null map means the lookup failed and gives 404. A non-null map is returned as is, even
		// if it is empty.
		final Map<String, Object> outgoingNeighbors = profilesDAO.getLinkedProfiles(profile, false);

		if (outgoingNeighbors != null) {
			return InputOutputProcessing.processResults(outgoingNeighbors, callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The outgoing neighbors of profile " + profile + " cannot be retrieved", callback, LOGGER, true, Status.NOT_FOUND);
		}
	}

	/**
	 * Looks up the parent of a folder. A null result, such as a folder without a parent, answers
	 * 404.
	 */
	@GET
	@Path("/getparent/{folderId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getParentFolder(@PathParam("folderId") final String folderId, @QueryParam("callback") final String callback)
	{
		final ProfileFolder parentProps = profilesDAO.getParentFolder(folderId);

		if (parentProps != null) {
			return InputOutputProcessing.processResults(parentProps, callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The parent folder of profile folder " + folderId + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * Fetches a single profile by name and serializes the Profile object directly as the response
	 * body.
	 */
	@GET
	@Path("/get/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProfile(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final Profile profileProps = profilesDAO.getProfile(profile);

		if (profileProps != null) {
			return InputOutputProcessing.processResults(profileProps, callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The profile " + profile + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * Despite the segment name, the value is a profile name, and the DAO returns the folder that
	 * profile belongs to, or null.
	 */
	@GET
	@Path("/getfolder/{profileName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProfileFolder(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final ProfileFolder folder = profilesDAO.getFolderOf(profile);

		if (folder != null) {
			return InputOutputProcessing.processResults(folder, callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The profile folder of " + profile + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * profileId is passed to the DAO as a string with no numeric conversion, so no integer parsing
	 * can fail at the JAX-RS layer.
	 */
	@GET
	@Path("/gethistory/{profileId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProfileHistory(@PathParam("profileId") final String profileId, @QueryParam("callback") final String callback) {
		final List<ProfileHistory> profileHistoryList = profilesDAO.getProfileHistoryById(profileId);

		// An empty history list counts as not found and gives 404. A non-empty one is returned
		// under the key profile_history.
		if (!profileHistoryList.isEmpty()) {
			return InputOutputProcessing.processResults(Collections.singletonMap("profile_history", profileHistoryList), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The history list of profile " + profileId + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * Lists the profiles related to a folder. As with child folders, an empty result answers 404
	 * rather than an empty array.
	 */
	@GET
	@Path("/getprofilesin/{folderId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProfilesInFolder(@PathParam("folderId") final String folderId, @QueryParam("callback") final String callback)
	{
		final List<Profile> profiles = profilesDAO.getRelatedProfiles(folderId);

		if (!profiles.isEmpty()) {
			return InputOutputProcessing.processResults(Collections.singletonMap("profiles", profiles), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The related profiles of " + folderId + " cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * Returns the profiles of a user, with the userId path segment converted to int by JAX-RS.
	 */
	@GET
	@Path("/getlist/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProfilesOf(@PathParam("userId") final int userId, @QueryParam("callback") final String callback)
	{
		final List<Profile> profiles = profilesDAO.getProfilesOf(userId);

		if (!profiles.isEmpty()) {
			return InputOutputProcessing.processResults(Collections.singletonMap("profiles", profiles), callback, LOGGER);
		} else {
			// The message depends on the id. For userId 0 or any negative id it reads "The
			// profiles cannot be retrieved"; for userId 42 it reads "The related profiles of user
			// 42 cannot be retrieved".
			final String msg = (userId <= 0 ? "The profiles cannot be retrieved" :
							   "The related profiles of user " + userId + " cannot be retrieved");
			return InputOutputProcessing.constructHttpResponse(msg, callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * Shares the /getfolders prefix with getChildrenProfileFolders but matches only when no folder
	 * id follows.
	 */
	@GET
	@Path("/getfolders")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRootProfileFolders(@QueryParam("callback") final String callback)
	{
		final List<ProfileFolder> folders = profilesDAO.getRootProfileFolders();

		if (!folders.isEmpty()) {
			return InputOutputProcessing.processResults(Collections.singletonMap("folders", folders), callback, LOGGER);
		} else {
			return InputOutputProcessing.constructHttpResponse("The root profile folders cannot be retrieved", callback, LOGGER, false, Status.NOT_FOUND);
		}
	}

	/**
	 * The PUT body must be a JSON object whose affiliations entry is a list. A false DAO result
	 * gives 404, not 304.
	 */
	@PUT
	@Path("/linkaffiliations/{profileName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response linkAffiliations(@PathParam("profileName") final String profileName, final String input,
									 @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;

		try {
			// Parsing comes first, so a body that is not a JSON object ends in the 415 branch
			// before any affiliation is touched.
			final Map<String, Object> parameters = mapper.readValue(input, Map.class);

			// The raw List is passed on unchecked. If the affiliations key is absent, an empty
			// list is sent; if the key is present with a JSON null, getOrDefault returns that null
			// instead of the default.
			if (profilesDAO.addAffiliations(profile, (List) parameters.getOrDefault("affiliations", Collections.emptyList()))) {
				final String response = "The given affiliations has been connected to the given profile " + profile;
                LOGGER.trace(response);
				return InputOutputProcessing.processResult(response, callback);
			} else {
				return InputOutputProcessing.constructHttpResponse("Some affiliations of profile " + profile + " cannot be connected", callback, LOGGER, true, Status.NOT_FOUND);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Unlike addDocument, the caller chooses the relation type through the relType segment, and
	 * the relation is created by associateDocument.
	 */
	@PUT
	@Path("/linkdocument/{profileName}/{relType}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response linkDocument(@PathParam("profileName") final String profileName, @PathParam("relType") final String relType,
								 final String input, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String profile = profileName;

		try {
			final ProfileDocument profileDoc = new ProfileDocument(input);
			// The message needs the document id, so it is built only after parsing succeeds. That
			// is why it sits inside the try block.
			final String msg = "The relation " + relType + " between profile " + profile + " and document " + profileDoc.getDocId();

			if (profilesDAO.associateDocument(profile, relType, profileDoc)) {
				return InputOutputProcessing.processResult(msg + " has been created", callback);
			} else {
				return InputOutputProcessing.constructHttpResponse(msg + " cannot be created", callback, LOGGER, true, Status.NOT_MODIFIED);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * The body is parsed into a Map of parameters that is passed with the link request. A false
	 * DAO result gives 404.
	 */
	@POST
	@Path("/connect/{srcProfileName}/{relType}/{destProfileName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response linkProfiles(@PathParam("srcProfileName") final String srcProfileName, @PathParam("relType") final String relType,
								 @PathParam("destProfileName") final String destProfileName, final String input,
								 @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String srcProfile = srcProfileName;
        final String destProfile = destProfileName;

		try {
			// Jackson's readValue on a body that is not a JSON object throws an IOException
			// subtype, so a bad body gives 415 before linkProfiles runs.
			final Map<String, Object> parameters = mapper.readValue(input, Map.class);
			final String msg = "The relation " + relType + " between profiles " + srcProfile + " and " + destProfile;

			// The DAO call uses the argument order (source, relType, parameters, destination). The
			// parsed parameter map is passed as is, with no keys read or checked here.
			if (profilesDAO.linkProfiles(srcProfile, relType, parameters, destProfile)) {
				final String response = msg + " has been created";
                LOGGER.trace(response);
				return InputOutputProcessing.processResult(response, callback);
			} else {
				return InputOutputProcessing.constructHttpResponse(msg + " cannot be created", callback, LOGGER, true, Status.NOT_FOUND);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Replaces oldElement with newElement for the given element type across profiles. The route
	 * segments {old} and {new} map to the oldElement and newElement parameters.
	 */
	@PUT
	@Path("/modifyelt/{type}/{old}/{new}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response modifyProfilesElement(@PathParam("type") final String elementType, @PathParam("old") final String oldElement,
										  @PathParam("new") final String newElement, @QueryParam("callback") final String callback)
	{
		final String msg = "Element " + elementType;

		if (profilesDAO.modifyElementOnProfiles(elementType, oldElement, newElement)) {
			// For type T, old a and new b the success text is "Element T on profiles has been
			// modified: a => b", and it is traced before the reply.
			final String response = "Element " + elementType + " on profiles has been modified: " + oldElement + " => " + newElement;
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " on profiles cannot be modified", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Moves a folder under the folder named by the body's parent_folder entry. Note that this
	 * route uses POST while renameFolder uses PUT.
	 */
	@POST
	@Path("/movefolder/{folderId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response moveFolder(@PathParam("folderId") final String folderId, final String input,
							   @QueryParam("callback") final String callback)
	{
		try {
			final Map<String, Object> parameters = mapper.readValue(input, Map.class);
			// An absent parent_folder gives null, which is both passed to the DAO and joined into
			// the reply, producing text such as "... moved to null".
			final String parentFolderId = (String) parameters.get("parent_folder");
			final String msg = "The profile folder " + folderId;

			if (profilesDAO.moveProfileFolder(folderId, parentFolderId)) {
				return InputOutputProcessing.processResult(msg + " has been moved to " + parentFolderId, callback);
			} else {
				return InputOutputProcessing.constructHttpResponse(msg + " cannot be moved to " + parentFolderId, callback, LOGGER, false, Status.NOT_MODIFIED);
			}
		} catch (final IOException jsonExc) {
			return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
															   true, Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Both values come from the path and no body is read. A false DAO result gives 304.
	 */
	@PUT
	@Path("/putinfolder/{profileName}/{folderId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response putInFolder(@PathParam("profileName") final String profileName, @PathParam("folderId") final String folderId,
								@QueryParam("callback") final String callback) throws UnsupportedEncodingException {
		final String profile = profileName;
		final String msg = "The profile " + profile;

		if (profilesDAO.putInFolder(profile, folderId)) {
			return InputOutputProcessing.processResult(msg + " has been put into folder " + folderId, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be put into folder " + folderId, callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Detaches a profile from its folder, with the folder found through the profile name rather
	 * than given by id.
	 */
	@DELETE
	@Path("/removefolderof/{profileName}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response removeFolder(@PathParam("profileName") final String profileName, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String profile = profileName;
		final String msg = "The folder of profile " + profile;

		if (profilesDAO.removeFolder(profile)) {
			return InputOutputProcessing.processResult(msg + " has been removed", callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be removed", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Renames a folder by id. The new name is taken verbatim from the path segment.
	 */
	@PUT
	@Path("/renamefolder/{folderId}/{newName}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response renameFolder(@PathParam("folderId") final String folderId, @PathParam("newName") final String newName,
								 @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        // For folder f1 renamed to X the success text is "The profile folder f1 has been renamed
        // X".
        final String future = newName;
		final String msg = "The profile folder " + folderId;

		if (profilesDAO.renameProfileFolder(folderId, future)) {
			return InputOutputProcessing.processResult(msg + " has been renamed " + future, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " cannot be renamed " + future, callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Reuses modifyElementOnProfiles with null as the replacement value; that null is the only
	 * difference from modifyProfilesElement.
	 */
	@DELETE
	@Path("/resetelt/{type}/{value}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response resetProfilesElement(@PathParam("type") final String elementType, @PathParam("value") final String element,
										 @QueryParam("callback") final String callback)
	{
		final String msg = "Element " + elementType;

		// The failure message is the same as in modifyProfilesElement, so the reply text alone
		// does not show whether a reset or a modification failed.
		if (profilesDAO.modifyElementOnProfiles(elementType, element, null)) {
			final String response = "Element " + element + " of type " + elementType + " on profiles has been reset";
            LOGGER.trace(response);
			return InputOutputProcessing.processResult(response, callback);
		} else {
			return InputOutputProcessing.constructHttpResponse(msg + " on profiles cannot be modified", callback, LOGGER, true, Status.NOT_MODIFIED);
		}
	}

	/**
	 * Has no failure branch. The search result is always returned under the profiles key,
	 * including when it is empty.
	 */
	@GET
	@Path("/search/{keyword}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchProfiles(@PathParam("keyword") final String keyword, @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String valueToSearch = keyword;

		// The DAO result is wrapped directly into the singleton map with no null or empty check.
		// Whatever searchProfiles returns becomes the response body.
		return InputOutputProcessing.processResults(Collections.singletonMap("profiles", profilesDAO.searchProfiles(valueToSearch)), callback, LOGGER);
	}

	/**
	 * Both the old name (used to find the profile) and the userId come from the path. The body
	 * carries the new profile data.
	 */
	@PUT
	@Path("/update/{oldName}/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response updateProfile(@PathParam("oldName") final String oldName, @PathParam("userId") final int userId, final String input,
								  @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String oldProfileName = oldName;

        try {
            // Parsed before the DAO is called, so malformed JSON gives 415 and leaves the stored
            // profile untouched.
            final Profile profile = new Profile(input);

            // Replies in both outcomes refer to the old name from the path, not to any new name
            // inside the body. A false result gives 304.
            if (profilesDAO.updateProfile(oldProfileName, profile, userId)) {
                return InputOutputProcessing.processResult("The profile " + oldProfileName + " has been updated", callback);
            } else {
                return InputOutputProcessing.constructHttpResponse("The profile " + oldProfileName + " cannot be updated", callback, LOGGER, true, Status.NOT_MODIFIED);
            }
        } catch (final IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
                    true, Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }
}
