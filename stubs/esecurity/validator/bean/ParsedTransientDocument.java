// Stand-in for the signature-validator host: a document read from an input, with the documents it holds.
package esecurity.validator.bean;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.ArrayList;
import java.util.List;

public class ParsedTransientDocument extends TransientDocument {

    private final InputHandler input;
    private final List<TransientDocument> refDocs = new ArrayList<TransientDocument>();

    public ParsedTransientDocument(InputHandler input) {
        this.input = input;
    }

    public InputHandler getInput() {
        return input;
    }

    /**
     * @return the input's name without its path, "" when it has none
     */
    public String getShortName() {
        String name = input.getName();
        if (name == null) {
            return "";
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    public void addRefDoc(TransientDocument doc) {
        refDocs.add(doc);
    }

    public List<TransientDocument> getRefDocs() {
        return refDocs;
    }
}
