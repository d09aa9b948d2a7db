package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jcajce.io.OutputStreamFactory;

/**
 * A signer together with the content it signs.
 */
public class CapiSignerInformation extends SignerInformation {

    private final CMSTypedData content;

    public CapiSignerInformation(SignerInformation base, CMSTypedData content) {
        super(base);
        this.content = content;
    }

    /**
     * @return the digest of the content: the one computed while the content was parsed, else
     *         the digest of the carried content, null when there is none
     * @throws CMSException when the content cannot be digested
     */
    public byte[] getCalculatedContentDigest() throws CMSException {
        try {
            return getContentDigest();
        } catch (IllegalStateException e) {
            // not computed while parsing: digest the content below
        }
        if (content == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(getDigestAlgOID(), ProvUtils.bcProvider);
            OutputStream out = OutputStreamFactory.createStream(md);
            content.write(out);
            out.close();
            return md.digest();
        } catch (Exception e) {
            throw new CMSException("Cannot digest content: " + e.getMessage(), e);
        }
    }
}
