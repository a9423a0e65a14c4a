/*
 * Registers a fixed set of named background textures with the registry when the class is first
 * initialized; each pairs a name with an effect resource and a number.
 */
package prinetro.assets;

import app.ids.EffectResources;

import collage.BackgroundRegistry;

import collagestyle.BackgroundTexture;

public class BackgroundPresets extends BackgroundRegistry {
	static{
		// Only denim passes 0 here; the rest use 0.2 or 0.25.
		addBackground( new BackgroundTexture("denim", EffectResources.denim, .0f) );
		addBackground( new BackgroundTexture("hearts2", EffectResources.hearts2, .25f) );
		addBackground( new BackgroundTexture("tree3", EffectResources.tree3, .25f) );
		addBackground( new BackgroundTexture("japanese3", EffectResources.japanese3, .25f) );
		addBackground( new BackgroundTexture("psycho2", EffectResources.psycho2, .2f) );
		addBackground( new BackgroundTexture("leaves1", EffectResources.leaves1, .2f) );
		addBackground( new BackgroundTexture("girly5", EffectResources.girly5, .25f) );
	}
}
