package com.valdalor.application;

/**
 * Checked exception that carries an integer error code; ERROR_UNKNOWN (-1) is used when no code is
 * known.
 */
public class ApplicationException extends Exception {

    private int m_iErrorCode;

    public ApplicationException(String sMessage, Throwable t) {

        super(sMessage, t);

        // Wrapping another ApplicationException keeps its error code, so the code survives
        // re-throwing through layers.
        if (t instanceof ApplicationException) {

            m_iErrorCode = ((ApplicationException)t).getErrorCode();

        } else {

            m_iErrorCode = ERROR_UNKNOWN;

        }
    }

    public ApplicationException(int iErrorCode, String sMessage) {

        super(sMessage);
        m_iErrorCode = iErrorCode;
    }

    public ApplicationException(int iErrorCode, String sMessage, Throwable t) {

        super (sMessage, t);
        m_iErrorCode = iErrorCode;
    }

    public ApplicationException (int iErrorCode) {

        m_iErrorCode = iErrorCode;
    }

    public ApplicationException (int iErrorCode, Throwable t) {

        super (t);
        m_iErrorCode = iErrorCode;
    }

    public int getErrorCode() {

        return m_iErrorCode;
    }

    public static final int ERROR_UNKNOWN = -1;


}
