package app.util;

/** One fleet of the login reply's FleetList: its name, its phone and the area that it serves. */
public class FleetInfo {
    final String name;
    final String phone;
    final String serviceArea;

    public FleetInfo(String name, String phone, String serviceArea) {
        this.name = name == null ? "" : name;
        this.phone = phone == null ? "" : phone;
        this.serviceArea = serviceArea == null ? "" : serviceArea;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getServiceArea() {
        return serviceArea;
    }

    /** The fleet's phone and area on two lines, as the fleet lists show it. */
    public String getDescription() {
        return "車隊電話:" + phone + "\n服務區域:" + serviceArea;
    }
}
