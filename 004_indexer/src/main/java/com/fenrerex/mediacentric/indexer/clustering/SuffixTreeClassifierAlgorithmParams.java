/*
 * Maps configuration keys to Carrot2 STC clustering attributes. Each constant parses a string
 * value into the type its attribute takes, then writes it into the caller's attribute map through
 * STCClusteringAlgorithmDescriptor.attributeBuilder. The constant names double as property keys,
 * because SuffixTreeClassifierAlgorithmManager compares keys against toString(). Numeric constants
 * use Double.parseDouble or Integer.parseInt, so the value has to be a String holding a number of
 * that kind.
 */
package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.carrot2.clustering.stc.STCClusteringAlgorithmDescriptor;
import org.carrot2.text.preprocessing.pipeline.BasicPreprocessingPipeline;
import org.carrot2.text.preprocessing.pipeline.CompletePreprocessingPipeline;

public enum SuffixTreeClassifierAlgorithmParams {
	
	DOCUMENT_COUNT_BOOST {
		@Override
		public void setParameter(Object value, Map attributes) {
			// The value is cast to String, so any other type throws ClassCastException. A
			// malformed number such as "abc" throws NumberFormatException, which escapes the
			// manager's forEach and leaves any later keys unapplied.
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).documentCountBoost(param);
		}
	},
	IGNORE_WORD_IF_IN_FEWER_DOCS {
		@Override
		public void setParameter(Object value, Map attributes) {
			// Integer.parseInt rejects decimals: "2" is stored as 2, but "2.0" throws
			// NumberFormatException.
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).ignoreWordIfInFewerDocs(param);
		}
	},
	IGNORE_WORD_IF_HIGHER_DOCS_PERCENT {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).ignoreWordIfInHigherDocsPercent(param);
		}
	},
	MAX_BASE_CLUSTERS {
		@Override
		public void setParameter(Object value, Map attributes) {
			// Integer fields (MAX_BASE_CLUSTERS, MAX_CLUSTERS, MIN_BASE_CLUSTER_SIZE and others)
			// need whole numbers, while the double fields also accept values like "0.6".
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).maxBaseClusters(param);
		}
	},
	MAX_CLUSTERS {
		@Override
		public void setParameter(Object value, Map attributes) {
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).maxClusters(param);
		}
	},
	MAX_DESC_PHRASE_LENGTH {
		@Override
		public void setParameter(Object value, Map attributes) {
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).maxDescPhraseLength(param);
		}
	},
	MAX_PHRASE_OVERLAP {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).maxPhraseOverlap(param);
		}
	},
	MAX_PHRASES {
		@Override
		public void setParameter(Object value, Map attributes) {
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).maxPhrases(param);
		}
	},
	MERGE_THRESHOLD {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).mergeThreshold(param);
		}
	},
	MIN_BASE_CLUSTER_SCORE {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).minBaseClusterScore(param);
		}
	},
	MIN_BASE_CLUSTER_SIZE {
		@Override
		public void setParameter(Object value, Map attributes) {
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).minBaseClusterSize(param);
		}
	},
	MOST_GENERAL_PHRASE_COVERAGE {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).mostGeneralPhraseCoverage(param);
		}
	},
	OPTIMAL_PHRASE_LENGTH {
		@Override
		public void setParameter(Object value, Map attributes) {
			int param = Integer.parseInt((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).optimalPhraseLength(param);
		}
	},
	SINGLE_TERM_BOOST {
		@Override
		public void setParameter(Object value, Map attributes) {
			double param = Double.parseDouble((String) value);
			STCClusteringAlgorithmDescriptor.attributeBuilder(attributes).singleTermBoost(param);
		}
	},
	/**
	 * Selects the preprocessing pipeline class by name rather than by number.
	 */
	PREPROCESSING_MODE {
		@Override
		public void setParameter(Object value, Map attributes) {
			String strategy = (String) value;
			// The match ignores case, so "PREPROCESSING_BASIC" selects the basic pipeline. Any
			// string other than the two known names sets nothing, and the pipeline attribute keeps
			// whatever value it already had.
			if (strategy.equalsIgnoreCase("preprocessing_basic")) {
				STCClusteringAlgorithmDescriptor.attributeBuilder(attributes)
						.preprocessingPipeline(BasicPreprocessingPipeline.class);
			}
			// The two checks are independent, but the names differ, so at most one pipeline is
			// written per call.
			if (strategy.equalsIgnoreCase("preprocessing_complete")) {
				STCClusteringAlgorithmDescriptor.attributeBuilder(attributes)
						.preprocessingPipeline(CompletePreprocessingPipeline.class);
			}
		}
	};

	/**
	 * Every constant implements this. The value is typed Object, yet each implementation casts it
	 * to String.
	 */
	public abstract void setParameter(Object value, Map attributes);
}
