package stubserver;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;

import net.valsarex.onlinegamewithbillingml.R;

/**
 * The stand-in server where the app's resources point: 127.0.0.1:18080 with the projects "game"
 * (signed with the app's valsarex_secret), "apps" (registration) and "events" (unchecked). As a
 * JUnit rule it runs around each test.
 */
public class AppServer extends GameServer implements TestRule {
    public AppServer() {
        super(18080);
        addProject("game", RuntimeEnvironment.getApplication().getString(R.string.valsarex_secret));
        addProject("apps", "");
        addProject("events", "");
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                try {
                    base.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }
}
