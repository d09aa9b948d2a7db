// Stand-in for the signature-validator host: where a signature is kept.
package esecurity.validator.constants;

public enum ContainerFormat {
    SELF
}
