/*
 * Parses a CMS signed envelope. The signed content is extracted into a temporary file that is
 * kept. If the envelope cannot be opened and fails with error code 50000, the content is instead
 * looked up as a separate document through the event handler selector. That content is then parsed
 * as a document of its own and attached as the reference document, and CadesParserHelper fills in
 * the envelope's signature details. With a matcher-capable selector, each candidate is hashed with
 * the first signer's digest algorithm and compared with that signer's message digest.
 */
package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.bean.TransientDocument;
import esecurity.validator.parser.SignatureParser;
import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.utils.EventHandlerSelector;
import esecurity.validator.parser.utils.EventHandlerSelectorWithMatcher;
import esecurity.validator.parser.utils.FileSignatureMatcher;
import esecurity.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CadesParser extends SignatureParser {
    private static final Logger LOG = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * The time zone starts at the default, and each parse call given a non-null zone replaces it.
     * The change persists for later calls on the same parser.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    /**
     * Matches a sub_<digits>_ marker, such as sub_12_, anywhere in a name.
     */
    private static final Pattern SUB_PREFIX_PATTERN = Pattern.compile("sub_[0-9]+_");

    public CadesParser(SignatureParserBuilder builder) {
        super(builder);
        dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
    }

    /**
     * Any failure, including one while parsing the extracted content, surfaces as a
     * ParsingException. If no content can be found, the returned document has no reference
     * document and no signature data from the envelope.
     */
    public ParsedTransientDocument parse(InputHandler input,
			EventHandlerSelector selector, NetworkConfig networkConfig,TimeZone tmz, File tempDir) throws ParsingException {

        final ParsedTransientDocument toReturn = new ParsedTransientDocument(input);
    	if (tmz!=null) dateFormat.setTimeZone(tmz);
        OutputHandler outFileHandler = null;
        InputHandler detachedContentHandler = null;
        try {
        	// Derives the temp file name from the short name. For example, sub_3_report.pdf.p7m
        	// loses its last extension to give sub_3_report.pdf, then everything up to the end of
        	// the first sub_<digits>_ match is dropped, leaving report.pdf.
        	String fixName = toReturn.getShortName();
			if (fixName.lastIndexOf(".")!=-1)
				fixName = fixName.substring(0,fixName.lastIndexOf("."));
			final Matcher m = SUB_PREFIX_PATTERN.matcher(fixName);
			 if (m.find())
				fixName = fixName.substring(m.end());
        			        	
        	 outFileHandler = DataHandlerBuilder.get().setTemp(TmpFileUtils.createTempFile("sub_", "_"+fixName, tempDir)).buildOutput();
			((TempFileOutputHandler)outFileHandler).setDeleteOnClose(false);
        	 
        	StreamSignedEnvelope env = null;
            try {
                // The temp file's output stream is handed to the envelope as its content output.
                env = new StreamSignedEnvelope(input.getInputAsNewStream(), outFileHandler.getAsOutputStream());
            } catch (CapiException e) {
                // Only error code 50000 with a non-null selector leads to a content lookup. Any
                // other CapiException propagates and becomes a ParsingException.
                if (e.getErrorCode() == 50000 && selector != null) {
                    try {
                        if (!(selector instanceof EventHandlerSelectorWithMatcher)) {
                            detachedContentHandler = selector.selectHandler();
                        } else {
                            // This envelope gets a one-byte placeholder as its content and is used
                            // only to read the first signer's message digest and digest algorithm.
                            StreamSignedEnvelope digestEnv = new StreamSignedEnvelope(input.getInputAsNewStream(),
                                    new ByteArrayInputStream("a".getBytes()));
                            byte[] digest = digestEnv.getMessageDigest(0);
                            String digestAlg = digestEnv.getSignerDigestAlg(0);
                            detachedContentHandler = ((EventHandlerSelectorWithMatcher) selector).selectHandler(new FileSignatureMatcher() {
                                @Override
                                public InputHandler getCurrentHandler() {
                                    return input;
                                }

                                @Override
                                public boolean match(InputHandler matchingHandler) {
                                    // Hashes the whole candidate stream with the signer's
                                    // algorithm. Any error while hashing counts as no match.
                                    InputStream stream = null;
                                    try {
                                        MessageDigest md = MessageDigest.getInstance(digestAlg, ProvUtils.bcProvider);
                                        byte[] buffer = new byte[4096];
                                        stream = matchingHandler.getInputAsNewStream();
                                        int read;
                                        while ((read = stream.read(buffer)) >= 0) {
                                            md.update(buffer, 0, read);
                                        }
                                        return Arrays.equals(digest, md.digest());
                                    }  catch (Throwable e1) {
                                    	LOG.error(e1.getMessage(), e1);
                                        return false;
                                    } finally {
                                        Util.closeQuietly(stream);
                                    }
                                }
                                
                                @Override
                                public byte[] getCurrentHash() {
                                	return digest;
                                }
                            }, input.getName());
                        }
                    } catch (Exception ignored) {
                    }
                    if (detachedContentHandler != null) {
                        // The envelope is reopened with the found content as its content stream.
                        env = new StreamSignedEnvelope(input.getInputAsNewStream(), detachedContentHandler.getInputAsNewStream());
                    }
                }
            }
            if (env != null) {
                InputHandler tmpHandler;
                // The reference document is parsed from the found content, or else from the temp
                // file the envelope wrote.
                if (detachedContentHandler != null) {
                    tmpHandler = detachedContentHandler;
                } else {
                    tmpHandler = DataHandlerBuilder.get().setTemp(((TempFileOutputHandler)outFileHandler).getFile()).buildInput();
                }
                TransientDocument t =
                        ParserUtils.parseDoc(tmpHandler, selector, networkConfig, dateFormat.getTimeZone(), tempDir);
                toReturn.addRefDoc(t);
                CadesParserHelper.parseCadesEnvelope(toReturn, t, env, selector, dateFormat, false);
            }
        } catch (Exception e) {
            throw new ParsingException("Unable to parse file", e);
        } finally {
            Util.closeQuietly(outFileHandler);
        }

        return toReturn;
    }

}
