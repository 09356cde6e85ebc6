/*
 * Stand-in for a Vault server, which no registry serves: the HTTPS API calls that the library
 * makes through Spring Vault 1.1, with Vault's paths and JSON, its data kept in memory.
 */
package com.ralnoro.commons.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.util.StreamUtils;

/**
 * Serves, over HTTPS with a certificate of its own CA for localhost and 127.0.0.1: sys/health,
 * a key/value store under secret/, backend/issue/role (a fresh RSA key and a certificate signed by
 * its CA, in DER as Spring Vault 1.1 asks) and backend/ca/pem. Every other request must carry its
 * token in X-Vault-Token. At start it writes its CA into a JKS trust store (password changeit).
 * Prints one line for each request.
 */
public final class VaultServer
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String _token;

    private final long _lifetimeSeconds;

    private final KeyPair _caKeys;

    private final X509Certificate _caCertificate;

    private final Map<String, JsonNode> _secrets = new ConcurrentHashMap<>();

    private final AtomicInteger _issued = new AtomicInteger();

    private final HttpsServer _server;

    /**
     * @param port the port to serve on, 0 for a free one
     * @param token the only token accepted
     * @param lifetimeSeconds the lifetime of the certificates it issues
     * @param trustStore the JKS file that gets its CA, added to it when it exists
     * @throws Exception when the CA, the server certificate or the port fail
     */
    public VaultServer(final int port, final String token, final long lifetimeSeconds, final File trustStore)
        throws Exception
    {
        _token = token;
        _lifetimeSeconds = lifetimeSeconds;
        _caKeys = newKeyPair();
        _caCertificate = sign(new X500Name("CN=Vault stand-in CA " + new BigInteger(32, RANDOM).toString(16)), _caKeys,
            3650L * 24 * 3600, true, null);

        final KeyStore trust = KeyStore.getInstance("JKS");
        if (trustStore.exists())
        {
            try (InputStream in = new FileInputStream(trustStore))
            {
                trust.load(in, "changeit".toCharArray());
            }
        }
        else
        {
            trust.load(null, null);
        }
        trust.setCertificateEntry(_caCertificate.getSubjectX500Principal().getName(), _caCertificate);
        try (OutputStream out = new FileOutputStream(trustStore))
        {
            trust.store(out, "changeit".toCharArray());
        }

        final KeyPair serverKeys = newKeyPair();
        final X509Certificate serverCertificate = sign(new X500Name("CN=localhost"), serverKeys, 3650L * 24 * 3600,
            false, new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKeys.getPrivate(), new char[0],
            new Certificate[] { serverCertificate, _caCertificate });
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(context));
        _server.createContext("/", this::handle);
        _server.start();
    }

    /**
     * @return the port served on
     */
    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    /**
     * @return how many certificates it has issued
     */
    public int getIssuedCount()
    {
        return _issued.get();
    }

    public void stop()
    {
        _server.stop(0);
    }

    /**
     * @param args the port, the token, the certificate lifetime in seconds and the trust store's path
     * @throws Exception when it can't start
     */
    public static void main(final String[] args) throws Exception
    {
        final VaultServer server = new VaultServer(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]),
            new File(args[3]));
        System.out.println("Vault stand-in serving on https://127.0.0.1:" + server.getPort() + ", its CA written to "
            + args[3]);
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/v1/", "");
        final byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
        int status = 200;
        String contentType = "application/json";
        byte[] out;
        try
        {
            Object answer = null;
            if ("sys/health".equals(path))
            {
                final Map<String, Object> health = new LinkedHashMap<>();
                health.put("initialized", true);
                health.put("sealed", false);
                health.put("standby", false);
                health.put("server_time_utc", System.currentTimeMillis() / 1000);
                health.put("version", "stand-in");
                answer = health;
            }
            else if (path.endsWith("/ca/pem"))
            {
                // Any path ending in /ca/pem answers here, for any method and any mount name,
                // while Vault serves it only for a mounted PKI backend.
                contentType = "application/pem-file";
                answer = pem(_caCertificate);
            }
            else if (!_token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token")))
            {
                // Only the one token in X-Vault-Token passes. An Authorization: Bearer header,
                // which Vault also accepts, gets 403 here.
                status = 403;
                answer = errors("permission denied");
            }
            else if (path.startsWith("secret/"))
            {
                if ("GET".equals(method))
                {
                    final JsonNode data = _secrets.get(path);
                    status = null == data ? 404 : 200;
                    // Reads report a lease_duration of 0, while Vault's version 1 key/value
                    // backend reports its default lease.
                    answer = null == data ? errors() : wrap(data, 0);
                }
                else if ("DELETE".equals(method))
                {
                    _secrets.remove(path);
                    status = 204;
                }
                else
                {
                    // Every method other than GET and DELETE writes the body here, LIST included,
                    // while Vault answers LIST with the key names.
                    _secrets.put(path, MAPPER.readTree(body));
                    status = 204;
                }
            }
            else if (path.matches("[^/]+/issue/[^/]+") && ("POST".equals(method) || "PUT".equals(method)))
            {
                // Any mount and any role name issues a certificate with no role rules checked. The
                // request's ttl is ignored, and the lifetime is always the one passed to the
                // constructor.
                answer = wrap(MAPPER.valueToTree(issue(MAPPER.readTree(body))), _lifetimeSeconds);
            }
            else
            {
                status = 404;
                answer = errors("no handler for route " + path);
            }
            out = null == answer ? new byte[0]
                : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8)
                    : MAPPER.writeValueAsBytes(answer);
        }
        catch (final GeneralSecurityException | RuntimeException e)
        {
            status = 500;
            out = MAPPER.writeValueAsBytes(errors(e.toString()));
        }
        System.out.println("vault " + method + " /v1/" + path + " -> " + status);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, 0 == out.length ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody())
        {
            stream.write(out);
        }
    }

    private Map<String, Object> issue(final JsonNode request) throws GeneralSecurityException, IOException
    {
        final String commonName = request.path("common_name").asText();
        final List<GeneralName> names = new ArrayList<>();
        if (!request.path("exclude_cn_from_sans").asBoolean(false))
        {
            names.add(new GeneralName(GeneralName.dNSName, commonName));
        }
        for (final String name : request.path("alt_names").asText("").split(","))
        {
            if (!name.trim().isEmpty())
            {
                names.add(new GeneralName(GeneralName.dNSName, name.trim()));
            }
        }
        for (final String ip : request.path("ip_sans").asText("").split(","))
        {
            if (!ip.trim().isEmpty())
            {
                // A host name is resolved to an address here, while Vault accepts only IP
                // addresses in ip_sans.
                names.add(new GeneralName(GeneralName.iPAddress, InetAddress.getByName(ip.trim()).getHostAddress()));
            }
        }
        final KeyPair keys = newKeyPair();
        final X509Certificate certificate = sign(new X500Name("CN=" + commonName), keys, _lifetimeSeconds, false,
            new GeneralNames(names.toArray(new GeneralName[0])));
        _issued.incrementAndGet();

        final Base64.Encoder base64 = Base64.getEncoder();
        final Map<String, Object> data = new LinkedHashMap<>();
        // The certificate is always DER in base64, whatever format the request asks for, while
        // Vault defaults to PEM. No expiration or ca_chain field is returned, unlike Vault.
        data.put("certificate", base64.encodeToString(certificate.getEncoded()));
        data.put("issuing_ca", base64.encodeToString(_caCertificate.getEncoded()));
        data.put("private_key", base64.encodeToString(
            PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded()));
        data.put("private_key_type", "rsa");
        final String hex = String.format("%040x", certificate.getSerialNumber());
        data.put("serial_number", hex.replaceAll("(..)(?!$)", "$1:"));
        return data;
    }

    private X509Certificate sign(final X500Name subject, final KeyPair keys, final long lifetimeSeconds,
        final boolean ca, final GeneralNames names) throws GeneralSecurityException
    {
        try
        {
            final long now = System.currentTimeMillis();
            final X500Name issuer = null == _caCertificate ? subject
                : X500Name.getInstance(_caCertificate.getSubjectX500Principal().getEncoded());
            final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(128, RANDOM), new Date(now - 1000), new Date(now + lifetimeSeconds * 1000), subject,
                keys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            if (null != names)
            {
                builder.addExtension(Extension.subjectAlternativeName, false, names);
            }
            return new JcaX509CertificateConverter().getCertificate(builder
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((ca ? keys : _caKeys).getPrivate())));
        }
        catch (final Exception e)
        {
            throw new GeneralSecurityException(e);
        }
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException
    {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static String pem(final X509Certificate certificate) throws GeneralSecurityException
    {
        return "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
            + "\n-----END CERTIFICATE-----\n";
    }

    private static Map<String, Object> wrap(final JsonNode data, final long leaseDuration)
    {
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("request_id", java.util.UUID.randomUUID().toString());
        response.put("lease_id", "");
        response.put("renewable", false);
        response.put("lease_duration", leaseDuration);
        response.put("data", data);
        return response;
    }

    private static Map<String, Object> errors(final String... messages)
    {
        final Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("errors", messages);
        return errors;
    }
}
