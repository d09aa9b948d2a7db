/*
 * Builds a CAdES complete-revocation-references value for one certificate from its revocation
 * data. The constructor resolves the certificate's revocation resources as of the current time and
 * keeps the first CRL and the first OCSP response. build then reads only those two fields, so
 * repeated calls give the same structure: one CRL reference paired with one OCSP reference.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.signature.DefaultLTResourceResolver;
import it.sellatec.ellips.capi.signature.LTResource;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;

public class CompleteRevocationReferenceBuilder {
	
	/**
	 * Set once by the constructor; build hashes its full DER encoding and reads its issuer,
	 * thisUpdate and optional cRLNumber extension.
	 */
	private X509CRL crl;
	/**
	 * Set once by the constructor; build hashes its encoding and reads its responder ID and
	 * producedAt time.
	 */
	private BasicOCSPResp basicOcspResp;
	
	/**
	 * Resolves the certificate's CRL and OCSP response (the first of each).
	 */
	public CompleteRevocationReferenceBuilder(Certificate cert) throws CapiException, CRLException, IOException {
		// The resolver is asked for data valid at the current instant. The get(0) calls below
		// require at least one CRL and one OCSP response to come back, otherwise indexing the
		// lists fails.
		LTResource resource = new DefaultLTResourceResolver(false).resolve(cert, new Date());
		crl = resource.getCrls().get(0).getInternalCRL();
		basicOcspResp = resource.getOcsps().get(0).getBasicOcspResponse();
	}
	
	/**
	 * Builds one CrlOcspRef that pairs one CRL reference with one OCSP reference. Both are
	 * identified by a SHA-1 hash of their full encoding, taken from the fields the constructor
	 * resolved.
	 */
	public CompleteRevocationRefs build() throws NoSuchAlgorithmException, CRLException, OCSPException, IOException {
		ASN1UTCTime t;
		OtherHash h;
		CrlValidatedID crlValidatedId[] = new CrlValidatedID[1];
		CrlIdentifier crlIdentifier;
		
		// The digest is looked up by the SHA-1 object identifier string through the Bouncy Castle
		// provider. The hash covers the whole encoded CRL, not just its signature.
		MessageDigest messageDigest = MessageDigest.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), ProvUtils.bcProvider);
		h = new OtherHash(messageDigest.digest(crl.getEncoded()));

		// getExtensionValue returns the extension's OCTET STRING wrapper, so the value is
		// unwrapped twice: first to the inner octets, then to the DER INTEGER holding the CRL
		// number. Without the extension, the identifier carries only the issuer and the issue
		// time.
		if (crl.getExtensionValue(Extension.cRLNumber.getId())!=null) {
			BigInteger crlNumber = ASN1Integer.getInstance(ASN1OctetString.getInstance(crl.getExtensionValue(Extension.cRLNumber.getId())).getOctets()).getPositiveValue();
			t = new ASN1UTCTime(crl.getThisUpdate());
			crlIdentifier = new CrlIdentifier(X500Name.getInstance(
					crl.getIssuerX500Principal().getEncoded()), t, crlNumber);
		}
		else {

			t = new ASN1UTCTime(crl.getThisUpdate());
			crlIdentifier = new CrlIdentifier(X500Name.getInstance(
					crl.getIssuerX500Principal().getEncoded()),t);
		}
		crlValidatedId[0] = new CrlValidatedID(h, crlIdentifier);
		
		CrlListID crlListId = new CrlListID(crlValidatedId);
		
		OcspResponsesID[] ocspValidatedIDs = new OcspResponsesID[1];
		OcspIdentifier ocspIdentifier;
		OtherHash ocspHash;
		
		// A second digest instance hashes the encoded basic OCSP response.
		MessageDigest digester = MessageDigest.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), ProvUtils.bcProvider);        
		ocspHash = new OtherHash(digester.digest(basicOcspResp.getEncoded()));
		
		// The responder ID, as the response holds it, and producedAt as GeneralizedTime identify
		// the response alongside its hash.
		ocspIdentifier = new OcspIdentifier(basicOcspResp.getResponderId().toASN1Primitive(), 
				new ASN1GeneralizedTime(basicOcspResp.getProducedAt()));
		ocspValidatedIDs[0] = new OcspResponsesID(ocspIdentifier, ocspHash);
		
		OcspListID ocspListId = new OcspListID(ocspValidatedIDs);
		
		CrlOcspRef[] crlOcspRefs = new CrlOcspRef[1];
		
		// The third argument is null, so no other revocation references are included, and the
		// result wraps this single pair.
		crlOcspRefs[0] = new CrlOcspRef(crlListId, ocspListId, null);
		
		return new CompleteRevocationRefs(crlOcspRefs);
	}
}
