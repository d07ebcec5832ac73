package unnamed;

/**
 * Base of the handlers for the services of a launching environment.
 */
public abstract class ServiceHandler {
   public abstract boolean addActivationListener(Listener l);
}
