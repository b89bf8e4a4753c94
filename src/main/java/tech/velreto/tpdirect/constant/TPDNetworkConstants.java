/*
 * Empty class with no fields, constants or methods declared in it.
 */
package tech.velreto.tpdirect.constant;

public class TPDNetworkConstants
{
}
