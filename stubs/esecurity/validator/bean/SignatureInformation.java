// Stand-in for the signature-validator host: one signature, counter-signature or time-stamp.
package esecurity.validator.bean;

import esecurity.validator.constants.ContainerFormat;
import esecurity.validator.constants.SignatureFormat;

import java.util.ArrayList;
import java.util.List;

public class SignatureInformation {

    private byte[] signatureInfo;
    private SignatureFormat format;
    private ContainerFormat containerFormat;
    private boolean containsGraphometricInfo;
    private String signatureDate;
    private String signerName;
    private String refsCertId;
    private boolean corrupted;
    private boolean counterSignature;
    private final List<SignatureInformation> timeStampTokens = new ArrayList<SignatureInformation>();
    private final List<ReferenceDoc> refDocs = new ArrayList<ReferenceDoc>();
    private final List<SignatureInformation> counterSignatures = new ArrayList<SignatureInformation>();

    public byte[] getSignatureInfo() {
        return signatureInfo;
    }

    public void setSignatureInfo(byte[] signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    public void setFormat(SignatureFormat format) {
        this.format = format;
    }

    public void setContainerFormat(ContainerFormat containerFormat) {
        this.containerFormat = containerFormat;
    }

    public void setContainsGraphometricInfo(boolean containsGraphometricInfo) {
        this.containsGraphometricInfo = containsGraphometricInfo;
    }

    public String getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(String signatureDate) {
        this.signatureDate = signatureDate;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getRefsCertId() {
        return refsCertId;
    }

    public void setRefsCertId(String refsCertId) {
        this.refsCertId = refsCertId;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }

    public boolean isCounterSignature() {
        return counterSignature;
    }

    public void setCounterSignature(boolean counterSignature) {
        this.counterSignature = counterSignature;
    }

    public void addTimeStampToken(SignatureInformation tst) {
        timeStampTokens.add(tst);
    }

    public List<SignatureInformation> getTimeStampTokens() {
        return timeStampTokens;
    }

    public void addRefDoc(ReferenceDoc doc) {
        refDocs.add(doc);
    }

    public List<ReferenceDoc> getRefDocs() {
        return refDocs;
    }

    public void addCounterSignaturesInformation(SignatureInformation si) {
        counterSignatures.add(si);
    }

    public List<SignatureInformation> getCounterSignaturesInformation() {
        return counterSignatures;
    }
}
