/*
 * Integer power-of-two helpers built on bit masking and base-2 logarithms.
 */
package rims.swocwl.arlib.util;

public class GenericFunctions {

    public static final boolean isPowerOfTwo( int x )
    {
            // x & -x keeps only the lowest set bit, so it equals x only when one bit is set.
            return x != 0 && ( x & (-x) ) == x;
    }

    public static final int nextPowerOfTwo( int x )
    {
            // E.g. 5 gives 8; 8 stays 8.
            return (int)Math.pow( 2, Math.ceil( log2( x ) ) );
    }

    public static final double log2( double x )
    {
            return Math.log( x ) / Math.log( 2 );
    }
}
