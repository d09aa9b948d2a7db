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
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.util.m7m.SimpleMimeReader;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

/**
 * <p>
 * Specializzazione di un parser per file MIME/M7M.
 * </p>
 * <p>
 * Il file MIME/M7M e' un formato di busta che incapsula sia il contenuto che la firma lega TimeStamp Token. <br>
 * Il parser deve inizialmente leggere il file M7M di input. Il formato contiene una struttura MIME che provvede la divisione in due
 * parti il contenuto e la sua firma (TimeStamp Response). Se le parti non sono riconoscibili tramite la struttura multipart si
 * attiva un criterio di parsing dei sottocontenuti MIME utilizzando l'utility {@link SimpleMimeReader}, che si disinteressa in
 * quale ordine si presentino le parti MIME (contenuto e firma). Il risultato del parsing fornisce il contenuto e la firma che
 * possono essere usati per successive verifiche.
 * </p>
 */
public class M7MParser extends SignatureParser {

    private DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    /**
     * Costruttore
     */
    public M7MParser(final SignatureParserBuilder builder) {
	super(builder);
	sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
    }

    @Override
    public ParsedTransientDocument parse(final InputHandler theoriginal, final EventHandlerSelector eventSelector,
	    NetworkConfig netConfig, final TimeZone timeZone, File tmpDir) throws ParsingException {
	ParsedTransientDocument td = new ParsedTransientDocument(theoriginal);
	if (timeZone != null) {
	    sdf.setTimeZone(timeZone);
	}
	try {

	    MimeBodyPart mbp = new MimeBodyPart(theoriginal.getInputAsNewStream());
	    MimePartDataSource mpds = new MimePartDataSource(mbp);
	    MimeMultipart mpd = new MimeMultipart(mpds);

	    final int UNKNOWN = -1;
	    int timestampRespIndex = UNKNOWN;
	    int contentIndex = UNKNOWN;
	    for (int i = 0; i < mpd.getCount(); i++) {
		if (mpd.getBodyPart(i).getContentType().startsWith("time-stamp response")) {
		    timestampRespIndex = i;
		} else if (mpd.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
		    timestampRespIndex = i;
		} else {
		    contentIndex = i;
		}
	    }

	    byte[] timestampResp = null;
	    InputHandler content = null;
	    if (timestampRespIndex == UNKNOWN && contentIndex != UNKNOWN
		    || contentIndex == UNKNOWN && timestampRespIndex != UNKNOWN) {

		// Il file ha una struttura sbagliata con il contenuto e la
		// firma tst che non sono specificati secondo il boundary, ma
		// attraverso la Description e il tipo del contenuto.
		// Quindi ignoro l'errato boundary e lo riparso in modo diverso

		SimpleMimeReader simpleReader = new SimpleMimeReader(theoriginal.getInputAsNewStream());
		while (simpleReader.nextPart()) {
		    if (simpleReader.getDescription() != null
			    && simpleReader.getDescription().toLowerCase().contains("time-stamp response")) {
			timestampResp = simpleReader.getPartDataAsBytes();
		    } else if (simpleReader.getPartType() != null
			    && simpleReader.getPartType().startsWith("application/timestamp")) {
			timestampResp = simpleReader.getPartDataAsBytes();
		    } else {
			if (simpleReader.getPartType() != null
				&& simpleReader.getPartType().startsWith("application/pkcs7-mime")) {
			    // Considero il file il contenuto binario
			}
			content = DataHandlerBuilder.get()
				.setBytes(simpleReader.getPartDataAsBytes())
				.setName("sub_content")
				.buildInput();
		    }
		    if ((timestampResp != null) && (content != null)) {
			break;
		    }
		}

	    } else {

		timestampResp = Util.getBytesFromInputStream(mpd.getBodyPart(timestampRespIndex).getInputStream());
		content = DataHandlerBuilder.get()
			.setInputStream(mpd.getBodyPart(contentIndex).getInputStream())
			.setName("sub_content")
			.buildInput();
	    }
	    if (timestampResp == null || content == null) {
		throw new ParsingException("La busta M7M e' corrotta o illeggibile",
			new Exception("Possibile Boundary non corretto"));
	    }

	    td.setSigned(true);
	    TransientDocument subDoc = ParserUtils
		    .parseDoc(content, eventSelector, netConfig, sdf.getTimeZone(), tmpDir);
	    td.addRefDoc(subDoc);
	    td.addSignerInfo(TSTUtils.tstToVol(td, timestampResp, content, subDoc.getId(), sdf));

	} catch (Exception e) {
	    throw new ParsingException("Unable to parse file", e);
	} finally {
	    theoriginal.close();
	}
	return td;
    }

}
