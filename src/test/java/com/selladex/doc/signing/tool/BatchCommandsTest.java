/*
 * End-to-end tests of DocSignTool's batch commands, run through TestSupport.run against the shared
 * service. They cover the two-step flow (hash writes meta files, then batch_sign_hash signs the
 * folder), the one-step sign_hash and batch_sign commands, and the exact error text for bad input
 * folders, OTPs and credentials. Each test builds its documents in its own temporary folder, gets
 * access tokens from the service's OAuth2 endpoint, and checks the output files with the
 * TestSupport assert methods.
 */
package com.selladex.doc.signing.tool;

import static com.selladex.doc.signing.TestSupport.ALICE_SECRET;
import static com.selladex.doc.signing.TestSupport.BOB_SECRET;
import static com.selladex.doc.signing.TestSupport.assertSignedOffice;
import static com.selladex.doc.signing.TestSupport.assertSignedPdf;
import static com.selladex.doc.signing.TestSupport.office;
import static com.selladex.doc.signing.TestSupport.pdf;
import static com.selladex.doc.signing.TestSupport.run;
import static com.selladex.doc.signing.TestSupport.standIn;
import static com.selladex.doc.signing.TestSupport.totp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.doc.signing.tool.csc.CscApi;
import com.selladex.doc.signing.tool.util.AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchCommandsTest {

    /**
     * JUnit gives each test a new temporary folder, so tests can reuse folder names such as "in"
     * and "out".
     */
    @TempDir
    File dir;

    private File folder(String name) {
        File folder = new File(dir, name);
        // The result of mkdir is ignored; the folder is new inside this test's fresh temporary
        // directory.
        folder.mkdir();
        return folder;
    }

    private static String token(String user, String password) throws Exception {
        // Uses the same client id that the settings file gives the tool, so the token is issued
        // the same way as the tool's own.
        return new AccessToken("doc-sign-tool", user, password, standIn().getBaseUrl() + "/oauth2/token").getAccessToken();
    }

    /**
     * hash writes a .meta file next to each PDF recording the chosen credential. batch_sign_hash
     * then reads those files and writes the signed PDFs to the output folder, each holding exactly
     * one signature.
     */
    @Test
    void hashThenBatchSignHashSignsAFolderOfPdfs() throws Exception {
        File in = folder("in");
        File out = folder("out");
        pdf(in, "one.pdf", 2);
        pdf(in, "two.pdf", 1);
        String token = token("alice", "alice-pass");

        String printed = run("hash", "-access_token", token, "-input_dir_path", in.getPath(), "-credential_id", "alice-ds-totp",
                "-sig_field_position", "40,40,180,60", "-page_no", "1");
        assertTrue(printed.startsWith("Hash command executed successfully"), printed);
        // The .meta file is a Java-serialized PdfSignatureInfo; reading its credential id shows
        // that hash stored the -credential_id it was given.
        try (ObjectInputStream meta = new ObjectInputStream(new FileInputStream(new File(in, "one.pdf.meta")))) {
            assertEquals("alice-ds-totp", ((com.selladex.doc.signing.tool.pdf.PdfSignatureInfo) meta.readObject()).getCredentialId());
        }

        // The code is computed just before the call, because a TOTP code is only valid for a short
        // time window.
        printed = run("batch_sign_hash", "-access_token", token, "-input_dir_path", in.getPath(), "-output_dir_path", out.getPath(),
                "-otp", totp(ALICE_SECRET));
        assertTrue(printed.startsWith("Batch sign hash command executed successfully"), printed);
        assertEquals(1, assertSignedPdf(new File(out, "one.pdf"), "Alice Example"));
        assertEquals(1, assertSignedPdf(new File(out, "two.pdf"), "Alice Example"));
    }

    /**
     * The seal credential is used, so batch_sign_hash gets no -otp; the same flow must sign all
     * three Office formats.
     */
    @Test
    void hashThenBatchSignHashSignsAFolderOfOfficeFiles() throws Exception {
        File in = folder("in");
        File out = folder("out");
        office(in, "a.docx");
        office(in, "b.xlsx");
        office(in, "c.pptx");
        String token = token("alice", "alice-pass");

        run("hash", "-access_token", token, "-input_dir_path", in.getPath(), "-credential_id", "alice-eseal", "-signing_reason", "Sealed");
        String printed = run("batch_sign_hash", "-access_token", token, "-input_dir_path", in.getPath(), "-output_dir_path", out.getPath());
        assertTrue(printed.startsWith("Batch sign hash command executed successfully"), printed);
        for (String name : new String[]{"a.docx", "b.xlsx", "c.pptx"}) {
            assertSignedOffice(new File(out, name), "Example Org Seal");
        }
    }

    @Test
    void signHashWritesOneSignaturePerHashInOrder() throws Exception {
        File out = folder("out");
        // Two different SHA-256 digests make the order check below meaningful: if the two
        // signatures were swapped, both verifications would fail.
        byte[][] hashes = {MessageDigest.getInstance("SHA-256").digest("first".getBytes()),
            MessageDigest.getInstance("SHA-256").digest("second".getBytes())};
        String printed = run("sign_hash", "-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET,
                "-hash", Base64.getEncoder().encodeToString(hashes[0]) + "," + Base64.getEncoder().encodeToString(hashes[1]),
                "-output_dir_path", out.getPath());
        assertTrue(printed.startsWith("Sign hash(es) command executed successfully"), printed);

        // signatures.sig holds Base64 signatures separated by commas, in the same order as the
        // -hash values.
        String[] signatures = Files.readString(new File(out, "signatures.sig").toPath()).split(",");
        assertEquals(2, signatures.length);
        // The credential's first certificate is the signer's certificate, which is fetched from
        // the service with a fresh token.
        X509Certificate cert = new CscApi(token("bob", "bob-pass"), standIn().getBaseUrl()).getCredentialInfo("bob-ds").getCerts().get(0);
        for (int i = 0; i < 2; i++) {
            // NONEwithRSA over a DER DigestInfo made of the SHA-256 OID and the hash checks the
            // same thing as SHA256withRSA over the original data, given only the hash.
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(cert);
            verifier.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hashes[i]).getEncoded());
            assertTrue(verifier.verify(Base64.getDecoder().decode(signatures[i])), "signature " + i);
        }
    }

    @Test
    void batchSignSignsEveryFileUnderOneAuthorization() throws Exception {
        // PDFs and Office files go in separate folders because a mixed folder is rejected, as
        // inputFolderRules shows.
        File pdfs = folder("pdfs");
        File docs = folder("docs");
        File out = folder("out");
        pdf(pdfs, "one.pdf", 1);
        pdf(pdfs, "two.pdf", 2);
        office(docs, "a.docx");
        office(docs, "b.pptx");

        // Bob's TOTP secret lets the tool produce its own OTP, so one command authorizes and signs
        // the whole folder.
        String printed = run("batch_sign", "-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET,
                "-input_dir_path", pdfs.getPath(), "-output_dir_path", out.getPath());
        assertTrue(printed.startsWith("Batch sign command executed successfully"), printed);
        // Both runs write into the same output folder; the file names do not collide.
        run("batch_sign", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-eseal",
                "-input_dir_path", docs.getPath(), "-output_dir_path", out.getPath());

        assertEquals(1, assertSignedPdf(new File(out, "one.pdf"), "Bob Example"));
        assertEquals(1, assertSignedPdf(new File(out, "two.pdf"), "Bob Example"));
        assertSignedOffice(new File(out, "a.docx"), "Example Org Seal");
        assertSignedOffice(new File(out, "b.pptx"), "Example Org Seal");
    }

    @Test
    void inputFolderRules() throws Exception {
        File out = folder("out");
        File mixed = folder("mixed");
        pdf(mixed, "a.pdf", 1);
        office(mixed, "b.docx");
        File other = folder("other");
        pdf(other, "a.pdf", 1);
        Files.writeString(new File(other, "notes.txt").toPath(), "x");
        File nested = folder("nested");
        new File(nested, "sub").mkdir();
        File toSign = folder("toSign");
        office(toSign, "s.docx");
        File signed = folder("signed");
        // Signing toSign first gives the signed folder an already-signed s.docx, which the checks
        // below need.
        run("batch_sign", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-eseal",
                "-input_dir_path", toSign.getPath(), "-output_dir_path", signed.getPath());

        // Shared options for every negative case. concat puts the command first and the input
        // folder last.
        String[] bob = {"-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET, "-output_dir_path", out.getPath()};
        String either = "Error: Either all PDF or Office(docx, xlsx and pptx) documents must present";
        // Each message is compared exactly, so the command must print only the message with no
        // trailing newline.
        assertEquals(either, run(concat("batch_sign", bob, "-input_dir_path", mixed.getPath())));
        assertEquals("Error: File extension not allowed: notes.txt", run(concat("batch_sign", bob, "-input_dir_path", other.getPath())));
        assertEquals("Error: Directory must not be present: sub", run(concat("batch_sign", bob, "-input_dir_path", nested.getPath())));
        assertEquals("Error: document already signed: s.docx", run(concat("batch_sign", bob, "-input_dir_path", signed.getPath())));
        // The expected path comes from File.toString of the missing folder, the same form that is
        // passed on the command line.
        assertEquals("Error: Not a valid input directory - " + new File(dir, "none"),
                run(concat("batch_sign", bob, "-input_dir_path", new File(dir, "none").getPath())));

        // without an output folder nothing is signed: picocli asks for the option
        PrintStream err = System.err;
        // picocli reports a missing required option on System.err and prints nothing to
        // System.out, so stderr is captured here and restored in finally.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            assertEquals("", run("batch_sign", "-username", "bob", "-password", "bob-pass", "-totp_secret", BOB_SECRET,
                    "-input_dir_path", toSign.getPath()));
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().startsWith("Missing required option: '-output_dir_path"), errors.toString());

        String token = token("bob", "bob-pass");
        // hash applies the same folder rules as batch_sign.
        assertEquals(either, run("hash", "-access_token", token, "-input_dir_path", mixed.getPath()));
        assertEquals("Error: document already signed: s.docx", run("hash", "-access_token", token, "-input_dir_path", signed.getPath()));

        // hash leaves a.pdf.meta. Deleting a.pdf turns it into an orphan meta file, which gives
        // the "extra files" error with the folder's absolute path.
        File metaOnly = folder("metaOnly");
        pdf(metaOnly, "a.pdf", 1);
        run("hash", "-access_token", token, "-input_dir_path", metaOnly.getPath());
        new File(metaOnly, "a.pdf").delete();
        assertEquals("Error: remove extra files from the input directory: " + metaOnly.getAbsolutePath(),
                run("batch_sign_hash", "-access_token", token, "-input_dir_path", metaOnly.getPath(), "-output_dir_path", out.getPath(), "-otp", "1"));
        // With both the orphan meta file and a new b.pdf that has no meta file present, the
        // missing-meta message is the one printed.
        pdf(metaOnly, "b.pdf", 1);
        assertEquals("Error: No matching meta file found against unsigned file: b.pdf",
                run("batch_sign_hash", "-access_token", token, "-input_dir_path", metaOnly.getPath(), "-output_dir_path", out.getPath(), "-otp", "1"));
    }

    /**
     * Covers the OTP and credential checks: the TOTP credential needs an OTP, another user's
     * credential is refused, the seal credential refuses an OTP and a TOTP secret, and several
     * credentials without a choice leads to a listing.
     */
    @Test
    void otpAndCredentialRules() throws Exception {
        File out = folder("out");
        File pdfs = folder("pdfs");
        pdf(pdfs, "a.pdf", 1);
        File docs = folder("docs");
        office(docs, "a.docx");
        String alice = token("alice", "alice-pass");

        run("hash", "-access_token", alice, "-input_dir_path", pdfs.getPath(), "-credential_id", "alice-ds-totp");
        assertEquals("Error: OTP must be present",
                run("batch_sign_hash", "-access_token", alice, "-input_dir_path", pdfs.getPath(), "-output_dir_path", out.getPath()));
        // Unlike the other messages, this expected text ends with a newline.
        assertEquals("Error: The OTP is invalid\n",
                run("batch_sign_hash", "-access_token", alice, "-input_dir_path", pdfs.getPath(), "-output_dir_path", out.getPath(), "-otp", "000000"));

        assertEquals("Error: Invalid credential_id in request: bob-ds",
                run("hash", "-access_token", alice, "-input_dir_path", docs.getPath(), "-credential_id", "bob-ds"));
        run("hash", "-access_token", alice, "-input_dir_path", docs.getPath(), "-credential_id", "alice-eseal");
        assertEquals("Error: OTP must not be present for eseal",
                run("batch_sign_hash", "-access_token", alice, "-input_dir_path", docs.getPath(), "-output_dir_path", out.getPath(), "-otp", "1"));
        // No -credential_id is given and the account has several credentials, so the tool lists
        // them instead of signing.
        String listed = run("sign_hash", "-username", "alice", "-password", "alice-pass", "-hash", "AAAA", "-output_dir_path", out.getPath());
        assertTrue(listed.startsWith("Multiple valid credential IDs are available"), listed);
        // A new folder with only one unsigned docx is used, because docs now also holds the meta
        // file that hash wrote there.
        File fresh = folder("fresh");
        office(fresh, "c.docx");
        assertEquals("Error: TOTP secret must not be present for eseal", run("batch_sign", "-username", "alice", "-password", "alice-pass",
                "-credential_id", "alice-eseal", "-totp_secret", ALICE_SECRET, "-input_dir_path", fresh.getPath(), "-output_dir_path", out.getPath()));
    }

    private static String[] concat(String command, String[] options, String... more) {
        // Builds the array command, options..., more...; for example "batch_sign", 8 options and 2
        // more give 11 entries.
        String[] all = new String[1 + options.length + more.length];
        all[0] = command;
        System.arraycopy(options, 0, all, 1, options.length);
        System.arraycopy(more, 0, all, 1 + options.length, more.length);
        return all;
    }
}
