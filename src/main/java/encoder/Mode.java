/*
 * Names four encoding modes: AUTO, TEXT, BYTE and NUMERIC.
 */
package encoder;

public enum Mode 
{
	AUTO, TEXT, BYTE, NUMERIC
}
