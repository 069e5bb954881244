/*
 * Builds a definite-integral question over a random polynomial and computes its integer answer.
 * update() picks bounds from 1 to 10 with the upper bound at least the lower one. It gives each of
 * difficulty terms a distinct power from 0 to 2 and a coefficient divisible by power+1, renders
 * the text with superscript exponents, and sums the antiderivative differences. The constructor
 * can read the bounds for the top and bottom labels because MathProblem's constructor has already
 * run update().
 */
package tw.nortadex.superalarm;

import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.SuperscriptSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Integral extends MathProblem {
    private int LBound;  // 積分下限
    private int UBound;  // 積分上限
    private static final int orderMin = 0;  // 項次最低項
    private static final int orderMax = 2;  // 項次最高項

    public Integral(int difficulty) {
        super(difficulty);
        super.questionTextSize = GlobalVariable.getContext().getResources().getDimension(R.dimen.small_text_size);
        super.leftText = GlobalVariable.getContext().getString(R.string.integralSymbol);
        super.topText = " " + String.valueOf(UBound);
        super.bottomText = String.valueOf(LBound);
    }

    @Override
    public void update() {
        Random rn = new Random();

        // 產生積分上下限
        LBound = rn.nextInt(10) + 1;  // 1~10
        // Rejection loop: it redraws until UBound >= LBound. Equal bounds are allowed and give an
        // answer of 0.
        do {
            UBound = rn.nextInt(10) + 1;  // 1~10
        } while (UBound < LBound);  // 確保上限>=下限

        // 產生有difficulty個項次的多項式，如2x^2+1、2、5x
        PolyTerm[] polyTerm = new PolyTerm[difficulty];  // 設定題目有幾項
        for (int i=0; i<polyTerm.length; i++) {
            polyTerm[i] = new PolyTerm();
        }

        // 題目會出現可能次方，區間內每個次方選一次(避免一直出現同樣項次，如2x、4x)
        List<Integer> powerList = new ArrayList<>();
        for (int i=orderMin; i<=orderMax; i++)
            powerList.add(i);

        // 產生字串顯示用
        String s = "　(";
        for (int i=0; i<polyTerm.length; i++) {
            // Each term removes its power from powerList, so no two terms share a power and at
            // most three terms can be drawn.
            int index = rn.nextInt(powerList.size());  // 隨機選擇項次
            polyTerm[i].power = powerList.remove(index);
            // 設定係數並確保可被(次方+1)整除，使積分後係數為整數
            do {
                polyTerm[i].coef = rn.nextInt(10) + 1;  // 1~10
            } while (polyTerm[i].coef % (polyTerm[i].power+1) != 0);

            // 處理次方字串
            String sPower;
            if (polyTerm[i].power == 0)
                sPower = "";
            else if (polyTerm[i].power == 1)
                sPower = "x";
            else
                sPower = "x" + polyTerm[i].power;

            // 處理項次字串，元素個數為0跳過，為正且i>0時顯示加號
            if (polyTerm[i].coef < 0)
                s += polyTerm[i].coef + "" + sPower;
            else if (polyTerm[i].coef > 0) {
                if (i == 0)
                    s += polyTerm[i].coef + "" + sPower;
                else
                    s += "+" + polyTerm[i].coef + "" + sPower;
            }
        }
        s += ") dx";
        // 設定題目字串
        super.question = new SpannableString(s);
        // 設定superscript
        for (int i=0; i<polyTerm.length; i++) {
            // For exponent 2 with "x2" at index p, the span covers p+1 to p+2, which is just the
            // digit after x.
            if (polyTerm[i].power != 0 && polyTerm[i].power != 1) {
                // 將x後的次方設為上標
                question.setSpan(new SuperscriptSpan(), s.indexOf("x"+polyTerm[i].power) + 1, s.indexOf("x"+polyTerm[i].power) + (polyTerm[i].power > 9 ? 1 : 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // 算出積分結果，並設為答案
        super.answer = 0;
        for (int i=0; i<polyTerm.length; i++) {
            int coefIntegral = polyTerm[i].coef / (polyTerm[i].power+1);
            // Adds coef/(power+1) times (UBound^(power+1) - LBound^(power+1)), and += narrows
            // Math.pow's double back to int. For example, 3x2+2x from 1 to 2 gives 1*(8-1) +
            // 1*(4-1) = 10.
            super.answer += coefIntegral * Math.pow(UBound, polyTerm[i].power+1)
                    - coefIntegral * Math.pow(LBound, polyTerm[i].power+1);
        }
    }

    private class PolyTerm {
        public int power;
        public int coef;

        public PolyTerm() {
            this.power = 0;
            this.coef = 0;
        }
    }
}
