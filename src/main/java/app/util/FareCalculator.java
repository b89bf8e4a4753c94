/*
 * Computes an estimated taxi fare for a distance and a rounded range around it, filling three
 * public fields in the constructor. Rates start from NetworkService defaults and are replaced by
 * one group from NetworkService.taxiFeeList when fareIndex selects one; fareFor then applies a
 * base fare plus per-step charges.
 */
package app.util;

import com.zalvenor.calltaxi.service.NetworkService;

import java.math.BigDecimal;

public class FareCalculator {
    public double estimatedFee = 0;
    public double feeTop = 0;
    public double feeFloor = 0;

    /**
     * A distance of zero or less returns early and leaves all three fields at 0.
     */
    public FareCalculator(int fareIndex, int distance) {
        if (distance > 0) {
            double startKm = NetworkService.taxiBasicDistance;
            double addKmEach = NetworkService.taxiUnitDistance;
            double addFareEach = NetworkService.taxiUnitFee;
            double basicFare = NetworkService.taxiBasicFee;
            double floorFactor = NetworkService.taxiFeeBottomFactor;
            double topFactor = NetworkService.taxiFeeTopFactor;
            // Groups are separated by '|' and fields inside a group by '`'; field 0 is not read,
            // and fields 1 to 6 hold the start distance, base fare, step length, step fee, floor
            // factor and top factor.
            String[] fareGroups = NetworkService.taxiFeeList.split("\\|");
            if (fareIndex != -1) {
                //有找到符合的價格組別，讀取該價格組別
                try {
                    if (fareGroups.length > fareIndex) {
                        String[] pieces = fareGroups[fareIndex].split("\\" + "`");
                        if (pieces.length > 6) {
                            startKm = Double.parseDouble(pieces[1]);
                            basicFare = Double.parseDouble(pieces[2]);
                            addKmEach = Double.parseDouble(pieces[3]);
                            addFareEach = Double.parseDouble(pieces[4]);
                            floorFactor = Double.parseDouble(pieces[5]);
                            topFactor = Double.parseDouble(pieces[6]);
                            // A -1 in either factor restores both defaults. A parse error midway
                            // keeps the fields already parsed and the defaults for the rest.
                            if (floorFactor == -1 || topFactor == -1) {
                                floorFactor = NetworkService.taxiFeeBottomFactor;
                                topFactor = NetworkService.taxiFeeTopFactor;
                            }
                        }
                    }
                } catch (Exception e) {}
            }
            estimatedFee = fareFor(distance, basicFare, startKm, addKmEach, addFareEach);
            estimatedFee = new BigDecimal(estimatedFee).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            // Both bounds are rounded up to a multiple of 5. Example: fee 90 with floor factor 0.9
            // gives 16.2, rounded up to 17, times 5 is 85; top factor 1.2 gives 21.6, then 22, so
            // 110.
            feeFloor = floorFactor * estimatedFee/5;
            feeTop = topFactor * estimatedFee/5;
            feeFloor = (int) feeFloor + ((feeFloor - (int) feeFloor != 0) ? 1 : 0);
            feeTop = (int) feeTop + ((feeTop - (int) feeTop != 0) ? 1 : 0);
            feeFloor = Double.parseDouble(String.valueOf((int) feeFloor * 5));
            feeTop = Double.parseDouble(String.valueOf((int) feeTop * 5));
        } else {
            return;
        }
    }

    /**
     * Charges one step as soon as the distance passes startKm, then one more per full step.
     * Example: 2000 m, startKm 1.25, step 0.2, fee 5, base 70: 0.75 km over, floor(3.75)=3, 70 +
     * 4*5 = 90.
     */
    private double fareFor(double distanceInMeters, double basicFare, double startKm, double addKmEach, double addFareEach) {
        double fare = basicFare;
        double actualKm = (distanceInMeters - startKm * 1000) / 1000;
        if (actualKm > 0 && addKmEach > 0) {
            double actualAddKm = Math.floor(actualKm / addKmEach);
            fare += (actualAddKm + 1) * addFareEach;
        }
        return fare;
    }
}
