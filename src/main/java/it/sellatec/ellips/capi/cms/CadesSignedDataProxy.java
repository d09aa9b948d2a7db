/*
 * Wraps either a streaming CMS parser or fully loaded CMS signed data and gives one read interface
 * over both: each accessor uses the parser when one was given and the signed data otherwise.
 * Embedded certificates, CRLs and OCSP responses are converted from Bouncy Castle holders or ASN.1
 * sequences into JCA certificates, CRL wrappers and OCSP response objects, with an empty list when
 * the structure holds none. Per-signer methods pick a signer by its position in the signer store's
 * collection and turn failures into CapiException codes.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class CadesSignedDataProxy {
	/*
	 * Streaming CMS parser, used when the proxy wraps a parser.
	 */
	private CMSSignedDataParser parser = null;
	
	/*
	 * Fully loaded CMS signed data, used when the proxy wraps signed data.
	 */
	private CMSSignedData signedData = null;
	
	/**
	 * Only the parser is set, so every accessor takes the parser branch.
	 */
	public CadesSignedDataProxy(CMSSignedDataParser parser) {
		this.parser = parser;
	}
	
	/**
	 * Only the signed data is set, so every accessor takes the signed-data branch.
	 */
	public CadesSignedDataProxy(CMSSignedData signedData) {
		this.signedData = signedData;
	}

	
	public CMSSignedDataParser getParser() {
		return parser;
	}

	
	public CMSSignedData getSignedData() {
		return signedData;
	}
	
	
	/**
	 * Both branches return the signer store; on the parser path Bouncy Castle must read past the
	 * signed content to reach the signer infos, which is why only this path can throw
	 * CMSException.
	 */
	public SignerInformationStore getSignerInfos () throws CMSException{
		SignerInformationStore siStore  = null;
		
		if (parser != null) {
			siStore = parser.getSignerInfos();
		} else {
			siStore = signedData.getSignerInfos();
		}
		
		return siStore;
	}
	

	


	/** Return the signed data certificates list */

	public LinkedList<X509Certificate> getCertificates() throws CMSException, CertificateException {

		LinkedList<X509Certificate> certsList = new LinkedList<X509Certificate>();
			
		Collection<?> certificates = null;
		
		if (parser != null) {
			// A null selector makes getMatches return every entry in the store.
			certificates = parser.getCertificates().getMatches(null);
		} else {
			certificates = signedData.getCertificates().getMatches(null);
		}
		
		// With no certificates the method returns at once with an empty list, skipping the cast
		// below.
		if (certificates.isEmpty()) {
			return certsList;
		}
		
		// The cast relies on the certificate store holding X509CertificateHolder entries; each one
		// is converted to a JCA certificate through the Bouncy Castle provider.
		@SuppressWarnings("unchecked")
		LinkedList<X509CertificateHolder> bcCerts = new LinkedList<X509CertificateHolder>(
				(Collection<X509CertificateHolder>) certificates);
		
		for (X509CertificateHolder bcCert : bcCerts) {
			X509Certificate x509Cert = new JcaX509CertificateConverter().setProvider(
					ProvUtils.bcProvider).getCertificate(bcCert);

			certsList.add(x509Cert);
		}
		
		return certsList;
	}
	
	
	/**
	 * Return the signed data CRLs list
	 */
	public LinkedList<CRL> getCRLS() throws CapiException, CRLException,
			CMSException {
		LinkedList<CRL> crlList = new LinkedList<CRL>();
		Collection<?> crls = null;
		
		if (parser != null) {
			crls = parser.getCRLs().getMatches(null);
		} else {
			crls = signedData.getCRLs().getMatches(null);
		}

		if (crls.isEmpty()) {
			return crlList;
		}
		
		@SuppressWarnings("unchecked")
		LinkedList<X509CRLHolder> bcCrlsList = new LinkedList<X509CRLHolder>((Collection<X509CRLHolder>) crls);
		
		for (X509CRLHolder bcX509Crl : bcCrlsList) {
			X509CRL x509Crl = new JcaX509CRLConverter().setProvider(ProvUtils.bcProvider).getCRL(bcX509Crl);

			// The CRL wrapper is built from the DER encoding of the converted X509CRL, not from
			// the holder itself.
			crlList.add(new CRL(x509Crl.getEncoded()));
		}
		
		return crlList;
	}
	
	
	/**
	 * Return the signed data basic OCSP certificate status list
	 */
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses()
			throws CMSException, CRLException {
		LinkedList<BasicOCSPResp> ocspList = new LinkedList<BasicOCSPResp>();
		Collection<?> ocsp = null;

		if (parser != null) {
			// Basic OCSP responses sit in the other-revocation-info store under the basic OCSP
			// identifier, so only those entries are returned here.
			ocsp = parser.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic)
					.getMatches(null);
		} else {
			ocsp = signedData.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic)
					.getMatches(null);
		}
		

		if (ocsp.isEmpty()) {
			return ocspList;
		}

		@SuppressWarnings("unchecked")
		LinkedList<ASN1Sequence> ocspEncoded = new LinkedList<ASN1Sequence>((Collection<ASN1Sequence>) ocsp);
		
		// Each entry is an ASN.1 sequence that is parsed as a BasicOCSPResponse and then wrapped
		// for the cert.ocsp API.
		for (ASN1Sequence ocspEnc : ocspEncoded) {
			BasicOCSPResponse basicOcspResp = BasicOCSPResponse.getInstance(ocspEnc);
			BasicOCSPResp basicOcsp = new BasicOCSPResp(basicOcspResp);

			ocspList.add(basicOcsp);
		}

		return ocspList;
	}
	
	
	/** 
	 * Return the signed data OCSP certificate status list
	 */

	public LinkedList<OCSPResp> getOCSPResponses() throws CMSException,
			CRLException {
		LinkedList<OCSPResp> ocspList = new LinkedList<OCSPResp>();
		Collection<?> ocsp = null;
		
		if (parser != null) {
			// Full OCSP responses are kept under a different identifier than the basic ones, so
			// this list and getBasicOCSPResponses never overlap.
			ocsp = parser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		} else {
			ocsp = signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		}

		if (ocsp.isEmpty()) {
			return ocspList;
		}
		
		@SuppressWarnings("unchecked")
		LinkedList<ASN1Sequence> ocspEncoded = new LinkedList<ASN1Sequence>((Collection<ASN1Sequence>) ocsp);
		
		for (ASN1Sequence ocspEnc : ocspEncoded) {
			OCSPResponse ocspResp = OCSPResponse.getInstance(ocspEnc);
			OCSPResp ocspResponse = new OCSPResp(ocspResp);
			
			ocspList.add(ocspResponse);
		}
		
		return ocspList;

	}
	
	
	/**
	 * Get raw signature value of signer
	 * @throws CapiException 
	 */

	public byte[] getRawSignature(int currentSigner) throws CapiException {
		byte[] encoded = null;
		
		try {
			Collection<?> c = getSignerInfos().getSigners();
			Vector<?> v = new Vector<Object>(c);
			
			// Valid indexes run from 0 to size minus 1; with 2 signers, index 2 or -1 fails with
			// code 50010.
			if (currentSigner < 0 || currentSigner >= v.size()) {
				throw new CapiException("Wrong signer index", 50010);
			}
			
			// DER is the default encoding for the returned SignerInfo.
			String signEncoding = ASN1Encoding.DER;
			
			// This branch is taken when the signed attributes, encoded as they were read, differ
			// from their DER re-encoding, which means the received bytes are not in DER order.
			if (((SignerInformation)v.elementAt(currentSigner)) != null 
				&& ((SignerInformation)v.elementAt(currentSigner)).toASN1Structure() != null 
				&& ((SignerInformation)v.elementAt(currentSigner)).toASN1Structure().getAuthenticatedAttributes() != null
				&& !Arrays.equals(((SignerInformation)v.elementAt(currentSigner)).toASN1Structure().getAuthenticatedAttributes().getEncoded(), ((SignerInformation)v.elementAt(currentSigner)).toASN1Structure().getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER))
				){
				// DL encoding keeps the signed attributes in their received byte order instead of
				// the sorted DER order, so the bytes the signature was computed over stay
				// unchanged.
				signEncoding = ASN1Encoding.DL;
				SignerInfo si = ((SignerInformation)v.elementAt(currentSigner)).toASN1Structure();
				// The SignerInfo is rebuilt field by field in its ASN.1 order, and the attribute
				// sets are added with implicit tags [0] and [1], the same as in the original
				// structure.
				ASN1EncodableVector signer = new ASN1EncodableVector(7);
	
				signer.add(si.getVersion());
				signer.add(si.getSID());
				signer.add(si.getDigestAlgorithm());
	
				if (si.getAuthenticatedAttributes() != null)
				{
					signer.add(new DLTaggedObject(false, 0, si.getAuthenticatedAttributes()));
				}
	
				signer.add(si.getDigestEncryptionAlgorithm());
				signer.add(si.getEncryptedDigest());
	
				if (si.getUnauthenticatedAttributes() != null) {					
					signer.add(new DLTaggedObject(false, 1, si.getUnauthenticatedAttributes()));
				}
				
				encoded = new DLSequence(signer).getEncoded(signEncoding);
			} else {
				// If the signed attributes are already DER, or there are none, the whole
				// SignerInfo is encoded directly as DER.
				encoded = ((SignerInformation)v.elementAt(currentSigner)).toASN1Structure().getEncoded(signEncoding);
			}
			
		
		} catch (CapiException es) {
			// Rethrowing keeps the index error's code 50010; every other failure is reported as
			// 50023.
			throw es;
		} catch (Exception e) {
			throw new CapiException("Cannot get signature value", 50023);
		}

		return encoded;
	}
	
	
	/**
	 * Get signing date if declared
	 * @throws CapiException 
	 */
	public Date getSigningTime(int currentSigner) throws CapiException {
		// Stays null when the signer has no signed attributes or no signing-time attribute.
		Date signingTime = null;
		
		try {
			SignerInformationStore siStore = null;
			
			if (parser != null) {
				siStore = parser.getSignerInfos();	
			}else {
				siStore = signedData.getSignerInfos();
			}
	
			Collection<?> c = siStore.getSigners();
			Vector<?> v = new Vector<Object>(c);
			
			if (currentSigner < 0 || currentSigner >= v.size()) {
				throw new CapiException("Wrong signer index", 50010);
			}
			
			SignerInformation si = (SignerInformation) v.elementAt(currentSigner);	
			AttributeTable sAttr =  si.getSignedAttributes();
			if  (sAttr != null) {
				Attribute signingTimeAttr = sAttr.get(CMSAttributes.signingTime);
				if (signingTimeAttr!=null){
					// Only the first attribute value is read; Time accepts both UTCTime and
					// GeneralizedTime.
					Time signTime = Time.getInstance(signingTimeAttr.getAttrValues().getObjectAt(0).toASN1Primitive());
					signingTime =  signTime.getDate();
				}
			}
			
		} catch (CapiException es) {
			throw es;
		} catch (Exception e) {
			throw new CapiException("Cannot get signature value", 50023);
		}

		return signingTime;
	}
	
	
	/**
	 * Obtain signers number
	 */
	public int getNumberOfSigners() {
		// -1 is returned when the parser cannot deliver its signer infos, because that
		// CMSException is swallowed below.
		int numberOfSigners = -1;
		SignerInformationStore siStore	= null;
		
		if (parser != null) {
			try {
				siStore = parser.getSignerInfos();
			} catch (CMSException ce) {
				//NOP
			}
		}else {
			siStore = signedData.getSignerInfos();
		}
		
		if (siStore != null) {
			if (siStore.getSigners() != null){
				numberOfSigners = siStore.getSigners().size();
			}
		}
		
		return numberOfSigners;
	}
	
	
	
}
