package app.util;

import com.zalvenor.calltaxi.service.NetworkService;

/**
 * An address that the map resolved, split into the parts that a dispatch sends (NetworkService.parseAddress:
 * county, town, street, section, lane, alley, number, sub-alley).
 */
public class AddressParser {
    final String address;
    public String[] parts = {"", "", "", "", "", "", "", ""};

    public AddressParser(String address) {
        this.address = address;
    }

    /** Splits the address when enabled; the parts stay empty otherwise. */
    public String[] parseIfEnabled(boolean enabled) {
        if (enabled) {
            parts = NetworkService.parseAddress(null, address);
        }
        return parts;
    }
}
