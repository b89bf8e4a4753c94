/*
 * Immutable holder for a card's last four digits; it is built only through create, and the value
 * is exposed only through toString.
 */
package tech.velreto.tpdirect.callback.dto;

public class TPDCardDto {
    private String lastFour;

    public static TPDCardDto create(String lastFour) {
        return new TPDCardDto(lastFour);
    }

    private TPDCardDto(String lastFour) {
        this.lastFour = lastFour;
    }

    @Override
    public String toString() {
        return "TPDCardDto{" +
                "lastFour='" + lastFour + '\'' +
                '}';
    }
}
