/*
 * Runs a math puzzle that must be solved to dismiss an alarm, shown over the lock screen. onCreate
 * reads the alarm's Setting map from the intent: the message, the difficulty, whether easing is
 * allowed and the MathType bit mask. setProblem then picks a problem type and fills the question
 * views. Number buttons build the answer string digit by digit, and submit compares it with the
 * problem's answer, finishing with RESULT_OK on a match. Next and Easy first show the current
 * solution in a custom toast, then replace the problem; Easy also lowers the difficulty by one.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Random;

public class AlarmMathActivity extends Activity {

	private TextView txtLeftText, txtTopText, txtQuestion, txtBottomText, txtAnswer, txtDifficulty;

	private MathProblem mathProblem;

	/**
	 * Indexes R.array.difficulty and is passed to each problem's constructor; btnEasy_Click keeps
	 * it at 0 or above.
	 */
	private int difficulty = 0;

	private boolean difficultyReduce;

	/**
	 * Digits typed so far, with an empty string meaning nothing entered; setProblem resets it, so
	 * it is non-null once onCreate has run.
	 */
	private String answer;

	/**
	 * Bit mask of allowed extra problem types: bit 0 (value 1) enables Trigonometric and bit 1
	 * (value 2) enables Integral, so 3 enables both.
	 */
	private int mathType = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The user theme is set before super.onCreate and setContentView so the views inflate with
		// it; the flags let the screen appear over the lock screen and wake the display.
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The unboxing casts below need Difficulty and MathType stored as Integer and
		// DifficultyReduce as Boolean; a missing key makes the unboxing throw
		// NullPointerException.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> setting = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("Setting");

		setContentView(R.layout.activity_alarm_math);

		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText((String) setting.get("Msg"));

		txtLeftText = (TextView) findViewById(R.id.txtLeftText);
		txtTopText = (TextView) findViewById(R.id.txtTopText);
		txtQuestion = (TextView) findViewById(R.id.txtQuestion);
		txtBottomText = (TextView) findViewById(R.id.txtBottomText);
		txtAnswer = (TextView) findViewById(R.id.txtAnswer);

		txtDifficulty = (TextView) findViewById(R.id.txtDifficulty);

		difficulty = (int) setting.get("Difficulty");

		difficultyReduce = (boolean) setting.get("DifficultyReduce");
		// INVISIBLE, unlike GONE, keeps the Easy button's space in the layout.
		if (difficultyReduce)
			findViewById(R.id.btnEasy).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btnEasy).setVisibility(View.INVISIBLE);

		mathType = (int) setting.get("MathType");

		setProblem();
	}

	/**
	 * A wrong or empty entry is wiped so the user retypes from scratch; only a match returns
	 * RESULT_OK to the caller.
	 */
	public void btnSubmit_Click(View v) {
		// The empty check must come first, because new BigInteger("") throws. BigInteger reads an
		// answer of any length.
		if (answer.equals("") || !new BigInteger(answer).equals(BigInteger.valueOf(mathProblem.getAnswer()))) {
			Toast.makeText(this, getString(R.string.wrongAnswer), Toast.LENGTH_SHORT).show();
			answer = "";
			txtAnswer.setText(getString(R.string.inputHint));
			return;
		}

		setResult(RESULT_OK);
		finish();
	}

	public void btnNext_Click(View v) {
		showAnswer();
		setProblem();
	}

	public void btnNum_Click(View v) {
		// Each number button's tag is the text appended, e.g. tag 7 pressed after "1" gives "17".
		answer = answer + v.getTag().toString();
		txtAnswer.setText(answer);
	}

	public void btnClear_Click(View v) {
		answer = "";
		txtAnswer.setText(getString(R.string.inputHint));
	}

	public void btnDel_Click(View v) {
		// Guards an empty entry, where substring(0, -1) would throw.
		if (!answer.equals(""))
			answer = answer.substring(0, answer.length() - 1);

		txtAnswer.setText((answer.equals("")) ? getString(R.string.inputHint) : answer);
	}

	public void btnEasy_Click(View v) {
		// At difficulty 0 the value stays 0, but the answer is still shown and a new problem
		// drawn.
		if (difficulty - 1 > -1)
			difficulty--;

		showAnswer();
		setProblem();
	}

	private void setProblem() {
		txtDifficulty.setText(getString(R.string.difficulty) +
				getResources().getStringArray(R.array.difficulty)[difficulty]);

		// Difficulty 0 always gives arithmetic, whatever mathType allows.
		if (difficulty == 0) {
			mathProblem = new Arithmetic(difficulty);
		} else {
			Random random = new Random();

			int type = -1;
			boolean pass;
			do {
				pass = false;

				// With EXTERNAL_PROBLEM_TYPE_COUNT at 2 the bound is 2^1 + 1 = 3, so type is 0, 1
				// or 2; the loop redraws until the type is allowed.
				type = random.nextInt((int) Math.pow(2, GlobalVariable.EXTERNAL_PROBLEM_TYPE_COUNT - 1) + 1);

				// a type is allowed when its bit is set in mathType
				for (int i = 0; i < GlobalVariable.EXTERNAL_PROBLEM_TYPE_COUNT; i++) {
					// Type 1 matches bit value 1 and type 2 matches bit value 2; e.g. mathType 2
					// accepts only types 0 and 2.
					if ((mathType & ((int) Math.pow(2, i))) == (int) (Math.pow(2, i)) &&
							type == (int) Math.pow(2, i)) {
						pass = true;
					}
				}

				// arithmetic is always allowed
				if (type == 0)
					pass = true;
			} while (!pass);

			switch (type) {
			case 0:
				mathProblem = new Arithmetic(difficulty);
				break;
			case 1:
				mathProblem = new Trigonometric(difficulty);
				break;
			case 2:
				mathProblem = new Integral(difficulty);
				break;
			}
		}

		txtLeftText.setText(mathProblem.getLeftText());
		txtTopText.setText(mathProblem.getTopText());
		txtQuestion.setText(mathProblem.getQuestion());
		txtBottomText.setText(mathProblem.getBottomText());
		// The problem supplies the question size in pixels.
		txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, mathProblem.getQuestionTextSize());

		// Each new problem starts with an empty entry and the input hint.
		answer = "";
		txtAnswer.setText(getString(R.string.inputHint));
	}

	private void showAnswer() {
		// Shows the current problem with " = answer" appended; both callers run it before
		// setProblem replaces mathProblem.
		Toast toast = new Toast(this);

		View toastView = LayoutInflater.from(this).inflate(R.layout.toast_view, null);

		// These locals shadow the activity's fields and refer to the toast's own views.
		TextView txtLeftText = (TextView) toastView.findViewById(R.id.txtLeftText);
		TextView txtTopText = (TextView) toastView.findViewById(R.id.txtTopText);
		TextView txtQuestion = (TextView) toastView.findViewById(R.id.txtQuestion);
		TextView txtBottomText = (TextView) toastView.findViewById(R.id.txtBottomText);

		TextView txtContent = (TextView) toastView.findViewById(R.id.txtContent);

		txtLeftText.setText(mathProblem.getLeftText());
		txtTopText.setText(mathProblem.getTopText());
		txtQuestion.setText(mathProblem.getQuestion() + " = " + mathProblem.getAnswer());
		txtBottomText.setText(mathProblem.getBottomText());
		txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, mathProblem.getQuestionTextSize());

		// Only Integral keeps its side texts; every other problem hides them.
		if (mathProblem.getClass() != Integral.class) {
			txtLeftText.setVisibility(View.GONE);
			txtTopText.setVisibility(View.GONE);
			txtBottomText.setVisibility(View.GONE);
		}

		toast.setView(toastView);

		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 30);

		toast.show();
	}
}
