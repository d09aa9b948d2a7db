package it.sellatec.ellips.capi.signature;

/**
 * CAdES signature levels, in increasing order.
 */
public enum SignatureLevel {
    /** basic signature */
    BES,
    /** with a signature time-stamp */
    T,
    /** with a signature time-stamp and the validation data (chain, CRLs, OCSP responses) */
    LT
}
