/*
 * Checks how HB chooses a provider for each named Hibernate configuration and hands back the same
 * instance on repeated calls. start() runs the shared fixture, writes a copy of the default
 * hibernate.cfg.xml that points at its own in-memory HSQLDB database, and puts global Config
 * settings for five names. These settings must be in place before HB.getProvider is first asked
 * for those names. The single test then checks provider types, identity, the separate databases,
 * and the HibernateException for the jndi, spring and unconfigured names.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * HB picks one provider per named configuration: hibernate.config for the default one,
 * hibernate.&lt;name&gt;.config for another, hibernate.&lt;name&gt;.provider for a class of one's own,
 * config.lookupStyle "spring" for the Spring provider; other lookup styles are refused.
 */
public class HBProviderSelectionTest {

    /**
     * Because the field is static, JUnit creates one temporary directory for the whole class, so
     * start() can write the second configuration file there.
     */
    @TempDir
    static Path dir;

    /** A provider class named by a setting; it is built with the configuration's settings. */
    public static class OwnProvider extends HB7Provider {
        /**
         * Kept so the test can see which settings HB passed in, for example that the config entry
         * names the copied file.
         */
        final Properties settings;

        public OwnProvider(Properties settings) {
            super(settings);
            this.settings = settings;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        HibernateFixture.start();
        // Changing the JDBC URL gives the copy its own in-memory database, so a count there is
        // zero while the default database holds Ann.
        String cfg = new String(Files.readAllBytes(Path.of("webapp/WEB-INF/hibernate.cfg.xml")), "UTF-8")
                .replace("jdbc:hsqldb:mem:hibernate", "jdbc:hsqldb:mem:hibernateSecond");
        Path second = dir.resolve("second.cfg.xml");
        Files.write(second, cfg.getBytes("UTF-8"));
        Config config = Config.getGlobal();
        config.put("hibernate.selSecond.config", second.toString());
        config.put("hibernate.selOwn.config", second.toString());
        config.put("hibernate.selOwn.provider", OwnProvider.class.getName());
        // selJndi sets only a lookup style, and the test expects getProvider to refuse it.
        config.put("hibernate.selJndi.config.lookupStyle", "jndi");
        config.put("hibernate.selSpring.config.lookupStyle", "spring");
        config.put("hibernate.selSpring.config.bean", "sessionFactory");
    }

    @Test
    void oneProviderPerNamedConfiguration() throws Exception {
        HBProviderInterface main = HB.getProvider("");
        HBProviderInterface second = HB.getProvider("selSecond");
        assertTrue(main instanceof HB7Provider);
        assertTrue(second instanceof HB7Provider);
        assertNotSame(main, second);
        // A null name resolves to the same provider as the empty name, the default configuration.
        assertSame(main, HB.getProvider(null));
        assertSame(second, HB.getProvider("selSecond"));
        assertNotSame(HB.get(), HB.get("selSecond"));

        // the two configurations keep separate databases
        HibernateFixture.employees("Ann", "R&D", 5000.0);
        Session session = HB.getSession("selSecond");
        try {
            assertEquals(0L, session.createQuery("select count(*) from Employee", Long.class).getSingleResult());
        } finally {
            HB.returnSession("selSecond", session);
        }

        HBProviderInterface own = HB.getProvider("selOwn");
        assertTrue(own instanceof OwnProvider);
        assertTrue(((OwnProvider) own).settings.getProperty("config").endsWith("second.cfg.xml"));

        assertThrows(HibernateException.class, () -> HB.getProvider("selJndi"));
        HibernateException spring = assertThrows(HibernateException.class, () -> HB.getProvider("selSpring"));
        // The refusal for the spring style names the default Spring provider class in its message.
        assertTrue(spring.getMessage().contains(HB.DEFAULT_SPRING_HB7_PROVIDER), spring.getMessage());
        // a configuration with no settings has no configuration file
        assertThrows(HibernateException.class, () -> HB.getProvider("selNone"));
    }
}
