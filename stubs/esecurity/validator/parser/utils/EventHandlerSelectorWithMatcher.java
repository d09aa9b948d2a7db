// Stand-in for the signature-validator host: a source of detached contents that tests its candidates.
package esecurity.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelectorWithMatcher extends EventHandlerSelector {

    /**
     * @param matcher tells whether a candidate is the signed content
     * @param envelopeName the name of the signature
     * @return the candidate chosen, or null
     */
    InputHandler selectHandler(FileSignatureMatcher matcher, String envelopeName) throws Exception;
}
