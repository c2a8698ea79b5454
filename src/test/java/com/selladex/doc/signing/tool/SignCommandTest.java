/*
 * Drives the sign and timestamp commands end to end, feeding prompt answers through runWithInput,
 * and checks both the printed text and the files written, reading PDFs back with PDFBox and the
 * time-stamp token with Bouncy Castle. The cases cover PDF and Office inputs, the three OTP kinds
 * of alice's credentials, replacing the input when no output folder is given, argument mistakes
 * and document time-stamps. Most messages are compared exactly, so their wording, spacing and
 * trailing newline matter.
 */
package com.selladex.doc.signing.tool;

import static com.selladex.doc.signing.TestSupport.ALICE_SECRET;
import static com.selladex.doc.signing.TestSupport.BOB_SECRET;
import static com.selladex.doc.signing.TestSupport.assertDss;
import static com.selladex.doc.signing.TestSupport.assertSignedOffice;
import static com.selladex.doc.signing.TestSupport.assertSignedPdf;
import static com.selladex.doc.signing.TestSupport.assertTimeStampOver;
import static com.selladex.doc.signing.TestSupport.office;
import static com.selladex.doc.signing.TestSupport.pdf;
import static com.selladex.doc.signing.TestSupport.run;
import static com.selladex.doc.signing.TestSupport.runWithInput;
import static com.selladex.doc.signing.TestSupport.sentOtp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignCommandTest {

    /**
     * JUnit gives each test a new empty folder, so output files from one test never meet another.
     */
    @TempDir
    File dir;

    /**
     * Puts "sign" in front as the command name and passes input as the text typed at prompts;
     * sign("n\n", "-username", "bob") becomes runWithInput("n\n", "sign", "-username", "bob").
     */
    private String sign(String input, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "sign";
        System.arraycopy(args, 0, all, 1, args.length);
        return runWithInput(input, all);
    }

    @Test
    void signsAPdfWithAVisibleFieldOnTheGivenPage() throws Exception {
        File in = pdf(dir, "contract.pdf", 3);
        File out = new File(dir, "out");
        out.mkdir();
        // -sig_field_position is x,y,width,height and -page_no counts from one: 50,50,200,80 on
        // page 2 is checked below as a widget with lower-left X 50 and width 200 on
        // doc.getPage(1), PDFBox's second page.
        String printed = sign("", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-ds-totp",
                "-totp_secret", ALICE_SECRET, "-input_file_path", in.getPath(), "-output_dir_path", out.getPath(),
                "-sig_field_position", "50,50,200,80", "-page_no", "2", "-signing_reason", "Approved");
        assertTrue(printed.startsWith("Document signed successfully"), printed);

        File signed = new File(out, "contract.pdf");
        assertEquals(1, assertSignedPdf(signed, "Alice Example"));
        try (PDDocument doc = PDDocument.load(signed)) {
            PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getFields().get(0);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            PDRectangle rect = widget.getRectangle();
            assertEquals(50, rect.getLowerLeftX(), 0.01);
            assertEquals(200, rect.getWidth(), 0.01);
            assertTrue(doc.getPage(1).getAnnotations().contains(widget));
            // The -signing_reason text ends up as the signature dictionary's Reason.
            assertEquals("Approved", field.getSignature().getReason());
        }
    }

    @Test
    void signsOfficeFilesAndRefusesASignedOne() throws Exception {
        File out = new File(dir, "out");
        out.mkdir();
        for (String name : new String[]{"letter.docx", "sheet.xlsx"}) {
            // bob holds a single signing credential, so no -credential_id is given and signing
            // goes ahead; alice, with several, gets a list further down instead.
            String printed = sign("", "-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET,
                    "-input_file_path", office(dir, name).getPath(), "-output_dir_path", out.getPath());
            assertTrue(printed.startsWith("Document signed successfully"), printed);
            assertSignedOffice(new File(out, name), "Bob Example");
        }
        // The signed letter.docx is fed back in; the refusal is expected exactly, with no trailing
        // newline.
        assertEquals("Error: document already signed", sign("", "-username", "bob", "-password", "bob-pass",
                "-totp_secret", BOB_SECRET, "-input_file_path", new File(out, "letter.docx").getPath(), "-output_dir_path", dir.getPath()));
    }

    @Test
    void credentialAndOtpBranches() throws Exception {
        File out = new File(dir, "out");
        out.mkdir();
        // Shared arguments for alice; each case below appends its own -credential_id and options
        // through concat without changing this array.
        String[] alice = {"-username", "alice", "-password", "alice-pass",
                "-input_file_path", pdf(dir, "a.pdf", 1).getPath(), "-output_dir_path", out.getPath()};

        // online OTP: the code sendOTP printed is typed at the prompt
        String printed = run(sentOtp(), concat(new String[]{"sign"}, concat(alice, "-credential_id", "alice-ds-sms")));
        assertTrue(printed.contains("OTP sent on your registered mobile number"), printed);
        assertTrue(printed.contains("Document signed successfully"), printed);
        assertSignedPdf(new File(out, "a.pdf"), "Alice Example SMS");

        // a typed offline OTP that is wrong is refused by the service
        assertTrue(sign("000000\n", concat(alice, "-credential_id", "alice-ds-totp")).endsWith("Error: The OTP is invalid\n"));
        // A bare Enter at the prompt gives no OTP; the prompt has no newline, so the error follows
        // on the same line.
        assertEquals("Enter the OTP - Press enter to continue: Error: OTP not provided",
                sign("\n", concat(alice, "-credential_id", "alice-ds-totp")));

        // e-seal: no OTP, and a TOTP secret is refused
        assertEquals("Error: TOTP secret must not be present for eseal",
                sign("", concat(alice, "-credential_id", "alice-eseal", "-totp_secret", ALICE_SECRET)));
        // out/a.pdf is written again, and the check below now expects the seal's name in it.
        assertTrue(sign("", concat(alice, "-credential_id", "alice-eseal")).startsWith("Document signed successfully"));
        assertSignedPdf(new File(out, "a.pdf"), "Example Org Seal");

        // no -credential_id: several credentials are listed, an unknown one is refused
        String listed = sign("", alice);
        assertTrue(listed.startsWith("Multiple valid credential IDs are available"), listed);
        // This listing's sealing heading reads "Document seal Credential ID(s)", unlike
        // get_credential_ids, and both wordings are asserted exactly.
        assertTrue(listed.contains("- alice-ds-totp\n- alice-ds-sms\nDocument seal Credential ID(s): \n- alice-eseal\n"), listed);
        assertEquals("Error: Invalid credential_id in request: bob-ds", sign("", concat(alice, "-credential_id", "bob-ds")));
    }

    @Test
    void withoutOutputFolderTheInputIsReplacedOnlyWhenAllowed() throws Exception {
        File in = pdf(dir, "keep.pdf", 1);
        // Kept to prove that answering n at the replace prompt leaves the input byte for byte as
        // it was.
        byte[] original = Files.readAllBytes(in.toPath());
        String[] args = {"-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET, "-input_file_path", in.getPath()};

        assertTrue(sign("n\n", args).startsWith("Warn: '-output_directory' parameter is not set."));
        assertArrayEquals(original, Files.readAllBytes(in.toPath()));
        // Any answer other than y or n is refused.
        assertTrue(sign("maybe\n", args).endsWith("Error: Possible value is y/n"));

        // -override skips the prompt; the signed document replaces the input, so the printed path
        // is the input's own.
        assertTrue(sign("", concat(args, "-override")).startsWith("Document signed successfully: " + in.getPath()));
        assertEquals(1, assertSignedPdf(in, "Bob Example"));
    }

    @Test
    void inputMistakesAreRefused() throws Exception {
        File txt = new File(dir, "notes.txt");
        Files.writeString(txt.toPath(), "text");
        String pdf = pdf(dir, "b.pdf", 1).getPath();
        String[] user = {"-username", "alice", "-password", "alice-pass", "-credential_id", "alice-eseal", "-output_dir_path", dir.getPath()};

        assertEquals("Error: only PDF/DOCX/DOCM/XLSX/XLSM/PPTX/PPTM documents are allowed", sign("", concat(user, "-input_file_path", txt.getPath())));
        // The file does not exist, and the message names the full path.
        assertEquals("Error: Invalid input file path - " + new File(dir, "none.pdf"),
                sign("", concat(user, "-input_file_path", new File(dir, "none.pdf").getPath())));
        // Three values where four are needed.
        assertEquals("Error: Invalid signature field position value. Must be of form x, y,widhth,height",
                sign("", concat(user, "-input_file_path", pdf, "-sig_field_position", "1,2,3", "-page_no", "1")));
        // Four values, but one is not a number.
        assertEquals("Error: Format of signature field position values is not valid",
                sign("", concat(user, "-input_file_path", pdf, "-sig_field_position", "1,2,3,x", "-page_no", "1")));
        // The position is valid; only the page number fails to parse.
        assertEquals("Error: Invalid page number format",
                sign("", concat(user, "-input_file_path", pdf, "-sig_field_position", "1,2,3,4", "-page_no", "two")));
        // No -credential_id is given here, yet the folder error comes out rather than alice's
        // credential list, so the output folder is checked before credentials.
        assertEquals("Error: Not a valid output directory - " + new File(dir, "none"),
                sign("", "-username", "alice", "-password", "alice-pass", "-input_file_path", pdf, "-output_dir_path", new File(dir, "none").getPath()));
    }

    @Test
    void timestampAddsADocumentTimeStampWithRevocationData() throws Exception {
        File in = pdf(dir, "report.pdf", 2);
        File out = new File(dir, "out");
        out.mkdir();
        // Time-stamping takes only a login, with no credential ID or OTP.
        String printed = run("timestamp", "-username", "bob", "-password", "bob-pass", "-input_file_path", in.getPath(),
                "-output_dir_path", out.getPath());
        assertTrue(printed.startsWith("Document timestamped successfully"), printed);

        byte[] bytes = Files.readAllBytes(new File(out, "report.pdf").toPath());
        try (PDDocument doc = PDDocument.load(bytes)) {
            PDSignature signature = doc.getLastSignatureDictionary();
            // ETSI.RFC3161 marks a document time-stamp rather than a signer's signature.
            assertEquals("ETSI.RFC3161", signature.getSubFilter());
            // The token is parsed from the signature's /Contents and checked against the bytes its
            // ByteRange covers.
            assertTimeStampOver(new TimeStampToken(new CMSSignedData(signature.getContents(bytes))), signature.getSignedContent(bytes));
            assertDss(doc);
        }
        // Unlike sign, timestamp takes PDFs only.
        assertEquals("Error: only PDF documents are allowed", run("timestamp", "-username", "bob", "-password", "bob-pass",
                "-input_file_path", office(dir, "x.docx").getPath(), "-output_dir_path", out.getPath()));

        // an empty output folder counts as none: once confirmed, the input itself is time-stamped
        File inPlace = pdf(dir, "in-place.pdf", 1);
        // An empty -output_dir_path is treated as absent, and "y" answers the replace prompt.
        printed = runWithInput("y\n", "timestamp", "-username", "bob", "-password", "bob-pass", "-input_file_path", inPlace.getPath(),
                "-output_dir_path", "");
        // endsWith because the warning and prompt are printed first.
        assertTrue(printed.endsWith("Document timestamped successfully: " + inPlace.getPath() + "\n"), printed);
        try (PDDocument doc = PDDocument.load(inPlace)) {
            assertEquals("ETSI.RFC3161", doc.getLastSignatureDictionary().getSubFilter());
        }
    }

    /**
     * Copies first, then appends more after it, leaving both inputs unchanged; {"a"} with "b","c"
     * gives {"a","b","c"}.
     */
    private static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
