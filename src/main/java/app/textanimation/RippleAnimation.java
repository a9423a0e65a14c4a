/*
 * Shows a centered title, rendered through TextRenderer, with a ripple distortion. The preview
 * warps the text bitmap through a fixed 16×16 mesh whose points bulge in rings around the center.
 * The timeline version adds the text as a source clip, asks the layer for a ripple effect across
 * the whole element, and sizes it from the layer's preferred size.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixneren.common.android.textrendering.TextRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.TextBitmapProvider;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoObject;
import com.ixneren.common.android.video.VideoTimeline;

class RippleAnimation extends SlideEffect {
	/**
	 * Built once at class load and shared; scaleMesh writes into a new array, so these values
	 * never change.
	 */
	private final static float [] meshPoints = buildMesh();
	
	public RippleAnimation(int id) {
		super("ripple", id);
	}
	
	/**
	 * Stores u,v pairs with c as the row, so a point's index is c·32 + 2r. Each point sits at 90%
	 * of its grid offset from 0.5, times 1 + 0.03·cos(distance·16/7.5). The largest factor, 1.03,
	 * gives an offset of at most 0.5·1.03·0.9 ≈ 0.464, so u and v stay within about 0.036 to
	 * 0.964.
	 */
	private static float[] buildMesh() {
		int meshWidth = 16;
		int meshHeight = 16;
		float waves = 16;
		float range = 0.9f;
		float ampR = 0.03f;
		
		// compute mesh points for bitmap mesh
		float [] meshPoints = new float[2*meshWidth*meshHeight];
		for (int r=0; r < meshWidth; r++) {
			for (int c=0; c < meshHeight; c++) {
				float dr = r - (meshWidth - 1)/2f;
				float ds = c - (meshHeight - 1)/2f;
				float distance = (float) Math.sqrt(dr*dr + ds*ds);
				float amplitude = 1 + ampR*(float) Math.cos(distance / ((meshWidth - 1)/2f) * waves);
				int i = c*(2*meshWidth) + 2*r;
				
				// stay safe and keep mesh points inside [0,1] range
				float u = (r / (float)(meshWidth-1) - 0.5f)*amplitude*range + 0.5f;
				float v = (c / (float)(meshHeight-1) - 0.5f)*amplitude*range + 0.5f;
				
				meshPoints[i + 0] = u;
				meshPoints[i + 1] = v;
			}
		}
		return meshPoints;
	}
	
	/**
	 * Turns the unit mesh into bitmap pixels: even indices are x and scale by width, odd ones are
	 * y and scale by height.
	 */
	private static float[] scaleMesh(float [] mesh, int width, int height) {
		float [] scaled = new float[mesh.length];
		for (int i=0; i < scaled.length; i++) {
			if (i % 2 == 0) {
				// u coordinate
				scaled[i] = width*mesh[i];
			} else {
				// v coordinate
				scaled[i] = height*mesh[i];
			}
		}
		
		return scaled;
	}
	
	@Override
	public void drawPreview(Context context, Canvas canvas, EffectContext effectContext) {
		String text = effectContext.getTitle().getText();
		
		TextSpec textSpec = new TextSpec();
		textSpec.setTextColor(getColor(effectContext));
		textSpec.setTextAlign(1);
		applyFont(textSpec, effectContext.getTitle());
		textSpec.setText(text);

		TextRenderer renderer = new TextRenderer(textSpec);
		TextBitmapProvider bitmapProvider = new TextBitmapProvider(renderer);
		Bitmap bitmap = bitmapProvider.loadBitmap(context, canvas.getWidth(), canvas.getWidth());
		
		Bitmap withRipples = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(withRipples);
		
		// 15×15 cells need 16×16 vertices, matching the points from buildMesh.
		c.drawBitmapMesh(bitmap, 15, 15, scaleMesh(meshPoints, bitmap.getWidth(), bitmap.getHeight()), 0, null, 0, null);
		float maxSize = 0.9f;
		// Wider text relative to the canvas gets a larger factor; the min below caps it at 0.9.
		float scale = maxSize * ((float)withRipples.getWidth()/withRipples.getHeight()) / ((float)canvas.getWidth()/canvas.getHeight());
		
		Matrix m = new Matrix();
		m.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
		
		scale = Math.min(maxSize, scale);
		m.postScale(scale, scale);
		m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);		
		
		canvas.drawBitmap(withRipples, m, null);
	}

	@Override
	public void addAnimatedLayer(Context context, VideoTimeline timeLine, int startFrame, int lengthInFrames, EffectContext effectContext) {
		float aspectRatio = timeLine.getAspectRatio();
		String text = effectContext.getTitle().getText();
		
		TextSpec textSpec = new TextSpec();
		textSpec.setTextColor(getColor(effectContext));
		textSpec.setTextAlign(1);
		applyFont(textSpec, effectContext.getTitle());
		textSpec.setText(text);

		TextRenderer renderer = new TextRenderer(textSpec);
		TextBitmapProvider ripplesSprite = new TextBitmapProvider(renderer);
		
		// A fifth of the element, at most 1000: 3000 frames gives 600.
		int fadeMillis = Math.min(1000, lengthInFrames/5);
		int gatherFrames = lengthInFrames;
		VideoObject rippleLayer = timeLine.addSourceClip(ripplesSprite, startFrame, gatherFrames);
		
		rippleLayer.addEffectRange(TimelineLayer.RippleType.RIPPLE, startFrame, startFrame + lengthInFrames);
		
		rippleLayer.setOffsetRange(1.0f, 0.6f);

		float spriteWidth = rippleLayer.getPreferredSize(context);
		// 0.9 times the preferred size divided by the aspect ratio, never above 0.9.
		float scale = Math.min(0.9f, 0.9f * spriteWidth / aspectRatio);
		rippleLayer.setScaleX(scale);
		rippleLayer.setAlpha(0);
		rippleLayer.animateAlpha(startFrame + fadeMillis, 1f);
		rippleLayer.animateAlpha(startFrame + lengthInFrames - fadeMillis, 1f);
	}
}
