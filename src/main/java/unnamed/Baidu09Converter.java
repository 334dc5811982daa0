/*
 * Converts map points between the Baidu09 system and WGS84 or GCJ coordinates. Forward conversions
 * hand off to the map SDK's CoordinateConvert. The reverse to WGS84 is approximated by applying
 * the forward shift in the opposite direction, and the reverse to GCJ first goes back to WGS84 and
 * then applies the local getEncryPoint routine. getEncryPoint scales degrees into integer units
 * and runs convertWgsToGcj, which adds offsets from transformLng and transformLat plus two
 * pseudo-random terms drawn from a FilterState, then passes them through metersToLng and
 * metersToLat. A fresh FilterState is built per call, so no state carries from one point to the
 * next.
 */
package unnamed;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Baidu09Converter {

	/**
	 * 坐标系类型
	 */
	public enum CoordinateType {
		COORDINATE_WGS84(0),//原始GPS坐标系
		COORDINATE_GCJ(1),//中国加密坐标系
		COORDINATE_BAIDU09(2);//百度09坐标系

		private int VALUE;

		CoordinateType(int value) {
			VALUE = value;
		}
	}

	/**
	 * 将@coordType坐标系中的@ptCoord转化成百度09（新版百度地图）系的坐标
	 *
	 * @param ptCoord    待转化的坐标值
	 * @param coordType  待转化的坐标系的coordinate type值
	 * @return 百度09系同等地理位置坐标值
	 */
	public static GeoPoint convertToBaidu09Coord(GeoPoint ptCoord, CoordinateType coordType) {
		GeoPoint retGeoPt;

		// Any type other than WGS84 or GCJ, which here is only COORDINATE_BAIDU09, returns the
		// input point itself.
		switch (coordType) {
		case COORDINATE_WGS84:
		{
			retGeoPt = CoordinateConvert.fromWgs84ToBaidu(ptCoord);
		}
		break;

		case COORDINATE_GCJ:
		{
			retGeoPt = CoordinateConvert.fromGcjToBaidu(ptCoord);
		}
		break;

		default: // 默认baidu09地图
		{
			retGeoPt = ptCoord;
		}
		}

		return retGeoPt;
	}


	/**
	 * 将百度09系的地图坐标转换成coordType坐标系的坐标
	 * @param ptCoord    百度09地图描点坐标
	 * @param coordType  待转化的坐标系的coordinate type值
	 * @return 待转化坐标值
	 */
	public static GeoPoint convertFromBaidu09Coord(GeoPoint ptCoord, CoordinateType coordType) {
		GeoPoint retGeoPt;

		switch (coordType) {
		case COORDINATE_WGS84:
		{
			// 用正向转换的偏移量反向近似
			GeoPoint bxPoint = convertToBaidu09Coord(ptCoord, coordType);
			// The result is p - (f(p) - p). For example, if the forward shift at p adds 120 to the
			// E6 latitude, the result is p with 120 taken away. The error grows where the shift
			// changes quickly near p.
			int retLat = ptCoord.getLatitudeE6() * 2 - bxPoint.getLatitudeE6();
			int retLngt = ptCoord.getLongitudeE6() * 2 - bxPoint.getLongitudeE6();
			retGeoPt = new GeoPoint(retLat, retLngt);
		}
		break;

		case COORDINATE_GCJ:
		{
			// Goes from Baidu09 to approximate WGS84 first, since getEncryPoint only takes WGS84
			// input.
			GeoPoint wgsPoint = convertFromBaidu09Coord(ptCoord, CoordinateType.COORDINATE_WGS84);
			retGeoPt = getEncryPoint(wgsPoint);
		}
		break;

		default:
		{
			// Baidu09 and any other type return the same point object.
			retGeoPt = ptCoord;
		}
		}

		return retGeoPt;
	}

	/**
	 * GPS加密
	 *
	 * @param pssrcPoint WGS84坐标
	 * @return GeoPoint
	 */
	public static GeoPoint getEncryPoint(GeoPoint pssrcPoint) {
		double x = pssrcPoint.getLongitudeE6() / 1e6;
		double y = pssrcPoint.getLatitudeE6() / 1e6;
		DoublePoint psCodeRes = new DoublePoint(0.0, 0.0);
		FilterState fs = new FilterState();
		resetState(fs);
		// One degree becomes 3,686,400 units. The int cast below drops anything under one unit,
		// and convertWgsToGcj divides by the same factor to get degrees back.
		x = x * 3.6864e6;
		y = y * 3.6864e6;
		int gpsWeek = 0;
		int gpsWeekTime = 0;
		int gpsHeight = 0;
		// Outside China's box GCJ-02 is WGS-84 itself, so the point comes back unchanged.
		if (convertWgsToGcj(fs, 1, (int) x, (int) y, gpsHeight, gpsWeek, gpsWeekTime, psCodeRes) != 0) {
			return pssrcPoint;
		}
		// Degrees go back to E6 integers by truncation.
		return new GeoPoint((int) (psCodeRes.lat * 1e6), (int) (psCodeRes.lng * 1e6));
	}

	/**
	 * Returns 0 after filling psCodeRes. It returns -1 when the height is above 5000, when the
	 * point falls outside the fixed longitude and latitude box, or when the speed check fails;
	 * psCodeRes is then left unchanged.
	 */
	private static int convertWgsToGcj(FilterState fs, int firstWGS84,
			int iX, int iY, int iHeight, int gpsWeek,
			int gpsWeekTime, DoublePoint psCodeRes) {

		int retCode;
		double dX;
		double dY;

		if (iHeight > 5000) // out
		{
			retCode = -1;
		} else {

			// convert coordinate units to degrees
			dX = iX;
			dX = dX / 3.6864e6;
			dY = iY;
			dY = dY / 3.6864e6;

			// only for china
			if (dX < 72.0040) //out
			{
				retCode = -1;
			} else if (dX > 137.8347) //out
			{
				retCode = -1;
			} else if (dY < 0.8293) //out
			{
				retCode = -1;
			} else if (dY > 55.8271) //out
			{
				retCode = -1;
			} else if (firstWGS84 == 0) {
				// With firstWGS84 at 0 the filter state is seeded, and psCodeRes receives iX and
				// iY unchanged.
				retCode = 0;
				initState(fs, gpsWeekTime, iX, iY);

				psCodeRes.lng = iX;
				psCodeRes.lat = iY;
			} else {
				fs.curTime = gpsWeekTime;

				// Times are divided by 1000 before the span is compared with 120. A span of zero
				// or less, as from getEncryPoint where both times are 0, just copies the current
				// values into the previous ones.
				double dtSpan = (fs.curTime - fs.prevTime) / 1e3;
				if (dtSpan <= .0) {
					fs.prevTime = fs.curTime;
					fs.stage++;
					fs.prevLng = fs.curLng;
					fs.stage++;
					fs.prevLat = fs.curLat;
					fs.stage++;
				} else {
					if (dtSpan > 120.0) {
						// The speed check runs only when stage is exactly 3, as set by initState.
						// It resets stage, stores the new point and rejects a move faster than
						// 3185 units per second of span.
						if (fs.stage == 3) {
							fs.stage = 0;
							fs.curLng = iX;
							fs.curLat = iY;
							double dx = fs.curLng - fs.prevLng;
							double dy = fs.curLat - fs.prevLat;
							double dis = Math.sqrt(dx * dx + dy * dy);
							double speed = dis / dtSpan;

							if (speed > 10.0 * 318.5) {
								return -1;
							}
						}

						fs.prevTime = fs.curTime;
						fs.stage++;
						fs.prevLng = fs.curLng;
						fs.stage++;
						fs.prevLat = fs.curLat;
						fs.stage++;
					}

				}

				// Offsets are computed around the fixed origin of longitude 105 and latitude 35,
				// in degrees.
				double dLng = transformLng(dX - 105, dY - 35);
				double dLat = transformLat(dX - 105, dY - 35);
				double dModLat = iHeight;
				dModLat *= 1e-3;

				double dRadLat = gpsWeekTime;
				dRadLat *= 0.0174532925199433;

				dLng += dModLat;
				dLng += sin(dRadLat);

				dLat += dModLat;
				dLat += sin(dRadLat);

				// Each call advances the shared pseudo-random state, so the longitude and latitude
				// draws differ and their order matters.
				dLng += nextRandom(fs);

				dLat += nextRandom(fs);

				// Both conversions take the input latitude dY, because the scale depends on
				// latitude, not longitude.
				dLng = metersToLng(dY, dLng);

				dLat = metersToLat(dY, dLat);

				dLng += dX;
				dLat += dY;

				psCodeRes.lng = dLng;
				psCodeRes.lat = dLat;

				retCode = 0;
			}
		}

		return retCode;
	}

	/**
	 * Builds the longitude offset from a polynomial in dX and dY plus three pairs of sine terms in
	 * dX, each pair scaled by 0.6667. sqrt(sqrt(dX*dX)) is the square root of |dX|, so negative
	 * offsets are valid.
	 */
	private static double transformLng(double dX, double dY) {
		double dCalcRet = 300.0;

		dCalcRet += 1 * dX;
		dCalcRet += 2 * dY;
		dCalcRet += 0.1 * dX * dX;
		dCalcRet += 0.1 * dX * dY;
		dCalcRet += 0.1 * Math.sqrt(Math.sqrt(dX * dX));

		double tmptt;
		double ttdd;
		tmptt = 20 * sin(18.849555921538762 * dX);
		ttdd = 20;

		ttdd *= sin(6.283185307179588 * dX);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		tmptt = 20 * sin(3.141592653589794 * dX);
		ttdd = 40;

		ttdd *= sin(1.047197551196598 * dX);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		tmptt = 150 * sin(0.2617993877991495 * dX);
		ttdd = 300;

		ttdd *= sin(0.1047197551196598 * dX);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		return dCalcRet;
	}

	/**
	 * Has the same shape as transformLng with other weights, but the second and third sine pairs
	 * depend on dY instead of dX.
	 */
	static double transformLat(double dX, double dY) {
		double dCalcRet = -100;

		dCalcRet += 2 * dX;
		dCalcRet += 3 * dY;
		dCalcRet += 0.2 * dY * dY;
		dCalcRet += 0.1 * dX * dY;
		dCalcRet += 0.2 * Math.sqrt(Math.sqrt(dX * dX));

		double tmptt = 20 * sin(18.849555921538762 * dX);
		double ttdd = 20;

		ttdd *= sin(6.283185307179588 * dX);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		tmptt = 20 * sin(3.141592653589794 * dY);
		ttdd = 40;

		ttdd *= sin(1.047197551196598 * dY);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		tmptt = 160 * sin(0.2617993877991495 * dY);
		ttdd = 320;

		ttdd *= sin(0.1047197551196598 * dY);
		tmptt += ttdd;
		tmptt *= 0.6667;
		dCalcRet += tmptt;

		return dCalcRet;
	}

	static double metersToLng(double dY, double dX) {
		double dA = 6378245.0;
		double dMiu = 0.00669342;

		// dW is the square root of 1 minus dMiu times the squared sine of the scaled latitude. The
		// offset times 180 is then divided by dA/dW times cos of that latitude times 3.1415926.
		double dW = 1 - dMiu * sin(dY * 0.0174532925199433) * sin(dY * 0.0174532925199433);
		dW = Math.sqrt(dW);
		dX *= 180;

		double dCalcRet = dA / dW * Math.cos(dY * 0.0174532925199433) * 3.1415926;
		dCalcRet = dX / dCalcRet;

		return dCalcRet;
	}

	static double metersToLat(double dY, double dX) {
		double dA = 6378245.0;
		double dMiu = 0.00669342;

		double dW = 1 - dMiu * sin(dY * 0.0174532925199433) * sin(dY * 0.0174532925199433);
		// Unlike metersToLng, the divisor is dA(1-dMiu) over dW to the power 1.5, with no cosine
		// and no square root taken on dW first.
		double dM = dA * (1 - dMiu) / (dW * Math.sqrt(dW));
		dX *= 180;

		double dCalcRet = dM * 3.1415926;
		dCalcRet = dX / dCalcRet;

		return dCalcRet;
	}

	/**
	 * A linear congruential step followed by a reduction: the state becomes ((state*A + C) mod 2)
	 * / 2, so each result lies in [0, 1). From a state of 0 the first value is 0.5, since C is
	 * odd.
	 */
	static double nextRandom(FilterState fs) {
		double Casm_A = 314159269.0;
		double Casm_C = 453806245.0;
		fs.timeOffset = fs.timeOffset * Casm_A + Casm_C;

		// Truncating the half keeps the remainder in [0, 2) for the non-negative values this state
		// holds.
		double dTmp = (int) (fs.timeOffset / 2);
		fs.timeOffset -= dTmp * 2;
		fs.timeOffset /= 2;

		return fs.timeOffset;
	}

	private static void resetState(FilterState fs) {
		fs.timeOffset = 0.0;
		fs.prevTime = 0.0;
		fs.curTime = 0.0;
		fs.prevLng = 0.0;
		fs.prevLat = 0.0;
		fs.curLng = 0.0;
		fs.curLat = 0.0;
		fs.stage = 0;
	}

	// 泰勒级数近似的正弦
	private static double sin(double x) {
		double dRet = x;
		double ceil;
		double index;
		double val;

		index = 0;
		// Takes the sign out first, so the range reduction below only handles non-negative values.
		if (dRet < 0) {
			index = 1;
			dRet = -dRet;
		}

		ceil = (int) (dRet / 6.28318530717959);
		dRet -= ceil * 6.28318530717959;

		// Uses sin(x + π) = -sin(x). An angle in (π, 2π) is shifted down by π and the sign flips,
		// which leaves an argument in [0, π] for the series.
		if (dRet > 3.141592653589793) {
			dRet -= 3.141592653589793;
			if (index == 1) {
				index = 0;
			} else if (index == 0) {
				index = 1;
			}
		}

		// Sums the odd-power terms up to x^11, each with coefficient 1/n! and alternating signs.
		double rett = dRet;
		val = dRet;
		dRet = dRet * dRet;
		val *= dRet;
		rett -= 0.166666666666667 * val;
		val *= dRet;
		rett += 0.00833333333333333 * val;
		val *= dRet;
		rett -= 0.000198412698412698 * val;
		val *= dRet;
		rett += 2.75573192239859e-06 * val;
		val *= dRet;
		rett -= 2.50521083854417e-08 * val;

		if (index == 1) {
			rett = -rett;
		}

		return rett;
	}

	static void initState(FilterState fs, double dTm, double dLng, double dLat) {
		fs.prevTime = dTm;
		fs.curTime = dTm;
		// timeOffset is dTm modulo 0.357; for example, 1.0 gives 1.0 - 2*0.357 = 0.286. A time of
		// 0 uses 0.3 instead.
		double dCnt = (int) (dTm / 0.357);
		fs.timeOffset = dTm - dCnt * 0.357;
		if (dTm == .0) {
			fs.timeOffset = 0.3;
		}

		fs.prevLng = dLng;
		fs.prevLat = dLat;
		fs.curLng = dLng;
		fs.curLat = dLat;
		// Stage 3 is the value the speed check in convertWgsToGcj waits for.
		fs.stage = 3;
	}

	/**
	 * Filter state threaded through convertWgsToGcj, initState and nextRandom. timeOffset doubles
	 * as the pseudo-random state.
	 */
	public static class FilterState {
		double timeOffset;
		double prevTime;
		double curTime;
		double prevLng;
		double prevLat;
		double curLng;
		double curLat;
		double stage;
	}

	/**
	 * Mutable output holder for convertWgsToGcj; the constructor takes lng before lat.
	 */
	private static class DoublePoint {
		double lng;
		double lat;

		public DoublePoint(double x, double y) {
			lng = x;
			lat = y;
		}
	}
}
