/*
 * Fills a TransientDocument from a CAdES envelope read through a StreamSignedEnvelope. Every
 * embedded certificate is registered under the SHA-256 digest of its encoding. Each top-level
 * signer then gets a SignatureInformation, built new or, with reuseSR, taken from the document by
 * identical raw signature bytes; it carries the verification outcome, nested counter-signatures
 * and the signature timestamp token, and is linked to the original document. The envelope's CRLs
 * and OCSP responses are added last. CRL attribution uses the envelope certificates plus every
 * certificate already on the document, so certificates are collected before CRLs are processed.
 */
package it.sellatec.ellips.capi.cms.parser;

import esecurity.validator.bean.RefCertificate;
import esecurity.validator.bean.RefOcsp;
import esecurity.validator.bean.ReferenceDoc;
import esecurity.validator.bean.SignatureInformation;
import esecurity.validator.bean.TransientDocument;
import esecurity.validator.constants.ContainerFormat;
import esecurity.validator.constants.SignatureFormat;
import esecurity.validator.parser.utils.CRLUtils;
import esecurity.validator.parser.utils.EventHandlerSelector;
import esecurity.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.Arrays;

public class CadesParserHelper {

    /**
     * Parser di buste CAdES che utilizza un {@link StreamSignedEnvelope}
     */
    public static void parseCadesEnvelope(TransientDocument td, TransientDocument theoriginal, StreamSignedEnvelope ssed,
	    EventHandlerSelector eventSelector, DateFormat sdf, boolean reuseSR) throws Exception {

	// Recupero i certificati legali alla busta
	@SuppressWarnings("unchecked")
	LinkedList<X509Certificate> liccert = ssed.getSignedDataProxy().getCertificates();
	// Collects the core Certificate wrappers; after the signer loop it also takes every
	// certificate already on td, and the whole list is handed to CRLUtils.addRefCrl.
	LinkedList<Certificate> caplist = new LinkedList<>();
	for (X509Certificate cc : liccert) {
	    // The reference id is the SHA-256 digest of the certificate's DER encoding, so identical
	    // certificates get identical ids.
	    String refCertId1 = Utils
		    .calculateDigest(new ByteArrayInputStream(cc.getEncoded()), Constants.SHA256);
	    RefCertificate rc1 = new RefCertificate();
	    rc1.setId(refCertId1);
	    rc1.setContent(cc.getEncoded());
	    Certificate cap = new Certificate(cc);
	    rc1.setCapiCertificate(cap);
	    caplist.add(cap);
	    td.addCert(rc1);
	}

	String[] listSigners1 = ssed.listSigners();

	// Recupero i SignatureInformation e i TST presenti dentro la
	// SignerInfo
	if (listSigners1 != null && listSigners1.length > 0) {
	    td.setSigned(true);
	    for (int i = 0; i < listSigners1.length; i++) {

		// Stays true when verification succeeds or cannot run because there is no signer
		// certificate; it decides the verified flag on the ReferenceDoc added below.
		boolean verified = true;
		SignatureInformation si = null;

		// Looks up a previously built info whose raw signature bytes are identical, so a second
		// pass over the same signature can build on the earlier one.
		if (reuseSR) {
		    si = findSignerInfo(td, ssed.getSignedDataProxy().getRawSignature(i));
		}

		if (si == null) {
		    si = new SignatureInformation();
		    si.setSignatureInfo(ssed.getSignedDataProxy().getRawSignature(i));
		    si.setFormat(SignatureFormat.CADES);
		    si.setContainerFormat(ContainerFormat.SELF);
		    si.setContainsGraphometricInfo(false);
		    // The signing time is optional; without it the signature date stays unset.
		    if (ssed.getSignedDataProxy().getSigningTime(i) != null) {
			si.setSignatureDate(sdf.format(ssed.getSignedDataProxy().getSigningTime(i)));
		    }

		    // Without a signer certificate the info gets a placeholder name and no certificate id.
		    // Verification is skipped and the corrupted flag is never set here.
		    Certificate endcert = ssed.getSignerCertificate(i);
		    if (endcert != null) {
			byte[] cer = endcert.getInternalCert().getEncoded();
			si.setSignerName(endcert.getName());
			si.setRefsCertId(Utils.calculateDigest(new ByteArrayInputStream(cer), Constants.SHA256));

			try {
			    ssed.verify(i);
			    si.setCorrupted(false);
			} catch (Exception ex) {
			    si.setCorrupted(true);
			    // A failed verify only clears the verified flag when the computed message digest
			    // does not match. For example, if a certificate check fails while the digest still
			    // matches, the signature is marked corrupted but the document reference stays
			    // verified.
			    verified = ssed.getSignatureVerificationResult(i).isMessageDigestMatchCalculatedValue();
			}
		    } else {
			si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
		    }

		    // Counter-signatures are attached only when the nested envelope lists at least one
		    // signer.
		    CounterSignedEnvelope envsub = ssed.getCounterSignature(i);
		    if (envsub != null) {
			String[] listSublist = envsub.listSigners();
			if (listSublist != null && listSublist.length > 0) {
			    addCounterSignatures(td, envsub, si, sdf);
			}
		    }

		    // The timestamp token is handed the signature value bytes as its input, not the signed
		    // content.
		    byte[] tst = ssed.getSignatureTimeStampToken(i);
		    byte[] sign = ssed.getSignature(i);
		    if (tst != null) {
			si.addTimeStampToken(TSTUtils.tstToVol(td, tst,
				DataHandlerBuilder.get().setBytes(sign).buildInput(), "", sdf));
		    }
		} else {

		    // On the reuse path the signature is only re-verified: counter-signatures and
		    // timestamps are not added again. A successful verify leaves the earlier corrupted
		    // flag unchanged.
		    if (ssed.getSignerCertificate(i) != null) {
			try {
			    ssed.verify(i);

			} catch (Exception ex) {
			    si.setCorrupted(true);
			    verified = ssed.getSignatureVerificationResult(i).isMessageDigestMatchCalculatedValue();
			}
		    }
		}
		// Every signer, new or reused, gets a reference to the original document with the outcome
		// worked out above.
		si.addRefDoc(new ReferenceDoc(theoriginal.getId(), verified));

		td.addSignerInfo(si);

	    }
	}

	// Membership is checked with Certificate.equals, so a wrapper already collected is not added
	// twice.
	for (RefCertificate en : td.getCerts()) {
	    if (!caplist.contains(en.getCapiCertificate())) {
		caplist.add(en.getCapiCertificate());
	    }
	}

	for (CRL crl1 : ssed.getSignedDataProxy().getCRLS()) {
	    CRLUtils.addRefCrl(td.getCrls(), crl1, caplist);
	}

	// Each OCSP response is stored under the SHA-256 digest of its encoded bytes, in the same way
	// as the certificates.
	for (BasicOCSPResp ocsp1 : ssed.getSignedDataProxy().getBasicOCSPResponses()) {
	    byte[] ocspbytes = ocsp1.getEncoded();
	    String refOCSPId = Utils.calculateDigest(new ByteArrayInputStream(ocspbytes), Constants.SHA256);
	    RefOcsp ocspresp = new RefOcsp();
	    ocspresp.setId(refOCSPId);
	    ocspresp.setContent(ocspbytes);
	    td.addOcspresp(ocspresp);
	}
    }

    /**
     * Linear scan with byte-by-byte comparison. It returns the first match, or null when no info
     * has those exact raw signature bytes.
     */
    private static SignatureInformation findSignerInfo(TransientDocument td, byte[] rawSignature) {
	for (SignatureInformation si : td.getSignerInfo()) {
	    if (Arrays.areEqual(si.getSignatureInfo(), rawSignature)) {
		return si;
	    }
	}

	return null;
    }

    /**
     * Aggiunge le informazioni di contro-firma alla lista di contro-firme dell'oggetto {@link SignatureInformation} passato in input.
     * Per ogni {@link SignatureInformation} di controfirma aggiunto, verificare se sia presente una controfirma relativa a tale
     * controfirme. Tali informazioni vengono cercate {@link CounterSignedEnvelope#getCounterSignature(int)}.
     */
    private static void addCounterSignatures(TransientDocument td, CounterSignedEnvelope envsub,
	    SignatureInformation subInfo, DateFormat sdf)
	    throws CapiException, CMSException, IOException, NoSuchAlgorithmException, FileNotFoundException,
	    MalformedURLException, KeyStoreException, UnrecoverableKeyException, KeyManagementException,
	    URISyntaxException {

	// Builds one counter-signature info per signer of envsub and attaches it to subInfo. Recursion
	// follows the nesting of the envelopes, so the info tree has the same depth.
	String[] listSub = envsub.listSigners();

	if (listSub == null) {
	    return;
	}

	for (int i = 0; i < listSub.length; i++) {

	    // Mi ricreo le infos sull'utente
	    SignatureInformation si = new SignatureInformation();
	    si.setSignatureInfo(envsub.getSignedDataProxy().getRawSignature(i));
	    si.setCounterSignature(true);

	    si.setFormat(SignatureFormat.CADES);
	    si.setContainerFormat(ContainerFormat.SELF);
	    si.setContainsGraphometricInfo(false);
	    if (envsub.getSignedDataProxy().getSigningTime(i) != null) {
		si.setSignatureDate(sdf.format(envsub.getSignedDataProxy().getSigningTime(i)));
	    }

	    Certificate endcert = envsub.getSignerCertificate(i);
	    if (endcert != null) {
		// The certificate id is taken from the DER encoding exposed by Certificate itself, and is
		// SHA-256 hashed as for top-level signers.
		byte[] cer = endcert.getDerEncoded();
		si.setSignerName(endcert.getName());

		si.setRefsCertId(Utils.calculateDigest(new ByteArrayInputStream(cer), Constants.SHA256));

		try {
		    envsub.verify(i);
		    si.setCorrupted(false);
		} catch (Exception ex) {
		    // Unlike top-level signers, a failed counter-signature check only marks it corrupted.
		    // Counter-signatures get no document reference.
		    si.setCorrupted(true);
		}
	    } else {
		si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
	    }

	    // Aggiungo al signatureinformation le infos sull'utente presenti
	    // nella controfirma
	    subInfo.addCounterSignaturesInformation(si);

	    // Se c'è una controfirma, allora recurisvamente aggiungo le
	    // informazioni sulle controfirme di quest'ultima
	    CounterSignedEnvelope envsub2 = envsub.getCounterSignature(i);
	    if (envsub2 != null) {
		if (envsub2.listSigners().length > 0) {
		    // The new info becomes the parent, so a counter-signature of a counter-signature is
		    // nested under it rather than under subInfo.
		    addCounterSignatures(td, envsub2, si, sdf);
		}
	    }
	    // The timestamp is processed after the recursion and is checked against this
	    // counter-signature's own signature value.
	    byte[] tst = envsub.getSignatureTimeStampToken(i);
	    byte[] sign = envsub.getSignature(i);
	    if (tst != null) {
		si.addTimeStampToken(TSTUtils.tstToVol(td, tst,
			DataHandlerBuilder.get().setBytes(sign).buildInput(), "", sdf));
	    }
	}
    }
}
