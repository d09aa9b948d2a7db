// Stand-in for the signature-validator host: a parser plug-in.
package esecurity.validator.parser;

import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

public abstract class SignatureParser {

    private final SignatureParserBuilder builder;

    protected SignatureParser(SignatureParserBuilder builder) {
        this.builder = builder;
    }

    /**
     * Parses a document, and the documents it holds through
     * {@link esecurity.validator.parser.utils.ParserUtils#parseDoc}.
     * @param selector asked for the content of a detached signature, may be null
     * @param tmz the time zone of the dates, null for the parser's default
     * @param tmpDir the directory of temporary files, null for the default one
     */
    public abstract ParsedTransientDocument parse(InputHandler input, EventHandlerSelector selector,
            NetworkConfig networkConfig, TimeZone tmz, File tmpDir) throws ParsingException;
}
