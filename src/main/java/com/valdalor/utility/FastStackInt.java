package com.valdalor.utility;

/**
 * A stack of primitive <code>int</code> values, held in an array that grows as needed, so no
 * <code>Integer</code> object is kept per value.
 */

public final class FastStackInt
{
    private int[] m_aiItems;
    private int m_iSize = 0;

    /**
     * Construct an empty <code>FastStackInt</code>.
     * @param iInitialCapacity The number of values the stack holds before it first grows.
     */

    public FastStackInt( int iInitialCapacity )
    {
        m_aiItems = new int[ Math.max( iInitialCapacity, 1 ) ];
    }

    /**
     * Push a value on top of the stack.
     * @param iValue The value to push.
     */

    public void push( int iValue )
    {
        if( m_iSize == m_aiItems.length )
        {
            int[] aiItems = new int[ m_aiItems.length * 2 ];
            System.arraycopy( m_aiItems, 0, aiItems, 0, m_iSize );
            m_aiItems = aiItems;
        }    // end if
        m_aiItems[ m_iSize++ ] = iValue;
    }

    /**
     * Get the number of values on the stack.
     */

    public int size()
    {
        return m_iSize;
    }

    /**
     * Get a value by its position, counted from the bottom of the stack (the first value pushed is
     * at 0).
     * @param iIndex The position, from 0 to <code>size() - 1</code>.
     * @exception ArrayIndexOutOfBoundsException If there is no value at that position.
     */

    public int itemAt( int iIndex )
    {
        if( iIndex < 0 || iIndex >= m_iSize )
        {
            throw new ArrayIndexOutOfBoundsException( iIndex );
        }    // end if
        return m_aiItems[ iIndex ];
    }
}
