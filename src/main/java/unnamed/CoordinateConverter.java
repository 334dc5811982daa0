/*
 * Shifts WGS84 longitude and latitude into the offset Mars coordinates (GCJ-02) and back. GpsToGcj
 * scales degrees to integers and passes them with a fresh TrackState into transformWithTrack. That
 * method rejects points outside a fixed box and builds metre offsets from transformLng,
 * transformLat and seeded perturbation. deltaLng and deltaLat turn those offsets into degrees.
 * Gcj2Gps inverts with one reflection step around the forward result, and sinApprox replaces
 * Math.sin inside the offset formulas.
 */
package unnamed;

public class CoordinateConverter {
	

	 /**
		 * WGS84 转 火星。
		 * 
		 * @param wgLng 84的经度
		 * @param wgLat 84的纬度
		 * @return  偏移后的经纬度对象，不在范围内时为 null
		 */
		public static CoordPoint GpsToGcj(double wgLng, double wgLat) {
			CoordPoint point	=	new CoordPoint();
			TrackState track	=	new TrackState();
			
			track.seed			=	0; // 误差源
			track.prevTime		=	0; // 前一个事件的时间
			track.curTime		=	0; // 当前事件的时间
			track.prevLng		=	0; // 前事件的经度
			track.prevLat		=	0; // 前事件的纬度
			track.lastLng		=	0; // 最后事件的经度
			track.lastLat		=	0; // 最后事件的纬度
			track.pointCount	=	0; // 点的个数
			
			
			// Scaling by 3686400 truncates to whole units. With flag 1, height 0 and time 0 on a
			// zeroed track, elapsed time is 0, so transformWithTrack takes its first timing branch
			// and the result depends only on position.
			return transformWithTrack(
					track, 1,
					(int)(wgLng * 3686400), (int)(wgLat * 3686400), 0, 0, 0,
					point.getX(), point.getY());
		}
		/**
		 * 偏移后的坐标转换成 WGS84 坐标。
		 *     
		 * @param gg_lon    偏移后的经度
		 * @param gg_lat    偏移后的纬度
		 * @return 84 经纬度
		 */
		public static CoordPoint Gcj2Gps(double gg_lon, double gg_lat) {
			CoordPoint gcjpt = GpsToGcj(gg_lon, gg_lat);
			// Outside the box there is no offset, so the point is already WGS84.
			if (gcjpt == null) {
				return new CoordPoint(gg_lon, gg_lat);
			}
			// The forward offset at the shifted point stands in for the offset at the true point,
			// so the original is estimated as 2*gcj - f(gcj). Example: if f adds 0.005 degree of
			// longitude near 120.005, the estimate lands at about 120.000.
			double x1 = gg_lon * 2-gcjpt.x;
			double y1 = gg_lat * 2-gcjpt.y;
			CoordPoint gps =new CoordPoint();
			gps.x=x1;
			gps.y=y1;
			return gps;
		}
		/**
		 * WGS84 转 火星（带轨迹状态）。
		 * 
		 * @param wg_lng 84的经度，乘以 3686400 后的整数
		 * @param wg_lat 84的纬度，乘以 3686400 后的整数
		 * @return  偏移后的经纬度对象，不在范围内时为 null
		 */
		private static CoordPoint transformWithTrack(TrackState track, int wg_flag,
				int wg_lng, int wg_lat, int wg_heit, int wg_week, int wg_time,
				double dx, double dy) {
			double dWgLng;
			double dWgLat;
			double dDeltaLng;
			double dDeltaLat;
			double dLng;
			double dSmgLng;
			double dSmgLat;
			double dTemp1;
			double dTemp2;
			double dTemp3;
			double dSpeed;
			double dDist;

			// Heights over 5000 give null, as do points outside longitude 72.004 to 137.8347 or
			// latitude 0.8293 to 55.8271 once divided back to degrees; Gcj2Gps treats null as no
			// offset.
			if(wg_heit > 5000) return null;
			
			dWgLng				=	wg_lng;		
			dWgLng				=	dWgLng / 3686400;		// 经度位置
			dWgLat				=	wg_lat;
			dWgLat				=	dWgLat / 3686400;		// 纬度位置
			
			if ((dWgLng < 72.004) || (dWgLng > 137.8347))
				return null;
			if ((dWgLat < 0.8293) || (dWgLat > 55.8271))
				return null;

			// Flag 0 only seeds the track from this fix and returns the scaled integer inputs
			// unshifted.
			if (wg_flag == 0)
			{
				initTrack(track, wg_time, wg_lng, wg_lat);
				return new CoordPoint(wg_lng, wg_lat);
			}		
			
			track.curTime		=	wg_time;
			// Elapsed seconds pick the branch. Zero or less rolls the last fix into prev. Over 120
			// seconds with pointCount 3 stores this fix as last and returns null when its distance
			// from prev per second exceeds 3185 scaled units. Each copied field adds one to
			// pointCount, so a roll from 0 reaches 3.
			dDeltaLng	=	(track.curTime - track.prevTime) / 1000;
			
			if (dDeltaLng <= 0) {
				track.prevTime		=	track.curTime;
				track.pointCount++;
				track.prevLng		=	track.lastLng;
				track.pointCount++;
				track.prevLat		=	track.lastLat;
				track.pointCount++; 
			}			
			else if (dDeltaLng > 120) {
				/* 距上一点的时间超过120秒 */
				if (track.pointCount == 3) {
					/* 保存最后一点，并和前一点进行速度的物理限定，如果超过指标，就认为无效。 */
					
					track.pointCount	=	0;
					
					track.lastLng	=	wg_lng;
					track.lastLat	=	wg_lat;
					
					dTemp1	=	track.lastLng - track.prevLng; // 经度差
					dTemp2	=	track.lastLat - track.prevLat; // 纬度差
					dDist	=	Math.sqrt(dTemp1 * dTemp1 + dTemp2 * dTemp2);
					dSpeed	=	dDist / dDeltaLng;
					
					// 速度超过限定则无效
					if (dSpeed > 3185)
					{
						return null;
					}
				}
						
				track.prevTime = track.curTime;
				track.pointCount++;
				track.prevLng = track.lastLng;
				track.pointCount++;
				track.prevLat = track.lastLat;
				track.pointCount++; 
			}
			
			// Offsets are built from the difference to the reference point 105 E, 35 N.
			dTemp1	=	dWgLng - 105;
			dTemp2	=	dWgLat - 35;
			dTemp3	=	transformLat(dTemp1, dTemp2);
			dDeltaLat	=	dTemp3;
			
			dTemp3	=	transformLng(dTemp1, dTemp2); // 得到 dDeltaLng
			
			// 得到当前点高度
			dDeltaLng	=	wg_heit;
			dSpeed	=	0.001;
			// Height adds 0.001 per unit to both offsets, and the sine of the time read as degrees
			// adds to both; with GpsToGcj's zero height and time both terms are 0.
			dTemp1	=	dSpeed * dDeltaLng; // 得到高度的比例值

			dDeltaLat	=	dTemp1 + dDeltaLat; // 高度补偿到dDeltaLat
			dDeltaLat	=	dDeltaLat + sinApprox(wg_time * 0.0174532925199433);
			dDeltaLng	=	dTemp1 + dTemp3; // 高度补偿到dDeltaLng
			dDeltaLng	=	dDeltaLng + sinApprox(wg_time * 0.0174532925199433);

			// 经度和纬度各取一次扰动量
			dTemp3	=	nextSeed(track);
			dDeltaLng	=	dDeltaLng + dTemp3;
			dTemp3	=	nextSeed(track);
			dDeltaLat	=	dDeltaLat + dTemp3;

			// The perturbed metre offsets are turned into degrees at the point's own latitude and
			// added to the input degrees.
			dLng	=	deltaLng(dWgLat, dDeltaLng); // 得到Gps转Gcj的 X 坐标偏置
			dSmgLng	=	dWgLng + dLng;
			dLng	=	deltaLat(dWgLat, dDeltaLat); // 得到Gps转Gcj的Y坐标偏置
			dSmgLat	=	dWgLat + dLng;			
			
			
			return new CoordPoint(dSmgLng, dSmgLat);
		}
		
		// 这是一个经度转换。
		static double transformLng(double dx, double dy)
		{
			double dTemp1	=	0;

			dTemp1  =   300.0 + (1.0 * dx) + (2.0 * dy) + (0.1 * dx * dx);
			dTemp1	=	dTemp1 + 0.1 * dx * dy;
			dTemp1	=	dTemp1 + 0.1 * Math.sqrt(Math.sqrt(dx * dx));

			dTemp1  +=(20.0 * sinApprox((18.849555921538762 * dx)) + 20.0 * sinApprox(( 6.283185307179588 * dx))) *0.6667;

			dTemp1  +=(20.0 * sinApprox(( 3.141592653589794 * dx)) + 40.0 * sinApprox(( 1.047197551196598 * dx))) *0.6667;
			dTemp1  +=(150.0 * sinApprox(( 0.2617993877991495 * dx)) + 300.0 * sinApprox(( 0.1047197551196598 * dx))) *0.6667;
			
			return dTemp1;
		}
		// 这是一个纬度转换。
		static double transformLat(double dx, double dy)
		{
			double dTemp1	=	0;
			
			dTemp1  =  -100.0 + (2.0 * dx) + (3.0 * dy) + (0.2 * dy * dy);
			dTemp1  =  dTemp1 + 0.1 * dx * dy;
			dTemp1	=	dTemp1 + Math.sqrt(Math.sqrt(dx * dx)) * 0.2;

			dTemp1  +=(sinApprox(( 18.849555921538762 * dx)) * 20.0 + sinApprox(( 6.283185307179588 * dx)) * 20.0) * 0.6667;
			
			dTemp1  +=(sinApprox(( 3.141592653589794 * dy)) * 20.0 + 40.0 * sinApprox(( 1.047197551196598 * dy))) * 0.6667;

			dTemp1  +=(160.0 * sinApprox((0.2617993877991495 * dy)) + 320.0 * sinApprox((0.1047197551196598 * dy))) * 0.6667;
			
			return dTemp1;
		}
		
		// 经度方向的偏移量（米）换算为度
		static  double deltaLng(double dLatti, double dxx)
		{
			double PI = 3.1415926;
			double  A = 6378245.0, EE = 0.00669342;

			double LatPI    = 0.0174532925199433; // 用于纬度计算
			double dSingLat = sinApprox(LatPI * dLatti);
			double dTemp    = 1 - (EE * dSingLat * dSingLat);
			dTemp    = Math.sqrt(dTemp);
			dTemp    = A / dTemp;
			double dCosLat  = Math.cos(LatPI * dLatti);
			dTemp    = dTemp * dCosLat * PI;

			return (180.0 * dxx) / dTemp;
		}

		// 纬度方向的偏移量（米）换算为度
		static  double deltaLat(double dLatti, double dyy)
		{
			double PI = 3.1415926;
			double MM;
			double A       = 6378245.0, EE = 0.00669342;
			double LatPI = 0.0174532925199433;// 用于纬度计算
			double LatTemp = sinApprox(LatPI * dLatti);
			MM = 1 - EE * LatTemp * LatTemp;
			MM = A * (1 - EE) / (MM * Math.sqrt(MM));
			
			return (180.0 * dyy) / (PI * MM);
		}

		// 计算一个伪随机扰动量
		static  double nextSeed(TrackState track)
		{
			double casm_a = 314159269.0;
			double casm_c = 453806245.0;


			track.seed = track.seed * casm_a + casm_c;

			double temp = (int)(track.seed / 2);

			track.seed = track.seed - temp * 2;
			track.seed = track.seed / 2;
			return track.seed; 	
		}

		static  void initTrack(TrackState track, double w_time,
				double w_lng, double w_lat)
		{
		
			track.prevTime = w_time;
			track.curTime = w_time;
			double temp  = (int)(w_time / 0.357);
			track.seed = w_time - temp * 0.357;
			if (w_time == 0)track.seed = 0.3;		
			track.prevLng = w_lng;
			track.prevLat = w_lat;
			
			track.lastLng = w_lng;
			track.lastLat = w_lat;
			track.pointCount = 3; 
		}
		// 正弦值的泰勒级数近似
		static  double sinApprox(double x)
		{
			double  f   = 0.0;
			double  y   = x; // 余量
			double xx1  = x; // 余量
			double xx2;
			if (x < 0.0)
			{
				f   = 1.0;
				x   = -x; //若小于0,则取相反数
			}

			int yy1 = (int)((x) / 6.28318530717959);//2*3.14;
			y   = x - yy1 * 6.28318530717959;
			if (y > 3.141592653589793)// 调整象限
			{
				y -= 3.141592653589793;
				if (f == 1.0)
				{
					f = 0.0;
				}
				else if (f == 0.0)
				{
					f = 1.0;
				}
			}
			x   = y;
			xx1 = y; // 给xx1重新赋值
			xx2 = xx1 * xx1;
			double sin = x;
			xx1 = xx1 * xx2;
			sin = sin - (0.166666666666667 * xx1);
			xx1 = xx1 * xx2;
			sin = sin + (0.00833333333333333 * xx1);
			xx1 = xx1 * xx2;
			sin = sin - (0.000198412698412698 * xx1);
			xx1 = xx1 * xx2;
			sin = sin + (0.00000275573192239859 * xx1);
			xx1 = xx1 * xx2;
			sin = sin - (0.0000000250521083854417 * xx1);
			if (f == 1.0)
			{
				sin = -sin;
			}
			return sin;
		}
        
        
        /**
         * Prints one forward conversion and its round trip back, to compare with the input.
         */
        public static void main(String[] args) {
        	CoordPoint p = GpsToGcj(120.11730522641119,
        			30.276936476359218);
        	
        	System.out.println(p.getX() +"," + p.getY());

        	p = Gcj2Gps(p.x,p.y);

        	System.out.println(p.getX() +"," + p.getY());
		}
        

		/**
		 * Holds longitude in x and latitude in y, as the conversions above fill them.
		 */
		public static class CoordPoint {
			public CoordPoint() {}
			
			public CoordPoint(double x, double y) {
				super();
				this.x = x;
				this.y = y;
			}

			public double	x; // 表示一个二维平面的X坐标
			public double	y; // 和Y坐标

			public double getX() {
				return x;
			}

			public double getY() {
				return y;
			}
			
			
		}
}
