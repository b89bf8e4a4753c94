/*
 * Holds a detected card type and three validity flags, which start as Unknown and false.
 */
package tech.velreto.tpdirect.api;

/**
 * TPDCardValidationResult
 */
public class TPDCardValidationResult {

	private TPDCard.CardType cardType = TPDCard.CardType.Unknown;

	private boolean cardNumberValid = false;
	private boolean dueDateValid = false;
	private boolean ccvValid = false;

}
