/*
 * Base for a math question that holds the question text, integer answer, difficulty, text size and
 * label texts. It calls the subclass's update() at the end of the constructor so a problem is
 * ready on creation. Because update() runs before the subclass constructor body, subclasses can
 * read the fields it set.
 */
package tw.nortadex.superalarm;

import android.text.SpannableString;

public abstract class MathProblem {
    protected SpannableString question;
    protected int answer;
    protected int difficulty;
    protected float questionTextSize;
    protected String topText;
    protected String bottomText;
    protected String leftText;

    public MathProblem(int difficulty) {
        this.difficulty = difficulty;
        questionTextSize = GlobalVariable.getContext().getResources().getDimension(R.dimen.large_text_size);
        topText = "";
        bottomText = "";
        leftText = "";
        question = new SpannableString("");
        update();
    }

    /**
     * Subclasses fill question and answer here; since the method is public, it can be called again
     * for a new problem.
     */
    public abstract void update();

    public SpannableString getQuestion() {
        return question;
    }

    public int getAnswer() {
        return answer;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getLeftText() {
        return leftText;
    }

    public float getQuestionTextSize() {
        return questionTextSize;
    }
}
