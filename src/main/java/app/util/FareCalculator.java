package app.util;

import com.zalvenor.calltaxi.service.NetworkService;

import java.math.BigDecimal;

public class FareCalculator {
    public double roundedKm = 0;
    public double alternateFare = 0;
    public double fare = 0;

    public FareCalculator(int fareIndex, int distance) {
        if (distance > 0) {
            double startKm = NetworkService.taxiBasicDistance;
            double addKmEach = NetworkService.taxiUnitDistance;
            double addFareEach = NetworkService.taxiUnitFee;
            double basicFare = NetworkService.taxiBasicFee;
            double startNightTime = NetworkService.taxiFeeBottomFactor;
            double endNightTime = NetworkService.taxiFeeTopFactor;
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
                            startNightTime = Double.parseDouble(pieces[5]);
                            endNightTime = Double.parseDouble(pieces[6]);
                            if (startNightTime == -1 || endNightTime == -1) {
                                startNightTime = NetworkService.taxiFeeBottomFactor;
                                endNightTime = NetworkService.taxiFeeTopFactor;
                            }
                        }
                    }
                } catch (Exception e) {}
            }
            roundedKm = fareFor(distance, basicFare, startKm, addKmEach, addFareEach);
            roundedKm = new BigDecimal(roundedKm).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            fare = startNightTime * roundedKm/5;
            alternateFare = endNightTime * roundedKm/5;
            fare = (int) fare + ((fare - (int) fare != 0) ? 1 : 0);
            alternateFare = (int) alternateFare + ((alternateFare - (int) alternateFare != 0) ? 1 : 0);
            fare = Double.parseDouble(String.valueOf((int) fare * 5));
            alternateFare = Double.parseDouble(String.valueOf((int) alternateFare * 5));
        } else {
            return;
        }
    }

    private double fareFor(double distanceInMeters, double basicFare, double startKm, double addKmEach, double addFareEach) {
        double fare = basicFare;
        double actualKm = (distanceInMeters - startKm * 1000) / 1000;
        if (actualKm > 0 && addKmEach > 0) {
            double actualAddKm = (double) Math.floor(actualKm / addKmEach);
            fare += (actualAddKm + 1) * addFareEach;
        }
        return fare;
    }
}
