/*
 * Runs the get_credential_ids, credential_info and get_certs commands through TestSupport.run and
 * compares the text each prints, and for get_certs also the certificate files it writes. The cases
 * lean on two users: alice, with two signing credentials and one sealing credential, and bob, with
 * one signing credential and none for sealing.
 */
package com.selladex.doc.signing.tool;

import static com.selladex.doc.signing.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialCommandsTest {

    /**
     * JUnit gives each test a new empty folder here and deletes it afterwards, so certificate
     * files from one test never show up in another.
     */
    @TempDir
    File dir;

    @Test
    void getCredentialIdsListsBothKindsAndAnEmptyHeadingForNone() throws Exception {
        String alice = run("get_credential_ids", "-username", "alice", "-password", "alice-pass");
        // Matched exactly: each heading ends in a space before its newline and the IDs keep this
        // order, so a change of spacing or order in the printed list breaks the test.
        assertEquals("Document Signing Credential ID(s): \n- alice-ds-totp\n- alice-ds-sms\n"
                + "Document Sealing Credential ID(s): \n- alice-eseal\n", alice);

        String bob = run("get_credential_ids", "-username", "bob", "-password", "bob-pass");
        // A user with no sealing credential still gets the sealing heading, with nothing under it,
        // rather than an error.
        assertEquals("Document Signing Credential ID(s): \n- bob-ds\nDocument Sealing Credential ID(s): \n", bob);
    }

    @Test
    void credentialInfoPrintsTheSignerCertificate() throws Exception {
        String out = run("credential_info", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-ds-sms");
        assertTrue(out.contains("- Subject DN: CN=Alice Example SMS, O=Example Org, C=GB"), out);
        // Only the label is checked; the date after it is not compared.
        assertTrue(out.contains("- Certificate Expiry: "), out);
        assertTrue(out.contains("- Issuer DN: CN=Stand-in Signing CA"), out);
    }

    @Test
    void getCertsWritesTheChainSignerFirst() throws Exception {
        String out = run("get_certs", "-username", "bob", "-password", "bob-pass", "-credential_id", "bob-ds",
                "-output_dir_path", dir.getPath());
        assertTrue(out.startsWith("Get certificates command executed successfully"), out);

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate signer = (X509Certificate) factory.generateCertificate(new FileInputStream(new File(dir, "0.cer")));
        X509Certificate ca = (X509Certificate) factory.generateCertificate(new FileInputStream(new File(dir, "1.cer")));
        assertTrue(signer.getSubjectX500Principal().getName().startsWith("CN=Bob Example"));
        // verify throws unless 0.cer was signed with the key in 1.cer, so the files must hold the
        // signer first and its issuer second.
        signer.verify(ca.getPublicKey());
        // The chain written for bob-ds is exactly two certificates.
        assertFalse(new File(dir, "2.cer").exists());
    }

    @Test
    void mistakesEndInAnErrorLine() throws Exception {
        assertEquals("Error: Invalid username or password\n",
                run("get_credential_ids", "-username", "alice", "-password", "wrong"));
        // An unknown user and a wrong password end in the same message.
        assertEquals("Error: Invalid username or password\n",
                run("credential_info", "-username", "nobody", "-password", "x", "-credential_id", "bob-ds"));
        // The credential exists but belongs to bob, so alice is refused even though her login is
        // right.
        assertEquals("Error: Invalid parameter credentialID\n",
                run("credential_info", "-username", "alice", "-password", "alice-pass", "-credential_id", "bob-ds"));
        assertEquals("Error: Invalid parameter credentialID\n",
                run("get_certs", "-username", "alice", "-password", "alice-pass", "-credential_id", "bob-ds",
                        "-output_dir_path", dir.getPath()));
        String missingDir = new File(dir, "missing").getPath();
        // Unlike the messages above, this one is expected without a trailing newline.
        assertEquals("Error: Not a valid output directory - " + missingDir,
                run("get_certs", "-username", "alice", "-password", "alice-pass", "-credential_id", "alice-eseal",
                        "-output_dir_path", missingDir));
    }
}
