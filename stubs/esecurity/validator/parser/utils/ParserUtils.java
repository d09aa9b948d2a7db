// Stand-in for the signature-validator host: hands a document to the parser plug-ins.
package esecurity.validator.parser.utils;

import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.parser.SignatureParser;
import esecurity.validator.parser.SignatureParserBuilder;
import esecurity.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.TimeZone;

public class ParserUtils {

    /**
     * Parses the document with the first builder, found through ServiceLoader and tried by
     * ascending {@link ParserBuilderOrder}, that answers for it.
     * @return the parsed document; a plain unsigned one when no builder answers
     */
    public static ParsedTransientDocument parseDoc(InputHandler content, EventHandlerSelector selector,
            NetworkConfig networkConfig, TimeZone tmz, File tmpDir) throws ParsingException {
        List<SignatureParserBuilder> builders = new ArrayList<SignatureParserBuilder>();
        for (SignatureParserBuilder b : ServiceLoader.load(SignatureParserBuilder.class)) {
            builders.add(b);
        }
        builders.sort(Comparator.comparingInt(b -> {
            ParserBuilderOrder order = b.getClass().getAnnotation(ParserBuilderOrder.class);
            return order == null ? Integer.MAX_VALUE : order.order();
        }));
        for (SignatureParserBuilder b : builders) {
            SignatureParser parser = b.build(content);
            if (parser != null) {
                return parser.parse(content, selector, networkConfig, tmz, tmpDir);
            }
        }
        return new ParsedTransientDocument(content);
    }
}
