/*
 * Draws one filled dot per entry of the state array, each centred in an equal-width slot across
 * the view, and adds a dark ring around any ACTIVE entry. setQuestions swaps in a new array and
 * asks for a redraw.
 */
package com.ixneren.photosuite.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per question of a quiz, coloured by the question's state.
 */
public class QuestionsBar extends View {

	public enum QuestionState {
		INACTIVE('i', 0xffbdbdbd),
		ACTIVE('a', 0xff069bf7),
		SOLVED('s', 0xff43a047),
		WRONG_ANSWER('w', 0xffe53935);

		private final char code;
		private final int color;

		QuestionState(char code, int color) {
			this.code = code;
			this.color = color;
		}

		public char toChar() {
			return code;
		}

		/**
		 * Searches the four states one by one; an unknown character throws rather than falling
		 * back to a default state.
		 */
		public static QuestionState fromChar(char c) {
			for (QuestionState state : values()) {
				if (state.code == c) {
					return state;
				}
			}
			throw new IllegalArgumentException("unknown question state: " + c);
		}
	}

	private QuestionState[] questions = new QuestionState[0];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuestionsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the given array itself, so later writes into that array show only at the next redraw.
	 */
	public void setQuestions(QuestionState[] questions) {
		this.questions = questions;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = questions.length;
		if (count == 0) {
			return;
		}
		// Example: width 300 with 5 questions gives a slot of 60; with height 40 the radius is
		// min(60, 40) * 0.3 = 12, and dot 0 sits at x = 30.
		float slot = getWidth() / (float) count;
		float radius = Math.min(slot, getHeight()) * 0.3f;
		for (int i = 0; i < count; i++) {
			float cx = slot * (i + 0.5f);
			float cy = getHeight() / 2f;
			// The shared paint may still be in STROKE style from the previous ring, so the fill
			// style is set again for every dot.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(questions[i].color);
			canvas.drawCircle(cx, cy, radius, paint);
			if (questions[i] == QuestionState.ACTIVE) {
				// The current question gets a ring around its dot.
				paint.setStyle(Paint.Style.STROKE);
				// The stroke is centred at 1.3 times the radius and is 0.3 radius wide, so it
				// spans 1.15 to 1.45 radius and stays just outside the dot.
				paint.setStrokeWidth(radius * 0.3f);
				paint.setColor(Color.DKGRAY);
				canvas.drawCircle(cx, cy, radius * 1.3f, paint);
			}
		}
	}
}
