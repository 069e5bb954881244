/*
 * Robolectric tests for alarm scheduling, the toast that reports the wait, the upgrade of a
 * version 1 database, and the math problems shown when dismissing an alarm. Scheduling cases
 * encode days as a bit mask, with bit 1 << (DAY_OF_WEEK - 1) for each weekday and 128 for the
 * cases the test labels one-time. Each math test rebuilds the expected answer from the question
 * text alone and compares it with getAnswer. The database DBHelper hands out is closed after every
 * test.
 */
package tw.nortadex.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.style.SuperscriptSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void tearDown() {
		// Closing here stops a database opened by one test from staying open into the next.
		DBHelper.getDatabase(Phone.context()).close();
	}

	@Test
	public void alarmIsSetForTheNextAllowedDay() {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so today is a single bit from 1 to 64.
		// On Saturday tomorrow wraps to Sunday's bit 1.
		int today = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
		int tomorrow = today == 64 ? 1 : today << 1;
		// This adds one hour modulo 24, so 23 becomes 0. The next line adds 23 instead of
		// subtracting 1, so hour 0 gives 23 rather than -1.
		int later = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
		int earlier = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
		// one-time today or tomorrow, later today, later this week, next week
		int[][] cases = { { later, 128 }, { earlier, 128 }, { later, today }, { earlier, tomorrow | today },
				{ earlier, 127 & ~today }, { earlier, today } };
		for (int i = 0; i < cases.length; i++) {
			HashMap<String, Object> item = Phone.alarm(cases[i][0], 10, cases[i][1], "", true);
			AlarmFuctions.setAlarm(Phone.context(), item, i, true);
			long at = Phone.at(i);
			// The case index doubles as the alarm id, so each case is read back under its own id.
			assertEquals("case " + i, Phone.next(cases[i][0], 10, cases[i][1]), at);
		}
	}

	@Test
	public void toastTellsTheWaitOrUnderAMinute() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, 30);
		HashMap<String, Object> item = Phone.alarm(0, 0, 128, "", true);
		item.put("Time", at.clone());
		AlarmFuctions.setAlarm(Phone.context(), item, 0, true);
		assertEquals("Alarm set for less than a minute from now", ShadowToast.getTextOfLatestToast());

		// This adds 93780 seconds on top of the first 30. The message counts only whole days,
		// hours and minutes, so the extra 30 seconds do not show.
		at.add(Calendar.SECOND, 86400 + 2 * 3600 + 3 * 60);
		item.put("Time", at.clone());
		// The allowed day is set to the weekday of the new target time, so that day is permitted.
		item.put("AvailableDay", 1 << (at.get(Calendar.DAY_OF_WEEK) - 1));
		AlarmFuctions.setAlarm(Phone.context(), item, 0, true);
		assertEquals("Alarm set in 1 days 2 hours 3 minutes from now", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeFromVersionOneKeepsTheAlarmsAndFillsTheNewColumns() {
		// The shared database must be closed before its file can be deleted and rebuilt with the
		// old schema.
		DBHelper.getDatabase(Phone.context()).close();
		File file = Phone.context().getDatabasePath("SuperAlarm.db");
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE SuperAlarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, validDay INTEGER, msg TEXT, audioType INTEGER, audio TEXT, vibration INTEGER, dismissType INTEGER, difficulty INTEGER, autoDismissDuration INTEGER, snoozeTime INTEGER, enabled INTEGER)");
		old.execSQL("INSERT INTO SuperAlarm (time, validDay, msg, audioType, audio, vibration, dismissType, difficulty, autoDismissDuration, snoozeTime, enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 1000L, 5, "Kept", 1, "content://media/internal/audio/media/1", 1, 1, 2, 30, 60, 1 });
		// Marking the file as version 1 makes the next open through DBHelper upgrade it, which the
		// final assertion expects to end at version 6.
		old.setVersion(1);
		old.close();

		HashMap<String, Object> item = Phone.row(1);

		assertEquals("Kept", item.get("Msg"));
		assertEquals(1000L, ((Calendar) item.get("Time")).getTimeInMillis());
		// The stored validDay of 5 is expected to come back as 128.
		assertEquals(128, item.get("AvailableDay"));
		assertEquals(Uri.parse("content://media/internal/audio/media/1"), item.get("Audio"));
		assertEquals(1, item.get("DismissType"));
		assertEquals(30, item.get("AutoDismissDuration"));
		assertEquals(60, item.get("SnoozeTime"));
		assertEquals(true, item.get("Enabled"));
		// MathType and DifficultyReduce have no column in the old table, so these values must be
		// filled in by the upgrade.
		assertEquals(3, item.get("MathType"));
		assertEquals(false, item.get("DifficultyReduce"));
		assertEquals(6, DBHelper.getDatabase(Phone.context()).getVersion());
	}

	@Test
	public void arithmeticAnswersFollowOperatorPrecedence() {
		for (int difficulty = 0; difficulty < 4; difficulty++) {
			for (int i = 0; i < 50; i++) {
				Arithmetic problem = new Arithmetic(difficulty);
				// Tokens alternate number, operator, number. Difficulty 0 yields one operator and
				// every higher difficulty yields two.
				String[] tokens = problem.getQuestion().toString().trim().split(" +");
				assertEquals(difficulty == 0 ? 3 : 5, tokens.length);
				List<Double> values = new ArrayList<>();
				List<String> operators = new ArrayList<>();
				values.add(Double.valueOf(tokens[0]));
				for (int t = 1; t < tokens.length; t += 2) {
					double value = Double.parseDouble(tokens[t + 1]);
					// Multiplication and division fold straight into the last value. Addition and
					// subtraction wait, so "2 + 3 x 4" leaves values [2, 12] and operators [+],
					// which gives 14.
					if (tokens[t].equals("x") || tokens[t].equals("/")) {
						double left = values.remove(values.size() - 1);
						values.add(tokens[t].equals("x") ? left * value : left / value);
					} else {
						operators.add(tokens[t]);
						values.add(value);
					}
				}
				double result = values.get(0);
				for (int o = 0; o < operators.size(); o++) {
					result += (operators.get(o).equals("+") ? 1 : -1) * values.get(o + 1);
				}
				assertEquals(problem.getQuestion().toString(), result, problem.getAnswer(), 0);
				assertTrue(problem.getAnswer() >= 0);
			}
		}
	}

	@Test
	public void trigonometricAnswersMatchTheirTerms() {
		// The groups are an optional coefficient written as "N x ", the function name, and the
		// angle in degrees.
		Pattern term = Pattern.compile("(?:(\\d+) x )?(sin|cos|tan|cot|sec|csc)(\\d+)°");
		for (int difficulty = 1; difficulty < 4; difficulty++) {
			for (int i = 0; i < 20; i++) {
				Trigonometric problem = new Trigonometric(difficulty);
				String question = problem.getQuestion().toString();
				Matcher m = term.matcher(question);
				List<Double> values = new ArrayList<>();
				while (m.find()) {
					double radians = Math.toRadians(Integer.parseInt(m.group(3)));
					double[] f = { Math.sin(radians), Math.cos(radians), Math.tan(radians),
							1 / Math.tan(radians), 1 / Math.cos(radians), 1 / Math.sin(radians) };
					// Every name is three letters long, so dividing its index in the string by 3
					// gives its slot in f. For example, "tan" sits at 6 and maps to 2.
					int fun = "sincostancotseccsc".indexOf(m.group(2)) / 3;
					values.add(f[fun] * (m.group(1) == null ? 1 : Integer.parseInt(m.group(1))));
				}
				assertEquals(question, difficulty == 3 ? 2 : 1, values.size());
				double expected = values.get(0);
				if (values.size() == 2) {
					// The text between the two terms picks the operation. Anything other than a
					// plus or a minus is taken as multiplication.
					expected = question.contains("° + ") ? expected + values.get(1)
							: question.contains("° - ") ? expected - values.get(1) : expected * values.get(1);
				}
				assertEquals(question, expected, problem.getAnswer(), 1e-9);
			}
		}
	}

	@Test
	public void integralAnswersMatchTheirPolynomialAndBounds() {
		Pattern term = Pattern.compile("([+-]?\\d+)(x(\\d)?)?");
		for (int difficulty = 1; difficulty < 4; difficulty++) {
			for (int i = 0; i < 20; i++) {
				Integral problem = new Integral(difficulty);
				String question = problem.getQuestion().toString();
				int upper = Integer.parseInt(problem.getTopText().trim());
				int lower = Integer.parseInt(problem.getBottomText());
				assertTrue(upper >= lower);
				Matcher m = term.matcher(question.substring(question.indexOf('(') + 1, question.indexOf(')')));
				long expected = 0;
				int terms = 0;
				while (m.find()) {
					// A term with no x has power 0, and a bare x has power 1.
					int power = m.group(2) == null ? 0 : m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
					// The antiderivative coefficient uses integer division. For example, 6x2
					// integrated from 1 to 2 gives 2 * (8 - 1) = 14.
					int coefficient = Integer.parseInt(m.group(1)) / (power + 1);
					expected += coefficient * (long) (Math.pow(upper, power + 1) - Math.pow(lower, power + 1));
					terms++;
				}
				assertEquals(question, difficulty, terms);
				assertEquals(question, expected, problem.getAnswer());
				// Only a question containing x2 should carry exactly one superscript span.
				assertEquals(question.contains("x2") ? 1 : 0,
						problem.getQuestion().getSpans(0, question.length(), SuperscriptSpan.class).length);
			}
		}
	}

	@Test
	public void problemTypesFollowTheDifficultyAndMathTypeBits() {
		assertEquals(set(Arithmetic.class), problemTypes(0, 3));
		// With difficulty 2, mathType 2 is expected to leave out Trigonometric, while mathType 3
		// keeps it.
		assertEquals(set(Arithmetic.class, Integral.class), problemTypes(2, 2));
		assertEquals(set(Arithmetic.class, Trigonometric.class, Integral.class), problemTypes(2, 3));
	}

	private static Set<Class<?>> set(Class<?>... types) {
		return new HashSet<>(java.util.Arrays.asList(types));
	}

	private static Set<Class<?>> problemTypes(int difficulty, int mathType) {
		HashMap<String, Object> setting = new HashMap<>();
		setting.put("Msg", "");
		setting.put("Difficulty", difficulty);
		setting.put("DifficultyReduce", false);
		setting.put("MathType", mathType);
		AlarmMathActivity math = Robolectric.buildActivity(AlarmMathActivity.class,
				new Intent().putExtra("Setting", setting)).setup().get();
		Set<Class<?>> types = new HashSet<>();
		// Problems are drawn at random, so 60 draws through btnNext collect the runtime class of
		// each mathProblem until every allowed type has most likely appeared.
		for (int i = 0; i < 60; i++) {
			types.add(ReflectionHelpers.getField(math, "mathProblem").getClass());
			math.findViewById(R.id.btnNext).performClick();
		}
		return types;
	}
}
