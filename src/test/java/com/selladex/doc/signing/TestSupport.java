/*
 * Shared helpers for the tool's tests. On first use they start one SigningServiceStandIn on a free
 * port and write doc_signing_tool.properties and log4j2.xml into the working folder, so the tool
 * sends every request to that instance. run executes DocSignTool through picocli with System.out
 * and System.in swapped, and collects what it prints in one shared buffer; sentOtp's input also
 * reads that buffer while a run is in progress. pdf and office build input documents. The assert
 * methods reopen the signed outputs and check their signatures, time-stamps and validation data.
 */
package com.selladex.doc.signing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.doc.signing.tool.DocSignTool;

import de.taimos.totp.TOTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import picocli.CommandLine;
import standin.SigningServiceStandIn;

/**
 * Starts one stand-in for all tests, writes the tool's settings where Paths reads them (the
 * tests' working folder, target/test-run), runs DocSignTool as its main does and checks what
 * it writes.
 */
public class TestSupport {

    /**
     * Base64-encoded TOTP seeds; totp decodes one of these to get the code that is valid at the
     * moment of the call.
     */
    public static final String ALICE_SECRET = "MTKlGAZ3Fxn1QOGcFcD3Esf1MCO=";
    public static final String BOB_SECRET = "Ym4vQYNoH1WdkX4lEOxpOVNmEXA=";

    /**
     * Created by the first call to standIn() and then reused for the rest of the JVM; it is null
     * until that call.
     */
    private static SigningServiceStandIn standIn;
    /**
     * Holds only what DocSignTool printed during the current or latest run, because run resets it
     * first; sentOtp's stream searches it while the command is still running.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * Synchronized so concurrent first calls cannot start two services or write the settings file
     * twice; later calls just return the running instance.
     */
    public static synchronized SigningServiceStandIn standIn() throws Exception {
        if (standIn == null) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(new File(projectDir(), "stubs/stand-in.properties"))) {
                settings.load(in);
            }
            // Overrides the port from the file with 0, so the system picks a free port and
            // getBaseUrl, read after start, gives the address actually in use.
            settings.setProperty("port", "0");
            standIn = new SigningServiceStandIn(settings);
            standIn.start();
            String url = standIn.getBaseUrl();
            // The relative path resolves against the working folder, which is where the tool reads
            // its settings. Both time-stamp URLs point at the same /tsa endpoint.
            Files.writeString(new File("doc_signing_tool.properties").toPath(), "CLIENT_ID=doc-sign-tool\n"
                    + "OAUTH2_ENDPOINT=" + url + "/oauth2/token\nCSC_API_ENDPOINT=" + url + "\n"
                    + "TSA_URL=" + url + "/tsa\nTSA_LEGACY_URL=" + url + "/tsa\n");
            // REPLACE_EXISTING keeps a rerun in the same working folder from failing because the
            // file is already there.
            Files.copy(new File(projectDir(), "log4j2.xml").toPath(), new File("log4j2.xml").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return standIn;
    }

    public static File projectDir() {
        // When the basedir property is unset, this falls back to two levels above the working
        // folder; from target/test-run that is the project root.
        return new File(System.getProperty("basedir", "../.."));
    }

    /** Runs DocSignTool with the given answers on standard input; returns what it printed. */
    public static String runWithInput(String input, String... args) throws Exception {
        return run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), args);
    }

    /**
     * With empty input, any prompt the command makes reads end of stream at once.
     */
    public static String run(String... args) throws Exception {
        return runWithInput("", args);
    }

    /** Standard input that answers with the OTP the stand-in printed, once it has printed it. */
    public static InputStream sentOtp() {
        // The answer is built on the first read rather than at creation, so by then the console
        // buffer holds the OTP line printed during the run.
        return new InputStream() {
            private ByteArrayInputStream answer;

            @Override
            public int read() {
                if (answer == null) {
                    // Takes the first six-digit code after "OTP for credential <id>: ". If no such
                    // line was printed, the answer is just a newline.
                    Matcher m = Pattern.compile("OTP for credential \\S+: (\\d{6})").matcher(console.toString(StandardCharsets.UTF_8));
                    answer = new ByteArrayInputStream(((m.find() ? m.group(1) : "") + "\n").getBytes(StandardCharsets.UTF_8));
                }
                // Once the answer line is used up this returns -1, so later reads see end of
                // stream.
                return answer.read();
            }
        };
    }

    /** Runs DocSignTool as its main does, with the given standard input; returns what it printed. */
    public static synchronized String run(InputStream input, String... args) throws Exception {
        // Called first so the settings file exists before DocSignTool reads it.
        standIn();
        PrintStream out = System.out;
        InputStream in = System.in;
        console.reset();
        // Auto-flush makes every println reach the buffer at once, which sentOtp depends on while
        // the command is still running.
        System.setOut(new PrintStream(console, true));
        System.setIn(input);
        try {
            // execute catches the command's exceptions and reports them on System.err, which is
            // not captured here. The exit code is ignored, so callers judge the result only by the
            // printed text.
            new CommandLine(new DocSignTool()).execute(args);
        } finally {
            // Restored in finally so a failing command does not leave later tests reading and
            // writing the swapped streams.
            System.setOut(out);
            System.setIn(in);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    public static String totp(String base64Secret) {
        // TOTP.getOTP takes its key as hex, so the Base64 seed is decoded to bytes and re-encoded
        // as hex first.
        return TOTP.getOTP(Hex.encodeHexString(Base64.getDecoder().decode(base64Secret)));
    }

    public static File pdf(File dir, String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            // Pages are numbered from 1. Each page gets one Helvetica line "<name> page <i>" at
            // (72, 700); pages = 0 saves a document with no pages.
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // Each content stream is closed before the next page is added and before the
                // document is saved.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(name + " page " + i);
                    cs.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** A docx, xlsx or pptx, by the name's extension. */
    public static File office(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // The file is created and truncated before the format is chosen.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".docx")) {
                try (XWPFDocument doc = new XWPFDocument()) {
                    doc.createParagraph().createRun().setText("Hello " + name);
                    doc.write(out);
                }
            } else if (name.endsWith(".xlsx")) {
                try (XSSFWorkbook book = new XSSFWorkbook()) {
                    book.createSheet("Sheet").createRow(0).createCell(0).setCellValue("Hello");
                    book.write(out);
                }
            } else {
                try (XMLSlideShow show = new XMLSlideShow()) {
                    show.createSlide();
                    show.write(out);
                }
            }
        }
        return file;
    }

    /**
     * Checks every CAdES signature of the PDF: the CMS verifies over its byte range against the
     * certificate it carries, whose subject names the given signer, and holds a signature
     * time-stamp over its signature value; the document has a DSS with certificates and OCSP or
     * CRL data. Returns the number of signatures.
     */
    public static int assertSignedPdf(File file, String signerCn) throws Exception {
        // The file is read once into memory so that getSignedContent and getContents cut their
        // data out of the same bytes the document was parsed from.
        byte[] bytes = Files.readAllBytes(file.toPath());
        int count = 0;
        try (PDDocument doc = PDDocument.load(bytes)) {
            // With no signatures the loop does nothing and 0 is returned, but the DSS check below
            // still has to pass.
            for (PDSignature signature : doc.getSignatureDictionaries()) {
                assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
                // The signed content is the part of the file covered by the signature's byte
                // range; the CMS structure is taken from its Contents entry.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
                // Only the first signer of each CMS structure is checked, against the certificate
                // whose identifier matches that signer.
                SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                assertTrue(cert.getSubject().toString().contains("CN=" + signerCn), cert.getSubject().toString());
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

                AttributeTable unsigned = signer.getUnsignedAttributes();
                assertNotNull(unsigned, "no signature time-stamp");
                // The first value of the signatureTimeStampToken attribute is re-encoded and
                // parsed as its own CMS structure to form the time-stamp token.
                TimeStampToken token = new TimeStampToken(new CMSSignedData(unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                        .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                // The token must cover this signer's signature value, not the document bytes.
                assertTimeStampOver(token, signer.getSignature());
                count++;
            }
            assertDss(doc);
        }
        return count;
    }

    public static void assertTimeStampOver(TimeStampToken token, byte[] data) throws Exception {
        // The TSA certificate is taken from the token itself; validate checks the token's
        // signature against it.
        X509CertificateHolder tsaCert = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
        // The imprint is compared with a SHA-256 digest, so a token imprinted with any other hash
        // algorithm fails this assert.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), token.getTimeStampInfo().getMessageImprintDigest());
    }

    public static void assertDss(PDDocument doc) {
        // The DSS is read from the document catalog. It must list certificates and at least one of
        // OCSP responses or CRLs.
        COSDictionary dss = (COSDictionary) doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS"));
        assertNotNull(dss, "no DSS");
        assertTrue(dss.containsKey(COSName.getPDFName("Certs")));
        assertTrue(dss.containsKey(COSName.getPDFName("OCSPs")) || dss.containsKey(COSName.getPDFName("CRLs")));
    }

    /** The Office file opens with POI, holds one signature by the given signer, and POI verifies it. */
    public static void assertSignedOffice(File file, String signerCn) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            // Secure validation is switched off on the config before the package is attached to
            // it.
            SignatureConfig config = new SignatureConfig();
            config.setSecureValidation(false);
            SignatureInfo info = new SignatureInfo();
            info.setSignatureConfig(config);
            info.setOpcPackage(pkg);
            int parts = 0;
            // Each signature part must validate and name the signer. The count check runs after
            // the loop, so a file with two good signatures fails only at the equality assert.
            for (SignaturePart part : info.getSignatureParts()) {
                assertTrue(part.validate(), file.getName());
                assertTrue(part.getSigner().getSubjectX500Principal().getName().contains("CN=" + signerCn));
                parts++;
            }
            assertEquals(1, parts, file.getName());
            // verifySignature then checks the package as a whole.
            assertTrue(info.verifySignature(), file.getName());
        }
    }
}
