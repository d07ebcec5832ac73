/*
 * Starts its own thread from the constructor. The thread requests garbage collection every
 * `period` ms and prints used heap bytes to standard error until interrupted.
 */
package unnamed;

public final class MemoryMonitor implements Runnable {
	private final int period;

	public MemoryMonitor(int period) {
		this.period = period;
		new Thread(this).start();
	}

	public final void run() {
		try {
			Runtime r = Runtime.getRuntime();
			while (true) {
				r.gc();
				System.err.println("Memory in use: "
					+ (r.totalMemory() - r.freeMemory()));
				Thread.sleep(period);
			}
		} catch (InterruptedException ex) {
			System.err.println("Memory monitor halted.");
		}
	}
}
