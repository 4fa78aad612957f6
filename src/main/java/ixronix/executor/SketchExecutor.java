package ixronix.executor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a test again and again, depth first over the choice points that each run reaches, until a
 * run returns normally. Every run replays the previous run's choices up to the last choice point
 * that still has an untried value, which moves to its next value; choice points reached for the
 * first time start at 0.
 */
public class SketchExecutor {
	/**
	 * Ends the current run as a failed try.
	 */
	private static class BacktrackException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public BacktrackException() {
			// No stack trace is filled in and suppression is off, which keeps each failed try
			// cheap.
			super("backtrack", null, false, false);
		}
	}

	/**
	 * One entry per choice point of the current run: the value it gives and its highest value.
	 */
	private static final List<int[]> choices = new ArrayList<int[]>();
	/**
	 * Index of the next choice point the running test will reach.
	 */
	private static int next = 0;

	/**
	 * Returns a value from 0 to n; callers pass the highest valid index.
	 */
	public static int choose(int n) {
		// A point reached for the first time starts at 0; a replayed one keeps its value and its
		// first n.
		if (next == choices.size())
			choices.add(new int[] { 0, n });
		return choices.get(next++)[0];
	}

	public static void backtrack() {
		throw new BacktrackException();
	}

	/**
	 * Returns true once a run of the test returns normally, and false when every choice has been
	 * tried. A run that backtracks or throws anything is a failed try.
	 */
	public static boolean execute(Runnable test) {
		// The choices are static and shared, so a call from inside a run would clear the outer
		// search.
		choices.clear();
		while (true) {
			next = 0;
			try {
				test.run();
				return true;
			} catch (Throwable e) {
				// a failed try: move on to the next choice
			}
			// Only the choice points that this run reached are kept.
			while (choices.size() > next)
				choices.remove(choices.size() - 1);
			// Exhausted points are dropped from the end; with [{1,1},{1,1}] both go and the search
			// ends.
			while (!choices.isEmpty() && choices.get(choices.size() - 1)[0] >= choices.get(choices.size() - 1)[1])
				choices.remove(choices.size() - 1);
			if (choices.isEmpty())
				return false;
			// The points after this one were dropped, so they restart at 0 when reached.
			choices.get(choices.size() - 1)[0]++;
		}
	}
}
