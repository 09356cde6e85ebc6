package com.ralnoro.commons.rest.boot;

import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.rest.boot.vault.CertificateUtil;
import com.ralnoro.commons.rest.boot.vault.NetworkProperties;
import com.ralnoro.commons.rest.boot.vault.VaultPkiProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.vault.config.VaultProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.vault.authentication.ClientAuthentication;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.config.AbstractVaultConfiguration;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.core.VaultTemplate;

/**
 * Creates beans for obtaining SSL keystore and truststore files from
 * the Vault PKI secrets engine.
 */
@Configuration
@ConditionalOnWebApplication
@ConditionalOnExpression("${sas.security.network.web.enabled:false} && ${spring.cloud.vault.enabled:false} && ${sas.vault.pki.enabled:false}")
@EnableConfigurationProperties({ VaultProperties.class, VaultPkiProperties.class, NetworkProperties.class })
public class VaultPkiConfiguration extends AbstractVaultConfiguration
{
    @Autowired
    private ConsulConfig _consulConfig;

    @Autowired
    private ServerProperties _serverProperties;

    @Autowired
    private VaultProperties _vaultProperties;

    @Autowired
    private VaultPkiProperties _vaultPkiProperties;

    @Autowired
    private VaultOperations _vaultOperations;

    @Autowired
    private VaultTemplate _vaultTemplate;

    @Autowired
    private VaultEndpoint _vaultEndpoint;

    // Cached so that every call of sslCertificateUtil returns the same instance, which the
    // customizer then shares.
    private CertificateUtil _certificateUtil;

    /**
     * Creates a bean object for making SSL request to vault.
     * @return Bean for obtaining SSL certificates from Vault PKI secrets engine.
     */
    @Bean
    public CertificateUtil sslCertificateUtil()
    {
        // Built and wired only on the first call. Later calls return the cached instance without
        // setting the collaborators again.
        if (null == _certificateUtil)
        {
            _certificateUtil = new CertificateUtil();
            _certificateUtil.setConsulConfig(_consulConfig);
            _certificateUtil.setServerProperties(_serverProperties);
            _certificateUtil.setVaultOperations(_vaultOperations);
            _certificateUtil.setVaultPkiProperties(_vaultPkiProperties);
            _certificateUtil.setVaultProperties(_vaultProperties);
            _certificateUtil.setVaultTemplate(_vaultTemplate);
            _certificateUtil.setVaultEndpoint(_vaultEndpoint);
        }
        return _certificateUtil;
    }

    /**
     * Creates and configures a bean for sending SSL certificate requests to Vault.
     * @return The bean.
     * @throws Exception Thrown if there are any failures.
     */
    @Bean
    public SslCertificateEmbeddedServletContainerCustomizer sslCertificateRequestingPostProcessor() throws Exception
    {
        // Goes through sslCertificateUtil so the customizer and the CertificateUtil bean are the
        // same object.
        return new SslCertificateEmbeddedServletContainerCustomizer(sslCertificateUtil());
    }

    /**
     * Hands the embedded servlet container to CertificateUtil and registers it
     * as a Tomcat connector customizer.
     */
    private static class SslCertificateEmbeddedServletContainerCustomizer
            implements EmbeddedServletContainerCustomizer
    {
        private final CertificateUtil _certificateUtil;

        SslCertificateEmbeddedServletContainerCustomizer(CertificateUtil certificateUtil)
        {
            _certificateUtil = certificateUtil;
        }

        @Override
        public void customize(final ConfigurableEmbeddedServletContainer container)
        {
            // The container is set on CertificateUtil before setSslStoreProvider runs. Keep this
            // order.
            _certificateUtil.setServletContainer(container);
            _certificateUtil.setSslStoreProvider();

            // Only a Tomcat factory gets the connector customizer. Other containers receive only
            // the container and the store provider step.
            if (container instanceof TomcatEmbeddedServletContainerFactory)
            {
                final TomcatEmbeddedServletContainerFactory tomcat = (TomcatEmbeddedServletContainerFactory) container;
                // CertificateUtil is itself the TomcatConnectorCustomizer that is registered.
                tomcat.addConnectorCustomizers(_certificateUtil);
            }
        }
    }

    /**
     * Configures the Vault endpoint from the configured host and port.
     * @see AbstractVaultConfiguration#vaultEndpoint()
     * @return Vault endpoint.
     */
    @Bean
    @Override
    public VaultEndpoint vaultEndpoint()
    {
        // The endpoint is built only from the configured host and port.
        return VaultEndpoint.create(_vaultProperties.getHost(), _vaultProperties.getPort());
    }

    /**
     * Return an implementation of {@link ClientAuthentication} that uses the client token
     * from the {@code spring.cloud.vault.token} configuration property.
     * @see TokenAuthentication
     * @return configured token to be used by Spring Vault for authentications.
     */
    @Override
    public ClientAuthentication clientAuthentication()
    {
        // Authenticates with the spring.cloud.vault.token value. No other authentication method is
        // tried here.
        return new TokenAuthentication(_vaultProperties.getToken());
    }

}
