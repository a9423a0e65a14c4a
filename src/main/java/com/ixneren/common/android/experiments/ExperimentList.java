/*
 * Declares the experiment ids and registers one definition per id with Experiments, each with a
 * default variant, treatment variants and a rollout fraction; registration runs once per process.
 */
package com.ixneren.common.android.experiments;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.experiments.Experiments.ExperimentDef;

public abstract class ExperimentList {
	
	public static enum ExperimentId implements Proguard.Keep {
		DUMMY,
		DUMMY2,
		DONT_SHOW_INTERSTITIAL_ON_LAUNCH,
		RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS,
	}

	private static boolean initialized = false;         
	
	/**
	 * Synchronized together with the flag so that callers racing on first use still register only
	 * once; Experiments.setTrackingId calls this, so the definitions exist before any experiment
	 * is tracked.
	 */
	static synchronized void initializeExperiments() {
		if (!initialized) {
			initialized = true;
			Experiments.register(new ExperimentDef(ExperimentId.DUMMY, "0", 0, new String[]{"1"}));
			Experiments.register(new ExperimentDef(ExperimentId.DUMMY2, "0", 0, new String[]{"1", "2"}, 0.5f));
			Experiments.register(new ExperimentDef.ExperimentDefBuilder().experimentId(ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH).defaultVariant("shown_on_load").variants("not_shown_on_load").rolloutPercent(0.2f).build());
			Experiments.register(new ExperimentDef.ExperimentDefBuilder().experimentId(ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS).defaultVariant("simple_dialog").variants("one_click_buy").rolloutPercent(1f).build());
		}
	}
}
