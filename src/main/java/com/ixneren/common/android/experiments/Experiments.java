/*
 * Decides which variant of an experiment a user gets and remembers it. getVariantForUser checks,
 * in order, a forced override, whether the experiment is tracked, a remote-config override, the
 * end time and the stored assignment. Only after all of these does it assign a variant by user
 * percentile, report the choice to analytics and save it through ExperimentStore. setTrackingId
 * must run for an experiment first, since untracked ones get their default; setVariant overwrites
 * an assignment directly.
 */
package com.ixneren.common.android.experiments;

import app.util.JsonUtils;

import android.content.Context;

import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ExperimentOverrides;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class Experiments {
	
	/**
	 * Marks the experiment as tracked and ties it to an analytics custom dimension, which later
	 * receives the value id_variant.
	 */
	public static void setTrackingId(ExperimentId experimentId, int customDimensionId) {
		ExperimentList.initializeExperiments();
		
		trackingIds.put(experimentId, customDimensionId);
	}
	
	static void register(ExperimentDef definition) {
		definitions.put(definition.experimentId, definition);
	}
	
	/**
	 * Saves the variant in the background, so the next getVariantForUser returns it from the store
	 * unless a forced or remote override, an untracked id or an expired end time comes first.
	 */
	public static void setVariant(Context context, ExperimentId experimentId, String variant) {
		ExperimentDef definition = definitions.get(experimentId);
		AnalyticsHolder.getInstance().setCustomDimension(trackingIds.get(experimentId), experimentId.name() + "_" + variant);
		ExperimentStore store = ExperimentStore.getInstance(context, definitions.values());
		store.putVariant(definition, variant);
		store.saveAsync(context, definitions.values());
	}

	public static Set<ExperimentId> getTrackedExperiments() {
		HashSet<ExperimentId> all = new HashSet<ExperimentList.ExperimentId>(trackingIds.keySet());
		return all;
	}
	
	public static String[] getVariants(ExperimentId experimentId) {
		return definitions.get(experimentId).variants;
	}
	
	public static String getDefaultVariant(ExperimentId experimentId) {
		return definitions.get(experimentId).defaultVariant;
	}
	
	public static String[] getRemoteConfigKeys() {
		return new String[] { keyEx, ""};
	}

	private final static String keyEx = "ex_defs";

	/**
	 * Parses the remote config value under ex_defs as a JSON map from experiment id name to
	 * variant on every call; a missing entry gives null.
	 */
	@SuppressWarnings("unchecked")
	private synchronized static String getRemoteOverride(ExperimentDef definition) {
		Map<?, ?> ex = JsonUtils.toMap(RemoteConfig.getInstance().getString(keyEx));
		return (String) ex.get(definition.experimentId.name());
	}
	
	public static String getVariantForUser(Context context, ExperimentId experimentId) {
		
		String forcedVariation = ExperimentOverrides.getForcedVariant();
		if(forcedVariation != null) {
			return forcedVariation;
		}
		
		String variant;
		ExperimentDef definition = definitions.get(experimentId);
		try {
			if (!trackingIds.keySet().contains(experimentId)) {
				return definition.defaultVariant;
			}
			
			String remoteOverride = getRemoteOverride(definition);
			if (remoteOverride != null && !remoteOverride.isEmpty()) {
				return remoteOverride;
			}

			// An end time of 0, as set by the builder and the dummy definitions, means the
			// experiment has no end.
			if (definition.endTime > 0) {
				if (definition.endTime < System.currentTimeMillis()) {
					return definition.defaultVariant;
				}
			}
			
			final ExperimentStore store = ExperimentStore.getInstance(context, definitions.values());
			variant = store.getVariant(definition);
			
			// A stored variant returns here, so the analytics event and the save below happen only
			// on first assignment.
			if (variant != null) {
				return variant;
			} else {
				int percentOfUsers = AppInfo.getUserPercentile(context);
				if (definition.rolloutPercent < 1.0f) {
					// Users at or above the rollout cut get the default; with rolloutPercent 0.2
					// that means percentiles from 20 up.
					if( percentOfUsers >= 100f * definition.rolloutPercent) {
						return definition.defaultVariant;
					}
				}
				String[] variants = definition.variants;

				// 0 is default
				int varNo = (int) ((float) percentOfUsers * (1 + variants.length) / 100f / definition.rolloutPercent);
				// Users inside the rollout are split evenly into 1 + n buckets, with bucket 0 as
				// the default. With rollout 0.2 and one variant, percentile 15 gives
				// (int)(15*2/100/0.2) = 1, the treatment, and percentile 5 gives 0, the default.
				if (varNo == 0) {
					variant = definition.defaultVariant;
				} else {
					variant = variants[varNo - 1];
				}
			}
			
			// Set & Save the variant
			AnalyticsHolder.getInstance().setCustomDimension(trackingIds.get(definition.experimentId), definition.experimentId.name() + "_" + variant);
			AnalyticsHolder.getInstance().trackEvent(Analytics.EventType.USER_EVENT, "experiment_" + definition.experimentId.name() + "_" + variant);
			store.putVariant(definition, variant);
			store.saveAsync(context, definitions.values());
		} catch (Exception e) {
			// Any exception in the steps above is reported, and the default variant is returned.
			ReporterHolder.getReporter().reportException(e);
			return definition.defaultVariant;
		}
		return variant;
	}
	
	private final static Map<ExperimentId, Integer> trackingIds = new HashMap<>();
	private final static Map<ExperimentId, ExperimentDef> definitions = new HashMap<>();
	
	static class ExperimentDef {
		
		public static class ExperimentDefBuilder {
			ExperimentDef e = new ExperimentDef();

			public ExperimentDefBuilder variants(String... variants    ) {
				e.variants = variants;
				return this;
			}
			
			/**
			 * Only checks, when assertions are enabled, that the default is not also a treatment
			 * variant; variants must be set before build because it iterates them.
			 */
			public ExperimentDef build() {
				for (String v : e.variants) {
					if (v.equals(e.defaultVariant)) {
						assert false : "default variant cannot be one of the treatment variants.";
					}
				}
				return e;
			}

			public ExperimentDefBuilder defaultVariant(String defaultVariant) {
				e.defaultVariant = defaultVariant;
				return this;
			}

			public ExperimentDefBuilder experimentId(ExperimentId experimentId) {
				e.experimentId = experimentId;
				return this;
			}

			public ExperimentDefBuilder rolloutPercent(float rolloutPercent) {
				e.rolloutPercent = rolloutPercent;
				return this;
			}
		}
		
		ExperimentId experimentId;
		String defaultVariant;
		long endTime;
		String[] variants;
		/**
		 * float between 0 and 1. If not 1, make sure that rolloutPercent is devisable by 1+NUM_OF_VARIANTS
		 */
		float rolloutPercent = 1f;
		
		private ExperimentDef() { endTime = 0; }
		
		// only for dummies!
		ExperimentDef(ExperimentId experimentId, String defaultVariant, long endTime, String[] variants) {
			this(experimentId, defaultVariant, endTime, variants, 1f);
		}
		ExperimentDef(ExperimentId experimentId, String defaultVariant, long endTime, String[] variants, float rolloutPercent) {
			this.experimentId = experimentId;
			this.defaultVariant = defaultVariant;
			this.variants = variants;
			this.rolloutPercent = rolloutPercent;
			this.endTime = endTime;
			if (rolloutPercent > 0 && rolloutPercent <= 1f) {
				// do nothing
			}
			if (rolloutPercent < 1f) {
				// Rounds the rollout down so that 100 * rolloutPercent is a multiple of 1 + n,
				// which keeps the buckets equal: 0.25 with two variants gives 25 / 3 = 8, times 3
				// = 24, so 0.24. The builder skips this rounding.
				this.rolloutPercent = (int) (100f * rolloutPercent ) / (1 + variants.length) * (1 + variants.length) / 100f;
			}
		}

	}
	
}
