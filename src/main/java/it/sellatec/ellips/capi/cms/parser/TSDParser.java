/*
 * Parses a TimeStampedData container. The content comes either embedded in the container or from
 * its data URI, and the URI is accepted only for http(s) on a public address. The content is
 * parsed recursively as a referenced document. It is also copied into a temporary file, after the
 * metadata when the container is hash-protected, and each timestamp token in the evidence becomes
 * a signer info checked against that file. Any failure surfaces as a ParsingException; the
 * container and temporary handles are released in every case.
 */
package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.bean.TransientDocument;
import esecurity.validator.parser.SignatureParser;
import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.utils.EventHandlerSelector;
import esecurity.validator.parser.utils.ParserUtils;
import esecurity.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * <p>
 * Specializzazione di un parser per file TSD (TimeStamped Data).
 * </p>
 * <p>
 * Il formato del file in input e' specificato all'interno di una struttura ASN1 di tipo TimeStampedData. Il formato consente
 * di avere un contenuto insieme ad una prova TimeStamp Response.<br>
 * Il parsing del file deve fornire informazioni sul documento firmato contenuto nel file TSD e infomazioni sulla firma temporale
 * (TimeStamp Response) per lo stesso.
 * </p>
 */
public class TSDParser extends SignatureParser {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    /**
     * Costruttore
     */
    public TSDParser(final SignatureParserBuilder builder) {
	super(builder);
	this.sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
    }

    @Override
    public ParsedTransientDocument parse(InputHandler theoriginal, EventHandlerSelector eventSelector,
	    NetworkConfig netConfig, final TimeZone timeZone, File tmpDir) throws ParsingException {

	final ParsedTransientDocument td = new ParsedTransientDocument(theoriginal);
	InputHandler content = null;
	OutputHandler contentTemp = null;

	if (timeZone != null) {
	    this.sdf.setTimeZone(timeZone);
	}

	TimeStampedData t = null;

	try {
	    t = new TimeStampedData(theoriginal.getInputAsNewStream(), theoriginal.getName());

	    // A container without content is rejected, and the outer catch turns this into a
	    // ParsingException.
	    if (t.getContent() == null) {
		throw new IOException("Empty Content");
	    }

	    // Failures reading metadata or the hash-protected flag are only logged, so parsing
	    // continues with null metadata and an unprotected container.
	    byte[] metaData = null;
	    try {
		metaData = t.getMetaData();
	    } catch (final Exception ex) {
		logger.error(ex.getMessage(), ex);
	    }

	    boolean hashProtected = false;
	    try {
		hashProtected = t.getHashProtected();
	    } catch (final Exception ex) {
		logger.error(ex.getMessage(), ex);
	    }

	    contentTemp = DataHandlerBuilder.get()
		    .setTemp(TmpFileUtils.createTempFile("sub_", ".data", tmpDir))
		    .buildOutput();

	    final OutputStream outputStreamSub = contentTemp.getAsOutputStream();

	    // When hash-protected, the metadata bytes come first in the temporary file and the content
	    // follows, so the timestamps are checked against metadata plus content.
	    if (hashProtected) {
		outputStreamSub.write(metaData);
	    }

	    String sname = td.getShortName();
	    // Drops the last extension: "doc.pdf.tsd" gives "doc.pdf", while a name without a dot is
	    // kept whole.
	    String subNamenoExt = sname.lastIndexOf(".") != -1 ? sname.substring(0, sname.lastIndexOf(".")) : sname;
	    InputHandler input;
	    if (t.getDataURI() != null) {
		URL url = new URL(t.getDataURI());
		// The URI comes from the file: only http(s) to a public address is fetched.
		InetAddress address = InetAddress.getByName(url.getHost());
		// URL lowercases the protocol, so only "http" or "https" pass. The resolved address must
		// not be loopback, wildcard, link-local, site-local (such as 10.x or 192.168.x) or
		// multicast. For IPv6 it must also be outside fc00::/7: a first byte of 0xfd gives 0xfd &
		// 0xfe = 0xfc and is rejected. An unresolvable host throws before this check.
		if (!url.getProtocol().matches("https?") || address.isLoopbackAddress() || address.isAnyLocalAddress()
			|| address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()
			|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
		    throw new IOException("Data URI not allowed: " + url);
		}
		input = DataHandlerBuilder.get()
			.setUrl(url)
			.setUrlNetConf(netConfig)
			.setName(subNamenoExt)
			.buildInput();
	    } else {
		input = DataHandlerBuilder.get()
			.setInputStream(t.getContent())
			.setName(subNamenoExt)
			.buildInput();
	    }

	    Util.copyStream(input.getInputAsNewStream(), outputStreamSub);

	    TransientDocument subDoc = ParserUtils
		    .parseDoc(input, eventSelector, netConfig, this.sdf.getTimeZone(), tmpDir);
	    td.addRefDoc(subDoc);

	    // Flushing makes buffered bytes reach the file before it is reopened for reading as
	    // content.
	    outputStreamSub.flush();

	    // The cast relies on setTemp having produced a TempFileOutputHandler.
	    content = DataHandlerBuilder.get()
		    .setTemp(((TempFileOutputHandler) contentTemp).getFile())
		    .buildInput();

	    // The document is marked signed only when there is at least one evidence entry. Each token
	    // produces its own signer info, tied to the sub-document's id.
	    for (final TimeStampAndCRL tc : t.getTstEvidence()) {
		td.setSigned(true);
		td.addSignerInfo(TSTUtils
			.tstToVol(td, tc.getTimeStampToken(), content, subDoc.getId(), this.sdf));
	    }

	} catch (final Exception e) {
	    throw new ParsingException("Unable to parse file", e);
	} finally {
	    // The container is freed and both temporary handles are closed whether parsing succeeded
	    // or not.
	    if (t != null) {
		t.free();
	    }
	    Util.closeQuietly(content);
	    Util.closeQuietly(contentTemp);
	}

	return td;
    }
}
