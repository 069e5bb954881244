/*
 * Generates arithmetic questions whose answer is a non-negative whole number. update picks the
 * operand count and digit width from the difficulty and builds a random expression with distinct
 * operators. It evaluates the expression in three steps: parse splits it into number and operator
 * elements, infixToPostfix reorders them by precedence, and calcdPostfix computes the value with a
 * stack. It retries until the value is whole and not negative, then stores it in the inherited
 * answer and the spaced-out text in question.
 */
package tw.nortadex.superalarm;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

public class Arithmetic extends MathProblem {

	public Arithmetic(int difficulty) {
		super(difficulty);
	}

	@Override
	public void update() {
		int count, digits;

		// Difficulty 0 gives two operands of up to two digits; higher levels give three operands
		// with min(difficulty + 1, 3) digits, e.g. difficulty 1 gives 2 digits and 4 gives 3.
		if (difficulty == 0) {
			count = 2;
			digits = 2;
		} else {
			count = 3;
			digits = (difficulty + 1 > 3) ? 3 : difficulty + 1;
		}

		answer = 0;

		Random random = new Random();
		String rawQuestion;
		double result;

		do {
			rawQuestion = "";

			int operator, temp;
			ArrayList<Integer> list = new ArrayList<Integer>();

			// Operator codes are drawn without replacement, so one question never repeats an
			// operator.
			for (int i = 0; i < 4; i++) {
				list.add(i);
			}

			for (int i = 0; i < count; i++) {
				operator = 0;
				// Only operands before the last one take an operator.
				if (i != count - 1) {
					temp = list.remove(random.nextInt(list.size()));

					switch (temp) {
					case 0:
						operator = '+';
						break;
					case 1:
						operator = '-';
						break;
					case 2:
						operator = '*';
						break;
					case 3:
						operator = '/';
						break;
					}
				}

				int digitsFix = digits;
				// A number followed by * or / gets one digit (1 to 9); the others go up to
				// 10^digits - 1, e.g. 99.
				if (operator == '*' || operator == '/')
					digitsFix = 1;

				do {
					temp = random.nextInt((int) Math.pow(10, digitsFix));
				} while (temp == 0);

				rawQuestion += String.valueOf(temp) + ((char) operator);
			}

			result = calcdPostfix(infixToPostfix(parse(rawQuestion)));
		} while (result != (int) result || result < 0);

		answer = (int) result;

		// Operators are spaced for display, with * shown as x.
		rawQuestion = rawQuestion.replace("+", " + ");
		rawQuestion = rawQuestion.replace("-", " - ");
		rawQuestion = rawQuestion.replace("*", " x ");
		rawQuestion = rawQuestion.replace("/", " / ");

		question = new SpannableString(rawQuestion);
	}

	/**
	 * Digits accumulate into a number until an operator character flushes it; other characters are
	 * skipped, e.g. "12+6/3" gives 12, +, 6, /, 3.
	 */
	private ArrayList<Element> parse(String in) {
		ArrayList<Element> out = new ArrayList<Element>();
		String s = "";

		for (int i = 0; i < in.length(); i++) {
			char ch = in.charAt(i);

			if (Character.isDigit(ch)) {
				s += ch;
			}
			if (ch == '+' || ch == '-' || ch == '*' || ch == '/' ||
					ch == '^' || ch == '(' || ch == ')') {
				if (!s.isEmpty()) {
					out.add(new NumberElement(s));
					s = "";
				}

				out.add(new OperatorElement(ch));
			}
		}

		if (!s.isEmpty())
			out.add(new NumberElement(s));

		return out;
	}

	private enum OperatorType {
		MULTIPLY,
		DIVIDE,
		ADD,
		SUBTRACT,
		EXPONENTIAL,
		OPAREN,
		CPAREN,
	}

	/**
	 * A higher priority binds tighter; parentheses get 0, so no operator pops them off the stack.
	 */
	private int priority(OperatorElement op) {
		if (op.getType() == OperatorType.EXPONENTIAL)
			return 3;
		else if (op.getType() == OperatorType.MULTIPLY || op.getType() == OperatorType.DIVIDE)
			return 2;
		else if (op.getType() == OperatorType.ADD || op.getType() == OperatorType.SUBTRACT)
			return 1;
		return 0;
	}

	private ArrayList<Element> infixToPostfix(ArrayList<Element> in) {
		ArrayList<Element> out = new ArrayList<Element>();
		Stack<Element> stack = new Stack<Element>();

		for (int i = 0; i < in.size(); i++) {
			Element e = in.get(i);

			if (e.getClass() == NumberElement.class) {
				out.add(e);
			} else {
				if (((OperatorElement) e).getType() == OperatorType.OPAREN)
					stack.push(e);
				else if (((OperatorElement) e).getType() == OperatorType.CPAREN) {
					do {
						out.add(stack.pop());
					} while (((OperatorElement) stack.peek()).getType() == OperatorType.OPAREN);
					stack.pop();
				} else {
					// Using <= pops operators of equal priority first, which evaluates left to
					// right: "8-3+2" becomes 8 3 - 2 +, which is 7.
					while (!stack.empty() && priority((OperatorElement) e) <= priority((OperatorElement) stack.peek())) {
						out.add(stack.pop());
					}
					stack.push(e);
				}
			}
		}

		while (!stack.empty()) {
			out.add(stack.pop());
		}

		return out;
	}

	/**
	 * num1 is the left operand and num2 the right; the result is turned into a string and parsed
	 * back into a new NumberElement.
	 */
	private NumberElement calcd(NumberElement num1, NumberElement num2, OperatorElement op) {
		double result = 0;

		if (op.getType() == OperatorType.ADD)
			result = num1.getNumber() + num2.getNumber();
		else if (op.getType() == OperatorType.SUBTRACT)
			result = num1.getNumber() - num2.getNumber();
		else if (op.getType() == OperatorType.MULTIPLY)
			result = num1.getNumber() * num2.getNumber();
		else if (op.getType() == OperatorType.DIVIDE)
			result = num1.getNumber() / num2.getNumber();
		else if (op.getType() == OperatorType.EXPONENTIAL)
			result = Math.pow(num1.getNumber(), num2.getNumber());

		return new NumberElement(String.valueOf(result));
	}

	private double calcdPostfix(ArrayList<Element> in) {
		Stack<Element> stack = new Stack<Element>();

		NumberElement num1, num2;

		for (int i = 0; i < in.size(); i++) {
			Element e = in.get(i);
			if (e.getClass() == NumberElement.class) {
				stack.push(e);
			} else if (e.getClass() == OperatorElement.class) {
				// The right operand sits on top, so it is popped first: "8 3 -" gives 8 - 3 = 5.
				num2 = (NumberElement) stack.pop();
				num1 = (NumberElement) stack.pop();
				stack.push(calcd(num1, num2, (OperatorElement) e));
			}
		}

		// The one value left on the stack is the expression's result.
		return ((NumberElement) stack.pop()).getNumber();
	}

	private class NumberElement implements Element {
		double number;

		public double getNumber() {
			return number;
		}

		public NumberElement(String number) {
			this.number = Double.parseDouble(number);
		}

		@Override
		public String toString() {
			return String.valueOf(number);
		}
	}

	private class OperatorElement implements Element {
		char c;

		private OperatorType type;

		public OperatorType getType() {
			return type;
		}

		public OperatorElement(char op) {
			this.c = op;

			if (op == '+')
				type = OperatorType.ADD;
			else if (op == '-')
				type = OperatorType.SUBTRACT;
			else if (op == '*')
				type = OperatorType.MULTIPLY;
			else if (op == '/')
				type = OperatorType.DIVIDE;
			else if (op == '^')
				type = OperatorType.EXPONENTIAL;
			else if (op == '(')
				type = OperatorType.OPAREN;
			else if (op == ')')
				type = OperatorType.CPAREN;
		}

		@Override
		public String toString() {
			return String.valueOf(c);
		}
	}

	private interface Element {
	}
}
