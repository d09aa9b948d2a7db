// Stand-in for the signature-validator host: the application's source of detached contents.
package esecurity.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelector {

    /**
     * @return the content of the detached signature being parsed, or null
     */
    InputHandler selectHandler() throws Exception;
}
