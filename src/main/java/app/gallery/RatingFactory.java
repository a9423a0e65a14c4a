/*
 * Inflates the rating item layout into a RatingHolder, whose constructor sets the question text
 * and wires the three buttons.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.Layouts;

public class RatingFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(Layouts.ratingItem, container, false);

        return new RatingHolder((ViewGroup) view);
    }
}
