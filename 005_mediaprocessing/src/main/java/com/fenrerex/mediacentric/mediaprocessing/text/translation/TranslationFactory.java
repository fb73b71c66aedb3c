package com.fenrerex.mediacentric.mediaprocessing.text.translation;

import com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.RalrozoTranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(TranslationFactory.class);

  /** engine to use when executing translations tasks */
  private String translationEngine;

  public Translator getTranslator() {

    // valueOf throws IllegalArgumentException for a name that is no TranslationEngine constant,
    // and NullPointerException when no engine was set. The catch below does not handle these, so
    // they reach the caller.
    TranslationEngine engine = TranslationEngine.valueOf(translationEngine);

    try {

      Class<?> translationClass = Class.forName(engine.getTranslatorClass());
      // Needs an accessible no-arg constructor. Only reflective failures fall through to the
      // RalrozoTranslator fallback.
      return (Translator) translationClass.newInstance();

    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      // TECHNICAL ERROR - program deployment is corrupted
      LOGGER.error("Could not instanciate translator of class {}", engine.getTranslatorClass());
    }

    // go back to ralrozo in case of error
    return new RalrozoTranslator();
  }

  public String getTranslationEngine() {
    return translationEngine;
  }

  public void setTranslationEngine(final String translationEngine) {
    LOGGER.debug("Start with translation engine: {}", translationEngine);
    this.translationEngine = translationEngine;
  }
}
