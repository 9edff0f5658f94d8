/*
 * Evaluates one comparison. It splits the text at the first operator character, reads the left
 * name from runner state or the item table, and parses the right side as an integer.
 */
package unnamed;

/**
 * Decides the condition of an "if" instruction: one token "name op number", no spaces.
 * Names: choice (the last choice, 0 = first option), fight (the last fight: 1 won, 0 fled or
 * lost), money, itemN (the count of item N, e.g. item30). Ops: = != < > <= >=.
 * Examples: "if choice=0", "if money>=100", "if item30=0". An unknown name reads as 0.
 */
public final class ConditionEvaluator {
	private ScriptRunner runner;

	public ConditionEvaluator(ScriptRunner runner) {
		this.runner = runner;
	}

	public boolean evaluate(String text) {
		int i = 0;
		while ("=!<>".indexOf(text.charAt(i)) < 0) {
			i++;
		}
		// A following '=' makes the operator two characters long. For "money>=100", i is 5 and j
		// is 7, so the right side is "100".
		int j = text.charAt(i + 1) == '=' ? i + 2 : i + 1;
		int left = value(text.substring(0, i));
		int right = Integer.parseInt(text.substring(j));
		switch (text.charAt(i)) {
		case '<':
			// j > i + 1 marks the two-character form, which turns < into <=.
			return j > i + 1 ? left <= right : left < right;
		case '>':
			return j > i + 1 ? left >= right : left > right;
		// '!' is always read as !=.
		case '!':
			return left != right;
		// '=' and any other character compare for equality.
		default:
			return left == right;
		}
	}

	private int value(String name) {
		if (name.equals("choice")) {
			return runner.lastChoice;
		}
		if (name.equals("fight")) {
			return runner.fightResult;
		}
		if (name.equals("money")) {
			return runner.money;
		}
		if (name.startsWith("item")) {
			// The digits after "item" are the item id; an id with no item reads as 0.
			Item item = ResourceManager.getItem(Integer.parseInt(name.substring(4)));
			return item == null ? 0 : item.count;
		}
		return 0;
	}
}
