/*
 * Copies string settings from ClusteringProperties into the attribute map given to the
 * constructor. Each property key is matched to a SuffixTreeClassifierAlgorithmParams constant,
 * which converts the value and writes it into that map in place.
 */
package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuffixTreeClassifierAlgorithmManager {

	private final static transient Logger LOGGER = LoggerFactory.getLogger(SuffixTreeClassifierAlgorithmManager.class);
	private Map attributes;
	private ClusteringProperties properties;

	public SuffixTreeClassifierAlgorithmManager(Map attributes, ClusteringProperties properties) {
		this.attributes = attributes;
		this.properties = properties;
	}

	public void setParameter() {
		Map<String, String> map = properties.getProperties();
		// With no properties map, a warning is logged and the attribute map is left untouched.
		if (map == null) {
			LOGGER.warn("Couldn't load properties for algorithm manager. Will use default algorithm parameters");
		} else {
			map.entrySet().forEach(entry -> {
				for (SuffixTreeClassifierAlgorithmParams param : SuffixTreeClassifierAlgorithmParams.values()) {
					// Keys must equal a constant name exactly, case included, so "MAX_CLUSTERS" is
					// applied, while "max_clusters" and unknown keys are skipped without notice.
					if (param.toString().equals(entry.getKey())) {
						SuffixTreeClassifierAlgorithmParams.valueOf(entry.getKey()).setParameter(entry.getValue(),
								attributes);
					}
				}
			});
		}
	}
}
