/*
 * Picks TSDParser only for DER input whose content-type OID read by DerParserUtils is CMS
 * timestampedData. For any other OID, for an unreadable one, or when a CapiException occurs, it
 * returns null. A CapiException is logged before that, while other exceptions propagate to the
 * caller.
 */
package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.annotations.ParserBuilderOrder;
import esecurity.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.slf4j.Logger;

@ParserBuilderOrder(order = 1)
public class TSDParserBuilder extends SignatureParserBuilder {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    @Override
    public TSDParser build(InputHandler input) {
	try {
	    final String oid = DerParserUtils.retrieveDerID(input, true);
	    if (oid == null) {
		return null;
	    }
	    // Applicabile solo a input TSD
	    if (oid.equals(CMSObjectIdentifiers.timestampedData.getId())) {
		return new TSDParser(this);
	    }
	} catch (final CapiException e) {
	    logger.error(e.getMessage(), e);
	}
	return null;
    }
}
