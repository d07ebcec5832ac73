/*
 * Tracks one player's remaining time under the time system given by Rules.timeSystem: system 0
 * disables the clock, and systems 1, 2 and 3 each handle main time and byo-yomi in their own way.
 * remainingMillis is charged lazily: updateRemaining subtracts the wall-clock time since lastTick
 * while the clock is running and not paused, and the display and query methods call it first.
 * start, stop and setPaused fire code 0 (ticking) or code 1 (stopped) to a combined listener, and
 * setTimeAndStones fires code 2 when a value changes. Under system 2 the byo-yomi periods are
 * folded into remainingMillis, and the current period is derived from it.
 */
package unnamed;

import java.util.ArrayList;

public final class GoClock {
	private Rules rules;
	private long lastTick;
	private int remainingMillis;
	/**
	 * Stones left in the current system 3 byo-yomi period; 0 means byo-yomi has not begun, and
	 * clear sets it to -1.
	 */
	private int byoYomiStonesLeft = 0;

	public boolean running = false;
	public boolean paused = false;
	private Listener listener = null;

	public GoClock(Rules r) {
		rules = r;
		// Example: system 2 with 600 s main time, 30 s periods and 5 periods starts at (600 + 150)
		// * 1000 = 750 000 ms.
		remainingMillis = r.getMainTime() * 1000;
		if(r.timeSystem == 2) {
			remainingMillis +=
				rules.getByoYomiTime() *
				rules.getByoYomiPeriods() * 1000;
		}
	}

	public final void addListener(Listener listener) {
		this.listener = CompositeListener.combine(this.listener, listener);
	}

	public final void removeListener(Listener listener) {
		this.listener = CompositeListener.remove(this.listener, listener);
	}

	public final void start() {
		if(running) {
			throw new RuntimeException("Timer already started");
		}

		// Under system 0 the clock never runs and no event fires.
		if(rules.timeSystem != 0) {
			running = true;
			lastTick = System.currentTimeMillis();

			if(! paused) {
				if(listener != null) {
					listener.onEvent(
						new CacheKey(this, 0));
				}
			}
		}
	}

	public final void stop() {
		if(running) {
			// Elapsed time is charged before rounding.
			updateRemaining();

			if(rules.timeSystem == 2) {
				int byo_time = rules.getByoYomiTime() * 1000;
				if(remainingMillis < byo_time * rules.getByoYomiPeriods()) {
					// Once in byo-yomi, rounds up to a whole period so an interrupted period is
					// restored in full: with 30 000 ms periods, 41 200 ms becomes 60 000.
					remainingMillis =
						(remainingMillis + byo_time - 1) / byo_time * byo_time;
					if(remainingMillis < 0) {
						remainingMillis = 0;
					}
				}
			}

			running = false;

			if(! paused) {
				if(listener != null) {
					listener.onEvent(
						new CacheKey(this, 1));
				}
			}
		}
	}

	private final boolean updateRemaining() {
		// Whole seconds before the update, rounded up so that 1 ms counts as 1 s.
		int old_cs = (remainingMillis  + 999) / 1000;

		if(running && (! paused) && rules.timeSystem > 0) {
			long cur_tick = System.currentTimeMillis();
			if(cur_tick != lastTick) {
				remainingMillis -= (cur_tick - lastTick);
				lastTick = cur_tick;

				// Under system 3, running out while the stone count is 0 starts byo-yomi: one
				// period's time is added, less any overdraft, and the stone count is set. In every
				// other case the clock clamps at 0, which isExpired reports.
				if(remainingMillis <= 0) {
					if(rules.timeSystem == 3
						&& byoYomiStonesLeft == 0)
					{
						remainingMillis += rules.getByoYomiTime() * 1000;
						byoYomiStonesLeft = rules.getByoYomiStones();
						if(remainingMillis < 0) {
							remainingMillis = 0;
						}
					} else {
						remainingMillis = 0;
					}
				}
			}
		}

		// True only when the rounded-up whole second has changed.
		return ((remainingMillis + 999) / 1000 != old_cs);
	}

	public final void setPosition(double seconds, int byoYomiStones) {
		// The fractional seconds are truncated to whole milliseconds.
		setTimeAndStones((int)(seconds * 1000.), byoYomiStones);
	}

	public final void setTimeAndStones(int millis, int stones) {
		// Decided before assigning, so an event fires only on a real change in time or stones.
		boolean fire_change = (listener != null
			&& (remainingMillis != millis || stones != byoYomiStonesLeft));

		remainingMillis = millis;
		if(remainingMillis < 0) {
			remainingMillis = 0;
		}

		byoYomiStonesLeft = stones;

		// Counting restarts from now, so the new value is not charged for time that passed before
		// it was set.
		lastTick = System.currentTimeMillis();

		if(fire_change) {
			listener.onEvent(
				new CacheKey(this, 2));
		}
	}

	public final String getTimeText() {
		int units = 0;
		int time = (remainingMillis + 999) / 1000;

		int index;

		switch(rules.timeSystem) {
		case 0:
			return "-";
		case 1:
			index = 22;
			break;
		case 2:
			index = 22;
			units = rules.getByoYomiPeriods();

			int tb = rules.getByoYomiTime();
			// Example with 5 periods of 30 s: 160 s left exceeds 150, so template 20 shows 10 s of
			// main time; 100 s left gives units 1 + 100/30 = 4 and time 10; exactly 90 s gives 4
			// and 0, which becomes 3 periods with 30 s.
			if(time > units * tb) {
				/*
				* Still on main time
				*/
				time -= units * tb;
				index = 20;
			} else {
				/*
				* In byo-yomi
				*/
				units = 1 + time / tb;
				time %= tb;

				if(time == 0 && units > 1) {
					--units;
					time = tb;
				}
			}
			break;
		case 3:
			/*
			* Show the stones left only once byo-yomi has begun
			*/
			if(byoYomiStonesLeft > 0) {
				index = 21;
				units = byoYomiStonesLeft;
			} else {
				index = 20;
			}
			break;
		default:
			throw new RuntimeException();
		}

		// Formats minutes, seconds and the unit count through the selected message template.
		return Messages.formatArgs(
			index,
			new Object[] {
				new Integer(time / 60),
				new Integer(time % 60),
				new Integer(units)
			}
		);
	}

	public final boolean isExpired() {
		return (rules.timeSystem != 0 && remainingMillis == 0);
	}

	public final void setPaused(boolean paused) {
		if(paused != this.paused) {
			this.paused = paused;
			if(running) {
				if(this.paused) {
					// updateRemaining skips paused clocks, so elapsed time is charged here at the
					// moment of pausing, just before the flag takes effect.
					this.paused = false;
					updateRemaining();
					this.paused = true;
					if(listener != null) {
						listener.onEvent(
							new CacheKey(this, 1));
					}
				} else {
					// Resuming restarts counting from now, so paused time is never charged.
					lastTick = System.currentTimeMillis();
					if(listener != null) {
						listener.onEvent(
							new CacheKey(this, 0));
					}
				}
			}
		}
	}

	public final int getDisplaySeconds() {
		updateRemaining();
		// Under system 2 only the current period's seconds are shown: 45 s left with 30 s periods
		// shows 15, and exactly 60 s shows 30 rather than 0.
		int cs = (remainingMillis + 999) / 1000;
		if(rules.timeSystem == 2) {
			int bt = rules.getByoYomiTime();
			int bp = rules.getByoYomiPeriods();
			if(cs > bp * bt) {
				cs -= bp * bt;
			} else if(cs > 0) {
				cs %= bt;
				if(cs == 0) {
					cs = bt;
				}
			}
		}
		return cs;
	}

	public final double getRemainingSeconds() {
		updateRemaining();
		return remainingMillis / 1000.;
	}

	public final boolean hasTimeLeft() {
		switch(rules.timeSystem) {
		case 2:
			// Under system 2, true once the remaining time is within the byo-yomi total or when
			// there are no periods; under system 3, true whenever the stone count is nonzero,
			// including the -1 set by clear.
			return (
				remainingMillis <=
					rules.getByoYomiTime()
					* rules.getByoYomiPeriods() * 1000
				|| rules.getByoYomiPeriods() == 0
			);
		case 3:
			return (byoYomiStonesLeft != 0);
		default:
			return true;
		}
	}

	public final void clear() {
		if(rules.timeSystem != 0) {
			// Resets to main time with stones at -1, which fires a change event if either value
			// differs.
			setTimeAndStones(rules.getMainTime() * 1000, -1);
		}
	}

	public final int getTimeSystem() {
		return rules.timeSystem;
	}

        /**
         * Builds one descriptive line per phase of the rules: system 0 yields "-", system 1 one
         * line, system 2 three lines (main time, then byo-yomi with units 0 and with the period
         * count), and system 3 two lines.
         */
        public final ArrayList getTimeTexts() {
		ArrayList result = new ArrayList();
		int period = 0;
                while(true) {
			int time = 0, units = 0, index = 0;
			switch(rules.timeSystem) {
                        case 0:
				result.add("-");
				return result;
			case 1:
				if(period == 0) {
					index = 22;
					time = rules.getMainTime();
				} else {
					return result;
				}
                                break;
			case 2:
				if(period == 0) {
					index = 20;
					time = rules.getMainTime();
				} else if(period == 3) {
					return result;
				} else {
					index = 22;
					time = rules.getByoYomiTime();
					units = period == 1 ? 0 : rules.getByoYomiPeriods();
				}
                                break;
			case 3:
				if(period == 0) {
					index = 20;
					time = rules.getMainTime();
				} else if(period == 1) {
					index = 21;
					time = rules.getByoYomiTime();
					units = rules.getByoYomiStones();
				} else {
					return result;
				}
                                break;
			default:
                                break;
                        }
			result.add(
				Messages.formatArgs(
					index,
					new Object[] {
						new Integer(time / 60),
						new Integer(time % 60),
						new Integer(units)
					}
				)
                        );
			++period;
                }
        }
}
