package it.sellatec.ellips.capi.pkcs7;

import esecurity.dts.Client;
import esecurity.dts.DTSClient;
import esecurity.dts.TimeStampToken;
import esecurity.dts.util.IllegalParamException;
import esecurity.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.pkcs7.RFC5652.CheckSignerInformation;
import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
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
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

/**
 * Signed envelope class.
 *
 */

public class  SignedEnvelope {
    /**
     * Wraps one CMS signed-data object, either parsed from an encoded envelope or built by
     * addSigner. signerNames, signerCertificates and verifyInfos are filled in signer order, so
     * one index addresses the same signer in all three.
     */
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * IMPLICIT encapsulates the content in the envelope, and EXPLICIT leaves it detached. The int
     * constructor accepts only these two values.
     */
    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;
    
    /**
     * TYPEDATA means contentData is the data itself. TYPEDIGEST means it is already a digest and
     * goes straight into the messageDigest attribute.
     */
    public static final int TYPEDATA = 1;
    public static final int TYPEDIGEST = 2;
    
    /**
     * These hold the digest OID strings used by the generator, not algorithm names.
     * getSignerDigestAlg compares signer OIDs against them.
     */
    public static final String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;
    public static final String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;
    
    protected CMSSignedData pkcs7SignedData = null;
    
    private MessageDigest sha1Digest = null;
    private MessageDigest sha256Digest = null;
    
    /**
     * Defaults to SHA-256. setDigestAlg, or setData with a 20-byte digest, can switch it to SHA-1.
     */
    private String digestAlg = SHA256;
    
    private byte[] contentData = null;
    /**
     * 0 means not yet set, and getDataType reports it as TYPEDATA.
     */
    private int dataType = 0;           // data or digest

    private List<String> signerNames = new LinkedList<String>();
    private List<Certificate> signerCertificates = new LinkedList<Certificate>();
    private List<VerifyInfo> verifyInfos = new LinkedList<VerifyInfo>();
    
    /**
     * These are the certificates known to this envelope. getCounterSignature hands this same list
     * object to the countersignature envelope.
     */
    protected List<X509Certificate> certsVector = new LinkedList<X509Certificate>();
    
    //  0 = ready for data
    //  1 = data ok
    //  2 = data + signed
    //  3 = got encoded
    private int state = -1;
    
    /**
     * The parsing constructors set IMPLICIT, except the detached-content one, which sets EXPLICIT.
     */
    private int envelopeMode = IMPLICIT;
    
    /**
     * When true, addSigner omits the content type attribute and never encapsulates content.
     */
    protected boolean isCounterSignedEnv = false;
    
    //
    // time stamping
    //
    private String timeStampUrl = null;
    private String timeStampHashAlg = null;
    private String timeStampPolicy = null;
    private boolean timeStampCertReq = true;
    
    private HttpsClient httpsClient = null;
    
    private String httpUser = null;
    private String httpPassword = null;

    private DTSClient dtsClient = null;
    
    private boolean includeSigningTime = true;
    
    /**
     * This flag is per thread, so a parse sees only the setting of its own thread. The two-argument
     * byte constructor sets it and always resets it to false in its finally block.
     */
    private static final ThreadLocal<Boolean> useBcVerifier = ThreadLocal.withInitial(() -> false);
    
    /**
     * SignedEnvelope Constructor. Create a SignedEnvelope object from 
     * parsing the byte array containing a valid signed envelope.
     * <br> If the data is not DER encoded, another attempt is done after
     *  decoding it from Base64 and then parsing it as PEM tagged data.
     * @param data   the byte array containing the signed envelope data.
     * @exception CapiException 
     */
    public SignedEnvelope(byte[] data) throws CapiException
    {
        envelopeMode = IMPLICIT;
        // Parsed envelopes start in state 3, so getEncoded works at once and setData is refused.
        state = 3;
        if (data == null) {
            throw new CapiException("Null data", 1001);
        }

        // The digests are needed if addSigner is later called on a parsed envelope.
        initDigests();

        //
        //  try DER encoded signedData
        //
        try {
            // Raw DER is tried first. Any CMSException falls through to the Base64 and then the
            // PEM attempts.
            pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(data));
            logger.debug("DER format");
        } catch (CMSException e) {
            parseEnvelope(data);
        }

        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error",
                    50050);
        }
        logger.debug("signed data ok");

        // Null means the content is taken from the encapsulated data, so an envelope without
        // encapsulated content fails there.
        loadSignedData(null);
    }  

    /**
     * SignedEnvelope Constructor. Create a SignedEnvelope object from 
     * parsing the byte array containing a valid signed envelope.
     * <br> If the data is not DER encoded, another attempt is done after
     *  decoding it from Base64 and then parsing it as PEM tagged data.
     * @param data   the byte array containing the signed envelope data.
     * @param useBcVerifier   verify signers without signed attributes with the
     *                        BouncyCastle RSA verifier while parsing
     * @exception CapiException 
     */
    public SignedEnvelope(byte[] data, boolean useBcVerifier) throws CapiException
    {
        envelopeMode = IMPLICIT;
        state = 3;
        
        // Set before parsing because verifySigner reads the flag while loadSignedData runs.
        SignedEnvelope.useBcVerifier.set(useBcVerifier);
        
        try {
            if (data == null) {
                throw new CapiException("Null data", 1001);
            }

            initDigests();

            //
            //  try DER encoded signedData
            //
            try {
                pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(data));
                logger.debug("DER format");
            } catch (CMSException e) {
                parseEnvelope(data);
            }

            if (pkcs7SignedData == null) {
                logger.debug("null pkcs7SignedData");
                throw new CapiException("Internal error",
                        50050);
            }
            logger.debug("signed data ok");

            loadSignedData(null);
        }
        catch (CapiException ce) {
            throw ce;
        }
        finally {
            // Reset whether parsing succeeded or threw, so later parses fall back to the JCA
            // verifier.
            SignedEnvelope.useBcVerifier.set(false);
        }
    }  
    
    /**
     * @throws CapiException
     */
    private void initDigests() throws CapiException {
        //
        //  Initialize SHA-1 and SHA-256 stateless digests
        //
        try {
            // Both digests come from the BouncyCastle provider. A missing algorithm is reported as
            // 50050.
            sha1Digest = MessageDigest.getInstance(Constants.SHA1, ProvUtils.bcProvider);
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA1 Digest Algorithm not available",
                    50050);
        }

        try {
            sha256Digest = MessageDigest.getInstance(Constants.SHA256, ProvUtils.bcProvider);
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA256 Digest Algorithm not available",
                    50050);
        }
    }
    
    /**
     * Tries the bytes as Base64 of DER, then as PEM text holding a ContentInfo. Only signed-data
     * content is accepted, and every failure on the PEM path is reported as 50021.
     */
    private void parseEnvelope(byte[] data) throws CapiException
    {
        //
        //  try Base64 encoded signedData
        //  
        try {
            logger.debug("trying Base64 decode ... ");
            byte[] derEnv = Util.base64Decode(data);
            pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(derEnv));
        } catch (Exception e) {
            //
            //  try the whole PEM string in Base64 PEM tagged format
            //
            PEMParser parser = new PEMParser(new StringReader(new String(data)));
            try {
                logger.debug("not Base64, trying PEM Tagged format  ... ");
                ContentInfo info = (ContentInfo) parser.readObject();
                if (info == null) {
                    throw new CapiException("Envelope format unknown or not implemented",
                            50021);
                }
                
                if (!info.getContentType().equals(PKCSObjectIdentifiers.signedData))   {
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
                            + info.getContentType().getId(), 50021);
                }
                pkcs7SignedData = new CMSSignedData(info);
            } catch (Exception e2) {
                // The message of the Base64 failure is logged together with the stack trace of the
                // PEM failure.
                logger.debug(e.getMessage(), e2);
                throw new CapiException("Envelope format unknown or not implemented",
                        50021);
            }
        }
    }
    
    /**
     * verify signers
     */
    protected static void verifySigners(Store store,
            List<SignerInformation> signerInform,
            List<String> signerNames,
            List<Certificate> signerCertificates, List<VerifyInfo> verifyInfos)
    throws CapiException 
    {
        verifySigners(store, signerInform, signerNames, signerCertificates, verifyInfos, null);
    }

    /**
     * verify signers
     */
    protected static void verifySigners(Store store,
            List<SignerInformation> signerInform,
            List<String> signerNames,
            List<Certificate> signerCertificates, List<VerifyInfo> verifyInfos, CadesSignedDataProxy cadesSignedDataProxy )
    throws CapiException 
    {
        // An exception from one signer aborts the loop with 50050. Signers already processed keep
        // their entries in the lists.
        for (int i=0; i<signerInform.size(); i++) {
            SignerInformation information = signerInform.get(i);
            try {
                verifySigner(information, store, signerNames,
                        signerCertificates, verifyInfos, cadesSignedDataProxy);
            }
            catch(Exception e) {
                throw new CapiException(e.getMessage(), 50050);
            }
        }
    }
    
    /**
     * verify signer
     */
    protected static void verifySigner(SignerInformation information, Store store,
            List<String> signerNames,
            List<Certificate> signerCertificates, List<VerifyInfo> verifyInfos,
            CadesSignedDataProxy cadesSignedDataProxy )
    throws Exception
    {
    // Each call appends to signerNames, signerCertificates and verifyInfos for one signer. When a
    // certificate matches, its name and certificate are added before any check, so a later failure
    // only adds a VerifyInfo carrying the reason.
    SignerId signer = null;
        try {
                signer = information.getSID();
                
                // The subject key identifier is read only to log which form of signer id is used.
                byte[] subjectKeyId = signer.getSubjectKeyIdentifier();
                if( subjectKeyId != null ) {
                    logger.debug("signerInfo has SubjectKeyIdentifier");
                } else {
                    logger.debug("signerInfo has IssuerAndSerialNumber");
                }
                
            } catch(Exception e) {
            logger.debug("Cannot validate signature: Exception "  + e.getMessage());
            logger.debug(e.getMessage(), e);
                verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
            }

            // The store is searched with the signer id, and the first match is taken as the signer
            // certificate.
            Collection matchingCertificates = store.getMatches(signer);
        if(matchingCertificates.size() > 0)
            {
                try {
                X509CertificateHolder certificateHolder = (X509CertificateHolder)
                        matchingCertificates.iterator().next();
                
                // The certificate is rebuilt from the holder's encoding so that Certificate can
                // give both the subject DN and the internal X509Certificate.
                Certificate certificate =
                    new Certificate(certificateHolder.getEncoded());
                
                    String dn = certificate.getSubjectDN();
                    signerNames.add(dn);
                signerCertificates.add(certificate);
                
                logger.debug("Found signer certificate: " + dn);
                // Used as a flag: 1 once the V1 attribute has been validated, else 0.
                int sigAttCertValidated = 0;
                boolean sigAttCertV2Validated = false;
                    
                    AttributeTable signedAttrs = information.getSignedAttributes();

                    // Signers with signed attributes are checked through CheckSignerInformation.
                    // The verifier choice further down applies only when there are none.
                    if (null != signedAttrs)
                    {
                        // check the signing certificate attribute (V1 or V2) against the signer certificate
                        ESSCertID essCertId = SignedEnvelopeUtils.getSignignCertificateV1(information);
                        if (null != essCertId)
                        {
                            logger.debug("Validating the first ESSCertID ...");
                            try {
                                DerParserUtils.validateESSCertID(essCertId, certificate.getInternalCert());
                            }
                            catch(Exception e) {
                            	// A signing certificate attribute that does not match ends the
                            	// check here. The signature itself is not verified, and the entry
                            	// is marked INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE.
                            	verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE));
                            	return;
                            }
                            sigAttCertValidated = 1;
                            logger.debug("ESSCertID V1 successfully validated.");
                        }
                        // CAdES - signing certificate attribute V2
                        else {
                            try {
                                // Returns false when no V2 attribute is present. An attribute that
                                // fails validation throws and lands in the catch below.
                                sigAttCertV2Validated = hasSigningCertificateV2(information, certificate.getInternalCert());
                            }
                            catch(Exception e) {
                            	verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE));
                            	return;
                            }
                        }

                        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(certificateHolder);
                        VerificationResult verificationResult = null;
                        try {
                            // The proxy is passed through to the signature check; loadSignedData
                            // passes null.
                            verificationResult = CheckSignerInformation.customVerify(verifier, information, cadesSignedDataProxy);
                        }
                        catch (CMSException e) {
                            logger.error(e.getMessage(), e);
                            verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE));
                            return;
                        }

                        VerifyInfo verifyInfo = null;
                        // Validity rests on the relaxed result. The DER and signing time checks
                        // below only set flags on the VerifyInfo; they never turn a valid
                        // signature invalid.
                        if( verificationResult.isRelaxedValid() ){
                            logger.debug("Valid signature");
                            verifyInfo = new VerifyInfo(true);
                        }
                        else {
                            logger.debug("Invalid signature");
                            verifyInfo = new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE);
                        }
                        // CAdES - signing certificate attribute V2
                        if( sigAttCertV2Validated )
                            verifyInfo.setSigningCertificateV2(sigAttCertV2Validated);
                        else if (sigAttCertValidated != 0) // CAdES - signing certificate attribute V1
                            verifyInfo.setSigningCertificate();
                        // These flags are recorded even when the signature itself is invalid.
                        if( !verificationResult.isDerEncodedSignedAttributes() ){
                            logger.warn("Valid signature, but signed attributes not DER encoded");
                            verifyInfo.setRFC5652_SignedAttrDER(false);
                        }
                        if( !verificationResult.isValidSigningTime() ){
                            logger.warn("Valid signature, but signing time is not included in the certificate validity period");
                            verifyInfo.setValidSigningTime(false);
                        }
                        // The full result is kept so callers can inspect more than the summary
                        // flags.
                        verifyInfo.setVerificationResult(verificationResult);
                        verifyInfos.add(verifyInfo);
                        return;
                    }

                    logger.debug("No signed attribute table found.");
                    // Only signers without signed attributes reach this choice. The BouncyCastle
                    // RSA verifier is used when the flag is set; otherwise the JCA verifier
                    // with the BouncyCastle provider is used.
                    if (useBcVerifier.get()) {
                        logger.debug("No signed attribute table found. Using BcRSASignerInfoVerifierBuilder ...");
                        BcRSASignerInfoVerifierBuilder bcVerifierBuilder = new BcRSASignerInfoVerifierBuilder(
                                new DefaultCMSSignatureAlgorithmNameGenerator(),
                                new DefaultSignatureAlgorithmIdentifierFinder(),
                                new DefaultDigestAlgorithmIdentifierFinder(), new BcDigestCalculatorProvider());
                        if (information.verify(bcVerifierBuilder.build(certificateHolder))) {
                            verifyInfos.add(new VerifyInfo(true));
                            logger.debug("Valid signature");
                        }
                        else {
                            verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE));
                            logger.debug("Invalid signature");
                        }
                    }
                    else {
                        if (information.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider)
                                .build(certificateHolder))) {
                            verifyInfos.add(new VerifyInfo(true));
                            logger.debug("Valid signature");
                        }
                        else {
                            verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE));
                            logger.debug("Invalid signature");
                        }
                    }
            }
                catch(Exception e) {
                // Any failure after the certificate was found is reported as MISSING_SIGNER_CERT,
                // even though the name and certificate were already added.
                logger.debug("Cannot validate signature: Exception "  + e.getMessage());
                logger.debug(e.getMessage(), e);
                    verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
                }
            }
            else {
                logger.debug("Signer certificate not found. Cannot validate signature");
            // Null placeholders keep the three lists aligned with the signer order.
            signerNames.add(null);
            signerCertificates.add(null);
                verifyInfos.add(new VerifyInfo(false, VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
            }
    }
    
    /**
    *  common private method for signed data processing
     * @param detachedContent if not null sets detached multiple signature
    * @throws CapiException
    */
    @SuppressWarnings("unchecked")
    private void loadSignedData(byte[] detachedContent) throws CapiException {
        //
        //   extract content data (if contained)
        //
        if (detachedContent == null) {
            logger.debug("setting encapsulated content data...");
            try {
                // A detached envelope has no signed content here, so parsing detached data without
                // supplying its content ends in 50000.
                contentData = (byte[]) pkcs7SignedData.getSignedContent().getContent();
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                throw new CapiException("No data found into encrypted envelope",
                    50000);
            }
            
        } else {
            logger.debug("setting detached content data...");
            contentData = detachedContent;
        }
        
        //
        //   extract certificates (if contained)
        //
        logger.debug("getting certificates...");
        Store certStore = null;
        try {
            certStore = pkcs7SignedData.getCertificates();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Exception " + e.getMessage(),
                    50050);
        }
        
        try {
            
            // A null store is only logged. The conversion below then decides whether that fails.
            if  (certStore == null)   {
                logger.debug("no certificates found!");
            }
            X509Certificate[] certs = Certificate.getX509CertificatesFromStore(certStore);
            // certsVector is replaced by the envelope's certificate set, which holds the added ones.
            certsVector = new Vector<X509Certificate>(Arrays.asList(certs));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("StoreException",
                    50050);
        }
        logger.debug((new Integer(certsVector.size())).toString() + 
                " certificates found");
        
        //
        //  signers distinguished names
        //
        logger.debug("getting signers DN...");
        // Fresh lists are built on every load so that their indexes match the order of
        // getSignerInfos.
        signerNames = new Vector<String>();
        signerCertificates = new LinkedList<Certificate>();
        verifyInfos = new LinkedList<VerifyInfo>();
        SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
        Collection<CapiSignerInformation> capiSignerInformations = new ArrayList<CapiSignerInformation>();
        for( SignerInformation signerInformation : signers.getSigners() )
        {
            // Each signer is wrapped together with the signed content before verification.
            capiSignerInformations.add( new CapiSignerInformation(signerInformation, pkcs7SignedData.getSignedContent()) );
        }
        Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(capiSignerInformations);
        logger.debug("signerInformVector size = " + signerInformVector.size());
        verifySigners(certStore, signerInformVector,
                    signerNames, signerCertificates, verifyInfos);
        logger.debug("getting signers DN OK");
    }

    /**
     * Verify the SigningCertificate attribute (V1) present in a SignerInformation
     * object. Only the first ESSCertID is evaluated.
     * @param signerInformation
     * @param x509Certificate
     * @return true if the attribute is present and successfully validated
     * @throws CapiException 
     */
    protected static boolean hasSigningCertificate(SignerInformation signerInformation,
            X509Certificate x509Certificate) throws CapiException
    {
        // Any failure in reading or validating the V1 attribute becomes CapiException 3010. Only a
        // missing attribute returns false.
        ESSCertID essCertId;
        try {
            essCertId = SignedEnvelopeUtils.getSignignCertificateV1(signerInformation);
            if ( null == essCertId ) {
                return false;
            }
            logger.debug("Validating the first ESSCertID ...");
            DerParserUtils.validateESSCertID(essCertId, x509Certificate);
        }
        catch (Exception e) {
            throw new CapiException("Cannot parse ESSCertID", 3010);
        }
        logger.debug("ESSCertID V1 successfully validated.");
        return true;
    }

    public static boolean hasNoSignedAttribute(SignerInformation signerInformation) throws Exception
    {
        // True only when the signer has no signed attribute table at all.
        AttributeTable signedAttrs = signerInformation.getSignedAttributes();
        if (null == signedAttrs)
        {
            logger.debug("No signed attribute table found.");
            return true;
        }
        return false;
    }
    
    /**
     * Verify the SigningCertificateV2 attribute present in a SignerInformation
     * object. Only the first ESSCertIDv2 is evaluated.
     * @param signerInformation 
     * @param x509Certificate the X509Certificate corresponding to the signature in the SignerInformation object.
     * @return true if the first SigningCertificateV2 attribute is successfully validated against the given cert.
     * @throws CapiException 
     */
    protected static boolean hasSigningCertificateV2(SignerInformation signerInformation,
            X509Certificate x509Certificate) throws CapiException
    {
        // True only when the V2 attribute exists and its first ESSCertIDv2 matched the
        // certificate.
        String hashAlg =  getSigningCertificateV2HashAlg(signerInformation, x509Certificate);
        if( null != hashAlg )
            return true;
        return false;
    }
    
    protected static String getSigningCertificateV2HashAlg(SignerInformation signerInformation,
            X509Certificate x509Certificate) throws CapiException
    {
        // Returns the OID string of the hash algorithm in the first ESSCertIDv2, after it has been
        // validated against the certificate. Returns null when the table, the attribute or the
        // entry is missing.
        AttributeTable signedAttrs = signerInformation.getSignedAttributes();
        if (null == signedAttrs)
        {
            logger.debug("No signed attribute table found.");
            return null;
        }

        // This lookup is only a presence check; the value itself is read through
        // SignedEnvelopeUtils.
        Attribute attribute = signedAttrs
                .get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (null == attribute)
        {
            logger.debug("No signing certificate attribute V2 found.");
            return null;
        }

        ESSCertIDv2 essCertIdV2 = SignedEnvelopeUtils.getSigningCertificateV2(signerInformation);
        if (null == essCertIdV2)
            return null;
        logger.debug("Validating the first ESSCertID ...");
        DerParserUtils.validateESSCertID(essCertIdV2, x509Certificate);
        logger.debug("ESSCertID V2 successfully validated.");
        return essCertIdV2.getHashAlgorithm().getAlgorithm().getId();
        
    }


    /**
     *  Constructor. Create a SignedEnvelope object from parsing the String 
     *  containing a valid signed envelope.
     * <br> The data is first decoded from Base64; if this fails, it is
     *  parsed as PEM tagged data.
     * @param data   the string containing the signed envelope data.
     * @exception CapiException 
     */
    public SignedEnvelope(String data) throws CapiException {

        // String input skips the raw DER attempt and goes straight to Base64, then PEM.
        envelopeMode = IMPLICIT;
        state = 3;

        if (data == null) {
            throw new CapiException("Null data", 1001);
        }

        initDigests();
        parseEnvelope(data.getBytes());
        
        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error",
                    50050);
        }
        logger.debug("signed data ok");

        //
        //   extract content data (if contained)
        //
        loadSignedData(null);
    }
    
    /**
     *  Constructor for detached multiple signature. Create a SignedEnvelope 
     *  object from parsing the String containing a valid signed envelope.
     * <br> The data is first decoded from Base64; if this fails, it is
     *  parsed as PEM tagged data.
     * @param data   the string containing the signed envelope data.
     * @param detachedContent   the detached signed content.
     * @exception CapiException 
     */
    public SignedEnvelope(String data, byte[] detachedContent) throws CapiException
    {
        // The detached content is required. It is bound to the parsed signed data and becomes
        // contentData.
        envelopeMode = EXPLICIT;
        state = 3;

        if ((data == null) || (detachedContent == null)) {
            throw new CapiException("Null data", 1001);
        }

        initDigests();

        //
        //  Try the whole PEM string in Base64
        //
        try {
            logger.debug("trying Base64 decode ... ");
            byte[] derEnv = Util.base64Decode(data.getBytes());
            // The content is passed with the encoded envelope so that the signatures are checked
            // over it.
            pkcs7SignedData = new CMSSignedData(new CMSProcessableByteArray(detachedContent),
                    new ByteArrayInputStream(derEnv));
        } catch (Exception e) {
            //
            //  try the whole PEM string in Base64 PEM tagged format
            //
            PEMParser parser = new PEMParser(new StringReader(new String(data.getBytes())));
            try {
                logger.debug("not Base64, trying PEM Tagged format  ... ");
                ContentInfo info = (ContentInfo) parser.readObject();
                if (info == null) {
                    throw new CapiException("Envelope format unknown or not implemented",
                            50021);
                }
                
                if (!info.getContentType().equals(PKCSObjectIdentifiers.signedData))    {
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
                            + info.getContentType().getId(), 50021);
                }
                pkcs7SignedData = new CMSSignedData(
                        new CMSProcessableByteArray(detachedContent), info);
            } catch (Exception e2) {
                logger.debug(e.getMessage(), e2);
                throw new CapiException("Envelope format unknown or not implemented",
                        50021);
            }
        }

        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error",
                    50050);
        }
        logger.debug("signed data ok");

        //
        //   extract content data (if contained)
        //
        loadSignedData(detachedContent);
    }

    /**
     *  List all the signers of the signed data object.
     * @return  a string array containing the names of the signers. 
     */
    public String[] listSigners() {
        // An entry is null when that signer's certificate was not found.
        String ret[] = new String[signerNames.size()];        
        for (int i=0; i<ret.length; i++) {
            ret[i] = signerNames.get(i);
        }
        return ret;
    }
    
    /**
     *  Return the content data object as byte array.
     * @return  a byte array containing the data inside the signed object. 
     */
    public byte[] getData() {
        // Requires content from setData or a parse. A copy is returned so callers cannot alter the
        // stored content.
        byte ret[] = new byte[contentData.length];
        System.arraycopy(contentData, 0, ret, 0, contentData.length);
        return ret;
    }
    
    public int getDataType() {
        //
        //  no data type set: default to data
        //
        if (dataType == 0)  {
            return TYPEDATA;
        }
        return dataType;
    }
    
    /**
     * Returns a List of all certificates contained
     * in the signedData envelope
     *
     *@return A sequence of Certificate objects
     *@exception  CapiException If a certificate cannot be converted
     */
    public List<Certificate> listCertificates() throws CapiException {
    // Builds new Certificate wrappers on every call. Any conversion error becomes 50050.
    List<Certificate> certs = null;
        
        try {
            certs = new LinkedList<Certificate>();
            for (int i=0; i<certsVector.size(); i++) {
            X509Certificate x509Cert = certsVector.get(i);
                Certificate cert = new Certificate(x509Cert);
                certs.add(cert);
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error",
                    50050);
        }
        return certs;
    }
    
    /**
     * Perform the signature verification and returns the signer certificate.
     * <br> The certificate returned as result is taken among the certificates
     * contained in the signedData envelope, provided that the signature is
     * correct, otherwise a CapiException is thrown.
     *
     *@param index    the index of the signer certificate to be verified.
     *@return    A Certificate object for the signer certificate to be verified.
     *@exception  CapiException If a generic errors occurs
     */
    public Certificate verify(int index) throws CapiException 
    {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        //
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        //
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        //
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        // Only the result recorded at load time is read; no signature check is repeated here.
        Boolean valid = verifyInfos.get( index).isValid();
        if( valid.booleanValue() )
        {
            return signerCertificates.get(index);
        }
        else {
            // The failure reason code is passed along so callers can tell a missing certificate
            // from a wrong signature.
            VerifyInfo verifyInfo = verifyInfos.get(index);
            throw new CapiException("Invalid signature",
                    3010, verifyInfo.failureReason.value());
        }
    }
    
    /**
     * Return the signer certificate.
     * <br> The certificate returned as result is taken among the certificates
     * contained in the signedData envelope, whether or not the signature is
     * correct; it is null if the signer certificate was not found.
     *
     *@param index    the index of the signer certificate insde the envelope.
     *@return    A Certificate object for the signer certificate.
     *@exception  CapiException If a generic errors occurs
     */
    public Certificate getSignerCertificate(int index) throws CapiException 
    {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // May return null when the signer certificate was not in the envelope.
        return signerCertificates.get(index);
    }

    /**
     * Return the signer Digest Algorithm.
     * @param index    the index of the signer
     * @return    A String value for the signer digest algorithm
     *@exception  CapiException If a generic errors occurs
     */
    public String getSignerDigestAlg(int index) throws CapiException 
    {
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        String digestAlgOID = null;
        try {
            // The index here addresses getSignerInfos directly, not the loaded lists.
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
            
            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            logger.debug("[getSignerDigestAlg] " + signerInformation.getDigestAlgOID());

            // Only the SHA-256 and SHA-1 OIDs are mapped to names; any other OID is returned as it
            // is.
            if ((signerInformation.getDigestAlgOID()).equalsIgnoreCase(SHA256))
            {
                digestAlgOID = Constants.SHA256;
            }
            else if ((signerInformation.getDigestAlgOID()).equalsIgnoreCase(SHA1))
            {
                digestAlgOID = Constants.SHA1;
            }
            else
            {
                digestAlgOID = signerInformation.getDigestAlgOID();
            }
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer digest algorithm oid " 
                    + e.getMessage(), 50023);
        }
        return digestAlgOID;
    }

    /**
     * Return the signer Digest Algorithm OID.
     * @param index    the index of the signer
     * @return    A String value for the signer digest algorithm OID
     *@exception  CapiException If a generic errors occurs
     */
    public String getSignerDigestAlgOid(int index) throws CapiException 
    {
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        String digestAlgOID="";
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
            
            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            logger.debug("[getSignerDigestAlg] " + signerInformation.getDigestAlgOID());
            
            digestAlgOID = signerInformation.getDigestAlgOID();
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer digest algorithm oid " 
                    + e.getMessage(), 50023);
        }
        return digestAlgOID;
    }
    
    /**
     * return true if the validation succeeds and the opposite otherwise.
     * NOTE: to be used after verify(int) method to perform
     * signing certificate attribute V2.
     *
     *@param index    the index of the signer certificate to be verified.
     *@exception  CapiException If a generic errors occurs
     */
    public boolean hasSigningCertificateV2(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        VerifyInfo verifyInfo = verifyInfos.get(index);
        // Reflects the flag set during verification; no new check is made.
        return verifyInfo.hasSigningCertificateV2();
    }

    public boolean hasRFC5652_SignedAttrDER(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        //
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        VerifyInfo verifyInfo = verifyInfos.get(index);
        return verifyInfo.isRFC5652_SignedAttrDER();
    }

    /**
     * Return the HashAlgorithm related to the signing certificate attribute V2 
     * from the given signer information.
     * NOTE: to be used after verify(int) method to perform
     * signing certificate attribute V2.
     *
     *@param index    the index of the signer certificate to be verified.
     *@exception  CapiException If a generic errors occurs
     */
    public String getSigningCertificateV2HashAlg(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        // Returns null at once unless verification recorded a V2 marker for this signer.
        if( ! hasSigningCertificateV2(index) )
            return null;
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        Certificate signerCert = signerCertificates.get(index);
        
        //
        // get signer info from PKCS7 SignedData
        //
        String hashAlg = null;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
            if ((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            // Re-validates the attribute against the stored signer certificate. Any error is
            // logged and leads to null.
            hashAlg = getSigningCertificateV2HashAlg(signerInformation, signerCert.getInternalCert());
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        
        return hashAlg;
    }
    
    
    /**
     * return true if the validation succeeds and the opposite otherwise.
     * NOTE: to be used after verify(int) method to perform
     * signing certificate attribute V1.
     *
     *@param index    the index of the signer certificate to be verified.
     *@exception  CapiException If a generic errors occurs
     */
    public boolean hasSigningCertificate(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        VerifyInfo verifyInfo = verifyInfos.get(index);
        return verifyInfo.hasSigningCertificate();
    }

    /**
     * Return true if the indexed signer has no signed attributes.
     *
     *@param index    the index of the signer certificate to be verified.
     *@exception  CapiException If a generic errors occurs
     */
    public boolean hasNoSignerAttribute(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed signer certificate
        //
        if ((index < 0) || (index >= signerCertificates.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        // get current indexed verify info
        //
        if ((index < 0) || (index >= verifyInfos.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        
        //
        // get signer info from PKCS7 SignedData
        //
        boolean hasNoSignerAtt = false;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
            if ((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            // Errors are logged and swallowed, so a failure reads as false.
            hasNoSignerAtt = hasNoSignedAttribute(signerInformation);
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        
        return hasNoSignerAtt;
    }
    
    /**
     * Return the signer encryption algorithm.
     * @param index    the index of the signer
     * @return    A String value for the signer encryption algorithm
     *@exception  CapiException If a generic errors occurs
     */
    public String getSignerEncryptionAlg(int index) throws CapiException {
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        String encryptionAlg = null;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
            
            if ((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            // The RSA OID is reported as "RSA"; other encryption OIDs are returned raw.
            if (signerInformation.getEncryptionAlgOID().equalsIgnoreCase(
                    CMSSignedDataGenerator.ENCRYPTION_RSA))
            {
                logger.debug("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                encryptionAlg = "RSA";
            }
            else {
                logger.debug("[getEncryptionAlgOID] " 
                        + signerInformation.getEncryptionAlgOID());
                encryptionAlg = signerInformation.getEncryptionAlgOID();
            }
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer encryption algorithm oid " 
                    + e.getMessage(), 50023);
        }
        return encryptionAlg;
    }

    /**
     * Return the signature value.
     * @param index    the index of the signer
     * @return    A value of type byte[] containing the signature
     *@exception  CapiException If a generic errors occurs
     */
    public byte[] getSignature(int index) throws CapiException {

        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
              
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            return signerInformation.getSignature();
            
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signature value",
                    50023);
        }
    }

    /**
     * Return the signing time, if any, as contained inside the 
     * signing time attribute in signers info
     * @param index    the index of the signer
     * @return    A String value for the signing time attribute
     *@exception  CapiException If a generic errors occurs
     */
    public String getSigningTime(int index, String dateformat) throws CapiException {
        return getSigningTime( index, dateformat, null );
    }

    /**
     * Return the signing time, if any, as contained inside the 
     * signing time attribute in signers info
     * @param index    the index of the signer
     * @return    A String value for the signing time attribute
     *@exception  CapiException If a generic errors occurs
     */
    public String getSigningTime(int index, String dateformat, String timezoneCode) throws CapiException 
    {

        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        String signingTime = null;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            AttributeTable attTable = signerInformation.getSignedAttributes();
            Date signingTimeDate = null;
            if(attTable != null) {
                Attribute attribute = attTable.get(CMSAttributes.signingTime);
                if( attribute != null ) {
                    // Only the first value of the signing time attribute is used. Time accepts
                    // both UTCTime and GeneralizedTime.
                    signingTimeDate = Time.getInstance(attribute.getAttrValues().getObjectAt(0).toASN1Primitive()).getDate();
                }
            }
            
            // Null when there is no signed attribute table or no signing time attribute.
            if( signingTimeDate == null )
                return null;
            signingTime = timezoneCode == null ? Util.formatDate(signingTimeDate, dateformat)
                    : Util.formatDate(signingTimeDate, dateformat, timezoneCode);
            
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Wrong signingTime format",
                    50023);
        }
        return signingTime;
    }

    /**
     * Return the signing digest, if any, as contained inside the 
     * messageDigest attribute in signers info
     * @param index    the index of the signer
     * @return    A byte array containing the message digest attribute value
     *@exception  CapiException If a generic errors occurs
     */
    public byte[] getMessageDigest(int index) throws CapiException {

        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        byte[] byteVal = null;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            
            AttributeTable attTable = signerInformation.getSignedAttributes();
            
            if(attTable != null) {
                Attribute attribute = attTable.get(CMSAttributes.messageDigest);
                if( attribute != null ) {
                    // Only the first value is read. A value that is not an octet string ends as
                    // 50023.
                    byteVal = ((ASN1OctetString) attribute.getAttrValues().getObjectAt(0)
                            .toASN1Primitive()).getOctets();
                }
            }
            
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Wrong digest format",
                    50023);
        }
        return byteVal;
    }
    
    
    /**
     *  Constructors. Create a SignedEnvelope object for signature.
     *  <br> Default is IMPLICIT envelope type
     * @exception CapiException 
     */
    public SignedEnvelope() throws CapiException {
            this(IMPLICIT);
    }       

    /**
     *  Constructors. Create a SignedEnvelope object for signature.
     * @param mode    the envelope type (implicit or explicit)
     * @exception CapiException 
     */
    public SignedEnvelope(int mode) throws CapiException {
        // Only 1 (IMPLICIT) and 2 (EXPLICIT) are accepted.
        if ((mode <= 0) || (mode > EXPLICIT)) {
            throw new CapiException("Parameter "  + "mode"
                    + " value ( " + mode + " ) is out of the range allowed [" 
                    + IMPLICIT + " : " + EXPLICIT + "]", 1002);
        }
        state = 0;
        envelopeMode = mode;
        initDigests();
    }       

    //
    // default is data type
    //
    public void setData(byte[] data) throws CapiException {
        setData(data, TYPEDATA);
    }
    
    /**
     * Sets the data (or digest) to be signed.
     * <br> It can be set only if the envelope is not signed.
     * @param data          the array of bytes containing the data
     * @param type          if it is data or a digest of data
     * @exception CapiException 
     */
    public void setData(byte[] data, int type) throws CapiException 
    {
        // A digest cannot be encapsulated, so digest input needs a detached envelope.
        if ((type == TYPEDIGEST) && (envelopeMode==IMPLICIT)) {
            throw new CapiException("DIGEST type only for explicit mode",
            50021);
        }
        // Refused after addSigner (state 2) and on parsed envelopes (state 3).
        if (state > 1) {
            throw new CapiException("Not allowed if already signed",
            50002);
        }
        if ((data == null)) {
            throw new CapiException("Null data", 1001);
        }
        //
        // set the content data
        //
        dataType = type;
        // Stored as a copy so later changes to the caller's array do not affect the signature.
        contentData = new byte[data.length];
        System.arraycopy(data, 0, contentData, 0, data.length);
        // The digest length picks the algorithm: 20 bytes gives SHA-1 and 32 bytes gives SHA-256.
        // Any other length keeps the current digestAlg, and the bytes are still used unchanged as
        // the messageDigest value.
        if (dataType == TYPEDIGEST)  {
            if (contentData.length == 20) {
                digestAlg = SHA1;
            }
            if (contentData.length == 32) {
                digestAlg = SHA256;
            }
        }
        state = 1;
    }
    
    /**
     * Sign the data with the private key associated to the specified alias.
     * The signing certificate attribute is included in the signed attributes.
     * <br> The private key is retrived using the TokenSpi object.
     * <br> This method can be called more than once with different TokenSpi
     * objects to produce multiple signatures.
     * <br> Note: when called for the first time the object must have been
     * previously inited with data or digest of data.
     * @param tokenSpi    the TokenSpi object to get the key
     * @param alias    the alias of the identity to use for computing
     *                 the signature
     * @exception CapiException 
     */
    public void addSigner(TokenSpi tokenSpi, String alias) throws CapiException {
    	// A null signing time means the current time, when signing time is included at all.
    	addSigner(tokenSpi, alias, (Date) null);
    }

    /**
     * Sign the data with the private key associated to the specified alias.
     * @param tokenSpi    the TokenSpi object to get the key
     * @param alias    the alias of the identity to use for computing
     *                 the signature
     * @param omitSignerCert    ignored
     * @exception CapiException
     * @deprecated replaced by addSigner(TokenSpi tokenSpi, String alias);
     */
    @Deprecated
    public void addSigner(TokenSpi tokenSpi, String alias, boolean omitSignerCert) throws CapiException {
    	addSigner(tokenSpi, alias);
    }

    /**
     * Sign the data with the private key associated to the specified alias.
     * The signing certificate attribute is included in the signed attributes.
     * <br> The private key is retrived using the TokenSpi object.
     * <br> This method can be called more than once with different TokenSpi
     * objects to produce multiple signatures.
     * <br> Note: when called for the first time the object must have been
     * previously inited with data or digest of data.
     * @param tokenSpi    the TokenSpi object to get the key
     * @param alias    the alias of the identity to use for computing
     *                 the signature
     * @param signingTime    the signingTime to add; if null the current time is used
     * @exception CapiException
     */
    public void addSigner(TokenSpi tokenSpi, String alias, Date signingTime) throws CapiException
    {
    // Each call adds one signer. The first call creates pkcs7SignedData, and later calls append to
    // it. No state check is made, so contentData must already be set by setData or by a parse.
    X509Certificate                     x509Cert;
        PrivateKey                      privKey;
    try {
        logger.debug("[addSigner] getting credential from token...");
        String certString = tokenSpi.getCert(alias);
        // ISO-8859-1 maps each char to one byte, so the certificate string is passed through byte
        // for byte.
        byte[] byteCert = certString.getBytes("ISO8859_1");
        ByteArrayInputStream bis = new ByteArrayInputStream(byteCert);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try {
           x509Cert = (X509Certificate) cf.generateCertificate(bis);
        }
        catch(CertificateException ce) {
        // When the token string does not parse as it is, it is treated as a bare Base64 body and
        // wrapped in PEM header and footer lines.
        String certPEM = "-----BEGIN " + "CERTIFICATE" + "-----" 
                    + System.getProperty("line.separator");
            certPEM += certString + System.getProperty("line.separator");
            certPEM += "-----END " + "CERTIFICATE" + "-----";
        
            byteCert = certPEM.getBytes("ISO8859_1");
            bis = new ByteArrayInputStream(byteCert);
            cf = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) cf.generateCertificate(bis);
            logger.debug("alias cert Subject: " + x509Cert.getSubjectDN().getName());
        }

        logger.debug("...cert ok");
        
        privKey = tokenSpi.getPrivateKey(alias);
        logger.debug("[addSigner] getting credential from token ok");

    }
    catch (CapiException e) {        
        logger.debug(e.getMessage(), e);
        throw e;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
    }

        // Defaults to SHA-1 and is switched to SHA-256 below. It computes the messageDigest
        // attribute for data input.
        MessageDigest myDigest = sha1Digest;
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();

        logger.debug("Adding signer ...");

        //
        //  build signing Certificate attribute
        //
        ESSCertID  essCert = null;
        IssuerSerial iss = null;
        // The IssuerSerial goes into the ESSCertID, so the attribute names the certificate by
        // issuer and serial as well as by hash.
        try {
        iss = new IssuerSerial(new GeneralNames(
                new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))),
                new ASN1Integer(x509Cert.getSerialNumber()));
        } catch (Exception e) {
            throw new CapiException("Exception creating IssuerSerial",
                    50040);
        }

        ESSCertIDv2  essCertV2 = null;

        // SHA-1 produces a SigningCertificate (V1) attribute. SHA-256 produces
        // SigningCertificateV2, with the hash algorithm named explicitly in the ESSCertIDv2.
        if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
            logger.debug("using SHA1 digest ...");
            try {
                // The digest objects are fields reused across calls, so they are reset before each
                // use.
                sha1Digest.reset();

                    essCert = new ESSCertID(sha1Digest.digest(x509Cert.getEncoded()), iss);

                    signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificate,
                                                  new DERSet(new SigningCertificate(essCert))));
            } catch (Exception e) {
                throw new CapiException("Exception creating id_aa_signingCertificate.",
                        50040);
            }
        } else if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
            logger.debug("using SHA256 digest ...");
            myDigest = sha256Digest;
            try {
        sha256Digest.reset();

                    essCertV2 = new ESSCertIDv2(new AlgorithmIdentifier( new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
                            sha256Digest.digest(x509Cert.getEncoded()), iss);
                    ESSCertIDv2[] essCertIDv2s = new ESSCertIDv2[1];
                    essCertIDv2s[0] = essCertV2;
                    signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificateV2,
                                                        new DERSet(new SigningCertificateV2(essCertIDv2s))));
            } catch (Exception e) {
                throw new CapiException("Exception creating id_aa_signingCertificate.",
                        50040);
            }
        } else {
            throw new CapiException("Invalid digest algorithm",
                    1002);
        }

        try {
        //
        //    Build Signed Data Object
        //

        CMSSignedDataGenerator pkcs7SignedDataGen =
                new CMSSignedDataGenerator();
        //
        //    prepare signed attributes
        //
        if (!isCounterSignedEnv) {
            logger.debug("this is a signature->Content type in signed attribute");
            ASN1ObjectIdentifier contentType = PKCSObjectIdentifiers.data;
            signedAttrs.add(new Attribute(CMSAttributes.contentType,
                                          new DERSet(contentType)));
        } else {
            logger.debug("this is a countersignature->No content type in signed attribute");
        }
        
        // Signing time is added only when includeSigningTime is set. The given date is used, or
        // the current time when it is null.
        if(includeSigningTime)
        {
        	if(signingTime != null)
        	{
        		signedAttrs.add(new Attribute(CMSAttributes.signingTime,
                		new DERSet(new Time(signingTime))));
        	}
        	else
        	{
        		signedAttrs.add(new Attribute(CMSAttributes.signingTime,
                		new DERSet(new Time(new Date()))));
        	}
        
        }

        // For digest input, the given bytes are used as the messageDigest value as they are. They
        // must have been made with the algorithm in digestAlg.
        if (dataType == TYPEDIGEST) {
            byte[] digest = new byte[contentData.length];
            System.arraycopy(contentData, 0, digest , 0, digest .length);
            signedAttrs.add(new Attribute(CMSAttributes.messageDigest,
                                          new DERSet(new DEROctetString(digest))));
        }
        else {
            // For data input, the digest is computed over contentData with myDigest, which follows
            // digestAlg.
            signedAttrs.add(new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(myDigest.digest(contentData)))));
        }
        //
        //    Add signer to Generator
        //
        logger.debug("pkcs7SignedDataGen.addSigner ...");
        String signature = CMSSignedDataGenerator.ENCRYPTION_RSA;
        // The signature algorithm name follows digestAlg. The ENCRYPTION_RSA default is always
        // overwritten, so the name is always SHA1 or SHA256 with RSA.
        if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
            signature = "SHA256WithRSAEncryption";
        }
        else    {
            signature = "SHA1WithRSAEncryption";
        }

        Certificate cert = new Certificate(x509Cert);
        
        ContentSigner contentSigner = null;
        // The certificate flag decides which content signer builder is used. Both take the
        // provider chosen for the key.
        if( cert.isRsVerified() ){
            contentSigner = new VerRsContentSignerBuilder(signature)
                .setProvider(ProvUtils.retrieveBestProviderForKey(privKey))
                .build(privKey);
            }
        else {
            contentSigner = new JcaContentSignerBuilder(signature)
                .setProvider(ProvUtils.retrieveBestProviderForKey(privKey))
                .build(privKey);
            
        }
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
        JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider);

        AttributeTable attributeTable = new AttributeTable(signedAttrs);
        
        // SimpleAttributeTableGenerator returns this table unchanged, so the messageDigest
        // attribute computed above is what gets signed. The generator never digests the content
        // itself, which is why detached and digest-only signing work with CMSAbsentContent.
        SimpleAttributeTableGenerator satg = new SimpleAttributeTableGenerator(attributeTable);
        SignerInfoGeneratorBuilder sigb = new SignerInfoGeneratorBuilder(digestCalculatorProvider);
        sigb.setSignedAttributeGenerator(satg);
        pkcs7SignedDataGen.addSignerInfoGenerator(sigb.build(contentSigner, new JcaX509CertificateHolder(x509Cert)));
        logger.debug("pkcs7SignedDataGen.addSigner done.");
        
        //
        //    build certs collection
        //
        Vector<X509Certificate> vect = new Vector<X509Certificate>();
        // A new envelope also carries the certificates added before its first signer; an existing
        // one already holds them (addCertificate).
        if (pkcs7SignedData == null) {
            vect.addAll(certsVector);
        }
        if (!vect.contains(x509Cert)) {
            vect.addElement(x509Cert);
        }
        JcaCertStore jcaCertStore = new JcaCertStore(vect);
        pkcs7SignedDataGen.addCertificates( jcaCertStore );
        //
        //    build the PKCS#7 signed data object
        //
        logger.debug("pkcs7SignedDataGen.generate ...");
        CMSSignedData myPkcs7SignedData = null;
        // Digest input, EXPLICIT mode and countersignatures all produce detached signed data. Only
        // IMPLICIT data signing encapsulates contentData.
        if (dataType == TYPEDIGEST) {
            myPkcs7SignedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(),      // content data is (detached)               
                                                                  false);   // false -> no encapsulate
                                                                            // (all data is detached)
        } else {
            if (envelopeMode == EXPLICIT) {
                //
                //  for multiple signature
                //
                myPkcs7SignedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(),      // content data is (detached)               
                                                                      false);   // false -> no encapsulate
                                                                                // (all data is detached)
            } else {
                CMSProcessableByteArray msg = new CMSProcessableByteArray(contentData);
            
            if(isCounterSignedEnv)
                myPkcs7SignedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(),      // content data is (detached)               
                        false);   // false -> no encapsulate
            else
                myPkcs7SignedData = pkcs7SignedDataGen.generate(msg, true);
            }
        }
        logger.debug("pkcs7SignedDataGen.generate done.");

        Collection signerCollection = myPkcs7SignedData.getSignerInfos().getSigners();
        Vector<SignerInformation> signerVector = new Vector<SignerInformation>(signerCollection);
        // The generated object holds exactly one signer, at index 0.
        SignerInformation signerInformation = signerVector.elementAt(0);

        // time stamp signature
        if (timeStampUrl != null) {
            logger.debug("Signature TimeStampToken adding..");
            byte[] tsTokenEncoded = requestTimeStamp(signerInformation.getSignature());
            TimeStampToken tsToken = new TimeStampToken(tsTokenEncoded);
            Attribute unsignedAttr = makeTimeStampAttribute(tsToken.toByteArray(false, true));
            SignerInformation newSignerInfo = addTimeStampAttribute(unsignedAttr, signerInformation);
            signerVector.set(0, newSignerInfo);
            myPkcs7SignedData = CMSSignedData.replaceSigners(myPkcs7SignedData,
                    new SignerInformationStore(signerVector));
        }
        
        // When the envelope already has signers, the new signer is appended. Its certificate is
        // added only when no certificate in the envelope matches the new signer id. Otherwise the
        // freshly generated object becomes the envelope.
        if(pkcs7SignedData!=null && pkcs7SignedData.getSignerInfos().size()>0)
        {
            Collection<SignerInformation> signers1 = pkcs7SignedData.getSignerInfos().getSigners();
            SignerInformation nsi = (SignerInformation)myPkcs7SignedData.getSignerInfos().getSigners().toArray()[0];
            signers1.add(nsi);
            SignerInformationStore signerStore1 = new SignerInformationStore(signers1);
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, signerStore1);
            
            Store certStore = pkcs7SignedData.getCertificates();
            Collection<X509CertificateHolder> certCollection = certStore.getMatches(nsi.getSID());
            if(certCollection.isEmpty())
            {
                // getMatches(null) is used here to take every certificate from each store.
                Collection<X509CertificateHolder> newCertCollection = myPkcs7SignedData.getCertificates().getMatches(null);
                certCollection = certStore.getMatches(null);
                certCollection.addAll(newCertCollection);
                JcaCertStore newCertStore = new JcaCertStore(certCollection);
                
                pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, 
                		newCertStore, null, null);
                
            }
        }
        else
        {
            pkcs7SignedData = myPkcs7SignedData;
        }
        logger.debug("Signer added.");
        }
        catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
        }

        try {
            // The new signer is recorded as valid without being verified. The three lists grow in
            // step with the appended signer.
            signerNames.add(new Certificate( x509Cert.getEncoded() ).getSubjectDN());
            Certificate signerCertificate = new Certificate(x509Cert);
            signerCertificates.add(signerCertificate);
            verifyInfos.add(new VerifyInfo(true));
        }
        catch (CertificateEncodingException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
        // Duplicates are kept out of the list.
        if (!certsVector.contains(x509Cert)) {
            certsVector.add(x509Cert);
        }

        //
        //    Update state to 2
        //
        logger.debug("Signer added.");
        // State 2 lets getEncoded run and blocks setData.
        state = 2;
    }

    /**
     * Not supported: always throws a CapiException.
     * @param pin The accessPin
     * @param alias The certAlias
     *@param buildSigningCertField ignored
     */
    @Deprecated
    public void addSignerAS(String pin, String alias, boolean buildSigningCertField) throws CapiException
    {
            throw new CapiException("unsupported token type", 1003);
    }
    
    /**
     * Adds a certificate to the envelope certificates, if not already present.
     * @param certificate the byte array containing the certificate to add
     * @throws CapiException if the operation fails for internal error
     */
    public void addCertificate(byte []certificate) throws CapiException {
        // Data must have been set or an envelope parsed. A signed or parsed envelope gets the
        // certificate in its certificate set; before signing, addSigner puts it there.
        if (state <= 0) {
            throw new CapiException("Data must be set before",
                50000);
        }
        
        X509Certificate cert = (new Certificate(certificate)).getInternalCert();
        if (certsVector.contains(cert) == false)  {
            certsVector.add(cert);
            if (pkcs7SignedData != null) {
                try {
                    // The revocation values are kept as they are encoded: CRLs and other formats.
                    List<Object> revocations = new ArrayList<Object>();
                    ASN1Set crlSet = SignedData.getInstance(pkcs7SignedData.toASN1Structure().getContent()).getCRLs();
                    for (int i = 0; crlSet != null && i < crlSet.size(); i++) {
                        ASN1Encodable rev = crlSet.getObjectAt(i);
                        revocations.add(rev instanceof ASN1TaggedObject ? rev : new X509CRLHolder(CertificateList.getInstance(rev)));
                    }
                    Collection<X509CertificateHolder> certCollection = pkcs7SignedData.getCertificates().getMatches(null);
                    certCollection.add(new JcaX509CertificateHolder(cert));
                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, new JcaCertStore(certCollection),
                            pkcs7SignedData.getAttributeCertificates(), new CollectionStore(revocations));
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                    throw new CapiException("Internal error", 50050);
                }
            }
            // A parsed envelope moves back to state 2; both 2 and 3 satisfy getEncoded.
            if (state == 3)  {
                state = 2;
            }
        }

    }
    
    /**
     * Set Time Stamping Server parameter. An HttpsClient is required.
     */
    public void setSignatureTimeStampParams(String tsaUrl, String tsaHashAlg, 
            String tsaPolicy, boolean certReq, HttpsClient client) throws CapiException {
        // URL, hash algorithm and client are all required. The hash name must be SHA-1, SHA-256 or
        // MD5, compared without case.
        if(!((tsaUrl == null) || (tsaHashAlg == null) || client == null)) {
            if (!((tsaHashAlg.compareToIgnoreCase("SHA-1") == 0)
                || (tsaHashAlg.compareToIgnoreCase("SHA-256") == 0) 
                || (tsaHashAlg.compareToIgnoreCase("MD5") == 0))) {
                throw new CapiException( "Invalid hash Algorithm",
                    1002);
            }
            timeStampUrl = tsaUrl;
            timeStampHashAlg = tsaHashAlg;
            timeStampPolicy = tsaPolicy;
            timeStampCertReq = certReq;
            httpsClient = client;
            logger.debug("[setSignatureTimeStampParams] done.");
        } else {
            throw new CapiException("Null data",
                1001);
        }
    }

    /**
     * Set Time Stamping Server parameter. 
     * The username and password are passed to the HTTP connection.
     */
    public void setSignatureTimeStampParams(String tsaUrl, String tsaHashAlg, 
            String tsaPolicy, boolean certReq, String username, String password) throws CapiException {
        if(!((tsaUrl == null) || (tsaHashAlg == null))) {
            if (!((tsaHashAlg.compareToIgnoreCase("SHA-1") == 0)
                || (tsaHashAlg.compareToIgnoreCase("SHA-256") == 0) 
                || (tsaHashAlg.compareToIgnoreCase("MD5") == 0))) {
                throw new CapiException( "Invalid hash Algorithm",
                    1002);
            }
            timeStampUrl = tsaUrl;
            timeStampHashAlg = tsaHashAlg;
            timeStampPolicy = tsaPolicy;
            timeStampCertReq = certReq;
            httpUser = username;
            httpPassword = password;
            // Clearing the client makes requestTimeStamp post through HTTP_URLConnection with
            // these credentials.
            httpsClient = null;
            logger.debug("[setSignatureTimeStampParams] done.");
        } else {
            throw new CapiException("Null data",
                1001);
        }
    }
    
    /**
     * Set Time Stamping Server parameter. The time stamp is requested
     * through the given DTSClient.
     */
    public void setSignatureTimeStampParams(String tsaHashAlg, String tsaPolicy, 
            boolean certReq, DTSClient dtsClient) throws CapiException {
        if(dtsClient == null) 
            throw new CapiException("Null DTSClient", 1001);
        this.timeStampHashAlg = tsaHashAlg;
        this.timeStampPolicy = tsaPolicy;
        this.timeStampCertReq = certReq;
        this.dtsClient = dtsClient;
        // This value is not a real URL. Any non-null value makes addSigner request a time stamp,
        // and requestTimeStamp checks dtsClient first. The other overloads do not clear dtsClient,
        // so once set here it keeps taking precedence.
        this.timeStampUrl = "TSCLIENT";
        logger.debug("[setSignatureTimeStampParams DTSClient] done.");
    }
    
    /**
     * Get the whole signedData object encoded in PEM format as a string.
     * The envelope must have been signed or parsed before.
     *
     * @return A String containing the newline separated PEM data.
     * @exception CapiException
     */
    public String getEncoded() throws CapiException {
        // Only states 2 and 3 are accepted: after addSigner, after parsing, or after
        // addCertificate.
        if (state < 2) {
            throw new CapiException("Data must be signed before",
                50001);
        }
        try {
            StringWriter strWrt = new StringWriter();
            PEMWriter pemWrt = new PEMWriter(strWrt);
            pemWrt.writeObject(pkcs7SignedData.toASN1Structure());
            pemWrt.close();
            return Util.fromPemString(strWrt.getBuffer().toString(), false);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Error encoding signed envelope",
                    50022);
        }
    }

    /**
     * Set the digest algorithm. Digest algorithm allowed are SHA-1
     * (CMSSignedDataGenerator.DIGEST_SHA1)
     * and SHA-256 (CMSSignedDataGenerator.DIGEST_SHA256)
     * @param alg the digest algorithm to use
     *@exception  CapiException If a generic errors occurs
     */
    public void setDigestAlg(String alg) throws CapiException {

        logger.debug("Setting digest algorithm ...");
        if (alg == null) {
            throw new CapiException("Null data",
                    1001);
        }

        if (alg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
            //
            //   set SHA1 digest
            //
            logger.debug("set SHA1 digest");
            digestAlg = CMSSignedDataGenerator.DIGEST_SHA1;
        }
        else if (alg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
            //
            //    set SHA256 digest
            //
            logger.debug("set SHA256 digest ");
            digestAlg = CMSSignedDataGenerator.DIGEST_SHA256;
        }
        else {
            throw new CapiException(("Invalid digest algorithm"),
                    1002);
        }
    }

    /**
     * Set whether the signing time attribute is added to new signatures.
     */
    public void includeSigningTime(boolean includeSigningTime )
    {
        if( logger.isDebugEnabled() )
            logger.debug("includeSigningTime called ... omit is " + includeSigningTime );
        this.includeSigningTime = includeSigningTime;
    }
    
    /**
     * Request a time stamp token for the given signature value.
     */
    private byte[] requestTimeStamp(byte[] signature)throws CapiException {
        // Each request gets a fresh 64-bit random nonce.
        final BigInteger bigNonce = new BigInteger(64,Util.secureRandom);
        byte[] tsTokenEncoded = null;
        String data;
        ByteArrayInputStream httpData;
        try {
            if(dtsClient != null) {
                TimeStampToken tsToken = dtsClient.timeStamp(timeStampPolicy, 
                        timeStampHashAlg, signature, bigNonce,timeStampCertReq);
                // The DTS client returns the token directly, and no HTTP request is made.
                return tsToken.toByteArray(false, true);
            }
            Client client = new Client();
            data = client.getRequest(
                timeStampPolicy,
                timeStampHashAlg, 
                signature, 
                false,
                bigNonce,
                timeStampCertReq);        
            logger.debug("[getTimeStamp] generated TSReq");
            // The request comes back Base64 encoded and is decoded to DER before posting.
            httpData = new ByteArrayInputStream(Util.base64DecodeStr(data));
        } catch (IllegalParamException e) { 
            throw new CapiException("Error generating TSReq",
                    50040);
        } catch (CapiException e) {
            logger.debug("[getTimeStamp] Error generating TSReq");
            throw e;
        } catch (IOException e) {
            if(e.getMessage() != null) 
                throw new CapiException("Error sending TSReq: " + e.getMessage(), 
                        50040);
            else
                throw new CapiException("Error sending TSReq", 50040);
        }

        logger.debug("[getTimeStamp] trying send TSA Request ...");
        try {
            if (httpsClient != null) {
                String contentType = "application/timestamp-query";
                tsTokenEncoded = httpsClient.doPost(timeStampUrl, contentType, httpData, null);
            } else {
                HTTP_URLConnection tsaConn = new HTTP_URLConnection();
                String contentType = "application/timestamp-query";
                tsTokenEncoded = tsaConn.doPost(timeStampUrl, contentType, 
                        Util.base64DecodeStr(data), httpUser, httpPassword);
            }
        } catch (CapiException e) {
            logger.debug("[getTimeStamp] Error sending TSReq");
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("[getTimeStamp] Error sending TSReq");
            throw new CapiException(
                    "Exception posting TSReq using HTTP_URLConnection: "

                    + e.getMessage(),
                    91007);
        } 
            
        // An empty or missing response is an error, not an absent time stamp.
        if (tsTokenEncoded == null || tsTokenEncoded.length == 0) {
            throw new CapiException("Null response from TSA", 50040);
        } else {
            logger.debug("[getTimeStamp] received Time Stamp Token form TSA.");
            return tsTokenEncoded;
        }
    }
    
    private static Attribute makeTimeStampAttribute(byte[] tsToken) throws CapiException {
        Attribute unsignedAttr;
        try {
            // The token must be a DER ContentInfo. It becomes the single value of a
            // signatureTimeStampToken attribute.
            ASN1InputStream asn1in = new ASN1InputStream(new ByteArrayInputStream(tsToken));
            ContentInfo contentInfo = ContentInfo.getInstance(asn1in.readObject());
            unsignedAttr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(contentInfo));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error adding signature Time Stamp Token",
                    50040);
        }
        return unsignedAttr;
    }
    
    private static SignerInformation addTimeStampAttribute(Attribute tsAttribute, 
            SignerInformation signerInfo) {
        ASN1EncodableVector unsignedAttributes = null;
        AttributeTable unsignedAtt = signerInfo.getUnsignedAttributes();
        if (unsignedAtt != null) {   // There are unsigned Attributes
            logger.debug("removing existing TimeStampToken unsignedAttributes ... ");
            // Removing by OID drops any earlier time stamp, so the signer ends up with exactly
            // one. Other unsigned attributes are kept.
            Hashtable hash = unsignedAtt.toHashtable();
            hash.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            logger.debug("adding TS attribute to existing unsignedAttributes ... ");
            AttributeTable att = new AttributeTable(hash);
            unsignedAttributes = att.toASN1EncodableVector();
        } else {
            unsignedAttributes = new ASN1EncodableVector();
        }
        unsignedAttributes.add(tsAttribute);

        // A new SignerInformation is returned. The caller must put it back into the signer store
        // and rebuild the signed data.
        return SignerInformation.replaceUnsignedAttributes(
                signerInfo, new AttributeTable(unsignedAttributes));
    }
    
    /**
     * Build a new SignedEnvelope containing as signer the merge of two object,
     * referring each to the same content.
     * @param env1    an envelope containing some signers
     * @param env2    an envelope containing some signers
     *@exception  CapiException If a generic errors occurs
     */
    public SignedEnvelope(byte[] env1, byte[] env2) throws CapiException {
        // env2 is parsed first and becomes this object. env1 is parsed separately for its signers
        // and certificates.
        this(env2);
        SignedEnvelope signedEnvOne = new SignedEnvelope( env1 );
        byte[] env1Content = signedEnvOne.getData();
        byte[] env2Content = this.getData();
        signedEnvOne.listSigners();
        listSigners();

        if ((env1Content != null) && (env2Content != null)) {
            // Content is compared byte by byte.
            if (! Arrays.equals(env1Content, env2Content) ) {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", 
                        1002);
            }
            else {
                try {
                    System.out.println("-- contenuti uguali --");
                    System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");
                    
                    // env1's signers are appended after env2's signers, and both certificate sets
                    // are concatenated.
                    Collection newSigners = this.pkcs7SignedData.getSignerInfos().getSigners();               
                    newSigners.addAll(signedEnvOne.pkcs7SignedData.getSignerInfos().getSigners());
                    SignerInformationStore signerStore = new SignerInformationStore(newSigners);
                    
                    pkcs7SignedData = CMSSignedData.replaceSigners(this.pkcs7SignedData, signerStore);
                    
                    Collection<X509CertificateHolder> newCertCollection = pkcs7SignedData.getCertificates().getMatches(null);
                    Collection<X509CertificateHolder> certCollection = signedEnvOne.pkcs7SignedData.getCertificates().getMatches(null);
                    newCertCollection.addAll(certCollection);
                    JcaCertStore newCertStore = new JcaCertStore(newCertCollection);

                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newCertStore, null, null);
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                    throw new CapiException("Internal error", 
                            50050);
                }
                // The merged object lists and verifies every signer, as a parsed envelope does.
                loadSignedData(null);
                logger.debug("signer info and certificates added...");
            }
        }
        else {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", 
                    1002);
        }
    }
    
    /**
     * Build a new SignedEnvelope containing as signer the merge of two object,
     * referring each to the same content.
     * @param env1    an envelope containing some signers
     * @param env2    an envelope containing some signers
     * @param content    the detached content
     *@exception  CapiException If a generic errors occurs
     */
    public SignedEnvelope(String env1, String env2, byte[] content) throws CapiException {
        // Same merge as above, for detached envelopes. Both are parsed against the same content,
        // so both take their data from it.
        this(env2, content);
        SignedEnvelope signedEnvOne = new SignedEnvelope( env1, content );
        byte[] env1Content = signedEnvOne.getData();
        byte[] env2Content = this.getData();
        signedEnvOne.listSigners();
        listSigners();

        if ((env1Content != null) && (env2Content != null)) {
            if (! Arrays.equals(env1Content, env2Content) ) {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", 
                        1002);
            }
            else {
                try {
                    System.out.println("-- contenuti uguali --");
                    System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");
                    
                    Collection newSigners = this.pkcs7SignedData.getSignerInfos().getSigners();               
                    newSigners.addAll(signedEnvOne.pkcs7SignedData.getSignerInfos().getSigners());
                    SignerInformationStore signerStore = new SignerInformationStore(newSigners);
                    
                    pkcs7SignedData = CMSSignedData.replaceSigners(this.pkcs7SignedData, signerStore);
                    
                    Collection<X509CertificateHolder> newCertCollection = pkcs7SignedData.getCertificates().getMatches(null);
                    Collection<X509CertificateHolder> certCollection = signedEnvOne.pkcs7SignedData.getCertificates().getMatches(null);
                    newCertCollection.addAll(certCollection);
                    JcaCertStore newCertStore = new JcaCertStore(newCertCollection);

                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newCertStore, null, null);
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                    throw new CapiException("Internal error", 
                            50050);
                }
                loadSignedData(content);
                logger.debug("signer info and certificates added...");
            }
        }
        else {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", 
                    1002);
        }
    }
    
    /**
     * Used by setCounterSignature to read the signers of the countersignature envelope.
     */
    protected SignerInformationStore getSignersInfos() throws CapiException
    {
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before",
                    50001);
        }
        SignerInformationStore signerInformations;
        try {
            signerInformations = pkcs7SignedData.getSignerInfos();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error",
                    50050);
        }
        return signerInformations;
    }
    
    public CounterSignedEnvelope getCounterSignature(int index) throws CapiException {
        
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }
        //
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
        Collection signerInform = signers.getSigners();
        Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

        if((index < 0) || (index >= signerInformVector.size())) {
            throw new CapiException("Wrong signer index",
                50010);
        }
        
        try {
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            SignerInformationStore counterSignerStore = signerInformation.getCounterSignatures();

            // The countersignature envelope signs this signer's signature value as its data.
            CounterSignedEnvelope counterSig = new CounterSignedEnvelope();
            // This shares the list reference rather than copying it, so certificates added on
            // either envelope are seen by both.
            counterSig.certsVector = certsVector;
            counterSig.setData(signerInformation.getSignature());
            //
            // if not null, apply counter signatures
            //
            counterSig.applyCounterSignatures(counterSignerStore, index);
            return counterSig;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error",
                50050);
        }
    }

    /**
     * apply counter signatures
     */
    final void applyCounterSignatures(SignerInformationStore counterSignStore, int index) throws CapiException 
    {
        if (state <= 0) {
            throw new CapiException("Data must be set before",
                    50000);
        }
        
        CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
        CMSProcessableByteArray msg = new CMSProcessableByteArray(contentData);
        // Names and results are cleared before the countersigners are loaded.
        if (!signerNames.isEmpty()) signerNames.clear();
        if (!verifyInfos.isEmpty()) verifyInfos.clear();
        
        try {
            if( counterSignStore == null || counterSignStore.size() == 0)
            {
                logger.debug("No CounterSignatures already present for signer " + index);
                // Not encapsulated: the data is the signature value of the signer being
                // countersigned.
                pkcs7SignedData = pkcs7SignedDataGen.generate(msg, false);
            }
            else
            {
                logger.debug("Found " + counterSignStore.size() + " CounterSignatures for signer " + index);

                JcaCertStore jcaCertStore = new JcaCertStore(certsVector);
                pkcs7SignedDataGen.addCertificates(jcaCertStore);
                // Generated with no signers first, so that replaceSigners can attach the existing
                // countersigners along with the shared certificates.
                pkcs7SignedData = pkcs7SignedDataGen.generate(msg, false);   // false = signature not encapsulated
                pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, counterSignStore);
                Collection<CapiSignerInformation> capiSignerInformations = new ArrayList<CapiSignerInformation>();
                for( SignerInformation signerInformation : pkcs7SignedData.getSignerInfos().getSigners() )
                {
                    capiSignerInformations.add( new CapiSignerInformation(signerInformation, pkcs7SignedData.getSignedContent()) );
                }
                Vector<CapiSignerInformation> signerInformVector1 = new Vector<CapiSignerInformation>(capiSignerInformations);
                for (int i=0; i<signerInformVector1.size(); i++) {
                    CapiSignerInformation signerInformation1 = signerInformVector1.elementAt(i);
                    // Each countersigner is matched against certsVector, which holds the parent
                    // envelope's certificates.
                    verifySigner(signerInformation1, jcaCertStore,
                                    signerNames, signerCertificates, verifyInfos, null);
                }
            } 
            // State 3 lets getEncoded run and blocks setData.
            state = 3;
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("No implementation for signature algorithm:",
                    50050);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException(e.getMessage(),
                    50050);
        }
    }
    
    
    /**
     * Replaces all countersignatures of the indexed signer with the signers of newCS, and merges
     * newCS's certificates into this envelope.
     */
    public void setCounterSignature(int index, CounterSignedEnvelope newCS) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }
        //
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        //
        //  is the counter signed envelope given?
        //
        if (newCS == null) {
            throw new CapiException("CounterSignedEnvelope must be valid and signed",
            1001);
        }

        SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
        Collection signerInform = signers.getSigners();
        if((index < 0) || (index >= signerInform.size())) {
            throw new CapiException("Wrong signer index",
                50010);
        }
        
        try {
            //
            // add new signer certificates to filtered collection
            //
            Collection envelopeCerts = pkcs7SignedData.getCertificates().getMatches(null);
            Collection counterSignatureCerts = newCS.pkcs7SignedData.getCertificates().getMatches(null);
            Vector<X509CertificateHolder> newVector = new Vector<X509CertificateHolder>(counterSignatureCerts);
            for (int j=0; j<newVector.size(); j++) {
                // Certificates already present are skipped.
                if (!envelopeCerts.contains(newVector.elementAt(j)))  {
                    envelopeCerts.add(newVector.elementAt(j));
                }
            }
            JcaCertStore certStore = new JcaCertStore(envelopeCerts);
            pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, 
                                                    certStore, null, null);

            SignerInformationStore counterSigStore = newCS.getSignersInfos();
            logger.debug("adding "+counterSigStore.size()
                +" countersignatures to signer " + index);

            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            SignerInformation signerInformation = signerInformVector.get(index);
            AttributeTable unsignedAtt = signerInformation.getUnsignedAttributes();
            if (unsignedAtt != null) 
            {
                logger.debug("replacing CS attribute ... ");
                // There are unsigned Attributes
                Hashtable hash = unsignedAtt.toHashtable();
                // The old counterSignature attribute is dropped first, so the signers of newCS
                // replace the existing countersigners rather than being added to them. Other
                // unsigned attributes are kept.
                hash.remove(CMSAttributes.counterSignature);
                unsignedAtt = new AttributeTable(hash);
                signerInformation = SignerInformation.replaceUnsignedAttributes(
                                                         signerInformation, unsignedAtt); 
            }
            signerInformation = SignerInformation.addCounterSigners(signerInformation, counterSigStore);
            signerInformVector.set(index, signerInformation);
            
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, 
                    new SignerInformationStore(signerInformVector));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CounterSignature internal error",
                    50050);
        }
    }

    /**
     * Return true if the indexed signer has at least one counter signature
     *
     */
    public boolean hasCounterSignature(int index) throws CapiException {
        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }
        //
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
        Collection signerInform = signers.getSigners();

        Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);
        SignerInformation signerInformation = signerInformVector.elementAt(index);
        SignerInformationStore counterSigStore = signerInformation.getCounterSignatures();

        if( counterSigStore != null && counterSigStore.size() > 0 )
            return true;
        return false;
    }

    /**
     * Add the Time Stamp Token
     */
    public void setSignatureTimeStampToken(int index, TimeStampToken ts) throws CapiException, IOException 
    {
        if (ts == null) {
            throw new CapiException("Time Stamp Token is null",
                1001);
        } 
        setSignatureTimeStampToken(index, ts.toByteArray(false, true));
    }

    /**
     * set the the Time Stamp Token
     */
    public void setSignatureTimeStampToken(int index, byte[] tsTokenEncoded) throws CapiException 
    {
        if (tsTokenEncoded == null) {
            throw new CapiException("Time Stamp Token is null",
                1001);
        }         

        // The token is parsed before the envelope checks, so a malformed token fails first with
        // 50040.
        Attribute tsAttribute =  makeTimeStampAttribute(tsTokenEncoded);

        //
        //  do I have any data parsed or signed?
        //
        if (pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }
        //
        // get current indexed signer
        //
        if ((index < 0) || (index >= signerNames.size())) {
            throw new CapiException("Wrong signer index",
                    50010);
        }
        
        SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
        Collection signerInform = signers.getSigners();
        if((index < 0) || (index >= signerInform.size())) {
            throw new CapiException("Wrong signer index",
                50010);
        }
        
        try {
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            SignerInformation signerInformation = signerInformVector.get(index);
            // Any earlier signature time stamp of this signer is replaced.
            signerInformation = addTimeStampAttribute(tsAttribute, signerInformation);
            signerInformVector.set(index, signerInformation);

            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, 
                    new SignerInformationStore(signerInformVector));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CounterSignature internal error",
                    50050);
        }
        
    }

    /**
     * Return the signature TimeStamp Token, if any, else return null
     * @param index    the index of the signer
     * @return    Encoded TimeStamp Token
     *@exception  CapiException If a generic errors occurs
     */
    public byte[] getSignatureTimeStampToken(int index) throws CapiException {
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters",
                    1001);
        }
        byte[] byteVal = null;
        try {
            SignerInformationStore signers = pkcs7SignedData.getSignerInfos();
            Collection signerInform = signers.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerInform);

            if((index < 0) || (index >= signerInformVector.size())) {
                throw new CapiException("Wrong signer index",
                        50010);
            }
            SignerInformation signerInformation = signerInformVector.elementAt(index);
            Attribute attribute = null;
            AttributeTable unsignedAtt = signerInformation.getUnsignedAttributes();
            
            if(unsignedAtt != null) {
                attribute = unsignedAtt.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if( attribute != null ) {
                    ContentInfo contentInfo = ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0).toASN1Primitive());
                    // The token is returned DER encoded, whatever encoding it had in the envelope.
                    byteVal = contentInfo.getEncoded("DER");
                }
            }
            
        } catch (CapiException ce) {
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Wrong timeStampToken format",
                    50023);
        }
        return byteVal;
    }
    
    public CadesSignedDataProxy getSignedDataProxy()
    {
    	// Each call builds a new proxy over the current signed data.
    	return new CadesSignedDataProxy(pkcs7SignedData);
    }
}
