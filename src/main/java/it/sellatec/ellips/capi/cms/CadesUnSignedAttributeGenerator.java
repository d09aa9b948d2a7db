/*
 * Supplies the unsigned attributes of a CAdES signer to Bouncy Castle during signing. From the
 * signature value it can request a time-stamp token from the configured TSA client and return it
 * as a signature-time-stamp attribute. For levels ordered after T, or when the chain is to be
 * included, it resolves certificates, CRLs and OCSP responses for the signer and TSA certificates
 * and adds them to the shared CadesSignedDataBuilder instead of the attribute table. Checked
 * failures are logged and rethrown as CMSAttributeTableGenerationException.
 */
package it.sellatec.ellips.capi.cms;

import esecurity.dts.TimeStampToken;
import esecurity.dts.util.ApiGeneralException;
import esecurity.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;

public class CadesUnSignedAttributeGenerator implements CMSAttributeTableGenerator {
	
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private final CadesSignatureOptions options;
	
	private final LTResourceResolver resolver;

	/**
	 * The builder receives the resolved validation data as a side effect of getAttributes, so it
	 * must be the builder that produces the signed data being generated.
	 */
	private final CadesSignedDataBuilder store;

	private final X509Certificate signerCertificate;

	/**
	 * When true, the "encryptedDigest" parameter is expected to hold a whole encoded SignerInfo,
	 * from which the raw signature value is taken.
	 */
	private final boolean parseDigest;
	
	
	public CadesUnSignedAttributeGenerator(final LTResourceResolver resolver, CadesSignatureOptions options,
			final CadesSignedDataBuilder store, final X509Certificate cert, boolean parseDigest) {
		
		this.options = options;
		this.resolver = resolver;
		this.store = store;
		this.signerCertificate = cert;
		this.parseDigest = parseDigest;
	}
	
	@SuppressWarnings("rawtypes")
	public AttributeTable getAttributes(final Map parameters) throws CMSAttributeTableGenerationException {
		ASN1EncodableVector attributeSet = new ASN1EncodableVector();
		try {
			// Bouncy Castle passes the signature value under this key; it is the input that gets
			// time-stamped.
			byte[] encryptedDigestBytes = (byte[])parameters.get("encryptedDigest");
			
			if (parseDigest) {
				// If parsing fails the bytes are used unchanged, so a plain signature value still
				// works with parseDigest set.
				try {
					SignerInfo si = SignerInfo.getInstance((ASN1Sequence) ASN1Sequence.fromByteArray(encryptedDigestBytes));
					encryptedDigestBytes = si.getEncryptedDigest().getOctets();
					
				} catch (Throwable exc) {
					//Nop
				}
			}
					
			// BES without chain resolution adds nothing, so the method returns a null table.
			if (options.getSignatureLevel() == SignatureLevel.BES && !options.isResolveCertificateChainResources()) { //BES
				//nop
			} else { //Time Stamp is required
				// A TSA client is mandatory here unless chain resolution was requested, in which
				// case signing can go on without a time stamp.
				if ((options.getTimeStampOptions() == null || options.getTimeStampOptions().getTSAClient() == null) && !options.isResolveCertificateChainResources()) {
					logger.error("Unable to generate unsigned attribute Time Stamp options is required ");
					throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute Time Stamp options is required");
				}
				
				// Stays null when chain resolution runs without a TSA client; the validation data
				// is then resolved at the current time.
				TimeStampToken signatureTS = null;
				
				if (options.getTimeStampOptions() != null && options.getTimeStampOptions().getTSAClient() != null) {
					
					logger.debug("Signature TimeStampToken adding..");
					signatureTS = generateTimeStamp(encryptedDigestBytes, options.getTimeStampOptions());
					attributeSet.add(getTSUnsignedAttribute(signatureTS.toByteArray(false, true)));
					logger.debug("Signature TimeStampToken adding OK");
				}
				
				// Validation data goes into the builder store, not into the attribute table. It is
				// resolved at the time-stamp date, or at the current time when there is none.
				if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0 || options.isIncludeCertificateChain()) {
					CadesUnSignedAttributeGenerator.addValidationData(store, signerCertificate, resolver, signatureTS);
				}
			}
		} catch (ApiGeneralException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
			
		} catch (CapiException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
		} catch (IOException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
		} catch (CMSException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
		} catch (CRLException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
		} catch (CertificateException e) {
			logger.error("Unable to generate unsigned attribute: " + e.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + e.getMessage());
		}
		
		// A null table, not an empty one, tells the caller that there are no unsigned attributes
		// to add.
		if (attributeSet.size() == 0)
			return null;
		else
			return new AttributeTable(attributeSet);
	}
	
	/**
	 * Streams the signature bytes to TimeStampGenerator and parses the returned response bytes as
	 * a token; the input stream is closed even if the request fails.
	 */
	public static TimeStampToken generateTimeStamp(byte[] signature, TimeStampOptions tsOptions) throws CapiException {
		byte[] timeStampBytes = null;
		ByteArrayInputStream input = null;
		try {
			input = new ByteArrayInputStream(signature);
			timeStampBytes = TimeStampGenerator.timestamp(tsOptions, input);
		} finally {
			Util.closeQuietly(input);
		}
		return new TimeStampToken(timeStampBytes);
	}
	
	static void addValidationData(final CadesSignedDataBuilder store, final X509Certificate cert, final LTResourceResolver resolver, TimeStampToken token)  throws CMSException, CRLException, CapiException, CertificateException, IOException {
		// Resources are resolved for both the signer certificate and the TSA certificate, each at
		// the time-stamp date. Without a token, only the signer certificate's, at the current time.
		addResourceData(store, resolver, cert, token == null ? new Date() : token.getDate());
		if (token != null)
			addResourceData(store, resolver, token.getTSACert().getInternalCert(), token.getDate());
	}
	
	/**
	 * Whatever the resolver returns for the certificate at the given date is appended to the
	 * builder: certificates, CRLs, and OCSP responses as basic OCSP responses.
	 */
	private static void addResourceData(final CadesSignedDataBuilder store, final LTResourceResolver resolver, final X509Certificate cert, final Date signingTime) throws CMSException, CRLException, CapiException, CertificateException, IOException {
		LTResource resource = resolver.resolve(new Certificate(cert), signingTime);
		for (Certificate c : resource.getCerts()) {
			store.addExtraCertificate(c.getInternalCert());
		}
		for (CRL crl : resource.getCrls()) {
			store.addExtraCrl(crl);
		}	
		for (OCSPResponse r : resource.getOcsps()) {
			store.addExtraBasicOcspResponse(r.getBasicOcspResponse());
		}
	}
	
	/**
	 * Parses the token bytes as a CMS ContentInfo and wraps it, as the only value of the set, in a
	 * signature-time-stamp-token attribute; any parse error becomes code 50040.
	 */
	public static Attribute getTSUnsignedAttribute(byte[] tst) throws CapiException {
		Attribute attribute = null;
		
		try {
			ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(tst));
			ContentInfo contentInfo = ContentInfo.getInstance(stream.readObject());
			attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(contentInfo));
		} catch(Exception exception) {
			logger.error(exception.getMessage(), exception);
			throw new CapiException("Error adding signature Time Stamp Token" , 50040);
		}
		return attribute;
	}
}
