package org.daltalia.tools;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import org.daltalia.stubs.CodeServer;

import com.sun.net.httpserver.HttpsServer;

/**
 * The code server of the component URLs (code.vendor.example), stood in for by CodeServer on port 443
 * of this machine: a certificate made with keytool, a hosts file mapping the name to 127.0.0.1, and the
 * JVM options that make a run use both.
 */
public class CodeHost implements AutoCloseable
{
    /** The folder of the bare repositories, &lt;project&gt;/&lt;repo&gt;.git */
    public final File repositories;
    /** The JVM options of a run that talks to the host */
    public final List<String> jvmOptions;
    private final HttpsServer _server;

    /**
     * Start the host
     * @param dir a folder for its files
     * @throws Exception if it cannot start
     */
    public CodeHost(File dir) throws Exception
    {
        repositories = new File(dir, "repositories");
        Files.createDirectories(dir.toPath());
        File keyStore = new File(dir, "code.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "code", "-keyalg", "RSA",
                "-dname", "CN=code.vendor.example", "-ext", "SAN=dns:code.vendor.example", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed");
        }
        File hosts = new File(dir, "hosts");
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost code.vendor.example " + InetAddress.getLocalHost().getHostName() + "\n");
        _server = CodeServer.start(repositories, 443, keyStore, "changeit");
        jvmOptions = List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /**
     * The bare repository of a component URL https://code.vendor.example/scm/&lt;project&gt;/&lt;repo&gt;.git
     * @param project the project
     * @param repo the repository
     * @return its folder
     */
    public File repository(String project, String repo)
    {
        return new File(repositories, project + "/" + repo + ".git");
    }

    @Override
    public void close()
    {
        _server.stop(0);
    }
}
