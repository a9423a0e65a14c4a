/*
 * Registers clip shapes in a static initializer. Each addShape call takes a name, a 1 and a
 * number, and the two later entries attach a path to the returned object. Path coordinates are in
 * a unit square from 0 to 1, with slight overshoots such as -0.006 and 1.0004.
 */
package prinetro.assets;

import android.graphics.Path;

import collage.ShapeRegistry;

public class ShapeStyles extends ShapeRegistry {
	
	static{
		// Registered without a path of its own.
		addShape("rect2", 1, 470f);
		// 0.09375 is 3/32 of the unit square's side.
		addShape("rrect2", 1, 450f)
			.setPath(roundedRectPath(.09375F));

		// Builds the path inside an anonymous Path subclass's instance initializer, so the outline
		// is complete by the time setPath receives it.
		addShape("circles1",1,440f).setPath(new Path(){{
			// Starts on the top edge and runs clockwise: along the top with x rising, down the
			// right side, leftward along the bottom, then up the left side.
			moveTo(0.2228F, 0.0056F);
			// Each bump takes two cubics, given as two control points and then the end point.
			// Bumps meet at inward points; on the top edge these are (0.3361,0.0467),
			// (0.4978,0.0473), (0.6594,0.0469) and (0.8208,0.0477), about 0.16 apart, which gives
			// a scalloped border.
			cubicTo(0.2439F, -0.0027F, 0.2681F, -0.0025F, 0.2892F, 0.0061F);
			cubicTo(0.309F, 0.0137F, 0.325F, 0.0288F, 0.3361F, 0.0467F);
			cubicTo(0.3446F, 0.0348F, 0.3537F, 0.0229F, 0.3664F, 0.0151F);
			cubicTo(0.3895F, -0.0005F, 0.4198F, -0.005F, 0.4461F, 0.0045F);
			cubicTo(0.4681F, 0.0115F, 0.4859F, 0.0279F, 0.4978F, 0.0473F);
			cubicTo(0.5066F, 0.0327F, 0.5184F, 0.0199F, 0.5334F, 0.0116F);
			cubicTo(0.5572F, -0.0021F, 0.5873F, -0.0044F, 0.6128F, 0.0064F);
			cubicTo(0.6325F, 0.014F, 0.6478F, 0.0296F, 0.6594F, 0.0469F);
			cubicTo(0.6683F, 0.0326F, 0.6799F, 0.0196F, 0.6949F, 0.0115F);
			cubicTo(0.7184F, -0.0019F, 0.7481F, -0.0045F, 0.7732F, 0.0061F);
			cubicTo(0.7936F, 0.0135F, 0.8097F, 0.0294F, 0.8208F, 0.0477F);
			cubicTo(0.8257F, 0.0415F, 0.83F, 0.0347F, 0.8356F, 0.029F);
			cubicTo(0.852F, 0.0125F, 0.8749F, 0.002F, 0.8984F, 0.0021F);
			cubicTo(0.9257F, 0.0015F, 0.9527F, 0.015F, 0.9693F, 0.0365F);
			cubicTo(0.9852F, 0.0563F, 0.9915F, 0.0828F, 0.9875F, 0.1077F);
			cubicTo(0.9837F, 0.1328F, 0.9682F, 0.1548F, 0.9478F, 0.1695F);
			// Right-edge bumps meet near x 0.948, for example (0.9478,0.1695) and (0.9485,0.3335),
			// mirroring the left edge's joins near x 0.047.
			cubicTo(0.9723F, 0.1833F, 0.99F, 0.2083F, 0.9945F, 0.2361F);
			cubicTo(0.9968F, 0.2537F, 0.9956F, 0.2723F, 0.988F, 0.2886F);
			cubicTo(0.9804F, 0.3075F, 0.9655F, 0.3226F, 0.9485F, 0.3335F);
			cubicTo(0.9693F, 0.3455F, 0.9854F, 0.3654F, 0.9918F, 0.3886F);
			cubicTo(0.9991F, 0.4132F, 0.9959F, 0.4409F, 0.9825F, 0.4629F);
			cubicTo(0.9749F, 0.4772F, 0.9622F, 0.4879F, 0.9486F, 0.4965F);
			cubicTo(0.9596F, 0.5042F, 0.9706F, 0.5124F, 0.9781F, 0.5237F);
			cubicTo(0.9952F, 0.5476F, 1.0004F, 0.5797F, 0.991F, 0.6077F);
			cubicTo(0.9842F, 0.6298F, 0.9684F, 0.6485F, 0.9486F, 0.6602F);
			cubicTo(0.9638F, 0.6696F, 0.977F, 0.6825F, 0.985F, 0.6986F);
			cubicTo(0.998F, 0.7233F, 0.9992F, 0.7539F, 0.988F, 0.7794F);
			cubicTo(0.98F, 0.7985F, 0.9653F, 0.814F, 0.9476F, 0.8244F);
			cubicTo(0.965F, 0.8367F, 0.9788F, 0.8544F, 0.9843F, 0.8751F);
			cubicTo(0.9917F, 0.9005F, 0.9875F, 0.9292F, 0.9724F, 0.9511F);
			cubicTo(0.9599F, 0.9703F, 0.9396F, 0.9843F, 0.9171F, 0.9889F);
			cubicTo(0.8979F, 0.9938F, 0.8775F, 0.9902F, 0.8596F, 0.9821F);
			cubicTo(0.8432F, 0.9741F, 0.83F, 0.9607F, 0.8203F, 0.9454F);
			cubicTo(0.8108F, 0.9596F, 0.7995F, 0.9732F, 0.7842F, 0.9814F);
			cubicTo(0.764F, 0.9931F, 0.7392F, 0.9967F, 0.7166F, 0.9906F);
			cubicTo(0.6918F, 0.9848F, 0.6711F, 0.9673F, 0.6583F, 0.9456F);
			cubicTo(0.6446F, 0.9694F, 0.6208F, 0.9877F, 0.5934F, 0.992F);
			cubicTo(0.574F, 0.996F, 0.5536F, 0.9921F, 0.536F, 0.9835F);
			cubicTo(0.5206F, 0.9754F, 0.5078F, 0.963F, 0.4985F, 0.9484F);
			// This cubic and the one ending at (0.3344,0.9477) each move less than 0.006, so these
			// bottom joins are formed by two close points.
			cubicTo(0.497F, 0.9458F, 0.4943F, 0.949F, 0.4936F, 0.9506F);
			cubicTo(0.4805F, 0.9715F, 0.4588F, 0.9869F, 0.4345F, 0.9915F);
			cubicTo(0.4124F, 0.9965F, 0.3886F, 0.992F, 0.3692F, 0.9805F);
			cubicTo(0.3556F, 0.9727F, 0.3451F, 0.9607F, 0.3364F, 0.9479F);
			cubicTo(0.3359F, 0.9478F, 0.3349F, 0.9477F, 0.3344F, 0.9477F);
			cubicTo(0.3236F, 0.964F, 0.3089F, 0.9786F, 0.2904F, 0.9859F);
			cubicTo(0.269F, 0.9951F, 0.2439F, 0.9953F, 0.2224F, 0.9865F);
			cubicTo(0.2022F, 0.979F, 0.186F, 0.9633F, 0.1754F, 0.9449F);
			cubicTo(0.1569F, 0.9774F, 0.1174F, 0.9974F, 0.0803F, 0.9894F);
			cubicTo(0.0513F, 0.9841F, 0.0257F, 0.9631F, 0.0147F, 0.9358F);
			cubicTo(0.0046F, 0.912F, 0.0052F, 0.8838F, 0.0167F, 0.8605F);
			cubicTo(0.0232F, 0.8464F, 0.0339F, 0.8349F, 0.0461F, 0.8255F);
			cubicTo(0.0462F, 0.825F, 0.0463F, 0.824F, 0.0464F, 0.8235F);
			cubicTo(0.0321F, 0.8145F, 0.0194F, 0.8027F, 0.0114F, 0.7877F);
			cubicTo(0.0019F, 0.7696F, -0.0026F, 0.7486F, 0.0007F, 0.7283F);
			cubicTo(0.0043F, 0.6999F, 0.0226F, 0.6748F, 0.0469F, 0.6603F);
			cubicTo(0.0285F, 0.649F, 0.013F, 0.6322F, 0.0058F, 0.6117F);
			cubicTo(-0.006F, 0.5815F, -0.0004F, 0.5454F, 0.0199F, 0.5202F);
			cubicTo(0.0271F, 0.5104F, 0.0369F, 0.5032F, 0.0469F, 0.4965F);
			cubicTo(0.0207F, 0.4817F, 0.0028F, 0.4537F, 0.0001F, 0.4238F);
			cubicTo(-0.0038F, 0.3879F, 0.0155F, 0.3512F, 0.0468F, 0.3333F);
			cubicTo(0.0403F, 0.3284F, 0.0331F, 0.3243F, 0.0273F, 0.3184F);
			cubicTo(0.0126F, 0.3031F, 0.0024F, 0.283F, 0.0003F, 0.2617F);
			cubicTo(-0.0044F, 0.2251F, 0.0154F, 0.1872F, 0.0477F, 0.1695F);
			cubicTo(0.0293F, 0.1564F, 0.0148F, 0.1376F, 0.0095F, 0.1154F);
			cubicTo(0.0027F, 0.0897F, 0.008F, 0.0609F, 0.0239F, 0.0395F);
			cubicTo(0.0411F, 0.0147F, 0.0717F, 0.0002F, 0.1017F, 0.0023F);
			cubicTo(0.1317F, 0.0037F, 0.159F, 0.0222F, 0.1741F, 0.0477F);
			// Ends exactly at the moveTo point, so close() adds no visible segment.
			cubicTo(0.1859F, 0.0295F, 0.2021F, 0.0132F, 0.2228F, 0.0056F);
			close();
		}});
	}
}
