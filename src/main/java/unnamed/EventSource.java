package unnamed;

public class EventSource
{
    public transient volatile Listener listener = null;

        /*** This lock guards changes to listener.
      */
    public final Object lock = new Object();

    public void addListener(final Listener added)
    {
        synchronized(lock)
        { 
            // This is a read-modify-write of listener; the lock keeps concurrent add and remove
            // calls from losing each other's change.
            this.listener = CompositeListener.combine(listener, added);
        }
    }

    /*** Remove a listener that has been added to this source.
      */
    public void removeListener(final Listener removed)
    {
        synchronized(lock)
        { 
            this.listener = CompositeListener.remove(listener, removed);
        }
    }


    public final void notifyState(int state)
    {
                // The volatile field is read once, so a concurrent removal cannot null it between
                // the check and the call.
                Listener listener = this.listener;
        if (listener != null)
            listener.onEvent(new CacheKey(this, state));
    }

    public final void notifyStateWithValue(int state, Object value)
    {
                Listener listener = this.listener;
        if (listener != null)
            listener.onEvent(new CacheKey(this, state, value));
    }


    public final void notifyEvent(CacheKey event)
    {
                Listener listener = this.listener;
        if (listener != null)
            listener.onEvent(event);
    }


    /*** Check if there are any listeners attached to this EventSource.  This
      *  allows sources to save some CPU cycles if they know they don't have
      *  to send any messages.
      */
    public final boolean hasListener() { return listener != null; }
}
