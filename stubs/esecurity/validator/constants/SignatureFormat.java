// Stand-in for the signature-validator host: signature formats.
package esecurity.validator.constants;

public enum SignatureFormat {
    CADES
}
