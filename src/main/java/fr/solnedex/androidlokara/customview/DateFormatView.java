/*
 * A date-entry widget made of three two-character text fields. getDate joins the fields with "-"
 * and parses the result strictly, in day-month-year order when the default language is French and
 * month-day-year order otherwise. It then returns the date as yyyy-MM-dd. Text watchers move focus
 * between the fields as digits are typed or deleted. isDateValid runs the same parse and reports
 * only whether it succeeded.
 */
package fr.solnedex.androidlokara.customview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.solnedex.androidlokara.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatView extends LinearLayout {


    private EditText mFirstDob;
    private EditText mSecondDob;
    private EditText mThirdDob;
    /**
     * Output format; it is only ever used to format a parsed Date, never to parse.
     */
    private SimpleDateFormat mTargetSdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat frenchSdf = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat englishSdf = new SimpleDateFormat("MM-dd-yyyy");

    public DateFormatView(Context context) {
        this(context, null);
    }

    public DateFormatView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // With lenient parsing off, impossible dates such as "31-02-1990" throw instead of rolling
        // over into March.
        frenchSdf.setLenient(false);
        englishSdf.setLenient(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_format_view_layout, this, true);

        mFirstDob = findViewById(R.id.dob_first_part);
        mSecondDob = findViewById(R.id.dob_second_part);
        mThirdDob = findViewById(R.id.dob_third_part);

        initListener();

    }

    public String getDate() {
        // For example, with a French locale, "05", "03" and "1990" give "05-03-1990", which
        // becomes "1990-03-05". An unparsable date gives an empty string, not null.
        return convertDate(mFirstDob.getText().toString() + "-" + mSecondDob.getText().toString() + "-" + mThirdDob.getText().toString());
    }

    // Focus jumps to the next field once two characters are typed, and back to the previous one when a field is emptied
    private void initListener() {
        mFirstDob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first field only moves forward; it has no previous field to return to.
                if(s.length() == 2) {
                    mSecondDob.requestFocus();
                }
            }
        });

        mSecondDob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This matches one character at index 0 being removed with nothing inserted, which
                // is how backspace empties a one-character field.
                if(count == 1 && start == 0 && after == 0) {
                    mFirstDob.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 2) {
                    mThirdDob.requestFocus();
                }
            }
        });

        mThirdDob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(count == 1 && start == 0 && after == 0) {
                    mSecondDob.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    private SimpleDateFormat getSimpleDateFormat () {
        // Only the language code is compared, so every French-language locale, whatever its
        // country, uses day-first order.
        if (Locale.getDefault().getLanguage().equals("fr")) {
            return frenchSdf;
        } else {
            return englishSdf;
        }
    }

    private String convertDate(String dateString) {
        SimpleDateFormat sdf = this.getSimpleDateFormat();
        Date date;
        String output = "";
        try {
            // A parse failure leaves output as the empty string set above.
            date = sdf.parse(dateString);
            output = mTargetSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Uses the same parsing rules as getDate, so a true result means getDate returns a non-empty
     * string.
     */
    public Boolean isDateValid() {
        Date date;
        SimpleDateFormat sdf = this.getSimpleDateFormat();

        try {
            date = sdf.parse(mFirstDob.getText().toString()+"-"+mSecondDob.getText().toString()+"-"+mThirdDob.getText().toString());
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
