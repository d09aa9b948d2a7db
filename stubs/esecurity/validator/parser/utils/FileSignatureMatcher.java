// Stand-in for the signature-validator host: tests a candidate content against a detached signature.
package esecurity.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface FileSignatureMatcher {

    /**
     * @return the signature
     */
    InputHandler getCurrentHandler();

    /**
     * @return whether the candidate's digest is the signed one
     */
    boolean match(InputHandler candidate);

    /**
     * @return the signed digest
     */
    byte[] getCurrentHash();
}
