/*
 * Stand-in for the code server that component URLs name (https://code.vendor.example/scm/<project>/<repo>.git).
 * It serves over HTTPS the raw files that MigrationSystemTask fetches,
 * /projects/<project>/repos/<repo>/raw/<path>?at=<ref>, reading them from the bare git repositories
 * <root>/<project>/<repo>.git at that ref (refs/heads/... or refs/tags/...). Map the server's host
 * name to 127.0.0.1 with the JVM option -Djdk.net.hosts.file and trust its certificate.
 */
package org.daltalia.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS server of the raw files of bare git repositories
 */
public final class CodeServer
{
    private static final Pattern __RAW = Pattern.compile("^/projects/([^/]+)/repos/([^/]+)/raw/(.+)$");

    private CodeServer()
    {
        // Nothing
    }

    /**
     * Start the server: java org.daltalia.stubs.CodeServer &lt;repositories root&gt; &lt;port&gt; &lt;PKCS12 key store&gt; &lt;password&gt;
     * @param args the arguments
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception
    {
        start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3]);
        System.out.println("Code server stand-in listening on port " + args[1]);
    }

    /**
     * Start the server
     * @param root the folder of the repositories, &lt;project&gt;/&lt;repo&gt;.git
     * @param port the port
     * @param keyStore the PKCS12 key store holding the server's key and certificate
     * @param password the key store password
     * @return the server, to stop
     * @throws Exception if it cannot start
     */
    public static HttpsServer start(File root, int port, File keyStore, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStore))
        {
            store.load(is, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> _serve(root, exchange));
        server.start();
        return server;
    }

    private static void _serve(File root, HttpExchange exchange) throws IOException
    {
        byte[] content = null;
        Matcher matcher = __RAW.matcher(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (matcher.matches() && query != null && query.startsWith("at="))
        {
            String ref = URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8);
            content = _read(new File(root, matcher.group(1) + "/" + matcher.group(2) + ".git"), ref, matcher.group(3));
        }

        if (content == null)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + new File(matcher.group(3)).getName() + "\"");
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(content);
            }
        }
        exchange.close();
    }

    private static byte[] _read(File bare, String ref, String path) throws IOException
    {
        if (!bare.isDirectory())
        {
            return null;
        }
        try (Repository repository = new FileRepositoryBuilder().setGitDir(bare).build(); RevWalk walk = new RevWalk(repository))
        {
            ObjectId commit = repository.resolve(ref);
            if (commit == null)
            {
                return null;
            }
            try (TreeWalk tree = TreeWalk.forPath(repository, path, walk.parseCommit(commit).getTree()))
            {
                return tree == null ? null : repository.open(tree.getObjectId(0)).getBytes();
            }
        }
    }
}
