/*
 * Keeps each experiment's assigned variant in memory, keyed by the id's name, and mirrors it in
 * the private "experiments" shared preferences. The single instance loads stored variants on a
 * background thread that holds the instance lock, so if that thread takes the lock first,
 * synchronized reads and writes wait until loading ends. putVariant changes only memory, and save
 * or saveAsync then writes it back.
 */
package com.ixneren.common.android.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.android.experiments.Experiments.ExperimentDef;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ExperimentStore {
	private static ExperimentStore instance;
	private Map<String, String> variants = new HashMap<>();
	
	private ExperimentStore(final Context context, final Collection<ExperimentDef> definitions) {
		final SharedPreferences prefs = context.getSharedPreferences("experiments", Context.MODE_PRIVATE);
		new Thread() {

			@Override
			public void run() {
				synchronized (ExperimentStore.this) {
					for (ExperimentDef definition : definitions) {
						// Only keys already stored are copied, so an experiment that was never
						// assigned has no entry and getVariant returns null for it.
						if (prefs.contains(definition.experimentId.name())) {
							variants.put(definition.experimentId.name(), prefs.getString(definition.experimentId.name(), definition.defaultVariant));
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * The first call builds the instance; later calls return it and ignore their arguments.
	 */
	static ExperimentStore getInstance(Context context, Collection<ExperimentDef> definitions) {
		if (ExperimentStore.instance == null) {
			ExperimentStore.instance = new ExperimentStore(context, definitions);
		}
		return ExperimentStore.instance;
	}
	
	synchronized String getVariant(ExperimentDef definition) {
		return this.variants.get(definition.experimentId.name());
	}
	
	synchronized void save(Context context, Collection<ExperimentDef> definitions) {
		SharedPreferences.Editor editor = context.getSharedPreferences("experiments", Context.MODE_PRIVATE).edit();
		for (ExperimentDef definition : definitions) {
			// Keys not in the map keep their stored value; a null variant goes to putString as null, which removes that key.
			if (this.variants.containsKey(definition.experimentId.name())) {
				editor.putString(definition.experimentId.name(), this.variants.get(definition.experimentId.name()));
			}
		}
		// commit writes synchronously, which is why saveAsync moves save onto its own thread.
		editor.commit();
	}
	
	void saveAsync(final Context context, final Collection<ExperimentDef> definitions) {
		new Thread(){
			@Override
			public void run() {
				save(context, definitions);
			}
		}.start();
	}
	
	synchronized ExperimentStore putVariant(ExperimentDef definition, String variant) {
		this.variants.put(definition.experimentId.name(), variant);
		return this;
	}
	
}
