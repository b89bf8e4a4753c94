/*
 * Empty class that declares no fields, constants or methods.
 */
package tech.velreto.tpdirect.constant;

public class TPDErrorConstants
{
}
