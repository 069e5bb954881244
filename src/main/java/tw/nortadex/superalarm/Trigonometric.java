/*
 * Builds a random trigonometry question whose answer is a non-negative whole number, from terms of
 * the form coefficient times a function of a whole-degree angle. update repeats the whole random
 * draw until the combined value is exactly integral. It then stores that integer in answer and the
 * printed expression in question.
 */
package tw.nortadex.superalarm;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Trigonometric extends MathProblem {

	public Trigonometric(int level) {
		super(level);
	}
	
	@Override
	public void update() {
		double rawAnswer = 0;
		Random rand = new Random();
		// Difficulty 1 or 2 gives one term and 3 gives two; only the first two terms reach the
		// answer and the text.
		PolyTerm[] polyterm = new PolyTerm[Math.max(difficulty - 1, 1)];
		for (int i=0; i<polyterm.length; i++)
			polyterm[i] = new PolyTerm();
		String[] funString = {"sin", "cos", "tan", "cot", "sec", "csc"};
		String poly = "";
		
		while (true) {
			for (PolyTerm p : polyterm) {
				List<Integer> funList = new ArrayList<Integer>();
				for (int i=0; i<6; i++)
					funList.add(i);
				
				// funList is rebuilt for each term, so both terms may share a function.
				p.fun = funList.remove(rand.nextInt(funList.size()));
				p.coef = rand.nextInt(10) + 1;
				p.degree = rand.nextInt(360);
				
				switch (p.fun) {
					case 0: // sin
						p.value = Math.sin(Math.toRadians(p.degree)) * p.coef;
						break;
					case 1: // cos
						p.value = Math.cos(Math.toRadians(p.degree)) * p.coef;
						break;
					case 2: // tan
						p.value = Math.tan(Math.toRadians(p.degree)) * p.coef;
						break;
					case 3: // cot
						p.value = 1 / Math.tan(Math.toRadians(p.degree)) * p.coef;
						break;
					case 4: // sec
						p.value = 1 / Math.cos(Math.toRadians(p.degree)) * p.coef;
						break;
					case 5: // csc
						p.value = 1 / Math.sin(Math.toRadians(p.degree)) * p.coef;
						break;
				}
			}
			
			if (polyterm.length > 1) {
				int operand = rand.nextInt(3);
				String[] operandString = {" + ", " - ", " x ", " / "};
				switch (operand) {
					case 0: // add
						rawAnswer = polyterm[0].value + polyterm[1].value;
						break;
					case 1: // subtract
						rawAnswer = polyterm[0].value - polyterm[1].value;
						break;
					case 2: // multiply
						rawAnswer = polyterm[0].value * polyterm[1].value;
						break;
					case 3: // divide
						rawAnswer = polyterm[0].value / polyterm[1].value;
						break;
				}
				
				// A coefficient of 1 is left out, so the text reads like cos0° or 3 x cos0°.
				poly = (polyterm[0].coef != 1? polyterm[0].coef + " x " : "") + funString[polyterm[0].fun] + polyterm[0].degree + "°" +
						operandString[operand] + (polyterm[1].coef != 1? polyterm[1].coef + " x " : "") + funString[polyterm[1].fun] + polyterm[1].degree + "°";
			} else {
				rawAnswer = polyterm[0].value;
				poly = (polyterm[0].coef != 1? polyterm[0].coef + " x " : "") + funString[polyterm[0].fun] + polyterm[0].degree + "°";
			}
			
			// Only exact results pass: 3 x cos0° is 3.0 and gives answer 3. An infinite value such
			// as cot0° casts to Integer.MAX_VALUE and so fails the comparison, and NaN equals
			// nothing, so both cases are drawn again.
			if (rawAnswer == (int)rawAnswer && rawAnswer >= 0) {
				answer = (int)rawAnswer;
				break;
			}
		}
		
		question = new SpannableString(poly);
	}
	
	
	/**
	 * One drawn term; value caches the coefficient times the chosen function at the angle.
	 */
	private class PolyTerm {
		public int fun = 0; // 三角函數名稱代號
		public int coef = 0; // 係數
		public int degree = 0; // 角度
		public double value = 0; // 三角函數項的值
	}

}
