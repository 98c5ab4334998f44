/*
 * Runs BaiduApkSignerTask end to end against one SignerService that the class starts on a free
 * loopback port and all its tests share. Each test builds a task on a small ZIP written into a
 * fresh temporary folder and calls execute. It then checks three things: which files are left in
 * the folder, the jar signatures of the output, and the log lines that a listener on the test's
 * Project collects. JUnit makes a new instance for each test, so the project and the message list
 * start empty every time.
 */
package com.baidu.ant.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.SignerService;

public class BaiduApkSignerTaskTest {
    private static String server;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Project project = new Project();
    /**
     * Every message logged through the project, in order. Tests search the joined text or count
     * how often an exact line appears.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void startSigningService() throws Exception {
        // Port 0 lets the system pick a free port, so runs cannot clash over a fixed one.
        server = SignerService.start(0);
    }

    @Before
    public void setUpProject() {
        project.init();
        // DefaultLogger normally filters messages by its level and prints them. Overriding
        // messageLogged records every message instead, verbose ones included.
        project.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                messages.add(event.getMessage());
            }
        });
    }

    /** A small APK; when signed, it carries an old signature in META-INF. */
    static File apk(File dir, boolean signed) throws IOException {
        // The file name is always app.apk, so a second call in the same folder overwrites the
        // first.
        File apk = new File(dir, "app.apk");
        List<String> names = new ArrayList<>(List.of("AndroidManifest.xml", "classes.dex"));
        if (signed) {
            // These entries only contain text and are not a real signature. assertSignedByService
            // requires OLD.SF to be gone from the output.
            names.addAll(List.of("META-INF/MANIFEST.MF", "META-INF/OLD.SF"));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes());
            }
        }
        return apk;
    }

    /**
     * prodKey is passed through unchanged: null trips the task's own check, while an empty string
     * reaches the service, which refuses it.
     */
    private BaiduApkSignerTask task(boolean signed, String prodKey) throws IOException {
        BaiduApkSignerTask task = new BaiduApkSignerTask();
        task.setProject(project);
        task.setApk(apk(folder.getRoot(), signed));
        task.setDest(new File(folder.getRoot(), "app-signed.apk"));
        task.setProdKey(prodKey);
        task.setServer(server);
        return task;
    }

    private void assertSignedByService() throws IOException {
        // The listing is sorted so the comparison does not depend on directory order. Any extra
        // file the task leaves in this folder makes it fail.
        String[] files = folder.getRoot().list();
        Arrays.sort(files);
        assertArrayEquals("no temporary APK is left", new String[] {"app-signed.apk", "app.apk"}, files);
        try (JarFile jar = new JarFile(new File(folder.getRoot(), "app-signed.apk"))) {
            assertNull(jar.getEntry("META-INF/OLD.SF"));
            assertNotNull(jar.getEntry("classes.dex"));
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Each entry must be read to its end first, because JarEntry.getCodeSigners gives
                // null until the entry's data has been read and verified.
                jar.getInputStream(entry).readAllBytes();
                // Signature and manifest entries under META-INF are not signed themselves, so they
                // are skipped.
                if (!entry.getName().startsWith("META-INF/")) {
                    CodeSigner[] signers = entry.getCodeSigners();
                    assertNotNull(entry.getName() + " is signed", signers);
                    // The first certificate in the path is the signer's own. Its subject must
                    // match the name SignerService passes to keytool, which shows the service's
                    // key signed the output.
                    X509Certificate signer = (X509Certificate) signers[0].getSignerCertPath().getCertificates().get(0);
                    assertEquals("CN=SignerService stand-in", signer.getSubjectX500Principal().getName());
                }
            }
        }
    }

    @Test
    public void resignsApkWithOldSignatureAndLogsVerbosely() throws Exception {
        BaiduApkSignerTask task = task(true, "demo");
        task.setVerbose(true);
        task.execute();
        assertSignedByService();
        String log = String.join("\n", messages);
        assertTrue(log, log.contains("server url: " + server));
        // In verbose mode the task is expected to log the signer_apk URL taken from the service's
        // JSON reply. That URL points at the service's loopback address.
        assertTrue(log, log.contains("signer_apk: http://127.0.0.1:"));
        // jarsigner prints this line in the log the service serves under /log/id, so finding it
        // shows the task fetched that log.
        assertTrue(log, log.contains("jar signed."));
        assertTrue(log, log.contains("cost time: "));
    }

    @Test
    public void signsUnsignedApk() throws Exception {
        task(false, "demo").execute();
        assertSignedByService();
        assertFalse("the signing log is only fetched when verbose", String.join("\n", messages).contains("jar signed."));
    }

    @Test
    public void refusesMissingAttributesAndNonPositiveTimeout() throws Exception {
        // With prodKey null, execute is expected to fail before anything is sent to the service.
        BuildException e = assertThrows(BuildException.class, () -> task(false, null).execute());
        assertEquals("prodkey, dest, apk must be non-null!!!", e.getMessage());
        // A timeout of 0 must be refused by the setter itself, with no project and no execute.
        assertThrows(BuildException.class, () -> new BaiduApkSignerTask().setTimeout(0));
    }

    @Test
    public void retriesRefusalFromServiceThenFails() throws Exception {
        // An empty prodKey passes the task's null check, but the service answers with status 0 and
        // the message "prodkey is missing".
        BaiduApkSignerTask task = task(false, "");
        task.setRetries(1);
        BuildException e = assertThrows(BuildException.class, task::execute);
        assertEquals("fail!!", e.getMessage());
        assertTrue(String.join("\n", messages).contains("prodkey is missing"));
        // With retries set to 1, the test expects exactly two "retry..." lines before the final
        // "fail!!".
        assertEquals(2, Collections.frequency(messages, "retry..."));
        // After the failure no output file may exist.
        assertFalse(new File(folder.getRoot(), "app-signed.apk").exists());
    }
}
