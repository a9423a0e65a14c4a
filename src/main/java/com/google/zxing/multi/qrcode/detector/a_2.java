/*
 * Finds several QR code finder-pattern triples in one binary image. Method a scans every iSkip-th
 * row for a black-white-black-white-black run whose widths fit the finder-pattern ratio. It hands
 * each hit to the inherited handlePossibleCenter, which gathers candidates in the list returned by
 * getPossibleCenters. Method b then sorts those candidates by estimated module size, tries every
 * triple of similar size, and keeps those that form a roughly right isosceles triangle of
 * plausible dimension. Each kept triple is ordered into top-left, top-right and bottom-left and
 * wrapped in a FinderPatternInfo; b throws NotFoundException when there are fewer than three
 * candidates or no triple passes.
 */
package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 在图像中查找多个二维码的定位图案。
 */
final class a_2 extends FinderPatternFinder {

	/**
	 * 没有结果时返回的空数组
	 */
	private static final FinderPatternInfo[] a = new FinderPatternInfo[0];

	a_2(BitMatrix image, ResultPointCallback resultPointCallback) {
		super(image, resultPointCallback);
	}

	/**
	 * 从可能的中央焦点中选出能够组成二维码的三点组合
	 *
	 * @return 每个元素为三个定位图案组成的数组
	 * @throws NotFoundException 找不到足够的定位图案
	 */
	private FinderPattern[][] b() throws NotFoundException {
		// 获取可能的中央焦点列表
		List<FinderPattern> possibleCenters = getPossibleCenters();
		// 获取可能的中央焦点数目
		int size = possibleCenters.size();
		// 若可能的中央焦点数目小于 3 ，直接抛出异常
		if (size < 3) {
			// Couldn't find enough finder patterns
			throw NotFoundException.getNotFoundInstance();
		}
		// 若可能的中央焦点数目为 3 ，直接将其加入结果集并返回
		if (size == 3) {
			// With exactly three candidates, they are returned as the single triple without any of
			// the size or geometry checks below.
			FinderPattern[] patterns = new FinderPattern[3];
			patterns[0] = possibleCenters.get(0);
			patterns[1] = possibleCenters.get(1);
			patterns[2] = possibleCenters.get(2);
			return new FinderPattern[][] { patterns };
		}

		// 将可能的中央焦点列表按照模块尺寸由大到小排序
		Collections.sort(possibleCenters, new b_2());

		// 创建一个线性表，用于存放结果集
		List<FinderPattern[]> results = new ArrayList<FinderPattern[]>();

		/*
		 * 对可能的中央焦点列表中的所有点进行遍历；
		 * 此处之所以要减去 2 ，是因为至少要取三个焦点
		 */
		for (int i = 0; i < size - 2; i++) {        // 遍历列表中的大点
			// After the descending sort, i runs over the larger patterns and j and k only over
			// smaller ones later in the list.
			FinderPattern center1 = possibleCenters.get(i);
			if (center1 == null) {                  // 若大点为空，直接跳过
				continue;
			}
			// possibleCenters 中的焦点是按照尺寸由大到小的顺序排列的
			for (int j = i + 1; j < size - 1; j++) {
				FinderPattern center2 = possibleCenters.get(j);
				if (center2 == null) {
					continue;
				}

				// 获取尺寸之间的比例
				float estimatedSize1 = center1.getEstimatedModuleSize();
				float estimatedSize2 = center2.getEstimatedModuleSize();
				float sizeDifference = estimatedSize1 - estimatedSize2;
				// Because the list is sorted descending, sizeDifference is never negative here and
				// every later j is smaller still, so one failing pair ends the j loop. Example:
				// sizes 4.0 and 3.0 give a difference of 1.0 > 0.5 and a ratio of 1.0 / 3.0 ≈ 0.33
				// ≥ 0.05, so the loop breaks; sizes 4.0 and 3.8 give 0.2, which passes.
				float ratio = sizeDifference / Math.min(estimatedSize1, estimatedSize2);
				// 若两点尺寸相差较大，跳出当前循环
				if (Math.abs(sizeDifference) > 0.5f && ratio >= 0.05f) {
					break;
				}

				// 对每一个第二个点都遍历剩下的更小的点
				for (int k = j + 1; k < size; k++) {
					FinderPattern center3 = possibleCenters.get(k);
					if (center3 == null) {
						continue;
					}

					// 进一步获取尺寸之间的比例
					estimatedSize2 = center2.getEstimatedModuleSize();
					// The size variables are reused to compare center2 with center3 by the same
					// rule, and a failing k ends the k loop because later candidates are smaller.
					estimatedSize1 = center3.getEstimatedModuleSize();
					sizeDifference = estimatedSize2 - estimatedSize1;
					ratio = sizeDifference / Math.min(estimatedSize2, estimatedSize1);
					// 若尺寸相差较大，跳出当前循环
					if (Math.abs(sizeDifference) > 0.5f && ratio >= 0.05f) {
						break;
					}

					FinderPattern[] test = new FinderPattern[] { center1, center2, center3 };
					// 调整这三个点的顺序
					ResultPoint.orderBestPatterns(test);

					FinderPatternInfo info = new FinderPatternInfo(test);
					// After ordering, dA and dB are the two legs that meet at the top-left
					// pattern, and dC is the hypotenuse between top-right and bottom-left.
					float dA = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
					float dC = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
					float dB = ResultPoint.distance(info.getTopLeft(), info.getTopRight());

					// 计算边长相对模块尺寸是否合理
					float dimension2 = (dA + dB) / (center1.getEstimatedModuleSize() * 2.0f);
					// dimension2 estimates the code's width in modules as the average leg divided
					// by center1's module size. Example: legs of 200 and 210 pixels with module
					// size 10 give 410 / 20 = 20.5, which lies inside 9 to 180.
					if (dimension2 > 180 || dimension2 < 9) { // 太大：维度超过 180 ，太小：维度小于 9
						continue;
					}

					// 检查两条直角边的长度是否接近
					float delta = dA - dB;
					float dimension3 = delta / Math.min(dA, dB);
					// The legs must differ by less than 10% of the shorter one: dA 100 and dB 108
					// give 0.08 and pass, while dB 115 gives 0.15 and is skipped.
					if (Math.abs(dimension3) >= 0.1f) {
						continue;
					}

					// 检查三角形部分是否为直角
					float expected = (float) Math.sqrt(dA * dA + dB * dB);
					float actual = dC;
					float dimension4 = (actual - expected) / Math.min(actual, expected);
					if (Math.abs(dimension4) >= 0.1f) {
						continue;
					}

					// Triples are not deduplicated, so one candidate can appear in several
					// results.
					results.add(test);
				}
			}
		}

		if (results.isEmpty()) {
			// Couldn't find enough finder patterns
			throw NotFoundException.getNotFoundInstance();
		} else {
			FinderPattern[][] resultArray = new FinderPattern[results.size()][];
			for (int i = 0; i < resultArray.length; i++) {
				resultArray[i] = results.get(i);
			}
			return resultArray;
		}

	}

	/**
	 * 逐行扫描图像，返回找到的所有二维码的定位图案信息
	 *
	 * @return 定位图案信息数组，没有找到时为空数组
	 */
	public FinderPatternInfo[] a(Map<DecodeHintType, ?> hints) throws NotFoundException {

		// 是否尽力查找
		boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
		// 图像是否只包含条码
		boolean pureBarcode = hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE);
		// 获取输入图像
		BitMatrix image = getImage();
		// 获取图像的高度和宽度
		int maxI = image.getHeight();
		int maxJ = image.getWidth();
		// 根据图像高度计算扫描的行间隔
		int iSkip = (int) (maxI / 228.0f * 3);
		// 行间隔小于 3 或尽力查找时，使用间隔 3
		if (iSkip < 3 || tryHarder) {
			// The row step scales with height: 912 rows give 912 / 228 * 3 = 12, while 200 rows
			// give 2, which is raised to 3; TRY_HARDER always uses 3.
			iSkip = 3;
		}
		// 创建状态记录数据项，记录黑白方块的变化状态
		int[] stateCount = new int[5];
		// 按行间隔进行图像检测
		for (int i = iSkip - 1; i < maxI; i += iSkip) {
			// 保证状态为 0
			stateCount[0] = 0;
			stateCount[1] = 0;
			stateCount[2] = 0;
			stateCount[3] = 0;
			stateCount[4] = 0;
			// currentState indexes stateCount: even states 0, 2 and 4 count black runs, and odd
			// states 1 and 3 count white runs.
			int currentState = 0;
			for (int j = 0; j < maxJ; j++) {                                  // 遍历该行的每一个像素
				// BitMatrix.get takes the column first, then the row.
				if (image.get(j, i)) {
					// Black pixel
					if ((currentState & 1) == 1) {
						// A black pixel that follows a white run moves on to the next black state.
						currentState++;
					}
					// 将该点增加到当前状态的计数数据项中
					stateCount[currentState]++;
				} else {
					// White pixel
					if ((currentState & 1) == 0) {                          // We are at a black/white check
						if (currentState == 4) {                            // A winner?
							// Once the fifth run is complete, a white pixel closes the candidate;
							// j is the column just past it and is passed to handlePossibleCenter.
							if (foundPatternCross(stateCount) && handlePossibleCenter(stateCount, i, j,
								pureBarcode)) { // Yes
								// 找到中心点后重置状态
								stateCount[0] = 0;
								stateCount[1] = 0;
								stateCount[2] = 0;
								stateCount[3] = 0;
								stateCount[4] = 0;
								currentState = 0;
							} else { // No, shift down
								// When no centre is confirmed, the last black-white-black runs
								// become the first three and the current white pixel starts state
								// 3, so an overlapping pattern that begins two runs later can
								// still be found.
								stateCount[0] = stateCount[2];
								stateCount[1] = stateCount[3];
								stateCount[2] = stateCount[4];
								stateCount[3] = 1;
								stateCount[4] = 0;
								currentState = 3;
							}
						} else {
							// Leaving a black run for white advances to the following white state.
							stateCount[++currentState]++;
						}
					} else { // alterating white/black check
						stateCount[currentState]++;
					}
				}
			}
			// 每处理完一行之后都需要进行一次检测，若符合则处理可能的中心点
			if (foundPatternCross(stateCount)) {
				// A pattern touching the right edge never meets a closing white pixel, so it is
				// checked here with maxJ as the end column.
				handlePossibleCenter(stateCount, i, maxJ, pureBarcode);
			}
		}

		// 从找到的中央焦点中选出三点组合
		FinderPattern[][] patternInfo = b();

		// 创建定位图案信息的列表
		List<FinderPatternInfo> result = new ArrayList<FinderPatternInfo>();
		// 遍历三点组合
		for (FinderPattern[] pattern : patternInfo) {
			// 调整方向顺序
			ResultPoint.orderBestPatterns(pattern);
			result.add(new FinderPatternInfo(pattern));
		}

		if (result.isEmpty()) {
			return a;
		} else {
			return result.toArray(new FinderPatternInfo[result.size()]);
		}

	}

	/**
	 * 按照估计的模块尺寸降序排序的比较器
	 */
	private static final class b_2 implements Serializable, Comparator<FinderPattern> {

		@Override
		public int compare(FinderPattern center1, FinderPattern center2) {
			// Sorts descending by module size: center1 at 3.0 and center2 at 4.0 give value 1.0,
			// returning 1 so center2 sorts first; equal sizes return 0.
			double value = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
			return value < 0.0 ? -1 : value > 0.0 ?
				1 : 0;
		}

	}
}
