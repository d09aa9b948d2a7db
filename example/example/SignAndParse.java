/*
 * Signs the one file named on the command line as a CAdES signature at level T, time-stamped
 * through the TSA URL that LoopbackCA gives, and writes it beside the input with a .p7m suffix. It
 * then parses that file and prints each signer with its time-stamps. Signing must finish and its
 * output handler be closed before the same file is read back for parsing. The exit code is 1 for a
 * bad argument, 0 when the parsed document reports itself signed, and 2 otherwise.
 */
package example;

import esecurity.dts.DTSClient;
import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.bean.SignatureInformation;
import esecurity.validator.parser.utils.ParserUtils;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;

import java.io.File;

import standin.LoopbackCA;
import standin.SoftwareToken;

/**
 * Example: signs a file as CAdES-T with the stand-in token and TSA, writes {@code <file>.p7m},
 * then parses it through the validator host and prints each signer.
 */
public class SignAndParse {

    public static void main(String[] args) throws Exception {
        // Any count of arguments other than one leaves input null, so the next check rejects a
        // missing argument, extra arguments, a directory and an unreadable path the same way.
        File input = args.length == 1 ? new File(args[0]) : null;
        if (input == null || !input.isFile() || !input.canRead()) {
            System.err.println("error: give one readable file to sign" + (input == null ? "" : ", not " + input));
            System.exit(1);
        }
        LoopbackCA ca = LoopbackCA.get();

        CadesSignatureOptions options = new CadesSignatureOptions();
        options.setToken(SoftwareToken.get());
        options.setAlias("rsa-signer");
        options.setSignatureLevel(SignatureLevel.T);
        // The time-stamp client calls the CA's TSA URL, with SHA-256 named as the time-stamp
        // digest.
        options.setTimeStampOptions(new TimeStampOptions(new DTSClient(ca.getTsaUrl()), null, "SHA-256", true));
        options.setInput(DataHandlerBuilder.get().setTemp(input).buildInput());
        File p7m = new File(input.getPath() + ".p7m");
        // The cast holds because buildOutput returns a TempFileOutputHandler whenever a file was
        // set with setTemp.
        TempFileOutputHandler output = (TempFileOutputHandler) DataHandlerBuilder.get().setTemp(p7m).buildOutput();
        output.setDeleteOnClose(false);
        options.setOutput(output);
        // The finally block closes the output even when signing throws.
        try {
            new CadesSignatureGenerator().sign(options);
        } finally {
            output.close();
        }
        System.out.println("signed: " + p7m);

        // The .p7m file is read back through a new file input with a default NetworkConfig.
        ParsedTransientDocument doc = ParserUtils.parseDoc(DataHandlerBuilder.get().setTemp(p7m).buildInput(), null,
                new NetworkConfig(), Constants.DEFAULT_TIMEZONE, null);
        for (SignatureInformation signer : doc.getSignerInfo()) {
            // The verified flag printed here is the negation of isCorrupted.
            System.out.println("signer: " + signer.getSignerName() + ", verified: " + !signer.isCorrupted());
            for (SignatureInformation tst : signer.getTimeStampTokens()) {
                System.out.println("  time-stamp: " + tst.getSignatureDate() + " by " + tst.getSignerName());
            }
        }
        System.exit(doc.isSigned() ? 0 : 2);
    }
}
