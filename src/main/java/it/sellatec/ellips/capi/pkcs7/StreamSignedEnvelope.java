/*
 * Creates, parses, merges, countersigns and timestamps CMS SignedData envelopes with CAdES signed
 * attributes, using Bouncy Castle and moving the signed content through a temporary file. A
 * signing call reads the content once into dataFile while digesting it. It puts that digest and
 * the signing-certificate hash into the signed attributes and generates a detached SignedData that
 * also carries earlier signers. It can then timestamp the new signature, and it re-parses the
 * result against dataFile into parser. loadCertificatesAndSigners then rebuilds certsVector and
 * the per-signer lists read by the index-based queries. getEncoded writes the envelope from
 * parser's signers, and the state field decides when that is allowed.
 */
package it.sellatec.ellips.capi.pkcs7;

import esecurity.dts.Client;
import esecurity.dts.DTSClient;
import esecurity.dts.TimeStampToken;
import esecurity.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.Base64EncoderOutputStream;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * <p>Title: StreamSignedEnvelope</p>
 * <p>Description: CAdES-BES Signed Envelope handled through streams</p>
 */


public class StreamSignedEnvelope
{
	/**
	 * Static logger shared by all instances; errors are logged here with their stack traces before
	 * they are turned into CapiException codes.
	 */
	private static final Logger 
		logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Envelope modes: IMPLICIT puts the content inside the encoded SignedData, EXPLICIT leaves it
	 * detached. checkParameterRange treats them as an inclusive range, so the two values must stay
	 * consecutive.
	 */
	public static final int IMPLICIT=1,EXPLICIT=2;
	/**
	 * Digest algorithm names taken from SignedEnvelope. SHA256 is the default for digestAlg, is
	 * compared against digestAlg when the signature algorithm is chosen, and is compared against a
	 * signer's digest OID in getSignerDigestAlg.
	 */
	public static final String SHA1=SignedEnvelope.SHA1, SHA256=SignedEnvelope.SHA256;

	/**	 
	 * Creates an empty signed envelope object
	 * @param mode value
	 * @exception CapiException
	 */
	public StreamSignedEnvelope(int mode) throws CapiException
	{
		// Inclusive check against IMPLICIT..EXPLICIT: for example, mode 3 fails with code 1002 and
		// a message naming the range [1 : 2].
		checkParameterRange("mode", mode, IMPLICIT, EXPLICIT);
		
		this.mode=mode;
		// STATE_NULL lets addCertificate and addSigner run; while parser is still null, the signer
		// query methods throw until a signature or a parsed envelope exists.
		state=STATE_NULL;
		parser=null;
		// The digest engines are created once here and reused by each signing call, which resets
		// them before use.
		initDigests();
	}

	
	private void initDigests() throws CapiException
	{
		// Both engines come from the Bouncy Castle provider held by ProvUtils, so their
		// availability does not depend on the default JCA providers; a missing algorithm becomes
		// code 50050.
		try { sha1Digest=MessageDigest.getInstance(Constants.SHA1, ProvUtils.bcProvider); }
		catch (NoSuchAlgorithmException nsaex) {
			logger.error(nsaex.getMessage(), nsaex); throw new CapiException("SHA1 Digest Algorithm not available", 50050);
		}

		try { sha256Digest=MessageDigest.getInstance(Constants.SHA256, ProvUtils.bcProvider); } 
		catch (NoSuchAlgorithmException nsaex) {
			logger.error(nsaex.getMessage(), nsaex); throw new CapiException("SHA256 Digest Algorithm not available", 50050);
		}

	}
	
	/**	
	 * Add a certificate without signature
	 * @param certBuff byte array
	 * @exception CapiException
	 * @return void
	 */
	public void addCertificate(byte[] certBuff) throws CapiException
	{
		// Of the values state takes in this class, only the initial -1 fails this test.
		if((state!=STATE_NULL)&&(state!=STATE_ONE_SIGNATURE_ENCODED)&&
		(state!=STATE_N_SIGNATURES_ENCODED)&&(state!=STATE_ONE_SIGNER_ADDED)) 
			throw new CapiException("Certificate cannot be set", 50040);
	
		// The bytes are parsed through Certificate. X509Certificate equality compares encodings,
		// so adding the same certificate twice keeps one copy. Certificates added here reach the
		// output through getEncoded, through embedCertificates, or through the next signing, which
		// hands certsVector to the generator.
		X509Certificate x509Cert=new Certificate(certBuff).getInternalCert();
		if(certsVector.contains(x509Cert)) return;		// already exist
		certsVector.add(x509Cert);
	}	

	/**	
	 * Set parameters for CAdES with Signature Time Stamp
	 * @param tsaUrl
	 * @param tsaHashAlg
	 * @param tsaPolicy
	 * @param tsaCertReq
	 * @param httpsClient
	 * @exception CapiException
	 * @return void
	 */
	public void setSignatureTimeStampParams(String tsaUrl, String tsaHashAlg, String tsaPolicy, boolean tsaCertReq, HttpsClient httpsClient) throws CapiException
	{
		// tsaHashAlg may be null in this overload. Otherwise only SHA-1, SHA-256 or MD5 pass,
		// compared without case, so "sha-256" is accepted and "SHA256" fails with code 1002.
		if((tsaHashAlg!=null)&&(tsaHashAlg.compareToIgnoreCase("SHA-1")!=0)&&
		(tsaHashAlg.compareToIgnoreCase("SHA-256")!=0)&&(tsaHashAlg.compareToIgnoreCase("MD5")!=0))
			throw new CapiException("Invalid hash Algorithm",1002);

		// A null tsaUrl leaves timestamping off, because the signing code stamps only when tsaUrl
		// is set. dtsClient is not cleared here, and requestTimeStamp uses it first when it is
		// present.
		this.tsaUrl=tsaUrl;			// no check
		this.tsaHashAlg=tsaHashAlg;		// checked
		this.tsaPolicy=tsaPolicy;		// no check
		this.tsaCertReq=tsaCertReq;		// no check
		this.httpsClient=httpsClient;	// no check

		logger.debug("[setSignatureTimeStampParams] done.");
	}

	/**	
	 * Set parameters for CAdES with Signature Time Stamp
	 * @param tsaUrl
	 * @param tsaHashAlg
	 * @param tsaPolicy
	 * @param tsaCertReq
	 * @param username
	 * @param password
	 * @exception CapiException
	 * @return void
	 */
	public void setSignatureTimeStampParams(String tsaUrl, String tsaHashAlg, String tsaPolicy, boolean tsaCertReq, String username, String password) throws CapiException
	{
		// Unlike the HttpsClient overload, this one requires both the URL and the hash algorithm.
		if((tsaUrl==null)||(tsaHashAlg==null)) throw new CapiException("Null data",1001);

		if((tsaHashAlg.compareToIgnoreCase("SHA-1")!=0)&&
		(tsaHashAlg.compareToIgnoreCase("SHA-256")!=0)&&
		(tsaHashAlg.compareToIgnoreCase("MD5")!=0))
			throw new CapiException("Invalid hash Algorithm",1002);

		this.tsaUrl=tsaUrl;
		this.tsaHashAlg=tsaHashAlg;
		this.tsaPolicy=tsaPolicy;
		this.tsaCertReq=tsaCertReq;
		// The credentials go to HTTP_URLConnection with each request; they may be null.
		this.tsaUsername=username;
		this.tsaPassword=password;
		// Clearing httpsClient routes requestTimeStamp to HTTP_URLConnection, which is the only
		// path that uses the credentials.
		httpsClient=null;
		logger.debug("[setSignatureTimeStampParams] done.");
	}
	
	/**	
	 * Set parameters for CAdES with Signature Time Stamp obtained through a DTSClient
	 * @param tsaHashAlg
	 * @param tsaPolicy
	 * @param tsaCertReq
	 * @param dtsClient
	 * @exception CapiException
	 * @return void
	 */
	public void setSignatureTimeStampParams(String tsaHashAlg, String tsaPolicy, boolean tsaCertReq, DTSClient dtsClient) throws CapiException
	{
		// Only the client is required; tsaHashAlg and tsaPolicy are passed to it unchecked.
		if(dtsClient==null)
			throw new CapiException("Null DTSClient",1001);

		this.tsaHashAlg=tsaHashAlg;
		this.tsaPolicy=tsaPolicy;
		this.tsaCertReq=tsaCertReq;
		// Once this client is set, requestTimeStamp returns through it before reaching the HTTP
		// code, so the tsaUrl placeholder below is never used as an address.
		this.dtsClient=dtsClient;
		this.tsaUrl="TSCLIENT";			// set TSA Url non null, needed for internal check

		logger.debug("[setSignatureTimeStampParams DTSClient] done.");
	}

	/**	
	 * Sign data using this signed envelope.
	 * @param signerName the name of the signer
	 * @param getNewTime unused
	 * @param dataIs InputStream containing the data to be signed
	 * @param envOs OutputStream to store the generated envelope
	 * @exception CapiException
	 * @return void
	 */
	public void addSigner(String signerName, boolean getNewTime, InputStream dataIs, OutputStream envOs) throws CapiException
	{
		// A null date makes the signing time the current time, when signing time is included at
		// all.
		addSigner(signerName, null, dataIs, envOs);
	}

	/**
	 * Obtains a timestamp over the new signature value. It goes through dtsClient when one is set;
	 * otherwise it builds a request with Client and posts it to tsaUrl. Returns the bytes that
	 * callers parse with the TimeStampToken constructor; any failure becomes a CapiException.
	 */
	private byte[] requestTimeStamp(byte [] signatureValue) throws CapiException
	{ 
		// Generate a nonce (BigInteger) of specified bit length.
		BigInteger nonce=new BigInteger(64, Util.secureRandom);

		// Generate TimeStamp Request
		String request;
		// Holds the decoded request for the HttpsClient path; the HTTP_URLConnection path decodes
		// the request again into a byte array.
		ByteArrayInputStream bis=null;
		try
		{ 
			// The DTSClient path returns the re-encoded token at once, so it skips the
			// empty-response check below. The random 64-bit nonce goes with the request on both
			// paths.
			if(dtsClient!=null)
				return dtsClient.timeStamp(tsaPolicy, tsaHashAlg, signatureValue, nonce, tsaCertReq).toByteArray(false, true);
			
			//-- only TSClient
		
			Client client=new Client();
			// The request comes back as a base64 string built from the policy, the hash algorithm,
			// the signature value, the nonce and the certificate-request flag.
			request=client.getRequest(tsaPolicy, tsaHashAlg, signatureValue, false, nonce, tsaCertReq);

			logger.debug("[getTimeStamp] generated TSReq");
			
			bis=new ByteArrayInputStream(Util.base64DecodeStr(request));
		}
		catch (IllegalParamException iex) 
		{ 
			// Parameter errors from Client become code 50040 and are logged at debug level only.
			logger.debug("[getTimeStamp] Error generating TSReq: "+ iex.getMessage(), iex); 
			throw new CapiException("Error generating TSReq", 50040); 
		}
		catch (CapiException cex)
		{
			logger.error("[getTimeStamp] Error generating TSReq: "+ cex.getMessage(), cex); 
			throw cex;
		}
		catch (IOException ioex) 
		{ 
			logger.debug("[getTimeStamp] Error sending TSReq: "+ ioex.getMessage(), ioex);
		 	// When the IOException has a message, it is kept in the CapiException text.
		 	if(ioex.getMessage()!=null) throw new CapiException("Error sending TSReq: "+ ioex.getMessage(), 50040); 
		 	else throw new CapiException("Error sending TSReq", 50040); 
		}

		// Send request to TSA and receive TimeStamp response
		byte[] response;
		logger.debug("[getTimeStamp] trying send TSA Request ...");
		try
		{
			// Both clients post with the timestamp-query media type. HttpsClient reads the request
			// from a stream; HTTP_URLConnection takes the bytes plus the optional credentials.
			if(httpsClient!=null) response= httpsClient.doPost(tsaUrl, "application/timestamp-query", bis, null);
			else
			{
				HTTP_URLConnection connection= new HTTP_URLConnection();
				response=connection.doPost(tsaUrl, "application/timestamp-query", Util.base64DecodeStr(request), tsaUsername, tsaPassword);
			}
		}
		catch(CapiException cex)
		{
			logger.error("[getTimeStamp] Error sending TSReq: "+cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception se)
		{ 
			logger.error("[getTimeStamp] Exception posting TSReq using HTTP_URLConnection: "+ se.getMessage(), se);
		 	// Any other exception from either client is mapped to code 91007, with its message
		 	// kept.
		 	throw new CapiException("Exception posting TSReq using HTTP_URLConnection: "+ se.getMessage(), 91007); 
		}

		// Only emptiness is checked here; the bytes are first parsed when the caller builds a
		// TimeStampToken from them.
		if((response==null)|| (response.length==0)) throw new CapiException("Null response from TSA", 50040);
		logger.debug("[getTimeStamp] received Time Stamp Token form TSA.");

		return response;
	}	
	
	/**	
	 * Sign data using this signed envelope.
	 * @param signerName the name of the signer
	 * @param signingTime the signing time to insert, or <code>null</code> for the current time
	 * @param dataIs InputStream containing the data to be signed
	 * @param envOs OutputStream to store the generated envelope
	 * @exception CapiException
	 * @return void
	 */
	public void addSigner(String signerName, Date signingTime, InputStream dataIs, OutputStream envOs) throws CapiException
	{
		try
		{
			// These checks sit inside the try, so the finally block still closes both streams;
			// with a null dataIs, its own close throws and that exception is swallowed.
			if(signerName==null) throw new CapiException("Null data", 1001);
			if(dataIs==null) throw new CapiException("Null data", 1001);
			if((state!=STATE_NULL)&&(state!=STATE_ONE_SIGNATURE_ENCODED)&&
			(state!=STATE_N_SIGNATURES_ENCODED)&&(state!=STATE_ONE_SIGNER_ADDED)) 
				throw new CapiException("Signer cannot be added", 50040);

			// The token is found by alias, and the same name then selects both the certificate and
			// the private key inside it.
			TokenSpi spi=ProvUtils.retrieveTokenByAlias(signerName);
			addSigner(spi,signerName,signingTime,dataIs,envOs);
		}
		finally
		{ 
			// Both streams are closed whatever the outcome, so callers cannot reuse them after
			// this call.
			try{ envOs.close(); }catch (Exception e) { }
			try{ dataIs.close(); }catch (Exception e) { }
		}
	}

	/**	
	 * Sign data using this signed envelope.
	 * @param spi TokenSPI object
	 * @param signerName the name of the signer
	 * @param signingTime the signing time to insert, or <code>null</code> for the current time
	 * @param dataIs InputStream containing the data to be signed
	 * @param envOs OutputStream to store the generated envelope
	 * @exception CapiException
	 * @return void
	 */
	public void addSigner(TokenSpi spi, String signerName, Date signingTime, InputStream dataIs, OutputStream envOs) throws CapiException
	{
		// Declared outside the try so the finally block can close the backup stream opened after
		// signing.
		InputStream envIs=null;
		try 
		{
		X509Certificate x509Cert=null;
		PrivateKey privKey;
		try
		{ 
			logger.debug("[addSigner] getting credential from token...");
			// The token returns the certificate as text; ISO-8859-1 maps each character to one
			// byte, so the bytes match the text exactly.
			String certBase64=spi.getCert(signerName);
			byte[] certBytes = certBase64.getBytes("ISO8859_1");
			ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
			CertificateFactory x509CertFactory;
			x509CertFactory=CertificateFactory.getInstance("X.509"); 
			// First attempt parses the bytes as they are; the standard X.509 factory accepts both
			// DER and PEM-armoured input.
			try { x509Cert = (X509Certificate)x509CertFactory.generateCertificate(bais); }
			catch (CertificateException e) 
			{
				// On failure the text is treated as bare base64 and wrapped in PEM armour; if that
				// also fails, the generic catch below reports code 50050.
				String certPEM = pemBeginLine("CERTIFICATE")+certBase64 + pemEndLine("CERTIFICATE");
				certBytes = certPEM.getBytes("ISO8859_1");
				bais = new ByteArrayInputStream(certBytes);
				CertificateFactory x509CertFactory2 = CertificateFactory.getInstance("X.509"); 
				x509Cert = (X509Certificate)x509CertFactory2.generateCertificate(bais);
				logger.debug("alias cert Subject: " + x509Cert.getSubjectDN().getName());
			}
			logger.debug("...cert ok");
			// The private key is fetched only after the certificate has parsed, so a bad
			// certificate never leads to key access.
			privKey=spi.getPrivateKey(signerName);
			logger.debug("[addSigner] getting credential from token ok");
		}
		catch (CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) 
		{
			logger.error(ex.getMessage(), ex);
			// Failures other than CapiException reach the caller as the generic code 50050; the
			// detail stays in the log.
			throw new CapiException("Internal error", 50050);
		}

		try 
		{
			// signWithCertificate consumes dataIs, leaves a copy of it in dataFile and replaces
			// parser with the new envelope.
			signWithCertificate(x509Cert, privKey, signingTime, dataIs);
			// getEncoded refuses to run below STATE_ONE_SIGNATURE_ENCODED, so the state is raised
			// before the call.
			state=STATE_ONE_SIGNATURE_ENCODED;
			// dataIs is already consumed, so the content for the encoded envelope is read again
			// from the backup copy.
			envIs=new FileInputStream(dataFile); 
			// DER output with deleteFile true. getEncoded closes envIs and envOs, resets state to
			// STATE_NULL and deletes dataFile, while parser keeps the new signature so the query
			// methods still work.
			getEncoded(envIs, envOs, false, true); 
			logger.debug("Signer added.");
		}
		catch (CapiError ce)
		{
			logger.error(ce.getMessage(),ce);
			// A CapiError carries a CapiException, which is rethrown as it is.
			throw ce.getCapiException();
		}
		catch (CapiException cex)
		{
			logger.error(cex.getMessage(),cex);
			throw cex;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
			throw new CapiException("Internal error", 50050);
		}
		}
		finally
		{
			// envIs has already been closed by getEncoded, or is null if signing failed; either
			// way the resulting exception is swallowed.
			try{ envIs.close(); }
			catch (Exception e) { }
		}	
	}
	
	/**
	 * Signs the content read from dataIs with the given key and adds the result to the envelope's
	 * earlier signers. The generator gets no content: its signature covers the signed attributes,
	 * whose messageDigest addSignerAttributes computed while copying dataIs to dataFile. After an
	 * optional signature timestamp, parser is rebuilt over dataFile and the lists are reloaded.
	 */
	private void signWithCertificate(X509Certificate x509Cert, PrivateKey privKey, Date signingTime, InputStream dataIs) throws CapiException
	{
		CMSSignedDataGenerator signedDataGenerator= new CMSSignedDataGenerator();
		CMSSignedData signedData;
		FileInputStream fis = null;

		ASN1EncodableVector signedAttrs=new ASN1EncodableVector();

		// Must run before anything else here: it consumes dataIs, writes dataFile and adds the
		// messageDigest attribute the signature depends on.
		addSignerAttributes(signedDataGenerator, signedAttrs, x509Cert, signingTime, dataIs);

		try {
			logger.debug("Pkcs7addSigner ...");

			// For example, digestAlg SHA256 gives SHA256WithRSAEncryption; any other stored value,
			// SHA-1 included, gives SHA1WithRSAEncryption.
			String signatureAlg="SHA256WithRSAEncryption"; 
			if (digestAlg.compareToIgnoreCase(SHA256)!=0) signatureAlg="SHA1WithRSAEncryption";

			ContentSigner contentSigner;
			Certificate myCert = new Certificate(x509Cert);

			// Certificates that report isRsVerified get the VerRs signer builder here and the
			// VerRs SignerInfo wrapper below; all others use the plain Jca builder.
			if (myCert.isRsVerified()) { 
				VerRsContentSignerBuilder verRsContentSignerBuilder = new VerRsContentSignerBuilder(signatureAlg);
				// ProvUtils picks the provider for this particular key object.
				contentSigner = verRsContentSignerBuilder.setProvider(ProvUtils.retrieveBestProviderForKey(privKey)).build(privKey);
			}
			else {
				JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signatureAlg);
				contentSigner = jcaContentSignerBuilder.setProvider(ProvUtils.retrieveBestProviderForKey(privKey)).build(privKey); 
			}

			// Digests for the SignerInfo are calculated with the Bouncy Castle provider, wherever
			// the key itself is held.
			DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();

			// SimpleAttributeTableGenerator returns signedAttrs unchanged, so the signed
			// attributes are exactly those built in addSignerAttributes, the precomputed
			// messageDigest included.
			JcaSignerInfoGeneratorBuilder csb = (new JcaSignerInfoGeneratorBuilder(digProv)).setSignedAttributeGenerator(
				new SimpleAttributeTableGenerator(new AttributeTable(signedAttrs)));

			// Building with the certificate identifies the signer by issuer and serial number in
			// the SignerInfo.
			SignerInfoGenerator signerInfoGenerator = csb.build(contentSigner,x509Cert);
			if (myCert.isRsVerified()) {
				VerRsSignerInfoGenerator verSignerInfoGenerator = new VerRsSignerInfoGenerator(signerInfoGenerator);
				signedDataGenerator.addSignerInfoGenerator(verSignerInfoGenerator);
			}
			else {
				signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);
			}
			logger.debug("Pkcs7 generating ...");
			// CMSAbsentContent with encapsulation off produces a detached SignedData; the content
			// is joined to it again only when parser is rebuilt over dataFile.
			signedData=signedDataGenerator.generate( new CMSAbsentContent(), false);

			// The new store also holds the earlier signers merged in through addSigners, ordered by
			// encoding. The new signer is the one whose signature value no signer in parser has; the
			// loop below timestamps the signer whose signature value equals it.
			byte[] lastSignatureValue = null;
			// Example: parser holds signer A and the store yields A, then B. A matches an earlier
			// signature, so the loop continues; B matches none, so the loop stops holding B's
			// value. With parser null, the first signer is taken.
			for (Object o : signedData.getSignerInfos().getSigners())
			{
				lastSignatureValue = ((SignerInformation)o).getSignature();
				boolean earlier = false;
				if(parser!=null) for (Object p : parser.getSignerInfos().getSigners()) earlier |= Arrays.equals(lastSignatureValue, ((SignerInformation)p).getSignature());
				if(!earlier) break;
			}
			// Stamping runs only when one of the timestamp parameter setters gave a non-null
			// tsaUrl.
			if(tsaUrl!=null)
			{
				logger.debug("Signature TimeStampToken adding..");

				// Get signerInfos (access to SignerInformation)
				SignerInformationStore signerInfos = signedData.getSignerInfos();
				Collection c = signerInfos.getSigners();
				// A mutable copy lets the stamped signer replace the original at the same
				// position.
				Vector signerInformVector = new Vector(c);

				/*
				* Loop through data structures representing each signer and locate the first one with this signature.
				* Add CAdES-T Signature TimeStampToken unsigned attribute.
				*/
				SignerInformation signerInf;
				for (int i = 0; i < signerInformVector.size(); i++)
				{
					signerInf = (SignerInformation) signerInformVector.elementAt(i);
					byte [] signerSignatureValue = signerInf.getSignature();

					if((signerSignatureValue!=null) && Arrays.equals(lastSignatureValue, signerSignatureValue))
					{
						logger.debug("Found same signature, Signature TimeStampToken adding..");

						// The timestamp covers the signature value. A failure here aborts the call
						// before parser is replaced, although dataFile already holds the new
						// content.
						byte[] tsResponse=requestTimeStamp(signerInf.getSignature());
						TimeStampToken timeStampToken=new TimeStampToken(tsResponse);

						// The token is re-encoded and wrapped as the signatureTimeStampToken
						// unsigned attribute; any earlier one on this signer is removed.
						Attribute timeStampTokenAttr = buildTimeStampAttribute(timeStampToken.toByteArray(false, true));
						signerInformVector.set(i,replaceTimeStampAttribute(timeStampTokenAttr, signerInf));
						break;
					}
				}
				// replaceSigners keeps the certificates and the other SignedData fields and swaps
				// only the signer infos.
				signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInformVector));
			}

			logger.debug("new Pkcs7 parsing ...");
			// dataFile was written by addSignerAttributes and serves as the detached content for
			// the new parser.
			fis = new FileInputStream( dataFile );	

			DigestCalculatorProvider digProv1 = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
            // parser is replaced only here, once signing and stamping have succeeded.
            parser = new CMSSignedDataParser(digProv1, new CMSTypedStream( new BufferedInputStream(fis)), signedData.getEncoded());
			// The content must be read through before the parser can report signer digests, so it
			// is drained before loadCertificatesAndSigners verifies the signers.
			parser.getSignedContent().drain();
			
			// Reloads certsVector and the per-signer lists from the new parser, including the
			// signature just added.
			loadCertificatesAndSigners();
			logger.debug("Signer added.");
		}
		catch (CapiException cex) 
		{ 			
			logger.debug(cex.getMessage(), cex); 
			throw cex;
		}
		catch (CMSException cmse) 
		{ 	
			logger.debug(cmse.getMessage(), cmse); 
			// CMS, I/O, operator and certificate-encoding failures all map to code 50040, with the
			// cause attached.
			throw new CapiException(cmse.getMessage(), 50040, cmse); 
		}
		catch (IOException ioe) 
		{ 	
			logger.debug(ioe.getMessage(), ioe); 
			throw new CapiException(ioe.getMessage(), 50040, ioe); 
		}
		catch (OperatorCreationException oce) 
		{ 	
			logger.debug(oce.getMessage(), oce); 
			throw new CapiException(oce.getMessage(), 50040, oce); 
		}
		catch (CertificateEncodingException cee) 
		{ 	
			logger.debug(cee.getMessage(), cee); 
			throw new CapiException(cee.getMessage(), 50040, cee); 
		}
		catch (Error er) 
		{ 			
			logger.debug(er.getMessage(), er); 
			// Errors thrown by the provider stack are converted too, so callers see only
			// CapiException.
			throw new CapiException(er.getMessage(), 50040, er); 
		}
		finally {
			// addSignerAttributes has already closed dataIs. fis is null when the failure came
			// earlier, and the resulting exception is swallowed.
			try{ dataIs.close(); }
			catch (Exception e) { }
			try{ fis.close(); }
			catch (Exception e) { }
		}
	}

	/**
	 * Fills signedAttrs for one signer and prepares the generator. It adds the ESS
	 * signing-certificate attribute, the earlier signers and certificates, contentType and an
	 * optional signingTime. Last comes messageDigest, computed while dataIs is copied into a new
	 * dataFile. digestAlg decides both the certificate-hash attribute and the content digest.
	 */
	private void addSignerAttributes(CMSSignedGenerator gen, ASN1EncodableVector signedAttrs, X509Certificate x509Cert, Date signingTime, InputStream dataIs) throws CapiException
	{
		FileOutputStream backUpFileStream = null;
		
		try {
			if (x509Cert==null) { 
				logger.debug("x509Cert is null");
				throw new CapiException("x509Cert is null", 50040);
			}
	
			logger.debug("Adding signer ...");

			// SHA-1 unless SHA-256 is selected below, so the content digest always uses the same
			// algorithm as the certificate hash.
			MessageDigest md=sha1Digest;
			// The issuer name and serial number identify the signer's certificate inside the ESS
			// attribute.
			IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))), new ASN1Integer(x509Cert.getSerialNumber()));

			// SHA-1 yields the version 1 signingCertificate attribute, holding a SHA-1 hash of the
			// DER certificate.
			if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1)==0)
			{
				logger.debug("using SHA1 digest ...");
				// reset discards any state left by an earlier failed run before the engine is
				// reused.
				sha1Digest.reset();

				ESSCertID essCertid= new ESSCertID(sha1Digest.digest(x509Cert.getEncoded()), issuerSerial);
				signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertid))));
			}
			else
			if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256)==0)
			{
				logger.debug("using SHA256 digest ...");
				md=sha256Digest;
				
				sha256Digest.reset();
				
				// SHA-256 yields signingCertificateV2, whose ESSCertIDv2 names its hash algorithm
				// explicitly.
				ESSCertIDv2 essCertidv2=new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)), sha256Digest.digest(x509Cert.getEncoded()), issuerSerial);
				ESSCertIDv2 [] essCertidv2Arr = {essCertidv2};

				Attribute attr = new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(essCertidv2Arr)));
				signedAttrs.add(attr);
			}
			else 
				throw new CapiException("Invalid digest algorithm", 1002);

			// When the envelope already has signers, they are carried into the new SignedData.
			// Either way every certificate collected so far is embedded with the signer's own.
			if((parser!=null)&&(parser.getSignerInfos().size()>0))
			{
				((CMSSignedDataGenerator)gen).addSigners(parser.getSignerInfos());
				// In this branch certsVector itself gains the signer's certificate. The other
				// branch works on a copy, so there certsVector changes only when
				// loadCertificatesAndSigners reloads it.
				if(!certsVector.contains(x509Cert)) certsVector.add(x509Cert);

				JcaCertStore jcaCertStore = new JcaCertStore(certsVector);
				((CMSSignedDataGenerator)gen).addCertificates(jcaCertStore);

			}
			else 
			{
				Vector<X509Certificate> certVector = new Vector<X509Certificate>(certsVector);
				if(!certVector.contains(x509Cert)) certVector.addElement(x509Cert);
				
				JcaCertStore jcaCertStore = new JcaCertStore(certVector);
				((CMSSignedDataGenerator)gen).addCertificates(jcaCertStore);
			} 

			// contentType id-data marks the signed content as plain data.
			signedAttrs.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));

			// When signing time is enabled, a null signingTime is replaced by the current time at
			// this point.
			if (includeSigningTime) {
				logger.debug("time is always true, including SigningTime!!");
				if (signingTime!=null) 
				{ 
					signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime)))); 
				}
				else 
				{ 
					Date signingTimeNow = new Date(); 
					signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTimeNow)))); 
				}	
			}
			
			//-- Digest Content
			
			byte[] workBuff = new byte[4096]; int workRbytes;
			logger.debug("backing up content and digesting...");
			// The previous backup is removed first; on the first signature dataFile is null, and
			// the resulting exception is swallowed.
			try{ if(dataFile.exists()) dataFile.delete(); }
			catch (Exception e) { }
			// A new temporary file receives the content, both for re-parsing and for later
			// encoding.
			dataFile = TmpFileUtils.createTempFile("dataToSign",null);
			backUpFileStream = new FileOutputStream( dataFile );

			// One pass both copies and digests. Example: 10000 bytes arrive as reads of 4096, 4096
			// and 1808 bytes, each written and fed to md; the next read returns -1 and the loop
			// ends.
			for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff)) 
			{
				backUpFileStream.write(workBuff, 0, workRbytes);
				md.update(workBuff, 0, workRbytes);
			}	
			// The file is closed here, before signWithCertificate opens it for reading, and the
			// field is cleared so the finally block does not close it again.
			backUpFileStream.close();		
			backUpFileStream=null;
			logger.debug("end of back up ...");

			// digest() finishes the hash and resets md for the next signing.
			byte[] contentDigest=md.digest();
			logger.debug("end of digest ...");

			signedAttrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentDigest))));
		}
		catch (CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// Other failures surface as code 50040; this method does not touch parser, so the
			// earlier envelope remains in it.
			throw new CapiException("Internal error. Previous signers lost", 50040);
		}
		finally {
			// dataIs is closed here whatever the outcome; the later closes by the callers do
			// nothing harmful.
			try{ dataIs.close(); }
			catch (Exception e) { }
			try{ if(backUpFileStream!=null) backUpFileStream.close();}
			catch (IOException e) { logger.error(e.getMessage(), e);}
		}

	}

	/**
	 * Builds the PEM opening line followed by the platform line separator, for example "-----BEGIN
	 * CERTIFICATE-----".
	 */
	private static String pemBeginLine(String certType) throws IOException
	{
		return "-----BEGIN " + certType + "-----"+System.getProperty("line.separator");
	}

	/**
	 * Closing line, preceded by the line separator so the base64 body ends on its own line.
	 */
	private static String pemEndLine(String certType) throws IOException
	{
		return System.getProperty("line.separator") +"-----END " + certType + "-----";
	}

	/**	 
	 * Sign data using this signed envelope.
	 * @param spi TokenSPI object
	 * @param signerName the name of the signer
	 * @param signingTime the signing time to insert, or <code>null</code> for the current time
	 * @param dataIs InputStream containing the data to be signed
	 * @return String []
	 * @exception CapiException
	 */
	public String[] addSigner(TokenSpi spi, String signerName, Date signingTime, InputStream dataIs) throws CapiException
	{
		// get certificate and private key		
		X509Certificate x509Cert=null;
		PrivateKey privKey;
		// Signs without writing an envelope: dataFile is kept so getEncoded can stream the content
		// later, and the signer names are returned. The certificate text is decoded in up to three
		// attempts: raw bytes, then base64-decoded bytes, then PEM-wrapped text.
		try
		{ 
			logger.debug("[addSigner] getting credential from token...");

			String certBase64=spi.getCert(signerName);
			CertificateFactory x509CertFactory;

			byte[] certBytes = certBase64.getBytes("ISO8859_1");
			ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
			x509CertFactory = CertificateFactory.getInstance("X.509"); 
			try
			{
				// A null result from the factory is turned into a CertificateException so that the
				// next attempt runs.
				x509Cert = (X509Certificate)x509CertFactory.generateCertificate(bais);
				if (x509Cert==null)
				{
					logger.debug("Probably this is an IMB JRE, cert is null, retry as base64");
					throw new CertificateException("IBM problem");
				}
			}
			catch (CertificateException e) 
			{
				// retry decoding the certificate from base64
				byte[] certBytesB64= Util.base64Decode(certBytes);
				try
				{
					// Second attempt: the text is base64-decoded to DER first.
					x509Cert = (X509Certificate)x509CertFactory.generateCertificate(new ByteArrayInputStream(certBytesB64));

					logger.debug("certificate factory is "+x509CertFactory.getClass().getName());				
					if (x509Cert==null)
					{
						logger.debug("cert is null");
						throw new CertificateException("Null certificate");
					}
				}
				catch (CertificateException e1) 
				{
					// last attempt: wrap the certificate as PEM
					String certPEM = pemBeginLine("CERTIFICATE")+certBase64 + pemEndLine("CERTIFICATE");
					// Third attempt, with PEM armour; a null result here gives code 30002.
					byte[] certPEMBytes = certPEM.getBytes("ISO8859_1");
					ByteArrayInputStream pemBais = new ByteArrayInputStream(certPEMBytes);
					CertificateFactory x509CertFactory2 = CertificateFactory.getInstance("X.509"); 
					x509Cert = (X509Certificate)x509CertFactory2.generateCertificate(pemBais);
					if (x509Cert==null)
					{
						logger.debug("Cannot instantiate Certificate");
						throw new CapiException("Certificate format unknown or not implemented", 30002);
					}
					logger.debug("alias cert Subject: " + x509Cert.getSubjectDN().getName());
				}
			}
	
			logger.debug("...cert ok");
			privKey = spi.getPrivateKey(signerName);
			logger.debug("[addSigner] getting credential from token ok");
		}
		catch (CapiException cex)
		{
			logger.error(cex.getMessage(),cex);
			throw cex;
		}
		catch (IOException ioe) 
		{ 	
			logger.error(ioe.getMessage(), ioe); 
			// I/O and certificate failures become the generic code 50050.
			throw new CapiException("Internal error", 50050);
		}
		catch (CertificateException ce) 
		{ 	
			logger.error(ce.getMessage(), ce); 
			throw new CapiException("Internal error", 50050);
		}
		
		// put signature on envelope
		try
		{
			// Consumes dataIs and leaves its copy in dataFile.
			signWithCertificate(x509Cert, privKey, signingTime, dataIs);
			logger.debug("Signer added.");
			// The state now allows getEncoded, which streams the content again from a stream the
			// caller supplies. dataFile stays on disk until getEncoded with deleteFile, close, or
			// the next signing removes it.
			state=STATE_ONE_SIGNATURE_ENCODED; 
		} 
		catch (CapiError ce)
		{
			logger.error(ce.getMessage(),ce);
			throw ce.getCapiException();
		}
		catch (CapiException cex) 
		{ 	
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) 
		{ 
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Internal error", 50050); 
		}
		// The names come from signerNames, which loadCertificatesAndSigners rebuilt during
		// signing.
		return this.listSigners();
	}
	
	/**	 
	 * Sign data using this signed envelope.
	 * @param signerName the name of the signer
	 * @param signingTime the signing time to insert, or <code>null</code> for the current time
	 * @param dataIs InputStream containing the data to be signed
	 * @return String []
	 * @exception CapiException
	 */
	public String[] addSigner(String signerName, Date signingTime, InputStream dataIs) throws CapiException
	{
		try
		{
			// Null arguments and a bad state are rejected inside the try, so dataIs is still
			// closed.
			if(signerName==null) throw new CapiException("Null data", 1001);
			if(dataIs==null) throw new CapiException("Null data", 1001);
			if((state!=STATE_NULL)&&(state!=STATE_ONE_SIGNATURE_ENCODED)&&
			(state!=STATE_N_SIGNATURES_ENCODED)&&(state!=STATE_ONE_SIGNER_ADDED)) 
				throw new CapiException("Signer cannot be added", 50040);

			// Resolves the token by alias and signs without writing the envelope.
			TokenSpi spi=ProvUtils.retrieveTokenByAlias(signerName);
			return addSigner(spi,signerName,signingTime,dataIs);
		}
		finally
		{ 
			try{ dataIs.close(); }
			catch (Exception e) { }
		}
	}

	/**	
	 * Specify the digest algorithm. 
	 * Allowed values are SHA1 and SHA256.
	 * SHA256 is the default, i.e. default never needs to be set.
	 * @param digestAlg the digest algorithm to use
	 * @exception CapiException
	 * @return void
	 */
	public void setDigestAlg(String digestAlg) throws CapiException
	{
		// Normalises the value to the generator's OID constants, the form addSignerAttributes
		// compares against; case is ignored. A null value gives code 1001, and any other string
		// gives 1002.
		logger.debug("Setting digest algorithm ...");

		if(digestAlg==null) throw new CapiException("Null data", 1001);

		if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1)==0)
		{
			logger.debug("set SHA1 digest");
			this.digestAlg=CMSSignedDataGenerator.DIGEST_SHA1;
		}
		else
		if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256)==0)
		{
			logger.debug("set SHA256 digest ");
			this.digestAlg=CMSSignedDataGenerator.DIGEST_SHA256;
		}
		else 
			throw new CapiException("Invalid digest algorithm", 1002);
	}

	/**	
	 * Specify if signing time should be inserted or not (omitted).
	 * @param include if=<code>true</code> the signing time is included
	 */
	public void includeSigningTime(boolean include)
	{
		logger.debug("includeSigningTime called ... omit is " + include);
		// Read only by addSignerAttributes; the applet signing path adds the signing time
		// regardless of this flag.
		this.includeSigningTime = include;
	}

	/**	 
	 * Get string description of the signed envelope.
	 * If no signature is present yet, a default string is returned; otherwise the class name is returned
	 * when the description is not available.
	 * @return String
	 */
	@Override
	public String toString() 
	{
		// Returns a fixed text for STATE_NULL and the parser's text for the two encoded states. It
		// falls back to the class name otherwise, including for state -1 and for
		// STATE_ONE_SIGNER_ADDED, which only embeds certificates.
		String returnString="";

		try 
		{
			switch(state)
			{ 
				case STATE_NULL:
					returnString="Envelope not signed yet"; break;
				case STATE_ONE_SIGNER_ADDED:
					if(parser==null) returnString="Envelope not signed yet"; 
					else
					{
						// Need embedding of certificates
						embedCertificates();
					}
					break;
				case STATE_ONE_SIGNATURE_ENCODED: 
				case STATE_N_SIGNATURES_ENCODED:
					returnString = parser.toString(); break;
			}
		}
		catch (Exception ce) { logger.error(ce.getMessage(), ce); }
		
		// An empty result, whether from an unmatched state or a swallowed exception, falls back to
		// the class name.
		if(returnString.length()==0) returnString=this.getClass().getName();
		return returnString;
	}

	/**
	 * The order matters: getEncoded accepts any state at or above STATE_ONE_SIGNATURE_ENCODED, so
	 * the values 2 and 3 permit encoding.
	 */
	private final static int STATE_NULL=0, STATE_ONE_SIGNER_ADDED=1,
                            STATE_ONE_SIGNATURE_ENCODED=2, STATE_N_SIGNATURES_ENCODED=3;

	// Generated Data
	private CMSSignedDataParser	parser				= null;
	/**
	 * Digest engines reused across signings. parser, declared above, holds the current SignedData
	 * and is replaced after each signing, timestamp or counter-signature update.
	 */
	private MessageDigest		sha1Digest			= null;
	private MessageDigest		sha256Digest		= null;
	/**
	 * Holds either this default or one of the generator OID strings set by setDigestAlg.
	 */
	private String				digestAlg			= SHA256;	// default

	/**
	 * Per-signer lists, replaced and filled by loadCertificatesAndSigners; the query methods check
	 * an index against each of them separately.
	 */
	private List<String>		signerNames			= new LinkedList<String>();
	private List<Certificate>	signerCertificates	= new LinkedList<Certificate>();
	private List<VerifyInfo>	signerVerifyInfos	= new LinkedList<VerifyInfo>();

	/**
	 * Certificates to embed when encoding. addCertificate appends to this list, while
	 * loadCertificatesAndSigners replaces it with the certificates found in parser.
	 */
	protected List<X509Certificate> certsVector		= new LinkedList<X509Certificate>();

	/**
	 * Temporary copy of the last signed or stamped content; null until the first backup is made.
	 */
	private File dataFile=null;

	private int state=-1;	// set by the constructors

	// Time Info
	private String tsaUrl=null;
	/**
	 * Timestamp settings: a non-null tsaUrl turns stamping on during signing, and tsaCertReq
	 * defaults to true and is passed with each request.
	 */
	private String tsaHashAlg=null;
	private String tsaPolicy=null;
	private boolean tsaCertReq=true;
	private HttpsClient httpsClient=null;
	private String tsaUsername=null;
	private String tsaPassword=null;
	/**
	 * When set, used for timestamping in preference to both HTTP clients.
	 */
	private DTSClient dtsClient=null;

	/**
	 * IMPLICIT or EXPLICIT; decides whether encoding embeds the content and whether
	 * loadCertificatesAndSigners hands the content to each signer.
	 */
	private int	mode = IMPLICIT;
	/**
	 * Defaults to true; only the non-applet signing path reads it.
	 */
	private boolean includeSigningTime = true;

	/**
	 * Rebuilds parser from its own signers plus certsVector, so that certificates added after
	 * signing appear in the envelope, then reloads the lists. The new parser has no content stream
	 * attached.
	 */
	private void embedCertificates() throws CapiException
	{
		logger.debug("setting certificates ...");

		// With no certificates to add, the envelope is left as it is.
		if(certsVector.size()<=0) return;

		CMSSignedData signedData;
		
		try
		{
			CMSSignedDataGenerator signedDataGenerator= new CMSSignedDataGenerator();

			if(parser!=null)
			{
				if(parser.getSignerInfos().size()>0) signedDataGenerator.addSigners(parser.getSignerInfos());
				signedDataGenerator.addCertificates(new JcaCertStore(certsVector));
				// Detached output, since only the signers and certificates are being rewritten.
				signedData = signedDataGenerator.generate(new CMSAbsentContent(), false);

				DigestCalculatorProvider digProv1 = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
				parser = new CMSSignedDataParser(digProv1, signedData.getEncoded());

				loadCertificatesAndSigners();
				return;
			}
			// Reached only when parser is null, when there is no envelope whose signers could be
			// kept.
			throw new CapiException("Error parsing envelope: no signers", 50022);
		}
		catch (CertificateEncodingException cee) 
		{ 	
			logger.error(cee.getMessage(), cee); 
			throw new CapiException("Error setting certificates", 50040); 
		}
		catch (CMSException cmse) 
		{ 	
			logger.error(cmse.getMessage(), cmse); 
			throw new CapiException("Error setting certificates", 50040); 
		}
		catch (IOException ioe) 
		{ 	
			logger.error(ioe.getMessage(), ioe); 
			throw new CapiException("Error setting certificates", 50040); 
		}
		catch (OperatorCreationException oce) 
		{ 	
			logger.error(oce.getMessage(), oce); 
			throw new CapiException("Error setting certificates", 50040); 
		}
	}

	/**
	 * Refreshes certsVector from parser's certificate store. It then wraps each signer with the
	 * signed content, or with absent content for EXPLICIT, and lets SignedEnvelope.verifySigners
	 * fill the name, certificate and verification lists.
	 */
	private void loadCertificatesAndSigners() throws CapiException
	{
		logger.debug("getting certificates...");

		Store certs;
		try { certs=parser.getCertificates(); }	
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("CMSException", 50050); }
		catch (Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Exception " + ex.getMessage(), 50050); }
		
		try
		{
			if(certs==null) logger.debug("no certificates found!");

			// certsVector becomes a new list, so references taken earlier, such as the one shared
			// with a CounterSignedEnvelope, keep the old contents.
			X509Certificate ar_cert[] = Certificate.getX509CertificatesFromStore(certs);
			certsVector = new Vector<X509Certificate>(Arrays.asList(ar_cert));

		}
		catch (CapiException cex) { logger.error(cex.getMessage(), cex); throw new CapiException("StoreException", 50050); }
		catch (Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("StoreException", 50050); }

		logger.debug(certsVector.size() + " certificates found");

		logger.debug("getting signers DN...");

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();

			// Get SignerInformation objects and all encoded signatures
			Collection c = signerInfos.getSigners();
			Collection capiSignerInfoCollection = new ArrayList();
			CMSTypedData cMSTypedData;

			// Explicit envelopes have no content to hand over, so the signers get absent content.
			if (mode==StreamSignedEnvelope.EXPLICIT) {
				cMSTypedData =  new CMSAbsentContent();
			}
			else {
				byte[] cont = null;
				try {
					// Implicit mode reads whatever remains of the parser's content stream into
					// memory; an I/O failure is logged and leaves cont null.
					cont = IOUtils.toByteArray(parser.getSignedContent().getContentStream());
				}
				catch (IOException ex) { logger.error(ex.getMessage(), ex); }

				cMSTypedData = new CMSProcessableByteArray(cont);
			}

			for (Object o : c) {
				SignerInformation si = (SignerInformation)o;
				// Each signer is wrapped together with the same content object for verification.
				capiSignerInfoCollection.add( new CapiSignerInformation(si,cMSTypedData) );
			}

			Vector signerInformVector = new Vector(capiSignerInfoCollection);
			logger.debug("signerInformVector size = "+signerInformVector.size());

			// Fresh lists replace the old ones before verifySigners fills them, so nothing from
			// the previous parser survives in them.
			signerNames=new Vector<String>();
			signerCertificates=new Vector<Certificate>();
			signerVerifyInfos=new Vector<VerifyInfo>();
			// getSignedDataProxy wraps the current parser for verifySigners.
			SignedEnvelope.verifySigners(certs, signerInformVector, signerNames, signerCertificates, signerVerifyInfos, this.getSignedDataProxy());
		}
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException(cmse.getMessage(), 50050); }
	}

	/**	 
	 * Has the signer signed attributes DER encoded as required by RFC 5652?
	 * @param signerIndex the index of the signer
	 * @return boolean
	 * @exception CapiException
	 */	
	public boolean hasRFC5652_SignedAttrDER(int signerIndex) throws CapiException
	{
		// Requires an envelope, and an index within the verification list.
		if(parser==null) throw new CapiException("Data must be signed before", 50001);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);
	
		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		return verifyInfo.isRFC5652_SignedAttrDER();
	}
	
	/**	 
	 * Returns a String descriptor for each signer.
	 * @return String []
	 */
	public String[] listSigners()
	{
		// Copies signerNames into an array; an envelope without signers gives an empty array.
		String[] signers=new String[signerNames.size()];
		for(int signerIter=0;signerIter<signers.length;signerIter++) signers[signerIter]=signerNames.get(signerIter);
		return signers;
	}
	
	/**	
	 * List all certificates embedded into this signed envelope.
	 * @return List
	 * @exception CapiException
	 */
	public List<Certificate> listCertificates() throws CapiException
	{
		try
		{
			List<Certificate> certList=new LinkedList<Certificate>();

			// Wraps each X509Certificate in a Certificate, in list order; any wrapping failure
			// becomes code 50050.
			for(int certIter=0;certIter<certsVector.size();certIter++)
			{
				X509Certificate x509Cert=certsVector.get(certIter);
				certList.add(new Certificate(x509Cert));
			}

			return certList;
		}
		catch (Exception ex) {logger.error(ex.getMessage(), ex); throw new CapiException("Internal error", 50050); }
	}
	
	/**	 
	 * Verify the specified signer of this signed envelope.
	 * @param signerIndex the index of the signer to be verified.
	 * @return Certificate
	 * @exception CapiException
	 */
	public Certificate verify(int signerIndex) throws CapiException
	{
		// The index must fit all three per-signer lists; with parser null there is nothing to
		// verify.
		if(parser==null) throw new CapiException("Data must be signed before", 50001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);
			
		// In STATE_ONE_SIGNER_ADDED the certificates are embedded first, which rebuilds parser and
		// reloads the lists.
		if(state==STATE_ONE_SIGNER_ADDED) embedCertificates();
		
		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		// The result comes from the verification done when the lists were loaded; nothing is
		// recomputed here.
		boolean result=verifyInfo.isValid();

		// A valid signer returns its certificate; otherwise code 3010 carries the recorded failure
		// reason value.
		if(result) return signerCertificates.get(signerIndex);
		else throw new CapiException("Invalid signature", 3010,signerVerifyInfos.get(signerIndex).failureReason.value()); 
	}

	/**	 
	 * Get the Signer Certificate
	 * @param signerIndex the index of the signer
	 * @return Certificate
	 * @exception CapiException
	 */
	public Certificate getSignerCertificate(int signerIndex) throws CapiException
	{
		// Returns the certificate whether or not the signature verified.
		if(parser==null) throw new CapiException("Data must be signed before", 50001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);
		
		return signerCertificates.get(signerIndex);
	}
	
	/**	 
	 * Get the Signature Value for the input SignerInfos
	 * @param signerIndex the index of the signer
	 * @return byte []
	 * @exception CapiException
	 */
	public byte[] getSignature(int signerIndex) throws CapiException
	{
		// Reads the signature value directly from parser, indexed in the order of the signer store
		// rather than through signerNames.
		byte[] signatureBuff=null;

		if(parser==null) throw new CapiException("Null parameters", 1001);

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			// Here the index is checked against the signer store; the CapiException is rethrown
			// after logging.
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);
			signatureBuff = signerInfo.getSignature();
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// Other failures become code 50023.
			throw new CapiException("Cannot get signature value", 50023); 
		}
		
		return signatureBuff;
	}
		
	/**	
	 * Has <code>SigningCertificate V2</code> attribute? (<code>id-aa-signingCertificate-v2</code>)
	 * @param signerIndex the index of the signer
	 * @return boolean
	 * @exception CapiException
	 */
	public boolean hasSigningCertificateV2(int signerIndex) throws CapiException
	{
		// Answers from the verification info stored when the lists were loaded.
		if(parser==null) throw new CapiException("Null parameters", 1001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);

		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		return verifyInfo.hasSigningCertificateV2();
	}
	
	/**	
	 * Has <code>SigningCertificate</code> attribute? (<code>id-aa-signingCertificate</code>)
	 * @param signerIndex the index of the signer
	 * @return boolean
	 * @exception CapiException
	 */
	public boolean hasSigningCertificate(int signerIndex) throws CapiException
	{
		// Same checks as hasSigningCertificateV2, but reads the version 1 flag.
		if(parser==null) throw new CapiException("Null parameters", 1001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);

		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		return verifyInfo.hasSigningCertificate();
	}
	
	/**	
	 * Has no signer Attribute?
	 * @param signerIndex the index of the signer
	 * @return boolean
	 * @exception CapiException
	 */
	public boolean hasNoSignerAttribute(int signerIndex) throws CapiException
	{
		// The three list checks throw, but inside the try any failure, including a bad index
		// against the store, is logged and gives false.
		if(parser==null) throw new CapiException("Null parameters", 1001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);
		
		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex < 0) || (signerIndex >= v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);

			// SignedEnvelope.hasNoSignedAttribute inspects the signer's signed attributes.
			return SignedEnvelope.hasNoSignedAttribute(signerInfo);	
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
		}
		catch (Exception ex) { logger.error(ex.getMessage(), ex); }
		
		return false;
	}
	
	/**	
	 * Return only invalidity reason taken from <code>verifyInfo</code>, i.e has no meaning on its own.
	 * @param signerIndex the index of the signer
	 * @return int
	 * @exception CapiException
	 */
	public int getSignatureInvalidityReason(int signerIndex) throws CapiException
	{
		// Returns the numeric failure reason recorded during verification.
		if(parser==null) throw new CapiException("Null parameters", 1001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);

		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		return verifyInfo.failureReason.value();
	}
	
	/**	
	 * Returns the VerificationResult of the specified signer.
	 * @param signerIndex the index of the signer
	 * @return VerificationResult
	 * @exception CapiException
	 */
	public VerificationResult getSignatureVerificationResult(int signerIndex) throws CapiException
	{
		if(parser==null) throw new CapiException("Null parameters", 1001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);

		VerifyInfo verifyInfo=signerVerifyInfos.get(signerIndex);
		// Returns the stored verification result object.
		return verifyInfo.getVerificationResult();
	}
	
	/**	
	 * Get HashAlg digest algorithm, used to hash Certificates (ESSCertIDv2)
	 * @param signerIndex the index of the signer
	 * @return String, or <code>null</code> if not available
	 * @exception CapiException
	 */
	public String getSigningCertificateV2HashAlg(int signerIndex) throws CapiException
	{
		String hashAlg=null;
		if(parser==null) throw new CapiException("Null parameters", 1001);

		// hasSigningCertificateV2 also checks parser and the index; a signer without the attribute
		// gives null.
		if(hasSigningCertificateV2(signerIndex)==false) return null;

		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerCertificates.size()))
			throw new CapiException("Wrong signer index", 50010);
		if((signerIndex<0)||(signerIndex>=signerVerifyInfos.size()))
			throw new CapiException("Wrong signer index", 50010);

		Certificate signerCertificate = signerCertificates.get(signerIndex);

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);

			// The hash algorithm is read against the signer's own certificate; any failure is
			// logged and null is returned.
			hashAlg=SignedEnvelope.getSigningCertificateV2HashAlg(signerInfo, signerCertificate.getInternalCert());	
		}
		catch (CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
		}
		catch (Exception ex) { logger.error(ex.getMessage(), ex); }
		
		return hashAlg;
	}
	
	/**	 
	 * Get the signer's digest algorithm.
	 * @param signerIndex the index of the signer
	 * @return String: Constants.SHA256, Constants.SHA1 or the digest algorithm OID
	 * @exception CapiException
	 */
	public String getSignerDigestAlg(int signerIndex) throws CapiException
	{
		if(parser==null) throw new CapiException("Null parameters", 1001);
		
		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);
	
			logger.debug("[getSignerDigestAlg] "+signerInfo.getDigestAlgOID());
			// Maps the signer's digest OID to Constants names: for example, an OID equal to SHA256
			// returns Constants.SHA256, and an unlisted OID is returned as it is.
			if (signerInfo.getDigestAlgOID().equalsIgnoreCase(SHA256))   return Constants.SHA256; 
			if (signerInfo.getDigestAlgOID().equalsIgnoreCase(SHA1)) 	 return Constants.SHA1;
			
			return signerInfo.getDigestAlgOID();
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer digest algorithm oid "+ex.getMessage(), 50023); 
		}
	}		

	/**	 
	 * Get the signer's digest algorithm oid.
	 * @param signerIndex the index of the signer
	 * @return String
	 * @exception CapiException
	 */
	public String getSignerDigestAlgOid(int signerIndex) throws CapiException
	{
		if(parser==null) throw new CapiException("Null parameters", 1001);
		
		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);
	
			logger.debug("[getSignerDigestAlg] "+signerInfo.getDigestAlgOID());		
			// Returns the OID without the name mapping done by getSignerDigestAlg.
			return signerInfo.getDigestAlgOID();
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer digest algorithm oid "+ex.getMessage(), 50023); 
		}
	}

	/**	 
	 * Get the signer's encryption algorithm.
	 * @param signerIndex the index of the signer
	 * @return String: RSA or the encryption algorithm OID
	 * @exception CapiException
	 */	
	public String getSignerEncryptionAlg(int signerIndex) throws CapiException
	{
		if(parser==null) throw new CapiException("Null parameters", 1001);
		
		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);

			// The RSA encryption OID is reported as "RSA"; any other OID comes back unchanged.
			if (signerInfo.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA)) {
				logger.debug("[getEncryptionAlgOID] is ENCRYPTION_RSA");
				return 	"RSA";			
			}
			
			logger.debug("[getEncryptionAlgOID] "+signerInfo.getEncryptionAlgOID()); 
			return signerInfo.getEncryptionAlgOID();
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer encryption algorithm oid "+ex.getMessage(), 50023); 
		}
	}	
	
	/**	
	 * Get the signingTime attribute of the signer, formatted in the default time zone.
	 * @param signerIndex the index of the signer
	 * @param dateFormat format for SigningTime
	 * @return String, or <code>null</code> if the attribute is not present
	 * @exception CapiException
	 */
	public String getSigningTime(int signerIndex, String dateFormat) throws CapiException
	{
		// Uses the ID of the JVM's default time zone.
		return getSigningTime(signerIndex, dateFormat,TimeZone.getDefault().getID());
	}	

	/**	
	 * Get the signingTime attribute of the signer.
	 * @param signerIndex the index of the signer
	 * @param dateFormat format for SigningTime
	 * @param tzID TimeZone for SigningTime
	 * @return String, or <code>null</code> if the attribute is not present
	 * @exception CapiException
	 */
	public String getSigningTime(int signerIndex, String dateFormat, String tzID) throws CapiException
	{
		String dateString = null;

		if(parser==null) throw new CapiException("Null parameters", 1001);

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);

			Date signingTime = getSigningTimeDate(signerInfo);
			// A signer without signingTime gives null rather than an error.
			if(signingTime==null) return null;

			// Util.formatDate applies dateFormat in time zone tzID; a failure there surfaces as
			// code 50023.
			dateString = Util.formatDate(signingTime, dateFormat, tzID);
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong signingTime format", 50023); 
		}

		return dateString;
	}				

	/**	 
	 * Get MessageDigest Value
	 * @param signerIndex the index of the signer
	 * @return byte []
	 * @exception CapiException
	 */
	public byte[] getMessageDigest(int signerIndex) throws CapiException
	{
		byte[] messageDigest = null;

		if(parser==null) throw new CapiException("Null parameters", 1001);

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);
			
			// Get SignerInfo objects in sequence.
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);
			AttributeTable signedAttrs = signerInfo.getSignedAttributes();
			Attribute messageDigestAttribute;

			// Only the first value of the messageDigest attribute is read; null is returned when
			// the signer has no signed attributes or no messageDigest.
			if ( signedAttrs != null && ( messageDigestAttribute = signedAttrs.get( CMSAttributes.messageDigest ) ) != null ) {

				ASN1Encodable messageDigestASN1EncodableObj = messageDigestAttribute.getAttrValues().getObjectAt( 0 );
				ASN1OctetString messageDigestASN1OctetStringObj = (ASN1OctetString)messageDigestASN1EncodableObj.toASN1Primitive();
				
				messageDigest = messageDigestASN1OctetStringObj.getOctets();
			}			
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong signingTime format", 50023); 
		}
		
		return messageDigest;
	}
	
	/**	
	 * Get signingTime where present.
	 */
	private static Date getSigningTimeDate(SignerInformation signerInfo)
	{
		Date signingTimeDate = null;

		AttributeTable signedAttrs = signerInfo.getSignedAttributes();
		Attribute signingTime;

		if ( signedAttrs != null && ( signingTime = signedAttrs.get( CMSAttributes.signingTime ) ) != null ) {

			// Takes the first value and lets Time decode either UTCTime or GeneralizedTime into a
			// Date.
			ASN1Encodable signingTimeASN1EncodableObj = signingTime.getAttrValues().getObjectAt( 0 );
			Time signingTimeObj = Time.getInstance( signingTimeASN1EncodableObj.toASN1Primitive() );
			signingTimeDate = signingTimeObj.getDate();
		}

		return signingTimeDate;
	}
	
	//==================================
	// SIGNATURE TIME STAMP management
	//==================================

	private static Attribute buildTimeStampAttribute(byte[] timeStampBytes) throws CapiException
	{
		// Parses the token bytes as a CMS ContentInfo and wraps it as a signatureTimeStampToken
		// unsigned attribute; unparsable bytes give code 50040.
		try
		{
			// Build TimeStampToken Unsigned Attribute
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(timeStampBytes));
			ContentInfo contentInfo = ContentInfo.getInstance(ais.readObject());
			return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(contentInfo));
		}
		catch (Exception ex) {logger.error(ex.getMessage(), ex); throw new CapiException("Error adding signature Time Stamp Token", 50040); }
	}

	/**	 
	 * Set Signature TimeStampToken for signatureIndex
	 * @param signerIndex
	 * @param tst
	 * @param dataIs
	 * @exception CapiException
	 * @exception IOException
	 * @return String [] 
	 */
	public String[] setSignatureTimeStampToken(int signerIndex, TimeStampToken tst, InputStream dataIs) throws CapiException, IOException
	{	
		// dataIs is closed on this early failure, as on the later ones.
		if(tst==null) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Time Stamp Token is null", 1001);
		}	

		// Delegates with the token's encoding.
		return setSignatureTimeStampToken(signerIndex, tst.toByteArray(false, true), dataIs);
	}

	/**
	 * SignerInformation is immutable, so a new one is returned with the timestamp attribute
	 * replaced and the other unsigned attributes kept. Removing by OID from the hashtable drops
	 * every earlier timestamp value before the new one is appended.
	 */
	private static SignerInformation replaceTimeStampAttribute(Attribute timeStampTokenAttr, SignerInformation signerInf)
	{
		AttributeTable signerUnsignedAttributesTable = signerInf.getUnsignedAttributes();
		ASN1EncodableVector signerUnsignedAttributesVector;

		if(signerUnsignedAttributesTable!=null)
		{
			logger.debug("removing existing TimeStampToken unsignedAttributes ... ");
			Hashtable hashTable=signerUnsignedAttributesTable.toHashtable();
			hashTable.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

			logger.debug("adding TS attribute to existing unsignedAttributes ... ");			
			signerUnsignedAttributesVector= (new AttributeTable(hashTable)).toASN1EncodableVector();
		}
		else signerUnsignedAttributesVector= new ASN1EncodableVector();

		// With no unsigned attributes, the new table holds just the timestamp.
		signerUnsignedAttributesVector.add(timeStampTokenAttr);

		return SignerInformation.replaceUnsignedAttributes(signerInf, new AttributeTable(signerUnsignedAttributesVector));	
	}

	/**	
	 * Set Signature Time Stamp Token for signatureIndex
	 * @param signerIndex
	 * @param timeStampBytes
	 * @param dataIs
	 * @exception CapiException
	 * @return String []
	 */
	public String[] setSignatureTimeStampToken(int signerIndex, byte [] timeStampBytes, InputStream dataIs) throws CapiException
	{			
		// Replaces the timestamp of one signer and rebuilds parser. dataIs must deliver the
		// content the signatures were made over: it is copied to dataFile and digested again when
		// the parser is rebuilt and the signers are verified.
		if(timeStampBytes==null) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Time Stamp Token is null", 1001);
		}

		// The token bytes are parsed into the attribute before parser and the index are checked.
		Attribute timeStampTokenAttr= buildTimeStampAttribute(timeStampBytes);

		OutputStream backUpFileStream = null;
		FileInputStream fIs = null;

		if(parser==null)
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}

		Collection c;

		// The index is checked against signerNames here, and against the signer store below.
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			c = signerInfos.getSigners();
		}
		catch(CMSException e)
		{
			logger.error(e.getMessage(), e);
			try{ dataIs.close(); }
			catch (IOException e1) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		
		// Update signatureIndex TS attribute
		if((signerIndex<0)||(signerIndex>=c.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}
		try
		{	
			//-- Parse existing Signature
			CMSSignedData cms = null;
			CMSSignedDataGenerator signedDataGenerator= new CMSSignedDataGenerator();
			// Certificates are carried over unchanged from parser.
			signedDataGenerator.addCertificates(parser.getCertificates());

			Vector signerInformVector;
			SignerInformation signerInf;

			// Get SignerInfos (access to SignerInformation)
			signerInformVector = new Vector (c);

			// Replace TimeStampToken Unsigned Attribute
			signerInf = replaceTimeStampAttribute(timeStampTokenAttr, (SignerInformation)signerInformVector.get(signerIndex));
			// Only the chosen signer changes; the others keep their positions.
			signerInformVector.set(signerIndex, signerInf);
			SignerInformationStore newSigners = new SignerInformationStore( signerInformVector );
			signedDataGenerator.addSigners(newSigners);

			// Detached SignedData, joined to the content again by the new parser.
			cms =  signedDataGenerator.generate(new CMSAbsentContent(), false);

			logger.debug("backing up content...");
			try{ if(dataFile.exists()) dataFile.delete(); }
			catch (Exception e) { }
			dataFile = TmpFileUtils.createTempFile("dataToSign",null);
			backUpFileStream = new FileOutputStream( dataFile );

			byte[] workBuff = new byte[4096]; int workRbytes;
			// Copies dataIs to the new backup without digesting it; the parser computes the
			// digests when drained.
			for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff)) 
				backUpFileStream.write(workBuff, 0, workRbytes);
			backUpFileStream.close();		
			backUpFileStream=null;
			logger.debug("end of back up ...");
			
			fIs = new FileInputStream( dataFile );	

			DigestCalculatorProvider digProv1 = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
			// parser is replaced only after generation and backup have succeeded.
			parser = new CMSSignedDataParser(digProv1, new CMSTypedStream( new BufferedInputStream(fIs)), cms.getEncoded());

			parser.getSignedContent().drain();
			loadCertificatesAndSigners();

		}
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("Error encoding CounterSigned envelope", 50040); }
		catch (IOException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Error encoding CounterSigned envelope", 50040); }
		catch (OperatorCreationException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Error encoding CounterSigned envelope", 50040); }
		finally 
		{
			try{ dataIs.close(); }
			catch (Exception e) { }
			try{ fIs.close(); }
			catch (Exception e) { }
			try
			{
				// This runs on every path, including failures. The backup is deleted; the state is
				// left as it was, so getEncoded can write the stamped envelope.
				if(dataFile.exists()) dataFile.delete();
			}
			catch (Exception e) { }
			try{ if(backUpFileStream!=null) backUpFileStream.close();}
			catch (IOException e) { }
		}	

		// Returns the names from the reloaded lists.
		return this.listSigners();
	}

	/**	 
	 * Get Signature TimeStampToken for the input SignerIndex
	 * @param signerIndex
	 * @exception CapiException
	 * @return byte []
	 */
	public byte[] getSignatureTimeStampToken(int signerIndex) throws CapiException
	{
		byte[] timeStampBuff=null;

		if(parser==null) throw new CapiException("Null parameters", 1001);

		try
		{
			SignerInformationStore signerInfos = parser.getSignerInfos();
			Collection c = signerInfos.getSigners();

			Vector v = new Vector(c);
			if ((signerIndex<0)||(signerIndex>=v.size()))
				throw new CapiException("Wrong signer index", 50010);

			// Get SignerInfo object
			SignerInformation signerInfo= (SignerInformation) v.elementAt(signerIndex);

			AttributeTable signerUnsignedAttributesTable = signerInfo.getUnsignedAttributes();
			Attribute timeStamp;

			// Returns the DER of the first timestamp value, or null if the signer has none.
			if ( signerUnsignedAttributesTable != null && ( timeStamp = signerUnsignedAttributesTable.get( PKCSObjectIdentifiers.id_aa_signatureTimeStampToken ) ) != null ) {

				ASN1Encodable timeStampASN1EncodableObj = timeStamp.getAttrValues().getObjectAt( 0 );
				ContentInfo timeStampAsn1ContentInfoObj = ContentInfo.getInstance( timeStampASN1EncodableObj.toASN1Primitive() );
				timeStampBuff = timeStampAsn1ContentInfoObj.getEncoded( "DER" );
			}
		}
		catch(CapiException cex)
		{
			logger.error(cex.getMessage(), cex);
			throw cex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong timeStampToken format", 50023); 
		}

		return timeStampBuff;
	}	
	
	/**	
	 * Clean-up environment, i.e. delete the temporary data backup file.
	 */
	public void close()
	{
		// Deletes the backup if one exists; parser and the lists stay usable.
		if((dataFile!=null) && (dataFile.exists()))
			dataFile.delete();
	}
	
	public CadesSignedDataProxy getSignedDataProxy() {

		// Wraps the current parser, which may be null before any signature exists.
		return new CadesSignedDataProxy(parser);
	}

	//------------------------------------------------------------------------------------------------------
	//
	// static methods
	//------------------------------------------------------------------------------------------------------

	/**	
	 * Check whether the input stream starts with a DER encoded CMS SignedData ContentInfo.
	 * The stream is closed.
	 * @param dataIs InputStream to check
	 * @return boolean
	 */
	public static boolean isDERSignedData(InputStream dataIs)
	{
		// Reads only the outer ContentInfo and its content type OID, so it checks the outer type
		// rather than the whole structure; any failure gives false.
		try
		{
			logger.debug("[isSignedData] Checking if content is a DER Signed Data ...");
			ASN1StreamParser asn1Parser = new ASN1StreamParser(dataIs);
			// A first object that is not a sequence fails this cast and ends in the generic catch.
			ASN1SequenceParser contentInfoParser = (ASN1SequenceParser) asn1Parser.readObject();
			ASN1Encodable contentType = contentInfoParser.readObject();
			if((contentType==null) || !(contentType instanceof ASN1ObjectIdentifier))
				throw new CapiException("Invalid ContentInfo", 50040);

			ASN1ObjectIdentifier contentTypeOid = (ASN1ObjectIdentifier) contentType;
			if(contentTypeOid.getId().compareToIgnoreCase(CMSObjectIdentifiers.signedData.getId())!=0)
				throw new CapiException(contentTypeOid.getId() + "  is not SignedData OID", 50040);

			logger.debug("[isSignedData] Found SignedData OID Content Type.");
		}
		catch (IOException ex) { logger.error(ex.getMessage(), ex); return false; }
		catch (Exception cex) { logger.error(cex.getMessage(), cex); return false; }
		finally
		{
			// dataIs is closed whatever the outcome.
			try{ dataIs.close(); }
			catch (IOException e) { }
		}
		return true;
	}

	/**	
	 * Check whether the input stream starts with a PEM (base64) encoded CMS SignedData.
	 * Only the first bytes of the first base64 line are checked. The stream is closed.
	 * @param dataIs InputStream to check
	 * @return boolean
	 */
	public static boolean isPEMSignedData(InputStream dataIs)
	{
		// Looks at a single read of up to 256 bytes. Example: a 64-character first base64 line has
		// its first 40 characters decoded into 30 bytes, which is room for the ContentInfo header
		// and the SignedData OID that isDERSignedData then checks.
		ByteArrayInputStream headerIs = null;
		BufferedReader reader = null;
		try
		{
			byte[] header = new byte[256];
			dataIs.read(header, 0, 256);
			String headerString = new String(header);
			headerIs = new ByteArrayInputStream(header);
			reader = new BufferedReader(new InputStreamReader(headerIs));

			// skip the PEM header line
			if(headerString.startsWith("-----BEGIN PKCS7-----")) reader.readLine();

			String line = reader.readLine();
			// A missing line, or one of 40 characters or fewer, is rejected without decoding.
			if((line==null) || (line.length()<=40)) return false;

			byte[] derBytes = Base64.decode(line.substring(0, 40));
			return isDERSignedData(new ByteArrayInputStream(derBytes));
		}
		catch (FileNotFoundException ex) { logger.error(ex.getMessage(), ex); return false; }
		catch (Exception ex) { logger.error(ex.getMessage(), ex); return false; }
		finally
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			try{ if(headerIs!=null) headerIs.close(); }
			catch (IOException e) { }
			try{ if(reader!=null) reader.close(); }
			catch (IOException e) { }
		}
	}

	/**
	 * Parses an implicit envelope from envIs and copies its content to dataOs; a detached envelope
	 * gives code 50000. Neither stream is closed here.
	 */
	public static void getPKCS7Content(InputStream envIs, OutputStream dataOs) throws CapiException
	{
		if((envIs==null)||(dataOs==null)) throw new CapiException("Null parameters", 1001);

		CMSTypedStream cmsTypedStream;
		try
		{
			DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
			CMSSignedDataParser parser2 = new CMSSignedDataParser(digProv, envIs);
			cmsTypedStream= parser2.getSignedContent();

			// A null content or a null content stream means the envelope carries no content.
			if(cmsTypedStream==null) throw new CapiException("Envelope is detached", 50000);
			InputStream cmsIs=cmsTypedStream.getContentStream();
			if(cmsIs==null) throw new CapiException("Envelope is detached", 50000);			
			
			Streams.pipeAll(cmsIs, dataOs);

		}
		catch (CapiException cex) { logger.error(cex.getMessage(), cex); throw cex; }
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("Envelope format unknown or not implemented", 50023); }
		catch (IOException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Error writing envelope content", 50025); }
		catch (Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Internal error", 50050);}
		
	}

	// bufferSize is not used: a fixed 8192-byte buffer is used
	private static boolean copyStream(InputStream sourceDataIs, OutputStream dstDataOs, int bufferSize) throws IOException
	{
		// Copies until end of stream: a zero-length read keeps the loop going, and only -1 stops
		// it. Returns false when either stream is null, and leaves both streams open.
		byte[] workBuff = new byte[8192]; int workRbytes;
		
		if((sourceDataIs==null)||(dstDataOs==null)) return false;

		for(workRbytes=sourceDataIs.read(workBuff,0,8192);workRbytes>=0;workRbytes=sourceDataIs.read(workBuff,0,8192))
			dstDataOs.write(workBuff,0,workRbytes);

		return true;
	}

	/**
	 * Inclusive bounds: passing IMPLICIT as both limits, as the implicit parsing constructor does,
	 * accepts only that value.
	 */
	private static void checkParameterRange(String parameterName, int parameterValue, int minValue, int maxValue) throws CapiException
	{
		if((parameterValue < minValue) || (parameterValue > maxValue))
			throw new CapiException("Parameter "+ parameterName +" value ( "+ parameterValue + " ) is out of the range allowed ["+ minValue +" : "+ maxValue +"]", 1002);
	}

	//------------------------------------------------------------------------------------------------------
	//
	// Parsing Constructors
	//------------------------------------------------------------------------------------------------------

	/**	
	 * Create a signed Envelope object from the input envelopePKCS7 InputStream.
	 * This is the Implicit Constructor
	 * @param envelopePKCS7 InputStream containing a valid AEPKCS7 implicit envelope
	 * @param attachContent OutputStream to store envelope content
	 * @exception CapiException
	 */
	public StreamSignedEnvelope(InputStream envelopePKCS7, OutputStream attachContent) throws CapiException
	{
		// Parses an implicit envelope, copies or drains its content and loads the signer lists;
		// state ends as STATE_N_SIGNATURES_ENCODED. The field initialisers apply here, and both
		// streams are closed whatever the outcome.
		InputStream  		contentIs	= null;
		try
		{
			if(envelopePKCS7==null) throw new CapiException("Null data", 1001);
			
			mode=IMPLICIT;
			checkParameterRange("mode", mode, IMPLICIT, IMPLICIT);
			initDigests();
			try
			{
				DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
				// Builds a streaming parser over envelopePKCS7; the content must be consumed
				// before the signer digests are available.
				parser = new CMSSignedDataParser(digProv, envelopePKCS7);
				logger.debug("parsed implicit signed data ok");
				CMSTypedStream cmsTypedStream= parser.getSignedContent();

				if(cmsTypedStream==null) 
				{
					logger.debug("no content found into envelope... is detached...");
					throw new CapiException("Envelope is detached", 50000);
				}
				contentIs=cmsTypedStream.getContentStream();
				if(contentIs==null) 
				{
					logger.debug("no content found into envelope... is detached...");
					throw new CapiException("Envelope is detached", 50000);
				}
				if(attachContent!=null)
				{
					logger.debug("parsed implicit: copying data...");

					// The content goes to attachContent, which the finally block closes.
					copyStream(contentIs, attachContent, 8192);
				}
				else
				{
					// With no target, the content is still read through so the digests are
					// computed.
					cmsTypedStream.drain();
					logger.debug("parsed implicit: skipping data...");
				}
				
				logger.debug("parsed implicit: data ok");
			}
			catch (CapiException cex) { logger.error(cex.getMessage(), cex); throw cex; }
			catch (CMSException cmse) { logger.error("Formato busta non valido {}",cmse.getMessage()); throw new CapiException("Envelope format unknown or not implemented", 50023); }
			catch (IOException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Error writing envelope content", 50025); }
			catch (Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Internal error", 50050);}

			// drain was already performed
			loadCertificatesAndSigners();		
			logger.debug("getting signers DN OK");

			// A parsed envelope may be encoded again or receive more signers.
			state=STATE_N_SIGNATURES_ENCODED;
		}
	  	finally 
    	{
    		try{ envelopePKCS7.close(); } catch (Exception e) { }
    		try{ if(attachContent!=null) attachContent.close();}catch(Exception e) {};
    	}
	}

	/**	
	 * Create a signed Envelope object from the input envelopePKCS7 InputStream.
	 * This is the Explicit Constructor
	 * @param envelopePKCS7 InputStream containing a valid AEPKCS7 explicit envelope
	 * @param dataIs InputStream containing the envelope data, detached
	 * @exception CapiException
	 */
	public StreamSignedEnvelope(InputStream envelopePKCS7, InputStream dataIs) throws CapiException
	{
		// Parses a detached envelope against dataIs as its content, loads the signer lists and
		// sets STATE_N_SIGNATURES_ENCODED.
		try
		{
			if(envelopePKCS7==null) throw new CapiException("Null data", 1001);
			if(dataIs==null) throw new CapiException("Null data", 1001);
			
			mode=EXPLICIT;
			checkParameterRange("mode", mode, EXPLICIT, EXPLICIT);
			initDigests();

			try
			{
				DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
				// The content stream is supplied first, followed by the envelope bytes.
				parser = new CMSSignedDataParser(digProv, new CMSTypedStream(dataIs), envelopePKCS7);

				// Draining the content computes the digests that verification needs.
				parser.getSignedContent().drain();
				logger.debug("parsed explicit signed data ok");
			}
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("Envelope format unknown or not implemented", 50023, cmse); }
		catch (Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Internal error", 50050, ex);}

			loadCertificatesAndSigners();		
			logger.debug("decode > Getting signers DN OK");
			
			state=STATE_N_SIGNATURES_ENCODED;

		}
		catch(Exception e)
		{
			// Every failure, including the more specific CapiExceptions above, reaches the caller
			// as code 50050 with its message text.
			logger.error(e.getMessage(), e);
			throw new CapiException("Exception "+e.getMessage(), 50050);
		}
	  	finally 
    	{
    		try{ envelopePKCS7.close(); } catch (Exception e) { }
    		try{ dataIs.close();}catch(Exception e) {}
    	}
	}

	/**	
	 * Creates a Multi-Signed Envelope, starting from two input signed Envelope, this is a composite envelope.
	 * @param signedEnvelope1 InputStream containing a valid AEPKCS7 implicit envelope
	 * @param signedEnvelope2 InputStream containing a valid AEPKCS7 implicit envelope
	 * @param destinationStream OutputStream to store envelopes binary
	 * @param attachContent OutputStream to store envelopes content
	 * @exception CapiException
	 */
	public StreamSignedEnvelope(InputStream signedEnvelope1, InputStream signedEnvelope2, OutputStream destinationStream, OutputStream attachContent ) throws CapiException 
	{
		// Starts as an empty IMPLICIT envelope in STATE_NULL. This object's parser stays null, so
		// it only collects the merged certificates and signer names.
		this(IMPLICIT);
		
   		// All four streams are required.
   		if((signedEnvelope1==null)||(signedEnvelope2==null)||(destinationStream==null)||(attachContent==null)) throw new CapiException("Null data", 1001);

    	File tmpEnvelope=null;
    	FileInputStream tmpEnvelopeIs=null;

    	StreamSignedEnvelope envelope1=null, envelope2=null;
    	try 
    	{
    		// Holds the content of the second envelope, which becomes the encapsulated content of
    		// the output.
    		tmpEnvelope=TmpFileUtils.createTempFile("doc",".tmp");
    		
			// envelope2 reads signedEnvelope2 and keeps its content in a temp file. envelope1 reads
			// signedEnvelope1 and writes its content to attachContent.
			envelope2=new StreamSignedEnvelope(signedEnvelope2, new FileOutputStream(tmpEnvelope));
    	
			envelope1=new StreamSignedEnvelope(signedEnvelope1, attachContent);

			//-- Generate CAdES
			//-

			CMSSignedDataStreamGenerator cmsSigner = new CMSSignedDataStreamGenerator();

			// The signers of the second envelope are added first, then those of the first, each
			// with its certificates.
			if(envelope2.parser.getSignerInfos().size()>0) 
			{
				cmsSigner.addSigners(envelope2.parser.getSignerInfos());
				cmsSigner.addCertificates(envelope2.parser.getCertificates());
			}
			
			if(envelope1.parser.getSignerInfos().size()>0)
			{
				cmsSigner.addSigners(envelope1.parser.getSignerInfos());
				cmsSigner.addCertificates(envelope1.parser.getCertificates());
			}

			// UpDate Generation Status Info
			for(int certIx=0;certIx<envelope2.certsVector.size();certIx++)
				if(!certsVector.contains(envelope2.certsVector.get(certIx))) 
					certsVector.add(envelope2.certsVector.get(certIx)); 
			// Certificates and names are merged without duplicates, the second envelope's first.
			for(int signerIx=0;signerIx<envelope2.signerNames.size();signerIx++)
				if(!signerNames.contains(envelope2.signerNames.get(signerIx))) 
					signerNames.add(envelope2.signerNames.get(signerIx)); 

			for(int certIx=0;certIx<envelope1.certsVector.size();certIx++)
				if(!certsVector.contains(envelope1.certsVector.get(certIx))) 
					certsVector.add(envelope1.certsVector.get(certIx)); 
			for(int signerIx=0;signerIx<envelope1.signerNames.size();signerIx++)
				if(!signerNames.contains(envelope1.signerNames.get(signerIx))) 
					signerNames.add(envelope1.signerNames.get(signerIx)); 
			
			// The second envelope's content is streamed from the temporary file into the new
			// implicit envelope.
			tmpEnvelopeIs = new FileInputStream(tmpEnvelope);
			OutputStream jcaEnvelopeStream;

			// The mode set by this(IMPLICIT) selects encapsulated output.
			if(mode==EXPLICIT)
				jcaEnvelopeStream = cmsSigner.open(destinationStream, false);
			else
				jcaEnvelopeStream = cmsSigner.open(destinationStream, true);

			byte[] workBuff = new byte[4096]; int workRbytes;
			// Copies until read returns 0 or -1; closing the generator stream then writes the
			// signer infos after the content.
			for(workRbytes=tmpEnvelopeIs.read(workBuff);workRbytes>0;workRbytes=tmpEnvelopeIs.read(workBuff)) 
				jcaEnvelopeStream.write(workBuff, 0, workRbytes);
			jcaEnvelopeStream.close();

			logger.debug("Signer added and envelope saved.");
    	}
		catch (IOException e) 
		{
			logger.error(e.getMessage(), e);
			// I/O and CMS failures become code 50022.
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		catch (CMSException cmse) 
		{
			logger.error(cmse.getMessage(), cmse);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
	  	finally 
    	{
    		// Every input and output stream is closed whatever the outcome.
    		try{ destinationStream.close();} catch (Exception e) { }
    		try{ attachContent.close();} catch (Exception e) { }
    		try{ signedEnvelope1.close();} catch (Exception e) { }
    		try{ signedEnvelope2.close();} catch (Exception e) { }
    		if(tmpEnvelopeIs!=null)
    		{
    			try{ tmpEnvelopeIs.close();}catch(IOException e) {};
    		}
    		// The content copy is removed, and close() removes each parsed envelope's backup, if it
    		// has one.
    		if(tmpEnvelope!=null) tmpEnvelope.delete();
    		if(envelope2!=null) envelope2.close();
    		if(envelope1!=null) envelope1.close();
    	}
	}

	/**	
	 * Multi-Sign an Envelope, starting from the input contentEnvelope, this is the explicit mode of the CAdES standard.
	 * @param signedEnvelope1 InputStream containing a valid AEPKCS7 implicit envelope
	 * @param signedEnvelope2 InputStream containing a valid AEPKCS7 explicit envelope
	 * @param destinationStream OutputStream to store envelopes binary
	 * @param contentEnvelope InputStream containing data
	 * @exception CapiException
	 */
	public StreamSignedEnvelope(InputStream signedEnvelope1, InputStream signedEnvelope2, OutputStream destinationStream, InputStream contentEnvelope ) throws CapiException 
	{
		// Starts as an empty EXPLICIT envelope; the output is a detached SignedData holding the
		// signers of both inputs.
		this(EXPLICIT);
		
   		if((signedEnvelope1==null)||(signedEnvelope2==null)||(destinationStream==null)||(contentEnvelope==null)) throw new CapiException("Null data", 1001);

    	StreamSignedEnvelope envelope1=null, envelope2=null;
    	try 
    	{
			// envelope2 reads signedEnvelope2 against the detached content. envelope1 reads
			// signedEnvelope1 as implicit and drains its content.
			envelope2=new StreamSignedEnvelope(signedEnvelope2, contentEnvelope);

			// The cast selects the implicit parsing constructor, and its null target makes it
			// drain the content.
			envelope1=new StreamSignedEnvelope(signedEnvelope1, (OutputStream) null);

			//-- Generate CAdES
			//-

			CMSSignedDataGenerator cmsSigner = new CMSSignedDataGenerator();

			// The signers and certificates of the second envelope are added first.
			if(envelope2.parser.getSignerInfos().size()>0) 
			{
				cmsSigner.addSigners(envelope2.parser.getSignerInfos());
				cmsSigner.addCertificates(envelope2.parser.getCertificates());
			}
			
			if(envelope1.parser.getSignerInfos().size()>0)
			{
				cmsSigner.addSigners(envelope1.parser.getSignerInfos());
				cmsSigner.addCertificates(envelope1.parser.getCertificates());
			}

			// UpDate Generation Status Info
			for(int certIx=0;certIx<envelope2.certsVector.size();certIx++)
				if(!certsVector.contains(envelope2.certsVector.get(certIx))) 
					certsVector.add(envelope2.certsVector.get(certIx)); 
			// Names and certificates are merged without duplicates into this object's lists.
			for(int signerIx=0;signerIx<envelope2.signerNames.size();signerIx++)
				if(!signerNames.contains(envelope2.signerNames.get(signerIx))) 
					signerNames.add(envelope2.signerNames.get(signerIx)); 

			for(int certIx=0;certIx<envelope1.certsVector.size();certIx++)
				if(!certsVector.contains(envelope1.certsVector.get(certIx))) 
					certsVector.add(envelope1.certsVector.get(certIx)); 
			for(int signerIx=0;signerIx<envelope1.signerNames.size();signerIx++)
				if(!signerNames.contains(envelope1.signerNames.get(signerIx))) 
					signerNames.add(envelope1.signerNames.get(signerIx)); 

			// Generated without content, so the DER written below is detached.
			CMSSignedData signedData = cmsSigner.generate(new CMSAbsentContent(), false);

			// The whole encoding is written at once; destinationStream is closed in finally.
			destinationStream.write(signedData.getEncoded());
			logger.debug("Signer added and envelope saved.");
    	} 
		catch (IOException e) 
		{
			logger.error(e.getMessage(), e);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		catch (CMSException cmse) 
		{
			logger.error(cmse.getMessage(), cmse);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
	  	finally 
    	{
    		try{ destinationStream.close();} catch (IOException e) { }
    		try{ contentEnvelope.close();} catch (IOException e) { }
    		try{ signedEnvelope1.close();}catch(IOException e) {}
    		try{ signedEnvelope2.close();}catch(IOException e) {}
    		if(envelope2!=null) envelope2.close();
    		if(envelope1!=null) envelope1.close();
    	}
	}
	
	//------------------------------------------------------------------------------------------------------
	//
	// CounterSigned Envelope
	//------------------------------------------------------------------------------------------------------
	
	/**	 
	 * Return a CounterSignature envelope, a signed Envelope in fact, where signature value is signed (counter signed)
	 * @param signerIndex the index of the signer
	 * @return CounterSignedEnvelope
	 * @exception CapiException
	 */
	public CounterSignedEnvelope getCounterSignature(int signerIndex) throws CapiException
	{
		// Builds a CounterSignedEnvelope holding the counter-signatures of one signer, with that
		// signer's signature value as its data.
		SignerInformationStore counterSignatures;
	
		if(parser==null) throw new CapiException("Data must be signed or parsed before", 50001);

		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);

		SignerInformationStore signerInfos;
		try { signerInfos=parser.getSignerInfos(); }
		catch (CMSException cmse) 
		{
			logger.error(cmse.getMessage(), cmse);
			throw new CapiException("Internal error", 50050);
		}
		Collection c = signerInfos.getSigners();
		Vector v = new Vector(c);
	
		// The index is checked against signerNames first and then against the signer store.
		if ((signerIndex<0)||(signerIndex>=v.size()))
			throw new CapiException("Wrong signer index", 50010);

		try
		{
			SignerInformation signerInfo = (SignerInformation) (v.elementAt(signerIndex));
			counterSignatures=signerInfo.getCounterSignatures();

			CounterSignedEnvelope counterSignature=new CounterSignedEnvelope();

			// The list is shared, not copied, so both objects see later additions until
			// loadCertificatesAndSigners replaces this object's list.
			counterSignature.certsVector=certsVector;
			// The counter-signed data is the signature value of the chosen signer.
			counterSignature.setData(signerInfo.getSignature());
			counterSignature.loadCounterSigners(counterSignatures, signerIndex);			

			return counterSignature;
		}
		catch(Exception ex) { logger.error(ex.getMessage(), ex); throw new CapiException("Internal error", 50050);	}
	}
			
	/**	 
	 * Add a CAdES CounterSignature to an existing signer
	 * @param signerIndex
	 * @param counterSignature
	 * @param dataIs InputStream for implicit envelope
	 * @exception CapiException
	 * @return String []
	 */
	public String[] setCounterSignature(int signerIndex, CounterSignedEnvelope counterSignature, InputStream dataIs) throws CapiException
	{
		// Replaces the counter-signatures of one signer with those of counterSignature, rebuilds
		// parser over a new copy of dataIs and returns the signer names. dataIs must carry the
		// signed content, because the rebuilt parser digests it again for verification.
		SignerInformationStore signerInfos;
		Collection c;
		FileOutputStream backUpFileStream = null;
		FileInputStream fIs = null;
		
		if(parser==null) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}

		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}
		if(counterSignature==null)
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("CounterSignedEnvelope must be valid and signed", 1001);}
		try { signerInfos = parser.getSignerInfos(); c = signerInfos.getSigners(); }
		catch(CMSException ex) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if((signerIndex<0)||(signerIndex>=c.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}

		try
		{
			//-- Parse existing Signature
			CMSSignedData cms = null;
			CMSSignedDataGenerator signedDataGenerator= new CMSSignedDataGenerator();

			// getMatches(null) returns every certificate; counter-signer certificates not yet
			// present are appended.
			Collection collCerts=parser.getCertificates().getMatches(null);
			Collection collCounterCerts = counterSignature.pkcs7SignedData.getCertificates().getMatches(null);
			Vector vectorCerts=new Vector(collCounterCerts);
			for(int certIx=0;certIx<vectorCerts.size();certIx++) 
				if(!collCerts.contains(vectorCerts.elementAt(certIx))) collCerts.add(vectorCerts.elementAt(certIx));
			signedDataGenerator.addCertificates(new JcaCertStore(collCerts));

			// Get CS SignerInfos
			SignerInformationStore counterSignerInfos = counterSignature.getSignersInfos();
			logger.debug("adding "+counterSignerInfos.size()+" countersignatures to signer "+signerIndex);

			Vector signerInformVector;
			SignerInformation signerInf;

			// Get SignerInfos (access to SignerInformation)
			signerInformVector = new Vector (c);
			signerInf = (SignerInformation) signerInformVector.get(signerIndex);

			// Replace CS attribute where present

			AttributeTable signerUnsignedAttributesTable = signerInf.getUnsignedAttributes();
			if(signerUnsignedAttributesTable!=null)
			{
				logger.debug("replacing CS attribute ... ");
				Hashtable hashTable=signerUnsignedAttributesTable.toHashtable();
				// The existing counterSignature values are removed, so the new set replaces them
				// rather than adding to them.
				hashTable.remove(CMSAttributes.counterSignature);

				signerInf=SignerInformation.replaceUnsignedAttributes(signerInf, new AttributeTable(hashTable));
			}

			// addCounterSigners returns a new SignerInformation that carries the counter-signers.
			SignerInformation newCsInf = SignerInformation.addCounterSigners( signerInf, counterSignerInfos );
			signerInformVector.set( signerIndex, newCsInf );
			SignerInformationStore newSigners = new SignerInformationStore( signerInformVector );
			signedDataGenerator.addSigners(newSigners);

			//-- Signature set - now backup and pass as implicit

			cms =  signedDataGenerator.generate(new CMSAbsentContent(), false);

			logger.debug("backing up content...");
			// Same backup and re-parse sequence as setSignatureTimeStampToken, but dataFile is
			// kept afterwards.
			try{ if(dataFile.exists()) dataFile.delete(); }
			catch (Exception e) { }
			dataFile = TmpFileUtils.createTempFile("dataToSign",null);
			backUpFileStream = new FileOutputStream( dataFile );

			byte[] workBuff = new byte[4096]; int workRbytes;
			for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff)) 
				backUpFileStream.write(workBuff, 0, workRbytes);
			backUpFileStream.close();		
			backUpFileStream=null;
			logger.debug("end of back up ...");
			
			fIs = new FileInputStream( dataFile );	
			DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
			parser = new CMSSignedDataParser(digProv, new CMSTypedStream( new BufferedInputStream(fIs)), cms.getEncoded());

			// Draining makes the digests available before the lists are reloaded.
			parser.getSignedContent().drain();
			loadCertificatesAndSigners();
		}
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("CounterSignature internal error", 50050); }
		catch (IOException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("CounterSignature internal error", 50050); }
		catch (CertificateEncodingException cee) { logger.error(cee.getMessage(), cee); throw new CapiException("CounterSignature internal error", 50050); }
		catch (OperatorCreationException ex) { logger.error(ex.getMessage(), ex); throw new CapiException("CounterSignature internal error", 50050); }
		finally 
		{
			try{ if(fIs!=null) fIs.close(); }
			catch (IOException e) { }
			try { dataIs.close(); }
			catch (IOException e) { }
			try{ if(backUpFileStream!=null) backUpFileStream.close();}
			catch (IOException e) { }
		}

		return listSigners();
	}

	/**	 
	 * Add a CAdES CounterSignature to an existing signer
	 * @param signerIndex
	 * @param counterSignature
	 * @param dataIs InputStream for implicit envelope
	 * @param envOs OutputStream where the envelope is written
	 * @exception CapiException
	 * @return void
	 */
	public void setCounterSignature(int signerIndex, CounterSignedEnvelope counterSignature, InputStream dataIs, OutputStream envOs) throws CapiException
	{
		// Writes an envelope with the new counter-signatures directly to envOs without rebuilding
		// parser, so this object still holds the signers as they were before. Certificates come
		// from parser plus counterSignature.certsVector.
		SignerInformationStore signerInfos;
		Collection c;
		
		if(parser==null) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}

		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}
		if(counterSignature==null)
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("CounterSignedEnvelope must be valid and signed", 1001);}

		try { signerInfos = parser.getSignerInfos(); c = signerInfos.getSigners(); }
		catch(CMSException ex) 
		{
			try{ dataIs.close(); }
			catch (IOException e) { }
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if((signerIndex<0)||(signerIndex>=c.size()))
			{try{dataIs.close();}catch(IOException e){}; throw new CapiException("Wrong signer index", 50010);}

		try
		{
			CMSSignedDataStreamGenerator cmsSigner= new CMSSignedDataStreamGenerator();

			Collection collCerts=parser.getCertificates().getMatches(null);
			List vectorCerts=counterSignature.certsVector;
			for(int certIx=0;certIx<vectorCerts.size();certIx++) 
				if(!collCerts.contains(vectorCerts.get(certIx))) collCerts.add(vectorCerts.get(certIx));
			cmsSigner.addCertificates(new JcaCertStore(collCerts));

			// Get CS SignerInfos
			SignerInformationStore counterSignerInfos = counterSignature.getSignersInfos();
			logger.debug("adding "+counterSignerInfos.size()+" countersignatures to signer "+signerIndex);

			Vector signerInformVector;
			SignerInformation signerInf;

			// Get SignerInfos (access to SignerInformation)
			signerInformVector = new Vector (c);
			signerInf = (SignerInformation) signerInformVector.get(signerIndex);

			// Replace CS attribute where present
			AttributeTable signerUnsignedAttributesTable = signerInf.getUnsignedAttributes();
			if(signerUnsignedAttributesTable!=null)
			{
				logger.debug("replacing CS attribute ... ");
				Hashtable hashTable= signerUnsignedAttributesTable.toHashtable();
				hashTable.remove(CMSAttributes.counterSignature);

				signerInf=SignerInformation.replaceUnsignedAttributes(signerInf, new AttributeTable(hashTable));
			}

			SignerInformation newCsInf = SignerInformation.addCounterSigners( signerInf, counterSignerInfos );
			
			signerInformVector.set( signerIndex, newCsInf );
			SignerInformationStore newSigners = new SignerInformationStore( signerInformVector );
			cmsSigner.addSigners(newSigners);

			//-- Generate CAdES
			//-

			logger.debug("saving Pkcs7 envelope ...");

			// pipe the data through
			byte[] workBuff = new byte[4096]; int workRbytes;
			OutputStream jcaEnvelopeStream;
			// IMPLICIT pipes dataIs into the encapsulated content; EXPLICIT opens a detached
			// envelope and leaves dataIs unread.
			if(mode==IMPLICIT)
			{ 
				jcaEnvelopeStream = cmsSigner.open(envOs, true);
				for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff)) 
					jcaEnvelopeStream.write(workBuff, 0, workRbytes);
			}
			else jcaEnvelopeStream = cmsSigner.open(envOs, false);

			// Closing the generator stream writes the certificates and signer infos.
			jcaEnvelopeStream.close(); jcaEnvelopeStream=null;
			logger.debug("Envelope saved.");
		}
		catch (IOException e) 
		{ 
			logger.error(e.getMessage(), e);
			throw new CapiException("Error encoding CounterSigned envelope", 50040); 
		}
		catch (CMSException cmse) 
		{ 
			logger.error(cmse.getMessage(), cmse);
			throw new CapiException("Error encoding CounterSigned envelope", 50040); 
		}
		catch (CertificateEncodingException cee) 
		{ 
			logger.error(cee.getMessage(), cee);
			throw new CapiException("Error encoding CounterSigned envelope", 50040); 
		}
		finally 
		{
			try{ dataIs.close(); }
			catch (Exception e) { }
			try{ envOs.close();}
			catch (Exception e) { }
			try
			{
				// The state always returns to STATE_NULL and the backup is deleted, even when
				// writing failed.
				state=STATE_NULL;
				if(dataFile.exists()) dataFile.delete();
			}
			catch (Exception e) { }
		}
	}
	
	/**	
	 * Has the specified signer countersignature?
	 * @param signerIndex the index of the signer
	 * @return boolean
	 * @exception CapiException
	 */
	public boolean hasCounterSignature(int signerIndex) throws CapiException
	{
		Collection signerInformCollection=null;
		Vector signerInformVector;
		SignerInformation signerInf;
	
		// Requires an envelope and an index below the number of signer names.
		if(parser==null) throw new CapiException("Data must be signed or parsed before", 50001);
		if((signerIndex<0)||(signerIndex>=signerNames.size()))
			throw new CapiException("Wrong signer index", 50010);
	
		// Get signerInfos (access to SignerInformation)
		try { signerInformCollection = parser.getSignerInfos().getSigners(); }
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("CMSException getting signers", 50050); }

		//Get signer signerIndex
		signerInformVector = new Vector(signerInformCollection);
		signerInf=(SignerInformation) signerInformVector.elementAt(signerIndex);
		SignerInformationStore signerInforCS=signerInf.getCounterSignatures();
		// True only when the signer has at least one counter-signature.
		if(signerInforCS!=null && signerInforCS.size()>0) return true;

		return false;
	}

	/**	
	 * Encode envelope after signing.
	 * @param dataIs InputStream containing the data to be encoded. If envelope is explicit it is not read
	 * @param envOs OutputStream where encoded envelope is written
	 * @param base64 flag for base64 encoding
	 * @param deleteFile if=<code>true</code> the data backup, i.e. <code>dataFile</code>, is deleted and the state is reset
	 * @exception CapiException
	 * @return void
	 */
	public void getEncoded(InputStream dataIs, OutputStream envOs, boolean base64, boolean deleteFile) throws CapiException
	{
		// Writes the envelope from parser's signer infos and certsVector, as DER or base64, and
		// encapsulates dataIs in IMPLICIT mode. The signer infos are copied as they stand, not
		// signed again.
		Base64EncoderOutputStream base64EnvOs = null;

		// Only states 2 and 3 pass, and signing or parsing sets them.
		if(state<STATE_ONE_SIGNATURE_ENCODED)
			throw new CapiException("Data must be signed before", 50001);

		logger.debug("saving envelope ...");
		CMSSignedDataStreamGenerator cmsSigner;
		try
		{
			cmsSigner= new CMSSignedDataStreamGenerator();

			// An envelope without signers cannot be encoded and gives code 50022.
			if((parser==null)||(parser.getSignerInfos().size()<=0))
				throw new CapiException("Error parsing envelope: no signers", 50022);

			cmsSigner.addSigners(parser.getSignerInfos());
			// certsVector also holds the certificates added after signing.
			cmsSigner.addCertificates(new JcaCertStore(certsVector));
		}
		catch (CMSException cmse) { logger.error(cmse.getMessage(), cmse); throw new CapiException("Error parsing signed envelope", 50040); }
		catch (CertificateEncodingException cee) { logger.error(cee.getMessage(), cee); throw new CapiException("Error parsing signed envelope", 50040); }

		try
		{
	
			//-- Generate CAdES
			//-
	
			if(base64) base64EnvOs = new Base64EncoderOutputStream(envOs, true);

			OutputStream jcaDerEnvelopeStream;

			if(mode==IMPLICIT) 	jcaDerEnvelopeStream = cmsSigner.open((base64)?base64EnvOs:envOs, true);
			else				jcaDerEnvelopeStream = cmsSigner.open((base64)?base64EnvOs:envOs, false);

			byte[] workBuff = new byte[4096]; int workRbytes;
			// Implicit content is streamed from dataIs in 4096-byte reads until read returns 0 or
			// -1.
			if(mode==IMPLICIT)
				for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff)) 
					jcaDerEnvelopeStream.write(workBuff, 0, workRbytes);

			// Closing the generator stream completes the SignedData after the content.
			jcaDerEnvelopeStream.close();

			logger.debug("Envelope saved.");
		}
		catch (Exception e) 
		{
			logger.error(e.getMessage(), e);
			// Any failure while writing becomes code 50040.
			throw new CapiException("Error encoding signed envelope", 50040);
		}
		finally 
		{
			// The base64 wrapper is closed first, while envOs is still open, so its last output
			// can be written through.
			try{ if(base64EnvOs!=null) base64EnvOs.close(); }
			catch(IOException ioex)	{ }
			try{ envOs.close();}
			catch (Exception e) { }
			try{ dataIs.close(); }
			catch (Exception e) { }
			try
			{
				// With deleteFile the object returns to STATE_NULL and the backup is deleted, even
				// when writing failed; the signer data in parser is kept.
				if(deleteFile)
				{
					state=STATE_NULL;
					if(dataFile.exists()) dataFile.delete();
				}
			}
			catch (Exception e) { }
		}
	}
	
	/**	
	 * Encode envelope after signing, deleting the data backup.
	 * @param dataIs InputStream containing the data to be encoded. If envelope is explicit it is not read
	 * @param envOs OutputStream where encoded envelope is written
	 * @exception CapiException
	 * @return void
	 */
	public void getEncoded(InputStream dataIs, OutputStream envOs) throws CapiException
	{
		// Delegates with DER output and deleteFile true.
		getEncoded(dataIs, envOs, false, true);
	}	

	//------------------------------------------------------------------------------------------------------
	//
	// Applet signing
	//------------------------------------------------------------------------------------------------------

	/**	 
	 * Sign data using this signed envelope, with the token obtained from the applet provider.
	 * The signing time attribute is always included.
	 * @param signerName the name of the signer
	 * @param signingTime the signing time to insert, or <code>null</code> for the current time
	 * @param dataIs InputStream containing the data to be signed
	 * @return String []
	 * @exception CapiException
	 */
	public String[] addSignerByApplet(String signerName, Date signingTime, InputStream dataIs) throws CapiException
	{
		// Same flow as addSigner with a String name, but the token comes from Token.getTokenSpi
		// and the signing time is always added.
		try
		{
			if(signerName==null) throw new CapiException("Null data", 1001);
			if(dataIs==null) throw new CapiException("Null data", 1001);
			if((state!=STATE_NULL)&&(state!=STATE_ONE_SIGNATURE_ENCODED)&&
			(state!=STATE_N_SIGNATURES_ENCODED)&&(state!=STATE_ONE_SIGNER_ADDED)) 
				throw new CapiException("Signer cannot be added", 50040);

			// The token is looked up by the signer name.
			TokenSpi spi=Token.getTokenSpi(signerName);
			// Holding the token's monitor serialises concurrent signings that use the same
			// TokenSpi object.
			synchronized (spi)
			{
				X509Certificate x509Cert;
				PrivateKey privKey;
				try
				{
					logger.info("[addSigner] getting credential from token...");

					String certBase64=spi.getCert(signerName);
					byte[] certBytes = certBase64.getBytes("ISO8859_1");
					ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
					CertificateFactory x509CertFactory = CertificateFactory.getInstance("X.509");
					try
					{
						// Same three decoding attempts as the other addSigner overloads: raw
						// bytes, base64-decoded bytes, PEM-wrapped text.
						x509Cert = (X509Certificate)x509CertFactory.generateCertificate(bais);
						if (x509Cert==null)
						{
							logger.info("Probably this is an IMB JRE, cert is null, retry as base64");
							throw new CertificateException("IBM problem");
						}
					}
					catch (CertificateException e)
					{
						// retry decoding the certificate from base64
						byte[] certBytesB64= Util.base64Decode(certBytes);
						try
						{
							x509Cert = (X509Certificate)x509CertFactory.generateCertificate(new ByteArrayInputStream(certBytesB64));
							logger.info("certificate factory is "+x509CertFactory.getClass().getName());
							if (x509Cert==null)
							{
								logger.info("cert is null");
								throw new CertificateException("Null certificate");
							}
						}
						catch (CertificateException e1)
						{
							// last attempt: wrap the certificate as PEM
							String certPEM = pemBeginLine("CERTIFICATE")+certBase64 + pemEndLine("CERTIFICATE");
							byte[] certPEMBytes = certPEM.getBytes("ISO8859_1");
							ByteArrayInputStream pemBais = new ByteArrayInputStream(certPEMBytes);
							CertificateFactory x509CertFactory2 = CertificateFactory.getInstance("X.509");
							x509Cert = (X509Certificate)x509CertFactory2.generateCertificate(pemBais);
							if (x509Cert==null)
							{
								logger.info("Cannot instantiate Certificate");
								throw new CapiException("Certificate format unknown or not implemented", 30002);
							}
							logger.info("alias cert Subject: " + x509Cert.getSubjectDN().getName());
						}
					}
					logger.info("...cert ok");
					privKey = spi.getPrivateKey(signerName);
					logger.info("[addSigner] getting credential from token ok");
				}
				catch (CapiException cex)
				{
					// Only the message is logged on this path, not the stack trace.
					logger.error(cex.getMessage());
					throw cex;
				}
				catch (Exception ex)
				{
					logger.error(ex.getMessage());
					throw new CapiException("Internal error", 50050);
				}

				try
				{
					signWithCertificateByApplet(x509Cert, privKey, signingTime, dataIs);
					logger.info("Signer added.");
					// Set after a successful signing so that getEncoded is allowed.
					state=STATE_ONE_SIGNATURE_ENCODED;
				}
				catch (CapiError ce)
				{
					logger.error(ce.getMessage());
					throw ce.getCapiException();
				}
				catch (Exception ex)
				{
					logger.error(ex.getMessage());
					throw new CapiException("Internal error "+ex.getMessage(), 50050);
				}
			}
		}
		finally
		{
			try{ dataIs.close(); }
			catch (Exception e) { }
		}
		// Returns the names reloaded during signing.
		return listSigners();
	}

	/**
	 * Applet variant of signWithCertificate. The content signer uses a fixed ProvUtils provider,
	 * the default signed-attribute generator is seeded with signedAttrs, and each step reports a
	 * numbered error with code 1003. The signer to stamp is found by its signing time rather than
	 * by its signature value.
	 */
	private void signWithCertificateByApplet(X509Certificate x509Cert, PrivateKey privKey, Date signingTime, InputStream dataIs) throws CapiException
	{
		CMSSignedDataGenerator signedDataGenerator= new CMSSignedDataGenerator();
		FileInputStream fis = null;

		ASN1EncodableVector signedAttrs=new ASN1EncodableVector();

		// Returns the signing time as Date.toString; the timestamp search below uses it to find
		// the new signer.
		String signingTimeString = addSignerAttributesByApplet(signedDataGenerator, signedAttrs, x509Cert, signingTime, dataIs);

		try
		{
			String signatureAlg="SHA256WithRSAEncryption";
			// Same choice as signWithCertificate: any digestAlg other than SHA256 gives
			// SHA1WithRSAEncryption.
			if (digestAlg.compareToIgnoreCase(SHA256)!=0) signatureAlg="SHA1WithRSAEncryption";

			// each step reports its number in the error message
			ContentSigner contentSigner;
			JcaSignerInfoGeneratorBuilder signerInfoBuilder;
			try
			{
				contentSigner = new JcaContentSignerBuilder(signatureAlg).setProvider(ProvUtils.sellatecProvider).build(privKey);
				DigestCalculatorProvider digProv = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
				signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(digProv);
			}
			catch (Exception e) { throw new CapiException("1 "+e.getMessage(), 1003); }

			JcaSignerInfoGeneratorBuilder attrSignerInfoBuilder;
			try
			{
				// DefaultSignedAttributeTableGenerator starts from signedAttrs for the signed
				// attributes.
				attrSignerInfoBuilder = signerInfoBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)));
			}
			catch (Exception e) { throw new CapiException("2 "+e.getMessage(), 1003); }

			SignerInfoGenerator signerInfoGenerator;
			try { signerInfoGenerator = attrSignerInfoBuilder.build(contentSigner, x509Cert); }
			catch (Exception e) { throw new CapiException("3 "+e.getMessage(), 1003); }

			try { signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator); }
			catch (Exception e) { throw new CapiException("4 "+e.getMessage(), 1003); }

			CMSSignedData signedData;
			// Generated detached, as in signWithCertificate.
			try { signedData = signedDataGenerator.generate(new CMSAbsentContent(), false); }
			catch (Exception e) { throw new CapiException("5 "+e.getMessage(), 1003); }

			try
			{
				if(tsaUrl!=null)
				{
					SignerInformationStore signerInfos = signedData.getSignerInfos();
					Collection c = signerInfos.getSigners();
					Vector signerInformVector = new Vector(c);

					// the new signer is the first one whose signing time matches
					for (int i = 0; i < signerInformVector.size(); i++)
					{
						SignerInformation signerInf = (SignerInformation) signerInformVector.elementAt(i);
						Date signerTime = getSigningTimeDate(signerInf);
						// Matches on Date.toString, which has one-second resolution. A signingTime
						// of 12:00:00.345 is encoded as 12:00:00 and, once decoded, prints the
						// same text, so it matches. Two signers from the same second would both
						// match, and the first is taken.
						if((signerTime!=null) && (signerTime.toString().compareToIgnoreCase(signingTimeString)==0))
						{
							byte[] tsResponse=requestTimeStamp(signerInf.getSignature());
							TimeStampToken timeStampToken=new TimeStampToken(tsResponse);

							Attribute timeStampTokenAttr = buildTimeStampAttribute(timeStampToken.toByteArray(false, true));
							signerInformVector.set(i,replaceTimeStampAttribute(timeStampTokenAttr, signerInf));
							break;
						}
					}
					signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInformVector));
				}
			}
			catch (Exception e) { throw new CapiException("6 "+e.getMessage(), 1003); }

			DigestCalculatorProvider digProv1;
			try
			{
				// dataFile was written by addSignerAttributesByApplet.
				fis = new FileInputStream( dataFile );
				digProv1 = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
			}
			catch (Exception e) { throw new CapiException("7 "+e.getMessage(), 1003); }

			try
			{
				// parser is rebuilt over the backup with a 4096-byte buffer, then drained, and the
				// lists are reloaded; any failure here becomes error 8.
				parser = new CMSSignedDataParser(digProv1, new CMSTypedStream( new BufferedInputStream(fis, 4096)), signedData.getEncoded());
				parser.getSignedContent().drain();
				loadCertificatesAndSigners();
			}
			catch (Exception e) { throw new CapiException("8 "+e.getMessage(), 1003); }
		}
		catch (CapiException cex)
		{
			// CapiExceptions from the numbered steps pass through unchanged.
			throw cex;
		}
		catch (Exception ex)
		{
			throw new CapiException(ex.getMessage(), 50040);
		}
		finally
		{
			try{ dataIs.close(); }
			catch (Exception e) { }
			// fis is null when step 7 failed before opening it; that exception is swallowed.
			try{ fis.close(); }
			catch (Exception e) { }
		}
	}

	// Returns the signing time inserted, as Date.toString()
	private String addSignerAttributesByApplet(CMSSignedGenerator gen, ASN1EncodableVector signedAttrs, X509Certificate x509Cert, Date signingTime, InputStream dataIs) throws CapiException
	{
		// Applet variant of addSignerAttributes: same attributes and backup, but the signing time
		// is added regardless of includeSigningTime, and each step's failure carries its own
		// message.
		String signingTimeString;
		FileOutputStream backUpFileStream = null;
		try
		{
			if (x509Cert==null) throw new CapiException("x509Cert is null", 50040);

			MessageDigest md=sha1Digest;
			IssuerSerial issuerSerial;
			try
			{
				issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))), new ASN1Integer(x509Cert.getSerialNumber()));
			}
			catch (Exception e) { throw new CapiException("Exception creating IssuerSerial", 50040); }

			if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1)==0)
			{
				try
				{
					sha1Digest.reset();
					ESSCertID essCertid= new ESSCertID(sha1Digest.digest(x509Cert.getEncoded()), issuerSerial);
					signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertid))));
				}
				catch (Exception e) { throw new CapiException("Exception creating id_aa_signingCertificate.", 50040); }
			}
			else
			{
				// Any digestAlg other than the SHA-1 OID must be the SHA-256 OID, or code 1002 is
				// thrown.
				if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256)!=0)
					throw new CapiException("Invalid digest algorithm", 1002);
				md=sha256Digest;
				try
				{
					sha256Digest.reset();
					ESSCertIDv2 essCertidv2=new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)), sha256Digest.digest(x509Cert.getEncoded()), issuerSerial);
					ESSCertIDv2 [] essCertidv2Arr = {essCertidv2};
					signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(essCertidv2Arr))));
				}
				catch (Exception e) { throw new CapiException("Exception creating id_aa_signingCertificate.", 50040); }
			}

			if((parser!=null)&&(parser.getSignerInfos().size()>0))
			{
				try
				{
					((CMSSignedDataGenerator)gen).addSigners(parser.getSignerInfos());
					// As in addSignerAttributes, certsVector itself gains the signer's certificate
					// when earlier signers exist.
					if(!certsVector.contains(x509Cert)) certsVector.add(x509Cert);

					JcaCertStore jcaCertStore = new JcaCertStore(certsVector);
					((CMSSignedDataGenerator)gen).addCertificates(jcaCertStore);
				}
				catch (Exception e) { throw new CapiException("busta gi\u00e0 firmata da aggiornare: "+e.getMessage(), 1003); }
			}
			else
			{
				try
				{
					Vector<X509Certificate> certVector = new Vector<X509Certificate>(certsVector);
					if(!certVector.contains(x509Cert)) certVector.addElement(x509Cert);

					JcaCertStore jcaCertStore = new JcaCertStore(certVector);
					((CMSSignedDataGenerator)gen).addCertificates(jcaCertStore);
				}
				catch (Exception e) { throw new CapiException("busta nuova: "+e.getMessage(), 1003); }
			}

			try
			{
				signedAttrs.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
			}
			catch (Exception e) { throw new CapiException("aggiunta attributi contentType: "+e.getMessage(), 1003); }

			String currentSigningTime;
			try
			{
				// The string recorded here must equal Date.toString of the decoded attribute,
				// since the caller uses it to find the new signer.
				if (signingTime!=null)
				{
					currentSigningTime = signingTime.toString();
					signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
				}
				else
				{
					Date signingTimeNow = new Date();
					currentSigningTime = signingTimeNow.toString();
					signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTimeNow))));
				}
			}
			catch (Exception e) { throw new CapiException("aggiunta attributi signingTime: "+e.getMessage(), 1003); }

			//-- Digest Content

			byte[] workBuff = new byte[4096]; int workRbytes;
			// The earlier backup is deleted; a null dataFile on first use ends in a swallowed
			// exception.
			try{ if(dataFile.exists()) dataFile.delete(); }
			catch (Exception e) { }
			dataFile = TmpFileUtils.createTempFile("dataToSign",null);
			backUpFileStream = new FileOutputStream( dataFile );

			// Copies and digests in one pass until read returns 0 or -1.
			for(workRbytes=dataIs.read(workBuff);workRbytes>0;workRbytes=dataIs.read(workBuff))
			{
				backUpFileStream.write(workBuff, 0, workRbytes);
				md.update(workBuff, 0, workRbytes);
			}
			backUpFileStream.close();
			backUpFileStream=null;

			byte[] contentDigest=md.digest();
			try
			{
				signedAttrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentDigest))));
				// The string is returned only after every attribute has been added.
				signingTimeString = currentSigningTime;
			}
			catch (Exception e) { throw new CapiException("aggiunta attributi messageDigest: "+e.getMessage(), 1003); }
		}
		catch (CapiException cex)
		{
			throw cex;
		}
		catch (Exception ex)
		{
			throw new CapiException(ex.getMessage(), 50040);
		}
		finally
		{
			// dataIs is closed whatever the outcome; the caller closing it again does nothing
			// harmful.
			try{ dataIs.close(); }
			catch (Exception e) { }
			try{ if(backUpFileStream!=null) backUpFileStream.close();}
			catch (Exception e) { }
		}
		return signingTimeString;
	}
}
