package com.ralnoro.commons.rest.boot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Makes a SASCONFIG folder holding the certificate framework's stores, password changeit.
 */
public final class Stores
{
    private Stores()
    {
    }

    /**
     * @param sasConfig the folder
     * @param keyStore whether to make private/sas.jks, a key pair for localhost
     * @param trustStore whether to make cacerts/trustedcerts.jks, trusting that key's certificate
     * @return the framework's folder
     */
    public static File create(final File sasConfig, final boolean keyStore, final boolean trustStore) throws Exception
    {
        final File framework = new File(sasConfig, "etc/SASSecurityCertificateFramework");
        new File(framework, "private").mkdirs();
        new File(framework, "cacerts").mkdirs();
        final String keys = new File(framework, "private/sas.jks").getPath();
        final File certificate = new File(sasConfig, "sas.cer");
        if (keyStore)
        {
            keytool("-genkeypair", "-alias", "sas", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keys,
                "-storepass", "changeit", "-keypass", "changeit", "-storetype", "JKS");
        }
        if (trustStore)
        {
            keytool("-exportcert", "-alias", "sas", "-keystore", keys, "-storepass", "changeit", "-file",
                certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "sas", "-file", certificate.getPath(), "-keystore",
                new File(framework, "cacerts/trustedcerts.jks").getPath(), "-storepass", "changeit", "-storetype", "JKS");
        }
        return framework;
    }

    /**
     * @param file a JKS file, password changeit
     * @return its contents
     */
    public static KeyStore load(final File file) throws Exception
    {
        final KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file))
        {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    private static void keytool(final String... args) throws Exception
    {
        final String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
