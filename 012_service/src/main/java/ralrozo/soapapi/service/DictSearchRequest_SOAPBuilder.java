/*
 * Completes a DictSearchRequest whose string members could not be read at once during SOAP
 * deserialization. The serializer creates this builder and the runtime hands it the target object
 * through setInstance. Each late value then arrives through setMember with the member's index and
 * is written straight into that object. Only indices 0 to 6, the seven String members, are handled
 * here; the serializer sets the three Integer members itself. memberGateType reports the same code
 * for each handled index.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.DeserializationException;
import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.util.exception.LocalizableExceptionAdapter;

public class DictSearchRequest_SOAPBuilder implements SOAPInstanceBuilder {
   /**
    * The object being completed. It stays null until setInstance is called, so calling setMember
    * before that fails with a NullPointerException.
    */
   private DictSearchRequest _instance;
   private String lang;
   private String path;
   private String domain;
   private String pattern;
   private String searchMode;
   private String searchField;
   private String spellcheck;
   private Integer autocompletion;
   private Integer limit_meanings;
   private Integer limit_expressions;
   /**
    * These indices must match the ones DictSearchRequest_SOAPSerializer passes when it registers
    * members, so the two lists have to change together.
    */
   private static final int LANG_INDEX = 0;
   private static final int PATH_INDEX = 1;
   private static final int DOMAIN_INDEX = 2;
   private static final int PATTERN_INDEX = 3;
   private static final int SEARCHMODE_INDEX = 4;
   private static final int SEARCHFIELD_INDEX = 5;
   private static final int SPELLCHECK_INDEX = 6;
   private static final int AUTOCOMPLETION_INDEX = 7;
   private static final int LIMIT_MEANINGS_INDEX = 8;
   private static final int LIMIT_EXPRESSIONS_INDEX = 9;

   public DictSearchRequest_SOAPBuilder() {
   }

   public void setLang(String lang) {
      this.lang = lang;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public void setPattern(String pattern) {
      this.pattern = pattern;
   }

   public void setSearchMode(String searchMode) {
      this.searchMode = searchMode;
   }

   public void setSearchField(String searchField) {
      this.searchField = searchField;
   }

   public void setSpellcheck(String spellcheck) {
      this.spellcheck = spellcheck;
   }

   public void setAutocompletion(Integer autocompletion) {
      this.autocompletion = autocompletion;
   }

   public void setLimit_meanings(Integer limit_meanings) {
      this.limit_meanings = limit_meanings;
   }

   public void setLimit_expressions(Integer limit_expressions) {
      this.limit_expressions = limit_expressions;
   }

   /**
    * Returns gate type code 6 for each of indices 0 to 6. Any other index, including 7 to 9,
    * throws IllegalArgumentException.
    */
   public int memberGateType(int memberIndex) {
      switch (memberIndex) {
         case LANG_INDEX:
            return 6;
         case PATH_INDEX:
            return 6;
         case DOMAIN_INDEX:
            return 6;
         case PATTERN_INDEX:
            return 6;
         case SEARCHMODE_INDEX:
            return 6;
         case SEARCHFIELD_INDEX:
            return 6;
         case SPELLCHECK_INDEX:
            return 6;
         default:
            throw new IllegalArgumentException();
      }
   }

   /**
    * Does nothing, because the target object is supplied through setInstance rather than created
    * here.
    */
   public void construct() {
   }

   /**
    * Casts the value to String and passes it to the matching setter of _instance; a value of the
    * wrong type raises ClassCastException.
    */
   public void setMember(int index, Object memberValue) {
      try {
         switch (index) {
            case LANG_INDEX:
               this._instance.setLang((String)memberValue);
               break;
            case PATH_INDEX:
               this._instance.setPath((String)memberValue);
               break;
            case DOMAIN_INDEX:
               this._instance.setDomain((String)memberValue);
               break;
            case PATTERN_INDEX:
               this._instance.setPattern((String)memberValue);
               break;
            case SEARCHMODE_INDEX:
               this._instance.setSearchMode((String)memberValue);
               break;
            case SEARCHFIELD_INDEX:
               this._instance.setSearchField((String)memberValue);
               break;
            case SPELLCHECK_INDEX:
               this._instance.setSpellcheck((String)memberValue);
               break;
            default:
               throw new IllegalArgumentException();
         }

      } catch (RuntimeException e) {
         // Runtime exceptions, such as the cast and index errors above, pass through unchanged;
         // only checked exceptions are wrapped in a DeserializationException.
         throw e;
      } catch (Exception e) {
         throw new DeserializationException(new LocalizableExceptionAdapter(e));
      }
   }

   public void initialize() {
   }

   /**
    * Only a DictSearchRequest is accepted; any other object type fails the cast with
    * ClassCastException.
    */
   public void setInstance(Object _instance) {
      this._instance = (DictSearchRequest)_instance;
   }

   /**
    * Returns the object given to setInstance, with whatever members have been filled in so far.
    */
   public Object getInstance() {
      return this._instance;
   }
}
