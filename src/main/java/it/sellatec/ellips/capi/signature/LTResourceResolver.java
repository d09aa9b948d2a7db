package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.IOException;
import java.util.Date;

/**
 * Finds the validation data of a certificate.
 */
public interface LTResourceResolver {

    /**
     * @param cert the certificate
     * @param at the time the data is wanted for
     * @return the validation data
     */
    LTResource resolve(Certificate cert, Date at) throws CapiException, IOException;
}
