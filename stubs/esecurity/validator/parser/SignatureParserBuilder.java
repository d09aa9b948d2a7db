// Stand-in for the signature-validator host: makes a parser plug-in for the documents it knows.
package esecurity.validator.parser;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Registered in META-INF/services and ordered by
 * {@link esecurity.validator.parser.annotations.ParserBuilderOrder}.
 */
public abstract class SignatureParserBuilder {

    /**
     * @return a parser for the input, null when the input is not of this builder's format
     */
    public abstract SignatureParser build(InputHandler input);
}
