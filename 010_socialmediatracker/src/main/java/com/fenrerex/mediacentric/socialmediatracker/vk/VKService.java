package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoService;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.VKResponse;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKTopic;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed.VKNewsfeedResponseWrapper;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKComment;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKPost;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKWallResponseWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Wraps VK API methods. Every request goes through the proxy assigned to the VK module and carries
 * the token loaded from the keystore at construction.
 */
public class VKService {

	private static final Logger LOGGER = LoggerFactory.getLogger(VKService.class);

    private final static String VK_ACCESSS_FILE = "vk.access.file";

    private final static String VK_PROFILE_FIELDS = "vk.profile.fields";

    public static final String VK_GROUPE_FIELDS = "vk.groupe.fields";

    public static final String VK_POSTS_FIELDS = "vk.post.fields";

    public static final String FIELDS = "fields";

    public static final String RESPONSE = "response";
    public static final String COUNT = "count";

    public static final String OWNER_ID = "owner_id";
    public static final String GROUP_ID = "group_id";
    public static final String SOURCE_IDS = "source_ids";
    public static final String QUERY = "query";


    private final DataManager manager;
    private final MongoService mongoService;

    /**
     * Set once, in the constructor, and never refreshed afterwards.
     */
    private String oAuthToken;

    private final VkKeys vkKeys;

    public VKService(DataManager manager, MongoService mongoService) {
        this.manager = manager;
        this.mongoService = mongoService;
        this.vkKeys = new VkKeys(this.manager);

        try {
            // If the keystore cannot be read, the error is only logged. The service is still built
            // and oAuthToken stays null for every later request.
            KeyStoreUtils keyStore = KeyStoreUtils.getInstance(ApplicationProperties.getInstance().getProperty(VK_ACCESSS_FILE), vkKeys);

            // Récup de la clé via le keystore
            keyStore.inject(vkKeys);

            // Read after inject, because vkKeys holds the token only once the keystore has filled
            // it.
            oAuthToken = vkKeys.getAccessToken();

        } catch (MediaCentricException e) {
        	LOGGER.error(e.getMessage());
        	LOGGER.debug("details :",e);
        }
    }

    /**
     * Methode pour récuperer les infos d'un utilisateur à partir de son screen name
     *
     * @param screenName nom à rechercher
     * @return la liste des utilisateurs correspondants, vide si le nom n'est pas résolu
     * @throws MediaCentricException
     */
	public List<VKUser> getVKProfile(String screenName) throws MediaCentricException {
	    List<String> uids = new ArrayList<>();
	    // resolveScreenName never throws and returns null on failure. A network or parse error
	    // therefore yields an empty list here, and no users.get call is made.
	    String uid = resolveScreenName(screenName);
	    if (StringUtils.isNotBlank(uid)) {
            uids.add(uid);
            return getVKProfiles(uids);
        }
	    return new ArrayList<>();
    }

    /**
     * Methode pour récuperer les infos d'un groupe à partir de son screen name
     *
     * @param screenName nom à rechercher
     * @return la liste des groupes correspondants, vide si le nom n'est pas résolu
     * @throws MediaCentricException
     */
    public List<VKGroup> getVKGroup(String screenName) throws MediaCentricException {
        List<String> uids = new ArrayList<>();
        // As for profiles, an unresolved name or a failed resolution yields an empty list without
        // calling groups.getById.
        String uid = resolveScreenName(screenName);
        if (StringUtils.isNotBlank(uid)) {
            uids.add(uid);
            return getVKGroups(uids);
        }
        return new ArrayList<>();
    }

    /**
	 * Methode pour récuperer les infos d'un utilisateur à partir de son id
	 *
	 * @param uid  id unique de l'utilisateur à rechercher
	 * @return l'utilisateur correspondant, null si l'uid est vide ou ne correspond à aucun utilisateur
	 * @throws MediaCentricException
	 */
	public VKUser getVKProfileByUid(String uid) throws MediaCentricException {
		// A blank uid returns null without any request being sent.
		if (StringUtils.isBlank(uid)) {
			return null;
		}

		List<String> uids = new ArrayList<>();
		uids.add(uid);
		List<VKUser> users = getVKProfiles(uids);

		return users != null && ! users.isEmpty() ? users.get(0) : null;
	}

    /**
     * Methode pour récuperer les infos d'un groupe à partir de son id
     *
     * @param uid  id unique du groupe à rechercher
     * @return le groupe correspondant, null si l'uid ne correspond à aucun groupe
     * @throws MediaCentricException
     */
    public VKGroup getVKGroupByUid(String uid) throws MediaCentricException {
        List<String> uids = new ArrayList<>();
        uids.add(uid);
        List<VKGroup> groups = getVKGroups(uids);
        return groups != null && ! groups.isEmpty() ? groups.get(0) : null;
    }

	/**
	 * Methode pour récuperer tous les informations concernant les utilisateurs de la liste uids.
	 *
	 * @param uids id uniques d'un ou plusieurs utilisateurs à rechercher
	 * @return une liste des utilisateurs correspondants aux id données
	 * @throws MediaCentricException
	 */
	public List<VKUser> getVKProfiles(List<String> uids) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();

		// The ids are sent as one comma-separated value, so a single users.get call covers the
		// whole list.
		parameters.put("user_ids", StringUtils.join(uids, ","));
		parameters.put(FIELDS, ApplicationProperties.getInstance().getProperty(VK_PROFILE_FIELDS));

		VKRequestBuilder builder = new VKRequestBuilder("users.get",
				parameters,
				oAuthToken);
		String body = executeRequest(builder.build());
		// users.get is mapped as a plain list taken from the "response" node, not through the
		// VKResponse wrapper used by the search and list methods.
		return new VKMapperSingleObjectResponse<VKUser>(body, RESPONSE, new TypeReference<List<VKUser>>() {}).map();
	}

    /**
     * Methode pour récuperer tous les informations concernant les groupe de la liste uids.
     *
     * @param groupsIds id uniques d'un ou plusieurs groupes à rechercher
     * @return une liste des groupes correspondants aux id données
     * @throws MediaCentricException
     */
    public List<VKGroup> getVKGroups(List<String> groupsIds) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("group_ids", StringUtils.join(groupsIds, ","));
        parameters.put(FIELDS, ApplicationProperties.getInstance().getProperty(VK_GROUPE_FIELDS));

        VKRequestBuilder builder = new VKRequestBuilder("groups.getById",
                parameters,
                oAuthToken);
        String body = executeRequest(builder.build());
        // groups.getById is mapped like users.get, as a plain list under "response".
        return new VKMapperSingleObjectResponse<VKGroup>(body, RESPONSE, new TypeReference<List<VKGroup>>() {}).map();
    }


    /**
	 * Methode pour faire une recherche sur VK selon un mot ou une phrase entière
	 *
	 * @param searchTerms les mots cle à rechercher (doivent être séparés par un espace)
	 * @return une liste des utilisateurs correspondants aux mots cle présent dans la recherche
	 * @throws MediaCentricException
	 */
	public List<VKUser> searchVKProfile(String searchTerms) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();

		parameters.put("q", searchTerms);
		parameters.put(FIELDS, ApplicationProperties.getInstance().getProperty(VK_PROFILE_FIELDS));

		VKRequestBuilder builder = new VKRequestBuilder("users.search",
				parameters,
				oAuthToken);

		String body = executeRequest(builder.build());

		return new VKMapper<VKUser>(body, new TypeReference<VKResponse<VKUser>>(){}).map();
	}

	/**
	 * Méthode pour récuperer tous les messages postés sur le wall de un utilisateur ou une page de communauté
	 *
	 * @param uid un utilisateur unique ou une page de communauté unique
	 * @return une liste de tous les messages postés sur le wall de la page correspondant aux id
	 * @throws MediaCentricException
	 */
	public List<VKPost> getWallMessagesOfUserOrComunity(String uid) throws MediaCentricException {
		// Looked up or created before the request, so a new uid is saved with date 0 even when the
		// request then fails.
		VKStatistiques statistiques = getOrCreateStatForVKElement(uid);
		Map<String, String> parameters = new HashMap<>();
		parameters.put(OWNER_ID, uid);
		parameters.put("offset", "0");
		// Asks for up to 100 posts in one request, starting at offset 0. No further pages are
		// fetched.
		parameters.put(COUNT, "100");

		VKRequestBuilder builder = new VKRequestBuilder("wall.get",
				parameters,
				oAuthToken);

		String body = executeRequest(builder.build());
		List<VKPost> posts = new VKMapper<VKPost>(body, new TypeReference<VKResponse<VKPost>>(){}).map();
		// The date is stored in milliseconds, unlike the unix-second bounds that newsfeed takes.
		// It is saved only after the request and the mapping succeed. A thrown exception leaves
		// the stored date as it was, which is 0 for a new element.
		statistiques.setDate(new Date().getTime());
		updateStatForVKElement(statistiques);

		return posts;
	}

	/**
	 * Méthode permettant de chercher tous les messages contenant les mot(s) cle de recherche sur le wall de l'utilisateur ou la page de communauté concernée
	 * @param uid l'utilisteur ou la page de communauté
	 * @param query les mot(s) cle de la recherche
	 * @return une liste de tous les messages contenant les mot(s) cle de recherche
	 * @throws MediaCentricException
	 */
	public List<VKPost> searchInPostOfUserOrComunity(String uid, String query) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(OWNER_ID, uid);
		parameters.put(QUERY, query);

		VKRequestBuilder builder = new VKRequestBuilder("wall.search",
				parameters,
				oAuthToken);

		String body = executeRequest(builder.build());

		return new VKMapper<VKPost>(body, new TypeReference<VKResponse<VKPost>>(){}).map();

	}

    /**
     * Get the user wall informations
     * @param uid uid of the user/groupe to scan
     * @return wall response
     * @throws MediaCentricException
     */
    public VKWallResponseWrapper getWall(String uid) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(OWNER_ID, uid);
        parameters.put(COUNT, "100");
        // The fields parameter is sent only when the property is configured, unlike the profile
        // and group lookups, which always send it.
        if (StringUtils.isNotBlank(ApplicationProperties.getInstance().getProperty(VKService.VK_POSTS_FIELDS))){
            parameters.put(VKService.FIELDS, ApplicationProperties.getInstance().getProperty(VKService.VK_POSTS_FIELDS));
        }
        LOGGER.debug("Retrieve wall for user {} ", uid);
        return wallAction("wall.get", parameters);
    }

    /**
     * Search text in the an user wall informations
     * @param uid uid of the user/groupe to scan
     * @param query the text to search
     * @return wall response
     * @throws MediaCentricException
     */
    public VKWallResponseWrapper searchWall(String uid, String query) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(OWNER_ID, uid);
        parameters.put(COUNT, "100");
        parameters.put(QUERY, query);
        if (StringUtils.isNotBlank(ApplicationProperties.getInstance().getProperty(VKService.VK_POSTS_FIELDS))){
            parameters.put(VKService.FIELDS, ApplicationProperties.getInstance().getProperty(VKService.VK_POSTS_FIELDS));
        }
        LOGGER.debug("Search in user's, {}, wall", uid);
        return wallAction("wall.search", parameters);
    }

    /**
     * A parse failure is logged and gives null, so callers must handle a null wrapper. Errors
     * raised by executeRequest, including VK "error" bodies, are still thrown. A body emptied by
     * executeRequest does not parse as JSON and so also ends in null.
     */
    private VKWallResponseWrapper wallAction(String method, Map<String, String> parameters) throws MediaCentricException {
        VKRequestBuilder builder = new VKRequestBuilder(method, parameters, oAuthToken);
        ObjectMapper mapper = new ObjectMapper();
        // Fields of the response that have no matching property in the wrapper are ignored instead
        // of failing the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        VKWallResponseWrapper rep = null;
        String body = null;
        try{
            body = executeRequest(builder.build());
            rep =  mapper.readValue(body, VKWallResponseWrapper.class);
        }catch(IOException e){
            LOGGER.error("Erreur de parsing JSON, {} ", e.getMessage());
            LOGGER.debug("Body : {}", body);
            LOGGER.debug("Details", e);
        }
        return rep;

    }

    /**
     * retrieve user(s) newsfeed
     *
     * @param uids   uids of a group of users
     * @param filter newsfeed filters to apply
     * @param from start time (unix time), ignored if 0
     * @param to   end time (unix time), ignored if 0
     * @return VKNewsfeedResponseWrapper
     * @throws MediaCentricException
     */
	public VKNewsfeedResponseWrapper newsfeed(List<String> uids, String filter, long from, long to) throws MediaCentricException {
        // Same contract as wallAction. A parse failure returns null, and executeRequest failures
        // propagate.
        Map<String, String> parameters = new HashMap<>();
		parameters.put(SOURCE_IDS, StringUtils.join(uids, ","));
        parameters.put("filters", filter);
        parameters.put("count", "100");
        if (StringUtils.isNotBlank(ApplicationProperties.getInstance().getProperty(VK_POSTS_FIELDS))){
            parameters.put(FIELDS, ApplicationProperties.getInstance().getProperty(VK_POSTS_FIELDS));
        }
        // A bound of 0 is left out of the request entirely. Any other value is sent as its decimal
        // string.
        if (from != 0L){
            parameters.put("start_time", String.valueOf(from));
        }
        if (to != 0L){
            parameters.put("end_time", String.valueOf(to));
        }
        LOGGER.debug("Retrieve newsfeed for users {} , from {}\u00a0 to {} ", uids, from, to);
        VKRequestBuilder builder = new VKRequestBuilder("newsfeed.get", parameters, oAuthToken);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        VKNewsfeedResponseWrapper rep = null;
        String body = null;
        try{
            body = executeRequest(builder.build());
            rep = mapper.readValue(body, VKNewsfeedResponseWrapper.class);
        }catch(IOException e){
            LOGGER.error("Erreur de parsing JSON, {} ", e.getMessage());
            LOGGER.debug("Body : {}", body);
            LOGGER.debug("Details", e);
        }

        return rep;
    }

    /**
     * retrieve keywords newsfeed
     *
     * @param query keywords to search
     * @param from start time (unix time), ignored if 0
     * @param to   end time (unix time), ignored if 0
     * @return VKNewsfeedResponseWrapper
     * @throws MediaCentricException
     */
    public VKNewsfeedResponseWrapper newsfeedSearch(String query, long from, long to) throws MediaCentricException {
        // Same null-on-parse-failure contract as newsfeed. This call asks for up to 200 items per
        // request where the others ask for 100.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("q", query);
        parameters.put(COUNT, "200");
        if (StringUtils.isNotBlank(ApplicationProperties.getInstance().getProperty(VK_POSTS_FIELDS))){
            parameters.put(FIELDS, ApplicationProperties.getInstance().getProperty(VK_POSTS_FIELDS));
        }
        if (from != 0L){
            parameters.put("start_time", String.valueOf(from));
        }
        if (to != 0L){
            parameters.put("end_time", String.valueOf(to));
        }
        LOGGER.debug("Retrieve newsfeed for filter {} , from {}\u00a0 to {} ", query, from, to);
        VKRequestBuilder builder = new VKRequestBuilder("newsfeed.search", parameters, oAuthToken);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        VKNewsfeedResponseWrapper rep = null;
        String body = null;
        try{
            body = executeRequest(builder.build());
            rep = mapper.readValue(body, VKNewsfeedResponseWrapper.class);
        }catch(IOException e){
            LOGGER.error("Erreur de parsing JSON, {} ", e.getMessage());
            LOGGER.debug("Body : {}", body);
            LOGGER.debug("Details", e);
        }

        return rep;
    }


    /**
     * Récupere la liste d'amis de l'utilisateur concerné
     *
     * @param uid uid de l'utilisateur à scanner, le préfixe "id" est retiré
     * @return la liste des amis
     * @throws MediaCentricException
     */
    public List<VKUser> getUserFriends(String uid) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();
        // A leading "id" is dropped, so "id123" is sent as "123".
        parameters.put("user_id", StringUtils.removeStart(uid, "id"));
        parameters.put(VKService.FIELDS, ApplicationProperties.getInstance().getProperty(VK_PROFILE_FIELDS));
        VKRequestBuilder builder = new VKRequestBuilder("friends.get", parameters, oAuthToken);
        String body = executeRequest(builder.build());

        return new VKMapper<VKUser>(body, new TypeReference<VKResponse<VKUser>>(){}).map();
    }

    /**
     * get the members of a group
     *
     * @param gid group id to query, a leading "public" or "club" prefix is removed
     * @return the group members
     * @throws MediaCentricException
     */
    public List<VKUser> getGroupMembers(String gid) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();
        // "public" is removed first and "club" second, so "public42" and "club42" are both sent as
        // "42".
        parameters.put(GROUP_ID, StringUtils.removeStart(StringUtils.removeStart(gid, "public"), "club"));
        parameters.put(VKService.FIELDS, ApplicationProperties.getInstance().getProperty(VK_PROFILE_FIELDS));
        VKRequestBuilder builder = new VKRequestBuilder("groups.getMembers", parameters, oAuthToken);
        String body = executeRequest(builder.build());
        return new VKMapper<VKUser>(body, new TypeReference<VKResponse<VKUser>>(){}).map();
    }

    /**
     * Get a bounded subset groups by query
     *
     * @param query bounded of groups name
     * @return a bounded subset of groups witch their name match query
     * @throws MediaCentricException
     */
    public List<VKGroup> searchGroups(String query) throws MediaCentricException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("q", query);
        VKRequestBuilder builder = new VKRequestBuilder("groups.search", parameters, oAuthToken);
        String body = executeRequest(builder.build());
        return new VKMapper<VKGroup>(body, new TypeReference<VKResponse<VKGroup>>(){}).map();
    }


	/**
	 * Methode pour récuperer tous les commentaires d'un post donné
	 *
	 * @param pid l'id unique du post dont on veut recuperer les commentaires
	 * @param uid l'id unique de l'utilisateur qui possède ce post
	 * @return une liste de tous les commentaires contenus dans une VKResponse<VKComment> rélévant du post correspondant au pid
	 * @throws MediaCentricException
	 */
	public List<VKComment> getCommentsForPost(String pid, String uid) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("post_id", pid);
		parameters.put(OWNER_ID, uid);
		// Asks for up to 100 comments in one request. No further pages are fetched.
		parameters.put(COUNT, "100");
		VKRequestBuilder builder = new VKRequestBuilder("wall.getComments", parameters, oAuthToken);
		String body = executeRequest(builder.build());
		return new VKMapper<VKComment>(body, new TypeReference<VKResponse<VKComment>>(){}).map();
	}

	/**
	 * Methode pour récuperer tous les topics d'un groupe de vk auxquels on a droit
	 *
	 * @param gid l'id unique du groupe contenant les topics à récuperer
	 * @return une liste de tous les topics contenus dans une VKResponse<VKTopic> rélévant du groupe correspondant au gid
	 * @throws MediaCentricException
	 */
	public List<VKTopic> getTopicsForGroup(String gid) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(GROUP_ID, gid);
		VKRequestBuilder builder = new VKRequestBuilder("board.getTopics", parameters, oAuthToken);
		String body = executeRequest(builder.build());
		return new VKMapper<VKTopic>(body, new TypeReference<VKResponse<VKTopic>>(){}).map();
	}

	/**
	 * Methode pour récuperer tous les commentaires d'un topic donné
	 *
	 * @param tid l'id unique du topic dont on veut recuperer les commentaires
	 * @param gid l'id unique du groupe qui possède ce topic
	 * @return une liste de tous les commentaires contenus dans une VKResponse<VKComment> rélévant du topic correspondant au tid
	 * @throws MediaCentricException
	 */
	public List<VKComment> getCommentsForTopic(String tid, String gid) throws MediaCentricException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(GROUP_ID, gid);
		parameters.put("topic_id", tid);
		// Asks for up to 100 comments in one request. No further pages are fetched.
		parameters.put(COUNT, "100");
		VKRequestBuilder builder = new VKRequestBuilder("board.getComments", parameters, oAuthToken);
		String body = executeRequest(builder.build());
		return new VKMapper<VKComment>(body, new TypeReference<VKResponse<VKComment>>(){}).map();
	}

    /**
     * Methode pour résoudre un screen_name.
     *
     * @param screenName
     * @return null si erreur l'uid correspondant au screenName sinon
     */
    public String resolveScreenName(String screenName) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("screen_name", screenName);
        VKRequestBuilder builder = new VKRequestBuilder("utils.resolveScreenName",
                parameters,
                oAuthToken);

        // récupérer le proxy attribué au module de recherche
        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.VK);
        try {
            RestRequest request = new RestRequest(builder.build());
            request.setProxy(httpProxy);
            RestResponse response = RestEngine.getInstance().get(request);
            if (response != null) {
                String body = response.getEntity();
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(body);
                // findValue searches the whole tree and takes the first "object_id" it meets. A
                // body without one, such as an error body, gives null.
                JsonNode id = node.findValue("object_id");
                return id != null ? id.asText(): null;
            } else {
                LOGGER.error("RestEngine.get failed");
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            LOGGER.debug("details : ", e);
        }
        return null;
    }

    /**
     * Méthode permmettant de trouver le nom d'une ville à partir de son id unique
     *
     * @param id l'id de la ville unique dans la database de VK
     * @return le nom de la ville ou null si l'id est pas de la database
     */
    public String getCityName(String id){
        // Empty ids and "0" are answered with null without any request being sent.
        if (StringUtils.isEmpty(id) || "0".equals(id)) return null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("city_ids", id);

        VKRequestBuilder builder = new VKRequestBuilder("database.getCitiesById",
                                                        parameters,
                                                        oAuthToken);

        // récupérer le proxy attribué au module de recherche
        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.VK);
        try {
            RestRequest request = new RestRequest(builder.build());
            request.setProxy(httpProxy);
            RestResponse response = RestEngine.getInstance().get(request);
            if (response != null) {
                String body = response.getEntity();
                // A blank body or a body of exactly "-1" is treated as an unknown city.
                if (StringUtils.isNotBlank(body) && !"-1".equals(body)){
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode node = mapper.readTree(body);
                    // The first "name" found anywhere in the tree is returned. Only one city id is
                    // sent per call.
                    JsonNode res = node.findValue("name");
                    return res != null ? res.asText(): null;
                }else{
                    return null;
                }
            } else {
                LOGGER.error("RestEngine.get failed");
            }

        } catch (IOException ex) {
            LOGGER.error("Failed to parse json for city id {}\u00a0: {}", id, ex.getMessage());
            LOGGER.debug("Details", ex);
        }
        return null;
    }

    /**
     * Returns the first record found for the uid. With none found, a record with date 0 is created
     * and saved to "VKTimestamp" at once.
     */
    public VKStatistiques getOrCreateStatForVKElement(String uid){
        Query queryStat = new Query(Criteria.where("uid").is(uid));
        List<VKStatistiques> statistiques = mongoService.findByQuery(queryStat, VKStatistiques.class);
        if (statistiques == null || statistiques.isEmpty()){
            VKStatistiques stat = new VKStatistiques();
            stat.setUid(uid);
            stat.setDate(0L);
            mongoService.save(stat, "VKTimestamp");
            return stat;
        }
        return statistiques.get(0);
    }

    /**
     * Saves the record back to the same "VKTimestamp" collection that getOrCreateStatForVKElement
     * writes to.
     */
    public void updateStatForVKElement(VKStatistiques statistiques){
        mongoService.save(statistiques, "VKTimestamp");
    }


    /**
     * Sends a GET through the proxy of the VK module and returns the body, with the leading
     * counter removed from "response". A VK "error" body, a null response or an I/O or parse
     * failure is thrown as MediaCentricException. A blank body is returned unchanged, without
     * parsing.
     */
    public String executeRequest(String request) throws MediaCentricException {
	    // récupérer le proxy attribué au module de recherche
        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.VK);
        // Starts empty so the failure message below still has a body to print when the exception
        // comes before any response.
        String body = "";
        try {
            LOGGER.debug("executeRequest {} with proxy {}", request, httpProxy);
            // The URL is passed through basicUrlProtect for sending only. The log line and the I/O
            // failure message use the raw request string, while the null-response message prints
            // the built RestRequest.
            RestRequest rq = new RestRequest(URLUtils.basicUrlProtect(request));
            rq.setProxy(httpProxy);
            RestResponse response = RestEngine.getInstance().get(rq);
            if (response != null) {
                body = response.getEntity();
                ObjectMapper mapper = new ObjectMapper();
                if (StringUtils.isNotBlank(body)) {
                    LOGGER.debug("Got VK response : {}", body);
                    JsonNode jsonBody = mapper.readTree(body);
                    // Only the first top-level field decides how the body is treated. An "error"
                    // field that is not first goes undetected, and a body whose first field is
                    // neither "error" nor "response" becomes an empty string.
                    String rootNode = jsonBody.fieldNames().next();
                    if (StringUtils.equals("error", rootNode)) {
                        JsonNode jsonResponse = jsonBody.get("error");
                        ((ObjectNode) jsonResponse).put("requeteURI", request);
                        throw new MediaCentricException(jsonResponse.toString());
                    }
                    if (StringUtils.equals(RESPONSE, rootNode)) {
                        JsonNode jsonResponse = jsonBody.get(RESPONSE);
                        // Example: {"response":[3,{...},{...}]} becomes
                        // {"response":[{...},{...}]}. Only the first element is looked at, and it
                        // is dropped only when it is a number, so an array that starts with an
                        // object is left whole. The mappers downstream receive the body without
                        // this counter.
                        Iterator<JsonNode> iterator = jsonResponse.elements();
                        // retire le compteur placé en tête de la réponse
                        if (iterator.hasNext()) {
                            JsonNode firstNode = iterator.next();
                            if (firstNode.isNumber()) {
                                iterator.remove();
                            }
                        }
                        body = jsonBody.toString();
                    }else{
                        body = "";
                    }
                }
                LOGGER.debug("VK response has been cleaned for traitement, log trace to see the resulting json");
                LOGGER.trace("VK transformed response : {}", body);
            } else {
                throw new MediaCentricException("Failed to execute GET request: \n" + rq + " \n Got null response " );
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            LOGGER.debug("Details: ", e);
            throw new MediaCentricException("Failed to execute GET request: \n" + request + " \n Got response " + body );
        }
	    return body;
    }


    /**
     * Returns null when the keystore could not be read at construction.
     */
    public String getoAuthToken() {
        return oAuthToken;
    }

}
