/*
 * Starts the watch-folder App as a separate JVM in a temporary working folder that holds its YAML
 * settings and log4j2.xml, lets it run its first pass over six input files, then stops it and
 * checks where each file went. The settings point every endpoint at the test signing service and
 * sign with alice's TOTP credential. A .docx that was signed beforehand is expected in the error
 * folder; the other five are expected signed in the output folder.
 */
package com.selladex.doc.signing.watch.folder;

import static com.selladex.doc.signing.TestSupport.ALICE_SECRET;
import static com.selladex.doc.signing.TestSupport.assertSignedOffice;
import static com.selladex.doc.signing.TestSupport.assertSignedPdf;
import static com.selladex.doc.signing.TestSupport.office;
import static com.selladex.doc.signing.TestSupport.pdf;
import static com.selladex.doc.signing.TestSupport.projectDir;
import static com.selladex.doc.signing.TestSupport.run;
import static com.selladex.doc.signing.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    @TempDir
    File work;

    /** App runs as a user starts it, in a folder of its own; its first cycle is watched, then it is stopped. */
    @Test
    void firstCycleSignsTheInputFolderAndSetsAsideASignedFile() throws Exception {
        // Base URL for the OAuth2, CSC and time-stamp endpoints written into the settings below.
        String url = standIn().getBaseUrl();
        File input = new File(work, "Input");
        File output = new File(work, "signed");
        File error = new File(work, "error");
        input.mkdir();
        output.mkdir();
        error.mkdir();

        // old.docx is sealed with the sign command first, so App meets one input that already
        // carries a signature.
        File presigned = new File(work, "presigned");
        presigned.mkdir();
        run("sign", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-eseal",
                "-input_file_path", office(work, "old.docx").getPath(), "-output_dir_path", presigned.getPath());
        Files.copy(new File(presigned, "old.docx").toPath(), new File(input, "old.docx").toPath());
        pdf(input, "One.pdf", 2);
        pdf(input, "two.pdf", 1);
        office(input, "letter.docx");
        office(input, "sheet.xlsx");
        office(input, "deck.pptx");

        // Written into work, the directory the App process starts in; the final empty string gives
        // the file a closing newline.
        Files.writeString(new File(work, "doc_signing_watch_folder.yaml").toPath(), String.join("\n",
                "input_folder_path: " + input.getPath(), "output_folder_path: " + output.getPath(),
                "error_folder_path: " + error.getPath(), "user_name: alice", "password: alice-pass",
                "credential_id: alice-ds-totp", "totp_secret: " + ALICE_SECRET, "signing_reason: Approved",
                "client_id: doc-sign-tool", "oauth2_endpoint: " + url + "/oauth2/token", "csc_api_endpoint: " + url,
                "tsa_url: " + url + "/tsa", ""));
        Files.copy(new File(projectDir(), "log4j2.xml").toPath(), new File(work, "log4j2.xml").toPath());

        // Same java executable and classpath as the test; App's output and errors both go to
        // app.out.
        Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), App.class.getName())
                .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "app.out")).start();
        try {
            // Polls every half second for up to two minutes, stopping early if App exits; 6 is the
            // five files to sign plus old.docx.
            long deadline = System.currentTimeMillis() + 120_000;
            while (output.list().length + error.list().length < 6 && System.currentTimeMillis() < deadline && app.isAlive()) {
                Thread.sleep(500);
            }
            // the cycle is over once the input folder is empty; App then sleeps
            Thread.sleep(500);
            // App must still be running after its first pass rather than exit.
            assertTrue(app.isAlive(), "App ended during its first cycle");
        } finally {
            // Stopped in finally so the child JVM never outlives a failed check; waitFor makes
            // sure it has exited before the folders are read.
            app.destroy();
            app.waitFor();
        }

        assertArrayEquals(new String[0], input.list());
        assertArrayEquals(new String[]{"old.docx"}, error.list());
        String[] signed = output.list();
        // File.list has no set order, so names are sorted; "One.pdf" comes first because 'O' sorts
        // before lowercase letters.
        Arrays.sort(signed);
        assertArrayEquals(new String[]{"One.pdf", "deck.pptx", "letter.docx", "sheet.xlsx", "two.pdf"}, signed);
        assertSignedPdf(new File(output, "One.pdf"), "Alice Example");
        assertSignedPdf(new File(output, "two.pdf"), "Alice Example");
        for (String name : new String[]{"deck.pptx", "letter.docx", "sheet.xlsx"}) {
            assertSignedOffice(new File(output, name), "Alice Example");
        }
    }
}
