/*
 * Collects the fixed strings and numbers shared by the social-network-analysis code: property
 * keys, graph labels, relationship names, default weights, regex fragments for account URLs, tweet
 * JSON keys, plugin route paths, graph statuses, algorithm names and default parameters, grouped
 * by topic in nested interfaces. Every member is an implicit public static final field, and the
 * String and primitive ones are compile-time constants that Java copies into each class that reads
 * them, so a changed value reaches callers only once they are recompiled. Several values are built
 * by concatenation from a base string (MC_TECH_PREFIX, the main routes, ONGOING_TREATMENT_PREFIX),
 * so editing the base changes every value built on it. Other values repeat the same literal under
 * different names, and those copies do not follow one another when one is edited.
 */
package com.fenrerex.mediacentric.snalib;

/**
 * Declares no methods and holds no state; code reaches the values as Properties.Fields.NAME and
 * the like. The same simple name appears in several groups with different values (Fields.TYPE is
 * "type" while Fields.Technical.TYPE is "MC_tech_type"), so the qualifying interface decides which
 * string is used.
 */
public interface Properties {

    // Global SNA vars
    String[] AFFILIATIONS_INDEXED_FIELDS = {"name", "user_account", "user_name", "location", "description"};
    /**
     * Base label for analysis graphs; the next constant appends "_COMM", giving "MC_SNA_COMM", so
     * renaming this label renames both.
     */
    String ANALYSIS_GRAPH_LABEL = "MC_SNA";
    String ANALYSIS_GRAPH_COMM_LABEL = ANALYSIS_GRAPH_LABEL + "_COMM";
    String AFFILIATIONS_LABEL = "MC_AFF";
    String PROFILES_ELT_LABEL = "MC_PROFILE_ELT";
    String AFFILIATION_GET_FROM_CONTENT = "affiliation retrieve from content";
    int BRIEF_SIZE_IN_ARRAY = 77;
    int BRIEF_SIZE_IN_COMBO_BOX = 50;
    String CENTRALITY_PREFIX = "centrality_";
    String COMMS_LABEL_SUFFIX = "_globalcomm";
    String CUSTOM_FIELD_PREFIX = "MC_CustomField_";
    /**
     * Date pattern in the letter syntax shared by SimpleDateFormat and DateTimeFormatter: MM is
     * month and mm is minutes, and HH is the 24-hour clock, so a formatted value is always 19
     * characters long.
     */
    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    String EGO_COMMS_LABEL_SUFFIX = "_egocomm_of_";
    /**
     * A single pipe character. String.split treats its argument as a regex, where a bare "|" is an
     * empty alternation that matches between every character, so splitting on this value needs
     * Pattern.quote or an escape.
     */
    String FEED_SEPARATOR = "|";
    /**
     * Boxed Long rather than a primitive, so it is not inlined into callers like the String
     * constants are. The value has thirteen digits, which makes it milliseconds (946,684,800
     * seconds times 1,000), the unit of System.currentTimeMillis and Date.getTime, not seconds.
     */
    Long FIRST_JANUARY_2000_UNIX_TIME = 946684800000L; //01/01/2000 00:00:00
    String FOLDER_LABEL = "MC_Folder";
    /**
     * Written with underscores on both sides so that it can sit between two names: "g1" + this +
     * "g2" gives "g1_diff_g2".
     */
    String GRAPHS_DIFF_LABEL_SEP = "_diff_";
    String ID_FIELD_SUFFIX = "_id";
    String INFLUENCE_PREFIX = "influence_";
    /**
     * Prefix for every key in Fields.Technical and for two time fields in DefaultValues; for
     * example Technical.UID becomes "MC_tech_uid".
     */
    String MC_TECH_PREFIX = "MC_tech_";
    String NAME_FIELD_SUFFIX = "_name";
    /**
     * Holds the same text as Fields.PROFILE_HISTORY, but as a separate literal, so editing one
     * leaves the other unchanged.
     */
    String PROFILES_HISTORY_LABEL = "profile_history";
    String PROFILES_LABEL_SUFFIX = "_Profile";
    int RESIZED_IMG_HEIGHT = 150;
    String[] PROFILES_INDEXED_FIELDS = {"name", "email", "description", "phone_number"};
    String PROFILE_REPOSITORY = "global";
    String SIMILARITY_GRAPH_PREFIX = "SimGraph_";
    /**
     * Declared as boxed Integer while the sizes above are int; 50 rows per batch equals five pages
     * of TABLES_PAGE_LENGTH rows.
     */
    Integer TABLES_BATCH_SIZE = 50;
    Integer TABLES_PAGE_LENGTH = 10;

    // Field names
    interface Fields {
        /**
         * Keys used as property names. A constant's name does not always match its text (FEEDS is
         * "feeds_ids", SOURCE_KEY is "domain_host", TOPIC_KEY is "hashtag"), so use the constant
         * rather than writing the literal.
         */
        String ACCOUNT = "account";
        String ACCOUNT_TYPE = "account_type";
        String AFFILIATIONS = "affiliations";
        String AFFILIATION_KEY = "affiliation_id";
        String ALPHA_OWZAD = "alpha";
        String ANALYSIS_DATE = "analysis_date";
        String AVATAR = "avatar";
        String BOUND = "bound";
        String BROADCASTER = "broadcaster";
        String CATEGORY = "category";
        String CENTRALITY_FUNC = "centrality_function";
        String CENTRALITY_RANK = "centrality_rank";
        String CENTRAL_NODE = "central_node";
        String CENTRAL_NODES = "central_nodes";
        String CLEANED_AFFILIATIONS = "cleaned_affiliations";
        String CLEANED_PROFILES = "cleaned_profiles";
        String CLEAN_BIPARTITE_COEFF_THRESHOLD = "clean_bipartite_coeff_threshold";
        String COLLECTED_AT = "collected_at";
        String COMMS_COUNT = "comms_count";
        String COMMS_NAME = "comms_name";
        String COMM_ID = "comm_id";
        String CONTENT = "content";
        String CORES_PARAMS = "cores_parameters";
        String COUNT = "count";
        String CREATION_DATE = "creation_date";
        String CREATOR = "creator";
        String DEFAULT_TYPE = "default_type";
        String DENSITY = "density";
        String DESCRIPTION = "description";
        String DEST = "dest";
        String DETAILS = "details";
        String DIRECTED = "directed";
        String DIRECTION = "direction";
        /**
         * DOCS and DOCUMENTS both hold "documents", so either one addresses the same key.
         */
        String DOCS = "documents";
        String DOCUMENTS = "documents";
        String DOC_ID = "doc_id";
        String EMAIL = "email";
        String ENCODED_IMG = "encoded_img";
        String ENCODED_THUMB = "encoded_thumbnail";
        String END = "end";
        String ENDPOINTS_TYPES = "endpoints_types";
        String EXPORT_DIR_PATH = "export_directory";
        String EXTERNAL_LINK = "external_link";
        String EXT_LINKS = "ext_links";
        String FEEDS = "feeds_ids";
        String FORMAT = "format";
        String FIRST_GRAPH_NAME = "first_graph_name";
        String FIRST_NODE_NAME = "first_node_name";
        String FIRST_PUBLICATION = "first_publication";
        String FIRST_TIME = "first_time";
        String FOLDERS = "folders";
        String FORBIDDEN_KEYS = "forbidden_keys";
        String GRAPHS_LIST = "graphs_list";
        String GRAPH_NAME = "graph_name";
        String GRAPH_STATUS = "status"; // In metadata labeled by 'graphs_metadata' ; not affiliation nor profile labels constants
        String GREATEST_COMMS = "greatest_comms";
        String I18N_KEYS = "i18n_keys";
        String ID = "id";
        String IMAGES = "images";
        String IMG_FILENAME = "img_filename";
        String IMG_PATH = "img_path";
        String IMG_THUMB_PATH = "img_thumb_path";
        /**
         * String forms of the two directions; Relationships.Directions keeps the short-number
         * forms, where 0 has no string counterpart here.
         */
        String INCOMING = "in";
        String INDIRECT_RELS_CONFIG = "indirect_rels_config";
        String INFLUENCER = "influencer";
        String INFLUENCERS = "influencers";
        String INFLUENCE_RANK = "influence_rank";
        String IS_ADMIN = "is_admin";
        String KAPPA_MIN = "kappa_min";
        String LABELS = "labels";
        String LINKS_COUNT = "links_count";
        String LOCATION = "location";
        /**
         * Starts with a capital L, unlike the other keys; key matching is case-sensitive, so
         * "louvain_criterion" would be a different key.
         */
        String LOUVAIN_CRITERION = "Louvain_criterion";
        String MAX_DENSITY = "max_density";
        String MAX_SIZE = "max_size";
        String MEMBER_DATE = "membership_date";
        String MEMBER_INFO = "membership_info";
        String METADATA = "meta_data";
        String MIN_COMM_DENSITY = "min_comm_density";
        String MIN_COMM_SIZE = "min_comm_size";
        String MIN_PROX_VALUE = "min_prox_value";
        String MOST_CONNECTED = "most_connected";
        String NAME = "name";
        String NB_DOCS = "nb_docs";
        String NB_MAX_NODES = "nb_max_nodes";
        String NB_RUNS = "nb_runs";
        String NEAREST_NODES = "nearest_nodes";
        String NEIGHBORS = "neighbors";
        String NEIGHBORS_COUNT = "neighbors_count";
        String NODES = "nodes";
        String NODES_ATTR = "nodes_attributes";
        String NODES_COUNT = "nodes_count";
        String NODES_KEY = "nodes_key";
        String NODES_KEY_FIELDS = "nodes_key_fields";
        String NODES_TIME_ATTR = "nodes_time_attribute";
        String NODE_ID = "node_id";
        String NODE_NAME = "node_name";
        String OUTGOING = "out";
        String PARENT_FOLDER = "parent_folder";
        String PATH = "path";
        String PHONE_NUMBER = "phone_number";
        String POST_KEY = "post_uid";
        String PROFILE_HISTORY = "profile_history";
        String PROFILE_IMG = "profile_img";
        String PROFILES = "profiles";
        String PROPERTIES = "properties";
        String PROJECTION_COEFFICIENT = "projection_coeff";
        String PROXIMITY_FUNC = "proximity_function";
        String PUBLISHED_DOCS_NUMBER = "nb_published_docs";
        String PUBLISHED_DOCS_URL = "published_docs";
        String QUALITY_FUNCTIONS = "quality_functions";
        String RANK = "rank";
        String RELATED_DOCS_NUMBER = "nb_related_docs";
        String RELATED_DOCS_URL = "related_docs";
        String RELATION = "relation";
        String RELATIONS = "relations";
        String RELS_CONFIG = "rels_config";
        String RELTYPE = "reltype";
        String REL_TIME_ATTR = "rel_time_attribute";
        String REL_WEIGHT_ATTR = "rel_weight_attribute";
        String SCRAP_AVATAR_LOGIN = "scrap_avatar_login";
        String SCRAP_AVATAR_NAME = "scrap_avatar_name";
        String SCRAP_AVATAR_URL = "scrap_avatar_url";
        String SECOND_GRAPH_NAME = "second_graph_name";
        String SECOND_NODE_NAME = "second_node_name";
        String SIMILARITIES = "similarities";
        String SIMILARITY_SCORE = "similarity_score";
        String SIMILAR_NODES = "similar_nodes";
        String SIZE = "size";
        String SOURCE_KEY = "domain_host";
        String SRC = "src";
        String SRC_NAME = "src_name";
        String START = "start";
        String THRESHOLD = "threshold";
        String TIMESTAMP = "timestamp";
        String TOPIC_KEY = "hashtag";
        String TOTAL = "total";
        String TYPE = "type";
        String USER_ACCOUNT = "user_account";
        String USER_ID = "user_id";
        String USER_NAME = "user_name";
        String WEIGHT = "weight";
        // Technical metadata keys
        interface Technical {
            /**
             * Each key is MC_TECH_PREFIX plus a snake_case name, so ANALYSIS_DATE here is
             * "MC_tech_analysis_date" while Fields.ANALYSIS_DATE is "analysis_date". Inside this
             * interface the simple names hide the Fields members of the same name.
             */
            String ANALYSIS_DATE = MC_TECH_PREFIX + "analysis_date";
            String CENTRALITY_FUNC = MC_TECH_PREFIX + "centrality_func";
            String CENTRALITY_VALUE = MC_TECH_PREFIX + "centrality_value";
            String CREATION_DATE = MC_TECH_PREFIX + "creation_date";
            String FEEDS_IDS = MC_TECH_PREFIX + "feeds_ids";
            String FIRST_PUBLICATION = MC_TECH_PREFIX + "first_publication";
            String FIRST_TIME = MC_TECH_PREFIX + "first_time";
            String FOLDER_ID = MC_TECH_PREFIX + "folder_id";
            String INFLUENCE_DEGREE = MC_TECH_PREFIX + "influence_degree";
            String MONGO_ID = MC_TECH_PREFIX + "mongo_id";
            String PROFILE_ELT_ID = MC_TECH_PREFIX + "profile_elt_id";
            String PROFILE_FOLDER = MC_TECH_PREFIX + "folder";
            String PROFILE_ID = MC_TECH_PREFIX + "profile_id";
            String SCRAP_AVATAR_ID = MC_TECH_PREFIX + "scrap_avatar_id";
            String SIMILARITY_FUNCTION = MC_TECH_PREFIX + "similarity_func";
            String SNA_ID = MC_TECH_PREFIX + "sna_id";
            String SOLR_QUERY = MC_TECH_PREFIX + "solr_query";
            String TYPE = MC_TECH_PREFIX + "type";
            String USER_ID = MC_TECH_PREFIX + "user_id";
            String UID = MC_TECH_PREFIX + "uid";
        }
        // Keys for history events
        interface History {
            /**
             * History event keys use camelCase, unlike the snake_case Fields keys, and TIMESTAMP
             * here is "eventDate", not Fields.TIMESTAMP's "timestamp".
             */
            String DETAIL = "eventDetail";
            String EVENT_ID = "eventId";
            String TIMESTAMP = "eventDate";
            String USER_ID = "userId";
        }
    }

    // Relationship names
    interface Relationships {
        interface Names {
            /**
             * Stored relationship type names. Some differ from their constant names: CITE is
             * "refers_to", WRITE is "talks_about", FRIEND is "friend_with" and COMM_LINK is
             * "linked_with_comm".
             */
            String ADMIN_OF = "admin_of";
            String ADMINS = "admins";
            String CITE = "refers_to";
            String COMMENT = "comments";
            String COMM_LINK = "linked_with_comm";
            String FOLLOW = "follows";
            String FOLLOWED_BY = "followed_by";
            String FRIEND = "friend_with";
            String HAS_AFFILIATION = "has_affiliation";
            String HAS_DOCUMENT = "has_document";
            String HAS_IMAGE = "has_image";
            String HAS_EXT_LINK = "has_ext_link";
            String HAS_GRAPH = "has_graph";
            String IS_CHILD_OF = "is_child_of";
            String LIKE = "likes";
            String MEMBER_OF = "member_of";
            String MEMBERS = "members";
            String MENTION = "mentions";
            String OWNER_OF = "owner_of";
            String OWNERS = "owners";
            String REPLY_TO = "replies_to";
            String RETWEET = "retweets";
            String WRITE = "talks_about";
            String FAMILY = "family";
        }
        interface Directions {
            /**
             * Direction codes as shorts: 1 and 2 select one direction, and 0 stands for both.
             */
            short ALL = 0;
            short OUTGOING = 1;
            short INCOMING = 2;
        }
        interface DefaultWeights {
            /**
             * One default weight for each of the twelve relationships named here, and each of
             * those has a same-named constant in Names; the other Names entries, such as FAMILY or
             * HAS_IMAGE, have none. Values mix signs and sizes, from RETWEET at -4 to REPLY_TO at
             * 7, so they are not all positive.
             */
            double ADMIN_OF = 2;
            double CITE = 1;
            double COMMENT = -3;
            double FOLLOW = -1;
            double FRIEND = 1;
            double LIKE = -1.5;
            double MEMBER_OF = -1.5;
            double MENTION = 1;
            double OWNER_OF = 2;
            double REPLY_TO = 7;
            double RETWEET = -4;
            double WRITE = 2;
        }
    }

    // Types of social networks
    interface VKontakte {
        /**
         * The account strings hold Java regex syntax: \w matches letters, digits and underscore,
         * and inside a bracket class the dot is a plain dot. The URL prefix allows http or https
         * through "s?".
         */
        String ACCOUNT_ACCEPTED_CHARS = "\\w_.";
        String ACCOUNT_URL_PREFIX = "https?://vk\\.com/";
        String NAME = "vk";
    }
    interface Twitter {
        /**
         * Twitter accounts are limited to word characters, with a maximum length of 15. The prefix
         * also allows an optional "mobile." host.
         */
        String ACCOUNT_ACCEPTED_CHARS = "\\w_";
        int ACCOUNT_MAX_LENGTH = 15;
        String ACCOUNT_URL_PREFIX = "https?://(mobile\\.)?twitter\\.com/";
        String NAME = "Twitter";
        /**
         * Four characters, ending with "@", so the screen name starts right after them in a
         * retweet's text.
         */
        String RETWEET_PREFIX = "RT @";
    }
    interface Facebook {
        String ACCOUNT_ACCEPTED_CHARS = "\\w_.";
        int ACCOUNT_MIN_LENGTH = 5;
        String ACCOUNT_URL_PREFIX = "https?://(www|m)\\.facebook\\.com/";
        String NAME = "Facebook";
    }
    interface Instagram {
        String ACCOUNT_ACCEPTED_CHARS = "\\w_.";
        int ACCOUNT_MIN_LENGTH = 3;
        /**
         * Only the https form is written here, and the dots are not escaped as they are in the
         * other prefixes.
         */
        String ACCOUNT_URL_PREFIX = "https://www.instagram.com/";
        String NAME = "Instagram";
    }
    interface YouTube {
        String ACCOUNT_ACCEPTED_CHARS = "\\w_.";
        /**
         * Any run of lowercase letters after "youtube." is accepted as the domain ending, and a
         * "user/" segment is optional.
         */
        String ACCOUNT_URL_PREFIX = "https?://www\\.youtube\\.[a-z]*/(user/)?";
        String NAME = "YouTube";
    }

    // Tweet properties
    interface TweetProperties {
        /**
         * Key names in the tweet JSON returned by the Twitter API. RETWEET_OF names the nested
         * original tweet object, and USER names the author object whose keys are in User below.
         */
        String CONTENT = "text";
        String ENTITIES = "entities";
        String PUBLICATION_DATE = "created_at";
        String REPLY_TO = "in_reply_to_screen_name";
        String REPLY_TO_USER_ID = "in_reply_to_user_id_str";
        String RETWEET_OF = "retweeted_status";
        String USER = "user";
        interface Entities {
            /**
             * "text" here is the key inside each object of the hashtags array, the same literal as
             * CONTENT at the tweet's top level but read at a different depth.
             */
            String HASHTAG = "text";
            String HASHTAGS = "hashtags";
            /**
             * Twitter entities carry both a shortened "url" and the full "expanded_url"; this
             * constant picks the full one.
             */
            String URL = "expanded_url";
            String URLS = "urls";
            String USER_MENTIONS = "user_mentions";
        }
        interface User {
            /**
             * "id_str" is the string form of the user id, which stays exact where the numeric id
             * might not fit a double.
             */
            String ID = "id_str";
            String NAME = "name";
            String SCREEN_NAME = "screen_name";
        }
    }

    // URIs for API interactions
    interface Neo4jPluginURIs {
        // Main routes
        String AFFILIATIONS_MANAGEMENT = "/affiliations";
        String CENTRAL_NODES_SEARCHING = "/centralnodes";
        String CLEANER = "/clean";
        String COMMUNITIES = "/communities";
        String EXPORT = "/export";
        String GLOBAL_ANALYSIS = "/globalanalysis";
        String GRAPHS_COMPARISON = "/graphscomparison";
        String GRAPHS_DIFF = "/graphsdiff";
        String GRAPHS_LIST = "/graphslist";
        String GRAPH_INFO = "/graphinfo";
        String GRAPH_WRITER = "/storegraph";
        String IMPORT = "/import";
        String INFLUENCERS_SEARCHING = "/influencers";
        String META_MANAGER = "/metamanager";
        String NEAREST_NODES_SEARCHING = "/nearestnodes";
        String NODES_MATCHING = "/nodesmatching";
        String PROFILES_MANAGEMENT = "/profiles";
        String QUERIES_RUNNER = "/runqueries";
        String QUERY_SAVIOR= "/savequery";
        /**
         * No other constant here includes ROOT; every route below is built only from the main
         * route strings above.
         */
        String ROOT = "/osint";
        // Secondary routes
        String ALL_COMMS_COMPARISON = GRAPHS_COMPARISON + "/allcomms";
        /**
         * Secondary routes join a main route and a sub-path, for example CENTRAL_NODES_IN_COMM is
         * "/centralnodes/comm" and COMMS_DETECT is "/communities/commsdetect".
         */
        String CANCEL_GRAPH_PROCESSING_MANAGER = META_MANAGER + "/cancelgraphprocessing";
        String CENTRAL_COMMS_COMPARISON = GRAPHS_COMPARISON + "/centralcomms";
        String CENTRAL_NODES_IN_COMM = CENTRAL_NODES_SEARCHING + "/comm";
        String CENTRAL_NODES_IN_GRAPH = CENTRAL_NODES_SEARCHING + "/graph";
        String COMMS_CLEANER = CLEANER + "/comms";
        String COMMS_DETECT = COMMUNITIES + "/commsdetect";
        String CONSTRUCT_GRAPH_MANAGER = META_MANAGER + "/constructgraph";
        String CORES_COMPUTING = COMMUNITIES + "/corescomputing";
        String EGO_COMMS_COMPUTING = COMMUNITIES + "/egocomms";
        String EGO_CORES_COMPUTING = COMMUNITIES + "/egocores";
        String GRAPH_CLEANER = CLEANER + "/graph";
        String GREATEST_COMMS_COMPARISON = GRAPHS_COMPARISON + "/greatestcomms";
        String INFLUENCERS_IN_COMM = INFLUENCERS_SEARCHING + "/comm";
        String INFLUENCERS_IN_GRAPH = INFLUENCERS_SEARCHING + "/graph";
        String NODES_MATCHING_CHECK = NODES_MATCHING + "/check";
        String NODES_MATCHING_PROPOSAL = NODES_MATCHING + "/proposal";
        String SET_GRAPH_TO_READY_MANAGER = META_MANAGER + "/setgraphtoready";
        String SPECIFIC_COMMS_CLEANER = CLEANER + "/specificcomms";

        interface AffiliationsManagementURIs {
            /**
             * Built on "/affiliations". CLEANING, CREATION, RETRIEVAL and SEARCHING also exist in
             * ProfilesManagementURIs under "/profiles", so the qualifying interface picks the
             * route.
             */
            String CLEANING = AFFILIATIONS_MANAGEMENT + "/clean";
            String CLEAN_ISOLATED = AFFILIATIONS_MANAGEMENT + "/cleanisolated";
            String COUNT = AFFILIATIONS_MANAGEMENT + "/count";
            String CREATION = AFFILIATIONS_MANAGEMENT + "/create";
            String NEIGHBORS_ADD = AFFILIATIONS_MANAGEMENT + "/addneighbors";
            String NEIGHBORS_RETRIEVAL = AFFILIATIONS_MANAGEMENT + "/getneighbors";
            String RETRIEVAL = AFFILIATIONS_MANAGEMENT + "/get";
            String GET_ISOLATED = AFFILIATIONS_MANAGEMENT + "/getisolated";
            String MATCHING = AFFILIATIONS_MANAGEMENT + "/matching";
            String SEARCHING = AFFILIATIONS_MANAGEMENT + "/search";
        }

        interface ProfilesManagementURIs {
            /**
             * Every route here is "/profiles" plus one fixed segment, for example FOLDERS_CREATION
             * is "/profiles/createfolder".
             */
            String FOLDERS_GET_LIST = PROFILES_MANAGEMENT + "/getfolders";
            String FOLDERS_GET_PARENT = PROFILES_MANAGEMENT + "/getparent";
            String FOLDERS_PUT_IN = PROFILES_MANAGEMENT + "/putinfolder";
            String FOLDERS_REMOVE_OF = PROFILES_MANAGEMENT + "/removefolderof";
            String FOLDERS_CREATION = PROFILES_MANAGEMENT + "/createfolder";
            String FOLDERS_DELETION = PROFILES_MANAGEMENT + "/deletefolder";
            String FOLDERS_GET_PROFILES = PROFILES_MANAGEMENT + "/getprofilesin";
            String FOLDERS_RENAME = PROFILES_MANAGEMENT + "/renamefolder";
            String CLEANING = PROFILES_MANAGEMENT + "/clean";
            String CONNECTION = PROFILES_MANAGEMENT + "/connect";
            String CREATION = PROFILES_MANAGEMENT + "/create";
            String DELETE_DOCUMENT = PROFILES_MANAGEMENT + "/deletedoc";
            String DELETION = PROFILES_MANAGEMENT + "/delete";
            String DETACH_AFFILIATION = PROFILES_MANAGEMENT + "/detach";
            String DETACH_DOCUMENT = PROFILES_MANAGEMENT + "/detachdoc";
            String GET_AFFILIATIONS = PROFILES_MANAGEMENT + "/getaffiliationsof";
            String GET_DOCUMENTS = PROFILES_MANAGEMENT + "/getdocumentsof";
            String GET_FOLDER = PROFILES_MANAGEMENT + "/getfolder";
            String GET_HISTORY = PROFILES_MANAGEMENT + "/gethistory";
            String GET_IN_NEIGHBORS = PROFILES_MANAGEMENT + "/getinneighbors";
            String GET_LIST = PROFILES_MANAGEMENT + "/getlist";
            String GET_OUT_NEIGHBORS = PROFILES_MANAGEMENT + "/getoutneighbors";
            String HISTORY_CREATION = PROFILES_MANAGEMENT + "/createhistory";
            String LINK_AFFILIATIONS = PROFILES_MANAGEMENT + "/linkaffiliations";
            String LINK_DOCUMENT = PROFILES_MANAGEMENT + "/linkdocument";
            String ADD_DOCUMENT = PROFILES_MANAGEMENT + "/adddocument";
            String MODIFY_ELT = PROFILES_MANAGEMENT + "/modifyelt";
            String MOVE_FOLDER = PROFILES_MANAGEMENT + "/movefolder";
            String RESET_ELT = PROFILES_MANAGEMENT + "/resetelt";
            String RETRIEVAL = PROFILES_MANAGEMENT + "/get";
            String SEARCHING = PROFILES_MANAGEMENT + "/search";
            String SPLIT_UP = PROFILES_MANAGEMENT + "/splitup";
            String UPDATE = PROFILES_MANAGEMENT + "/update";
        }
    }

    // Graphs metadata management
    interface MetaManagement {
        String LABEL_NAME = "graphs_metadata";
        /**
         * The underscore is only Java digit grouping; the value is 1000.
         */
        int VERIFICATION_STEP = 1_000;
        int IMPORT_NODES_LOG_STATUS_STEP = 250;
        int IMPORT_LINKS_LOG_STATUS_STEP = 100; // This value is lower
        // A graph in Neo4J can take several states
        interface GraphStatutes {
            /**
             * The first three are end states, and each status below them begins with
             * ONGOING_TREATMENT_PREFIX, so a prefix test on that string tells a running operation
             * apart from those three.
             */
            String CANCELED_PROCESSING = "canceled_processing";
            String ERROR_PROCESSING = "error_processing";
            String GRAPH_READY = "graph_ready";
            String ONGOING_CENTRAL_NODES_COMPUTING = GraphStatutes.ONGOING_TREATMENT_PREFIX + "central_nodes_computing";
            String ONGOING_COMMS_DETECT = GraphStatutes.ONGOING_TREATMENT_PREFIX + "comms_detect";
            String ONGOING_CORES_COMPUTING = GraphStatutes.ONGOING_TREATMENT_PREFIX + "cores_computing";
            String ONGOING_CREATION = GraphStatutes.ONGOING_TREATMENT_PREFIX + "creation";
            String ONGOING_EGO_COMMS_COMPUTING = GraphStatutes.ONGOING_TREATMENT_PREFIX + "ego_comms_computing";
            String ONGOING_EGO_CORES_COMPUTING = GraphStatutes.ONGOING_TREATMENT_PREFIX + "ego_cores_computing";
            String ONGOING_GRAPHS_COMPARISON = GraphStatutes.ONGOING_TREATMENT_PREFIX + "graphs_comparison";
            String ONGOING_INFLUENCERS_COMPUTING = GraphStatutes.ONGOING_TREATMENT_PREFIX + "influencers_computing";
            /**
             * The statuses above refer to this field before its declaration, which Java allows
             * only because they qualify it as GraphStatutes.ONGOING_TREATMENT_PREFIX. Since it is
             * a constant expression, the joins are worked out at compile time, so ONGOING_CREATION
             * is "ongoing_creation" and never contains "null".
             */
            String ONGOING_TREATMENT_PREFIX = "ongoing_"; // Not an actual status in Neo4j, used to prefix the working operation in progress
        }
    }

    // Virtual node types
    interface NodeTypes {
        /**
         * ACCOUNT holds the same "account" literal as Fields.ACCOUNT and
         * DefaultValues.ACCOUNT_TYPE, as separate literals.
         */
        String ACCOUNT = "account";
        String POST = "post";
        String SOURCE = "source";
        String TOPIC = "topic";
    }

    // Profile elements
    interface ProfilesDocsTypes {
        /**
         * Document type labels use the same "MC_" start as the other labels in this interface,
         * such as FOLDER_LABEL.
         */
        String DOCUMENT = "MC_Document";
        String IMAGE = "MC_Image";
        String EXT_LINK = "MC_ExternalLink";
    }
    interface ProfilesEltsModif {
        /**
         * Constant names differ from their values: KEY is "metadata" and CATEGORY is "categories".
         */
        String CATEGORY = "categories";
        String KEY = "metadata";
        String RELATION = "relations";
    }
    interface ProfilesHistoryActions {
        /**
         * Action identifiers in camelCase, mostly Add/Detach pairs; only images and external links
         * also have an Update action, and MOVE_TO_FOLDER stands alone.
         */
        String ADD_AFFILIATION = "profilesAddAff";
        String DETACH_AFFILIATION = "profilesDetachAff";
        String ADD_IMAGE = "profilesAddImg";
        String DETACH_IMAGE = "profilesDetachImg";
        String UPDATE_IMAGE = "profilesUpdateImg";
        String ADD_DOCUMENT = "profilesAddDoc";
        String DETACH_DOCUMENT = "profilesDetachDoc";
        String ADD_NEIGHBOR = "profilesAddNeigh";
        String DETACH_NEIGHBOR = "profilesDetachNeigh";
        String ADD_EXT_LINK = "profilesAddExtLink";
        String DETACH_EXT_LINK = "profilesDetachExtLink";
        String UPDATE_EXT_LINK = "profilesUpdateExtLink";
        String MOVE_TO_FOLDER = "profilesMoveToFolder";
    }

    // Similarity scoring
    interface Similarities {
        // Similarity functions
        String JACCARD_INDEX_FUNCTION = "Jaccard index";
        /**
         * Function names are display-style strings containing spaces and a slash, so any
         * comparison must match them character for character.
         */
        String MAX_JACCARD_NMI_FUNCTION = "Max Jaccard/NMI";
        String NMI_FUNCTION = "Normalized Mutual Info";
        // Names of procedures
        String SIMILARITY_SCORING_LABEL = "similarity_scoring";
        /**
         * Names of the two similarity procedures, also written with spaces.
         */
        String MOST_SIMILAR_NODES = "Most similar nodes";
        String SIMILAR_NODES_PROPOSAL = "Similar nodes proposal";
    }
    // Cores computing
    interface ConsensualCommunities {
        /**
         * DefaultValues.CORES_TYPE repeats CLASSICAL's literal "ClassicalCores" rather than
         * referring to it.
         */
        String CLASSICAL = "ClassicalCores";
        String QUALITIES = "QualityFunctionsCores";
        String TEMPORAL = "TemporalCores";
    }
    interface CommonNeighbors {
        /**
         * A field named JACCARD and a nested interface named Jaccard can coexist because Java
         * keeps field names and type names apart; Jaccard.COSINE is "Cosine".
         */
        String ATTACHMENT = "Attachment";
        String CLASSICAL_SUM = "ClassicalSum";
        String DELTA_WEIGHT = "DeltaWeight";
        String JACCARD = "Jaccard";
        interface Jaccard {
            String COSINE = "Cosine";
            String OVERLAP = "Overlap";
        }
        /**
         * Plain int on its own; no other constant here refers to it.
         */
        int NB_MAX_CLEANED = 3;
    }
    interface LouvainCriteria {
        /**
         * Some values differ from their constant names: NEWMAN_GIRVAN is "Modularity" and
         * GOLDBERG_DENSITY is "Goldberg".
         */
        String BALANCED_MODULARITY = "BalancedModularity";
        String DEVIATION_TO_INDETERMINATION = "DeviationToIndetermination";
        String DEVIATION_TO_UNIFORMITY = "DeviationToUniformity";
        String GOLDBERG_DENSITY = "Goldberg";
        String NEWMAN_GIRVAN = "Modularity";
        String OWSINSKI_ZADROZNY = "OwsinskiZadrozny";
        String PROFILE_DIFFERENCE = "ProfileDifference";
        String SHI_MALIK = "ShiMalik";
        String ZAHN_CONDORCET = "ZahnCondorcet";
    }
    interface ProximityFunctions {
        String CARRYOVER_OPINION = "CarryoverOpinion";
    }
    interface CentralityFunctions {
        /**
         * The weighted variants are spelled "Weight..." in their values, so WEIGHTED_CLOSENESS is
         * "WeightCloseness", not "WeightedCloseness".
         */
        String BETWEENNESS = "Betweenness";
        String CLOSENESS = "Closeness";
        String DEGREE= "Degree";
        String EIGENVECTOR = "Eigenvector";
        String FIRST_TIME = "FirstTime";
        String VERTEX_ATTRIBUTE = "VertexAttribute";
        String WEIGHTED_CLOSENESS= "WeightCloseness";
        String WEIGHTED_DEGREE = "WeightDegree";
        String WEIGHTED_EIGENVECTOR = "WeightEigenvector";
        // Defaults
        int MAX_SIZE_FOR_BETWEENNESS = 5000;
        /**
         * Defaults sit beside the function names, so they are read as
         * CentralityFunctions.NB_NODES_TO_MARK, apart from the shared DefaultValues.
         */
        int NB_NODES_TO_MARK = 25;
        interface BetweennessTypes {
            String BOUNDED_LENGTH = "BoundedLength";
            /**
             * The SHORTEST_PATH constant holds "Classical".
             */
            String SHORTEST_PATH = "Classical";
            String WEIGHTED = "Weighted";
            String WITH_ENDPOINTS = "WithEndpoints";
        }
    }

    /* AFFILIATION MANAGEMENT */
    interface AffiliationQueries {
        /**
         * Short lowercase query names; CREATE is plain "create", without the route prefix used in
         * the URIs.
         */
        String ADD_NEIGHBORS = "add_neighbors";
        String CREATE = "create";
    }

    /* DEFAULT VALUES */
    interface DefaultValues {
        /**
         * Same literal as NodeTypes.ACCOUNT, kept as its own copy.
         */
        String ACCOUNT_TYPE = "account";
        /**
         * Default for the key Fields.ALPHA_OWZAD, whose text is "alpha".
         */
        double ALPHA_OWZAD = 0.5;
        String BROADCASTER = "MC";
        double CLEAN_BIPARTITE_COEFF_THRESHOLD = 0.66;
        double COMMON_NEIGHBORS_THRESHOLD = 1.0;
        int CORES_NB_RUNS = 25;
        double CORES_THRESHOLD = 0.77;
        String CORES_TYPE = "ClassicalCores";
        /**
         * An absolute path ending in a separator, so a file name can be appended to it directly.
         */
        String DIR_PATH_QUERIES = "/opt/neo4j/sna_queries/";
        String KEY_FIELD = "name";
        int MAX_PATH_SIZE_BETWEENNESS= 6;
        double MIN_DENSITY_OF_COMM = 1.0;
        double MIN_PROX_VALUE = 0.2;
        int MIN_SIZE_OF_COMM = 4;
        /**
         * A fraction rather than a count: applied to 250 communities, 0.04 gives 10.
         */
        double NB_COMMS_RATIO_TO_COMPARE = 0.04;
        int NB_MAX_CENTRAL_NODES= 10;
        int NB_MAX_NEAREST_NODES = 10;
        /**
         * Equal to Fields.Technical.FIRST_PUBLICATION, both being MC_TECH_PREFIX +
         * "first_publication".
         */
        String NODES_TIME_FIELD = Properties.MC_TECH_PREFIX + "first_publication";
        /**
         * Equal to Fields.Technical.FIRST_TIME through the same prefix.
         */
        String REL_TIME_FIELD = Properties.MC_TECH_PREFIX + "first_time";
        /**
         * Same text as Fields.COUNT, written as its own literal.
         */
        String REL_WEIGHT_FIELD = "count";
        double WEIGHT  = 1.0;

        interface NodesMatching {
            /**
             * Inside this interface, CORES_NB_RUNS, CORES_THRESHOLD, MIN_DENSITY_OF_COMM and
             * MIN_SIZE_OF_COMM hide the outer DefaultValues fields of the same names, and they are
             * all set lower: 13 runs instead of 25, threshold 0.42 instead of 0.77, density 0.5
             * instead of 1.0, size 2 instead of 4.
             */
            int CENTRALITY_RANK_GAP = 200;
            String COMMON_PROPERTY = "globalcomm_id";
            int CORES_NB_RUNS = 13;
            double CORES_THRESHOLD = 0.42;
            int DEGREE_GAP = 3;
            double MIN_DENSITY_OF_COMM = 0.5;
            double MIN_SIMILARITY_SCORE = 0.77;
            int MIN_SIZE_OF_COMM = 2;
            int NB_MAX_NODES = 10;
            int NEIGHBORS_DISTANCE = 2;
            int NEIGHBORS_NUMBER_TO_FILTER= 13;
        }
    }

}
