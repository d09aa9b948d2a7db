/*
 * Builds a ContentSigner for an RSA key that checks each signature before returning it. The
 * returned signer copies every byte written to the underlying JCA signer into a shared buffer.
 * getSignature then verifies the signature over that buffer with a public key rebuilt from the CRT
 * private key's modulus and public exponent. A mismatch, or any error during the check, raises
 * CapiError 50040. As with any ContentSigner, all data must go through getOutputStream before
 * getSignature is called.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds RSA content signers whose every signature is verified against the public key before it
 * is handed back.
 */
public class VerRsContentSignerBuilder {

    private final String signatureAlgorithm;
    /**
     * Used only to build the signing signer; rebuilding the public key and verifying always use
     * ProvUtils.bcProvider whatever is set here.
     */
    private Provider provider = ProvUtils.bcProvider;

    public VerRsContentSignerBuilder(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public VerRsContentSignerBuilder setProvider(Provider provider) {
        this.provider = provider;
        return this;
    }

    /**
     * @param privateKey an RSA private CRT key
     * @return the content signer; a signature that does not verify raises a CapiError (50040)
     * @throws OperatorCreationException when the key is not an RSA CRT key or the algorithm is unknown
     */
    public ContentSigner build(PrivateKey privateKey) throws OperatorCreationException {
        // Only a CRT key exposes the public exponent needed to rebuild the public key, so any
        // other key is rejected before a signer is built.
        if (!(privateKey instanceof RSAPrivateCrtKey)) {
            throw new OperatorCreationException("RSA public key cannot be derived from the private key");
        }
        final ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(privateKey);
        final PublicKey publicKey;
        try {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            // The public key is just the pair (modulus, public exponent), e.g. a CRT key with
            // exponent 65537 yields the public key (n, 65537).
            publicKey = KeyFactory.getInstance("RSA", ProvUtils.bcProvider).generatePublic(
                    new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent()));
        } catch (Exception e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
        // One buffer behind every stream this signer hands out; it holds all bytes written since
        // the last getSignature, which empties it.
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return signer.getAlgorithmIdentifier();
            }

            public OutputStream getOutputStream() {
                final OutputStream out = signer.getOutputStream();
                return new OutputStream() {
                    // Each byte goes to the real signer and to the buffer, so the later check runs
                    // over exactly the signed bytes.
                    public void write(int b) throws IOException {
                        out.write(b);
                        data.write(b);
                    }

                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                        data.write(b, off, len);
                    }
                };
            }

            public byte[] getSignature() {
                byte[] signature = signer.getSignature();
                try {
                    Signature verifier = Signature.getInstance(signatureAlgorithm, ProvUtils.bcProvider);
                    verifier.initVerify(publicKey);
                    verifier.update(data.toByteArray());
                    if (verifier.verify(signature)) {
                        return signature;
                    }
                } catch (Exception e) {
                    throw new CapiError(new CapiException("Signature verification failed: " + e.getMessage(), 50040, e));
                } finally {
                    // Runs on success and failure alike, so the next signature starts from an
                    // empty buffer.
                    data.reset();
                }
                // Reached only when verify returned false, since errors were already turned into a
                // CapiError above.
                throw new CapiError(new CapiException("Signature verification failed", 50040));
            }
        };
    }
}
