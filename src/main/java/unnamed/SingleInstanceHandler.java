/*
 * Looks up the JNLP single-instance service on construction, failing with
 * UnavailableServiceException if it is absent, and forwards each later activation's arguments to a
 * Listener.
 */
package unnamed;

import javax.jnlp.ServiceManager;
import javax.jnlp.SingleInstanceListener;
import javax.jnlp.SingleInstanceService;
import javax.jnlp.UnavailableServiceException;

public final class SingleInstanceHandler extends ServiceHandler {
   private final SingleInstanceService service;

   public SingleInstanceHandler() throws UnavailableServiceException {
      service = (SingleInstanceService) ServiceManager.lookup(
            "javax.jnlp.SingleInstanceService");
   }

   public final boolean addActivationListener(final Listener l) {
      service.addSingleInstanceListener(new SingleInstanceListener() {
         public final void newActivation(String[] newArgs) {
            // Here this is the anonymous SingleInstanceListener, not the handler.
            l.onEvent(new CacheKey(this, 0, newArgs));
         }
      });
      return true;
   }

}
