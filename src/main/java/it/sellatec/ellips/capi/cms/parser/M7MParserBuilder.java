package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.m7m.SimpleMimeReader;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

@ParserBuilderOrder(order = 2)
public class M7MParserBuilder extends SignatureParserBuilder {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    // Returns an M7MParser only for MIME input whose headers, from its first byte, declare a
    // multipart content type, and which holds a time-stamp part as M7MParser finds it; null
    // otherwise, so that a plain e-mail is a plain document.
    @Override
    public M7MParser build(InputHandler input) {
	InputStream in = null;
	try {
	    in = input.getInputAsNewStream();
	    byte[] head = new byte[8192];
	    int n = IOUtils.read(in, head);
	    String type = new InternetHeaders(new ByteArrayInputStream(head, 0, n)).getHeader("Content-Type", null);
	    // The first line must be a header field: a name of printable characters and a colon.
	    boolean headersFirst = new String(head, 0, n, "ISO-8859-1").matches("(?s)[!-9;-~]+:.*");
	    if (headersFirst && type != null && type.trim().toLowerCase().startsWith("multipart/")) {
		SimpleMimeReader parts = new SimpleMimeReader(input.getInputAsNewStream());
		while (parts.nextPart()) {
		    String description = parts.getDescription();
		    String partType = parts.getPartType();
		    if (description != null && description.toLowerCase().contains("time-stamp response")
			    || partType != null && (partType.startsWith("application/timestamp") || partType.startsWith("time-stamp response"))) {
			return new M7MParser(this);
		    }
		}
	    }
	} catch (final Exception e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    Util.closeQuietly(in);
	}
	return null;
    }
}
