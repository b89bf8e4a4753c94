/*
 * Declares TPDPaymentItem, an empty public class with no members.
 */
package tech.velreto.tpdirect.api;

public class TPDPaymentItem {}
