/*
 * Chooses CadesParser for inputs whose top-level DER object identifier is PKCS#7 signedData. For
 * any other identifier, a null one, or a CapiException while reading it (which is logged), build
 * returns null.
 */
package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.parser.SignatureParser;
import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.annotations.ParserBuilderOrder;
import esecurity.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.slf4j.Logger;

@ParserBuilderOrder (order = 3)
public class CadesParserBuilder extends SignatureParserBuilder {
    private static final Logger LOG = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    // Only the identifier is inspected here, and exceptions other than CapiException propagate to
    // the caller.
    public SignatureParser build(InputHandler input) {
        try {
            String oid = DerParserUtils.retrieveDerID(input, false);
            if (oid != null && oid.equals(PKCSObjectIdentifiers.signedData.getId())) {
                return new CadesParser(this);
            }
        } catch (CapiException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }
}
