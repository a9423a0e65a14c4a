/*
 * Fills the layout registry, in a static initializer, with collage layouts. Each layout has a
 * name, a category string, a zero, a flag that is true only for the rect and diagonal entries, and
 * an array of holes. Every hole coordinate lies between 0 and 511, and paths list x,y pairs in
 * order.
 */
package prinetro.assets;

import com.ixneren.common.android.prinetro.model.Hole;
import com.ixneren.common.android.prinetro.model.Layout;

import collage.LayoutRegistry;

public class LayoutPresets extends LayoutRegistry {
	static{
		// Entry with no holes and an empty category.
		addLayout(new Layout("0", "",
			0, false, new Hole[]{}));
		addLayout(new Layout("rect_1", "rect",
			0, true, new Hole[] {
			Hole.newRectCenter(256f, 256f, 256f, 256f)
		}));
		
		// The two holes differ only in their first argument, 128 and 384, which are a quarter and
		// three quarters of 512.
		addLayout(new Layout("rect_2_h", "rect",
			0, true, new Hole[]{
			Hole.newRectCenter(128f, 256f, 128f, 256f),
			Hole.newRectCenter(384f, 256f, 128f, 256f)
		}));
		// The two four-point paths share the slanted edge from (170,0) to (340,511), so together
		// they cover the square from (0,0) to (511,511) with no gap.
		addLayout(new Layout("diagonal_2_d2tb1", "diagonal",
			0, true, new Hole[]{
			Hole.newPath(0f, 0f, 170f, 0f, 340f, 511f, 0f, 511f),
			Hole.newPath(170f, 0f, 511f, 0f, 511f, 511f, 340f, 511f),
		}));

		addLayout(new Layout("circle_1_c", "circle",
			0, false, new Hole[]{
			Hole.newCircle(256f, 256f, 220f)
		}));
		// From one circle to the next, x grows by 156 while y falls by 156: (140,372) to
		// (296,216).
		addLayout(new Layout("circle_2_d1", "circle",
			0, false, new Hole[]{
			Hole.newCircle(140f, 372f, 110f),
			Hole.newCircle(296f, 216f, 180f)
		}));

		// Ten points alternate outer tips, such as (256,0) and (499,176), with inner corners, such
		// as (331,152), giving a five-pointed outline.
		addLayout(new Layout("star_1_p5", "star",
			0, false, new Hole[]{
			Hole.newPath(
				499f, 176f,
				377f, 295f,
				406f, 463f,
				256f, 384f,
				105f, 463f,
				134f, 295f,
				12f, 176f,
				180f, 152f,
				256f, 0f,
				331f, 152f)
		}));
		// Two stars of different sizes: an 18-point path spanning x 142 to 497 and a 10-point path
		// spanning x 14 to 205.
		addLayout(new Layout("star_2_p9_p5", "star",
			0, false, new Hole[]{
			Hole.newPath(
				497f, 288f,
				477f, 347f,
				475f, 410f,
				422f, 442f,
				381f, 489f,
				320f, 480f,
				258f, 489f,
				217f, 442f,
				164f, 410f,
				162f, 347f,
				142f, 288f,
				181f, 240f,
				204f, 182f,
				265f, 169f,
				320f, 140f,
				374f, 169f,
				435f, 182f,
				458f, 240f),
			Hole.newPath(
				205f, 89f,
				176f, 141f,
				168f, 200f,
				110f, 190f,
				51f, 200f,
				43f, 141f,
				14f, 89f,
				68f, 63f,
				110f, 20f,
				151f, 63f)
		}));

		// The outline starts and ends at (256,116) and is mirror-symmetric about x 256, for
		// example (275,87) and (237,87); the bottom tip (256,480) is listed twice in a row.
		addLayout(new Layout("heart_1_c", "heart",
			0, false, new Hole[]{
			Hole.newPath(
				256f, 116f,
				275f, 87f,
				299f, 62f,
				325f, 45f,
				348f, 36f,
				369f, 32f,
				390f, 33f,
				409f, 36f,
				436f, 47f,
				455f, 62f,
				474f, 85f,
				488f, 114f,
				496f, 147f,
				500f, 175f,
				500f, 194f,
				498f, 211f,
				488f, 241f,
				478f, 262f,
				461f, 289f,
				441f, 315f,
				422f, 337f,
				400f, 359f,
				373f, 386f,
				335f, 420f,
				296f, 451f,
				256f, 480f,
				256f, 480f,
				216f, 451f,
				177f, 420f,
				139f, 386f,
				112f, 359f,
				90f, 337f,
				71f, 315f,
				51f, 289f,
				34f, 262f,
				24f, 241f,
				14f, 211f,
				12f, 194f,
				12f, 175f,
				16f, 147f,
				24f, 114f,
				38f, 85f,
				57f, 62f,
				76f, 47f,
				103f, 36f,
				122f, 33f,
				143f, 32f,
				164f, 36f,
				187f, 45f,
				213f, 62f,
				237f, 87f,
				256f, 116f)
		}));

		// Splits the heart into right and left halves. Both paths end with the same zigzag from
		// (256,480) through (247,413) to (225,146), so the halves meet along a shared crack.
		addLayout(new Layout("heart_2_broken", "heart",
			0, false, new Hole[]{
			Hole.newPath(
				256f, 116f,
				275f, 87f,
				299f, 62f,
				325f, 45f,
				348f, 36f,
				369f, 32f,
				390f, 33f,
				409f, 36f,
				436f, 47f,
				455f, 62f,
				474f, 85f,
				488f, 114f,
				496f, 147f,
				500f, 175f,
				500f, 194f,
				498f, 211f,
				488f, 241f,
				478f, 262f,
				461f, 289f,
				441f, 315f,
				422f, 337f,
				400f, 359f,
				373f, 386f,
				335f, 420f,
				296f, 451f,
				256f, 480f,
				247f, 413f,
				268f, 347f,
				234f, 241f,
				267f, 185f,
				225f, 146f),
			Hole.newPath(
				256f, 116f,
				237f, 87f,
				213f, 62f,
				187f, 45f,
				164f, 36f,
				143f, 32f,
				122f, 33f,
				103f, 36f,
				76f, 47f,
				57f, 62f,
				38f, 85f,
				24f, 114f,
				16f, 147f,
				12f, 175f,
				12f, 194f,
				14f, 211f,
				24f, 241f,
				34f, 262f,
				51f, 289f,
				71f, 315f,
				90f, 337f,
				112f, 359f,
				139f, 386f,
				177f, 420f,
				216f, 451f,
				256f, 480f,
				247f, 413f,
				268f, 347f,
				234f, 241f,
				267f, 185f,
				225f, 146f)
		}));
	}
}
