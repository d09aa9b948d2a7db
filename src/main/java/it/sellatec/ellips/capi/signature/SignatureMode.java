package it.sellatec.ellips.capi.signature;

/**
 * Whether the signed content is encapsulated in the envelope.
 */
public enum SignatureMode {
    ATTACHED,
    DETACHED
}
