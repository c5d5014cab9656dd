// Stand-in for the game's online leaderboard service, which is not rebuilt here: it keeps the
// scores submitted in this run and prints them, best first, when the leaderboards are opened.
package leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Leaderboard {
	final List<int[]> entries = new ArrayList<int[]>();

	public synchronized void submit(int score, int level) {
		entries.add(new int[] { score, level });
	}

	public synchronized List<String> show() {
		List<int[]> sorted = new ArrayList<int[]>(entries);
		Collections.sort(sorted, (a, b) -> Integer.compare(b[0], a[0]));
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < sorted.size(); i++)
			lines.add((i + 1) + ". " + sorted.get(i)[0] + " (level " + sorted.get(i)[1] + ")");
		System.out.println("Leaderboard" + (lines.isEmpty() ? ": no scores yet" : ":"));
		for (String line : lines)
			System.out.println(line);
		return lines;
	}
}
