/*
 * Starts the service from stubs once per JVM on the configured port, then points the app at it
 * through the service.url system property. The synchronized flag lets several test classes call it
 * while it starts only once.
 */
package unnamed;

/** Test helper: the product's stand-in in this JVM; prosody runs beside the tests (stubs/prosody/start.sh). */
final class Servers
{
    static final String CAPTCHA = "K7P2X";
    static final String PORT    = System.getProperty("test.standin.port", "18086");
    private static boolean started;

    private Servers()
    {
    }

    static synchronized void standIn() throws Exception
    {
        if (!started)
        {
            stubs.ServiceStandIn.main(new String[] {"--http-port", PORT, "--captcha", CAPTCHA});
            System.setProperty("service.url", "http://127.0.0.1:" + PORT);
            started = true;
        }
    }
}
