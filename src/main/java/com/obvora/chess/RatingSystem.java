/*
 * Tracks the player's rating and, for each of eight computer levels, a five-int record of wins,
 * losses, draws, the level's own rating and games played, packed into stats at offset level*5.
 * Each record call first moves the player's rating against the level's rating, then moves the
 * level's rating against the already updated player rating, and sets updated so later records are
 * ignored until clearUpdated. Changes come from computeChange with K factors that drop as games
 * accumulate, and save and load stream the whole state in one fixed order.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RatingSystem {

  /**
   * Fixed-point factors in units of scaleUnit, indexed by a rating-difference remainder from 0 to
   * 399 and combined with a power of ten in computeChange.
   */
  private static final int[] scaleTable = new int[] {
    1000000, 1005773, 1011579, 1017419, 1023293, 1029201, 1035142, 1041118, 1047129, 1053174,
    1059254, 1065369, 1071519, 1077705, 1083927, 1090184, 1096478, 1102808, 1109175, 1115578,
    1122018, 1128496, 1135011, 1141563, 1148154, 1154782, 1161449, 1168154, 1174898, 1181680,
    1188502, 1195364, 1202264, 1209205, 1216186, 1223207, 1230269, 1237371, 1244515, 1251699,
    1258925, 1266193, 1273503, 1280855, 1288250, 1295687, 1303167, 1310690, 1318257, 1325867,
    1333521, 1341220, 1348963, 1356751, 1364583, 1372461, 1380384, 1388353, 1396368, 1404430,
    1412538, 1420692, 1428894, 1437143, 1445440, 1453784, 1462177, 1470618, 1479108, 1487647,
    1496236, 1504874, 1513561, 1522299, 1531087, 1539927, 1548817, 1557758, 1566751, 1575796,
    1584893, 1594043, 1603245, 1612501, 1621810, 1631173, 1640590, 1650061, 1659587, 1669168,
    1678804, 1688496, 1698244, 1708048, 1717908, 1727826, 1737801, 1747833, 1757924, 1768072,
    1778279, 1788546, 1798871, 1809256, 1819701, 1830206, 1840772, 1851399, 1862087, 1872837,
    1883649, 1894524, 1905461, 1916461, 1927525, 1938653, 1949845, 1961101, 1972423, 1983810,
    1995262, 2006781, 2018366, 2030019, 2041738, 2053525, 2065380, 2077304, 2089296, 2101358,
    2113489, 2125690, 2137962, 2150305, 2162719, 2175204, 2187762, 2200392, 2213095, 2225871,
    2238721, 2251645, 2264644, 2277718, 2290868, 2304093, 2317395, 2330773, 2344229, 2357762,
    2371374, 2385064, 2398833, 2412682, 2426610, 2440619, 2454709, 2468880, 2483133, 2497468,
    2511886, 2526388, 2540973, 2555642, 2570396, 2585235, 2600160, 2615170, 2630268, 2645453,
    2660725, 2676086, 2691535, 2707073, 2722701, 2738420, 2754229, 2770129, 2786121, 2802206,
    2818383, 2834654, 2851018, 2867477, 2884032, 2900681, 2917427, 2934270, 2951209, 2968247,
    2985383, 3002617, 3019952, 3037386, 3054921, 3072557, 3090295, 3108136, 3126079, 3144126,
    3162278, 3180534, 3198895, 3217363, 3235937, 3254618, 3273407, 3292305, 3311311, 3330428,
    3349654, 3368992, 3388442, 3408003, 3427678, 3447466, 3467369, 3487386, 3507519, 3527768,
    3548134, 3568617, 3589219, 3609940, 3630781, 3651741, 3672823, 3694026, 3715352, 3736801,
    3758374, 3780071, 3801894, 3823843, 3845918, 3868121, 3890451, 3912911, 3935501, 3958221,
    3981072, 4004055, 4027170, 4050419, 4073803, 4097321, 4120975, 4144766, 4168694, 4192760,
    4216965, 4241310, 4265795, 4290422, 4315191, 4340103, 4365158, 4390359, 4415704, 4441197,
    4466836, 4492623, 4518559, 4544645, 4570882, 4597270, 4623810, 4650504, 4677351, 4704354,
    4731513, 4758828, 4786301, 4813933, 4841724, 4869675, 4897788, 4926063, 4954502, 4983105,
    5011872, 5040806, 5069907, 5099176, 5128614, 5158222, 5188000, 5217951, 5248075, 5278372,
    5308844, 5339493, 5370318, 5401321, 5432503, 5463865, 5495409, 5527134, 5559043, 5591135,
    5623413, 5655878, 5688529, 5721370, 5754399, 5787620, 5821032, 5854637, 5888437, 5922431,
    5956621, 5991009, 6025596, 6060382, 6095369, 6130558, 6165950, 6201546, 6237348, 6273357,
    6309573, 6345999, 6382635, 6419482, 6456542, 6493816, 6531306, 6569011, 6606934, 6645077,
    6683439, 6722023, 6760830, 6799860, 6839116, 6878599, 6918310, 6958250, 6998420, 7038822,
    7079458, 7120328, 7161434, 7202778, 7244360, 7286182, 7328245, 7370552, 7413102, 7455899,
    7498942, 7542234, 7585776, 7629569, 7673615, 7717915, 7762471, 7807284, 7852356, 7897688,
    7943282, 7989139, 8035261, 8081649, 8128305, 8175230, 8222426, 8269895, 8317638, 8365656,
    8413951, 8462526, 8511380, 8560517, 8609938, 8659643, 8709636, 8759917, 8810489, 8861352,
    8912509, 8963962, 9015711, 9067760, 9120108, 9172759, 9225714, 9278975, 9332543, 9386420,
    9440609, 9495110, 9549926, 9605058, 9660509, 9716280, 9772372, 9828789, 9885531, 9942601
  };
  private static final int scaleUnit = 1000000;

  private final int stats[] = new int[40];
  private boolean maxed;
  private boolean[] highRated;
  private int rating, gamesPlayed;
  /**
   * Set by each record call and cleared only by clearUpdated, so at most one result counts per
   * clearing; it is not saved.
   */
  private boolean updated;

  public RatingSystem() {
    for (int q=0; q<8; q++) {
      // Level q starts rated 1200 + 100*q, so level 0 begins at 1200 and level 7 at 1900; other
      // stats start at zero.
      stats[q*5+3] = 1200 + q*100;
    }
    highRated = new boolean[8];
    maxed = false;
    rating = 1500;
    gamesPlayed = 0;
    updated = false;
  }

  public void clearUpdated() {
    updated = false;
  }

  public void recordWin(int level) {
    if (updated) {
      return;
    }
    int sindex = level*5;
    int k = kFactor();
    // Result 1 for the player; the level then gets -1 against the player's new rating, so both
    // sides use the mirrored outcome.
    int deltaRating = computeChange(this.rating, stats[sindex+3], k, 1);
    this.rating += deltaRating;
    k = playerKFactor(level);
    int deltaStat = computeChange(stats[sindex+3], this.rating, k, -1);
    stats[sindex+3] += deltaStat;
    gamesPlayed++;
    stats[sindex+4]++;
    stats[sindex]++;
    updated = true;
  }

  public void recordLoss(int level) {
    if (updated) {
      return;
    }
    int sindex = level*5;
    int k = kFactor();
    int deltaRating = computeChange(this.rating, stats[sindex+3], k, -1);
    this.rating += deltaRating;
    k = playerKFactor(level);
    int deltaStat = computeChange(stats[sindex+3], this.rating, k, 1);
    stats[sindex+3] += deltaStat;
    gamesPlayed++;
    stats[sindex+4]++;
    stats[sindex+1]++;
    updated = true;
  }

  public void recordDraw(int level) {
    if (updated) {
      return;
    }
    int sindex = level*5;
    int k = kFactor();
    int deltaRating = computeChange(this.rating, stats[sindex+3], k, 0);
    this.rating += deltaRating;
    k = playerKFactor(level);
    int deltaStat = computeChange(stats[sindex+3], this.rating, k, 0);
    stats[sindex+3] += deltaStat;
    gamesPlayed++;
    stats[sindex+4]++;
    stats[sindex+2]++;
    updated = true;
  }

  /**
   * Returns the change for one game: result 1 win, 0 draw, any other value loss. The difference c
   * is split by floor division into c400 and a remainder 0..399, e.g. c = -500 gives c400 = -2,
   * rem = 300.
   */
  private int computeChange(int rating, int opponentRating, int k, int result) {
    int c = opponentRating - rating;
    int c400 = c / 400;
    int rem = c % 400;
    if (rem < 0) {
      c400--;
      rem += 400;
    }
    long q = scaleUnit + scaleByPowerOfTen(scaleTable[rem], c400);
    long p, dk = k;
    // Equal ratings, k = 25: q = 2,000,000. Win: p = 25,000,000, quotient 12, remainder 1,000,000,
    // twice that is not below q, so +13. Loss: p = -25,000,000, quotient -12, twice the remainder
    // equals q, so -12. Draw: p = 0.
    switch (result) {
      case 0:
        p = dk * (q - 2*scaleUnit);
        q *= 2;
        // Dividing by 2q halves the scaled difference; rounds to nearest with ties away from zero.
        return (int)(p/q) + ((2*Math.abs(p%q)<q) ? 0 : ((p>0) ? 1 : -1));
      case 1:
        p = dk * (q - scaleUnit);
        // Non-negative, since q is at least scaleUnit; ties round up.
        return (int)(p/q) + (2*(p%q)<q ? 0 : 1);
      default:
        p = dk * -scaleUnit;
        // Negative; an exact half rounds toward zero, other fractions to nearest.
        return (int)(p/q) + (2*Math.abs(p%q)<=q ? 0 : -1);
    }
  }

  /**
   * Multiplies a by 10 per positive step of p or divides by 10, truncating, per negative step; a =
   * 1005773, p = -2 gives 10057.
   */
  private int scaleByPowerOfTen(int a, int p) {
    if (p == 0) {
      return a;
    }
    int q = a;
    boolean m = p>0;
    p = Math.abs(p);
    for (int i=0; i<p; i++) {
      if (m) {
        q *= 10;
      } else {
        q /= 10;
      }
    }
    return q;
  }

  /**
   * Player K factor: 25 for the first 30 games, then 15 while rating is under 2400, then 10;
   * reaching 10 sets maxed, which holds it at 10 even if the rating falls back.
   */
  private int kFactor() {
    if (maxed) {
      return 10;
    }
    if (gamesPlayed < 30) {
      return 25;
    }
    if (rating < 2400) {
      return 15;
    }
    maxed = true;
    return 10;
  }

  /**
   * Same schedule per level, using that level's game count and rating, latched in
   * highRated[level].
   */
  private int playerKFactor(int level) {
    int sindex = level*5;
    if (highRated[level]) {
      return 10;
    }
    if (stats[sindex+4] < 30) {
      return 25;
    }
    if (stats[sindex+3] < 2400) {
      return 15;
    }
    highRated[level] = true;
    return 10;
  }

  public int getRating() {
    return rating;
  }

  public int[] getStats(int level) {
    int[] s = new int[5];
    System.arraycopy(stats, level*5, s, 0, 5);
    return s;
  }

  public void reset(int level) {
    for (int q=0; q<stats.length; q++) {
      stats[q] = 0;
    }
    // Reseeds the level ratings with the constructor's 1200 + 100*q values after the zeroing
    // above.
    for (int q=0; q<8; q++) {
      stats[q*5+3] = 1200 + q*100;
    }
    for (int q=0; q<highRated.length; q++) {
      highRated[q] = false;
    }
    maxed = false;
    this.rating = 1500;
    gamesPlayed = 0;
  }

  /**
   * Reads in exactly the order save writes: 40 ints, 8 booleans, maxed, rating, games played; the
   * two methods must change together.
   */
  public void load(DataInputStream i) throws IOException {
    for (int q=0; q<stats.length; q++) {
      stats[q] = i.readInt();
    }
    for (int q=0; q<highRated.length; q++) {
      highRated[q] = i.readBoolean();
    }
    maxed = i.readBoolean();
    rating = i.readInt();
    gamesPlayed = i.readInt();
  }

  public void save(DataOutputStream o) throws IOException {
    for (int q=0; q<stats.length; q++) {
      o.writeInt(stats[q]);
    }
    for (int q=0; q<highRated.length; q++) {
      o.writeBoolean(highRated[q]);
    }
    o.writeBoolean(maxed);
    o.writeInt(rating);
    o.writeInt(gamesPlayed);
  }

}
