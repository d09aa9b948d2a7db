// Stand-in for the signature-validator host: CRLs found in a document.
package esecurity.validator.parser.utils;

import esecurity.validator.bean.RefCrl;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

public class CRLUtils {

    /**
     * Adds a reference to the CRL (id: SHA-256 hex of its encoding).
     * @param certs the document's certificates; this stand-in does not link the CRL to its issuer
     */
    public static void addRefCrl(List<RefCrl> crls, CRL crl, LinkedList<Certificate> certs)
            throws IOException, NoSuchAlgorithmException {
        RefCrl ref = new RefCrl();
        ref.setId(Utils.calculateDigest(new ByteArrayInputStream(crl.getEncoded()), Constants.SHA256));
        ref.setContent(crl.getEncoded());
        crls.add(ref);
    }
}
